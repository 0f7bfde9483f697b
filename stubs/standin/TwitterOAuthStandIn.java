/*
 * A plain stand-in for Twitter's OAuth 1.0a sign-in service, for the tests on this machine.
 * It listens on a loopback port as an HTTPS proxy: it answers CONNECT, then speaks TLS with the
 * self-signed certificate for api.twitter.com that the build makes with keytool, and serves
 * /oauth/request_token, /oauth/authorize (approves at once) and /oauth/access_token.
 * Signatures are not checked; tokens, secrets and verifiers are random.
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TwitterOAuthStandIn implements Closeable {

    private final ServerSocket server;
    private final SSLSocketFactory tls;
    private final SecureRandom random = new SecureRandom();
    // temporary token -> callback URL, then temporary token -> verifier once authorized
    private final Map<String, String> callbacks = new ConcurrentHashMap<>();
    private final Map<String, String> verifiers = new ConcurrentHashMap<>();
    // access token -> access token secret
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    public TwitterOAuthStandIn(int port, String keyStore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance(new File(keyStore), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "twitter-oauth-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The secret issued with this access token, or null if the stand-in never issued it. */
    public String accessTokenSecret(String token) {
        return accessTokens.get(token);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (true) {
            try {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket plain = client) {
            readHead(plain.getInputStream()); // CONNECT api.twitter.com:443
            OutputStream out = plain.getOutputStream();
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket secure = (SSLSocket) tls.createSocket(plain, "localhost", plain.getPort(), true)) {
                secure.setUseClientMode(false);
                Map<String, String> head = readHead(secure.getInputStream());
                answer(head, secure.getOutputStream());
            }
        } catch (IOException e) {
            // the client went away; nothing to answer
        }
    }

    private void answer(Map<String, String> head, OutputStream out) throws IOException {
        String[] target = head.get("").split(" ")[1].split("\\?", 2);
        String path = target[0];
        Map<String, String> params = target.length == 2 ? parse(target[1], "&") : new HashMap<>();
        String authorization = head.getOrDefault("authorization", "");
        if (authorization.startsWith("OAuth ")) {
            params.putAll(parse(authorization.substring(6).replace("\"", ""), ","));
        }
        String token = params.get("oauth_token");
        if (path.equals("/oauth/request_token") && params.containsKey("oauth_callback")) {
            String temporary = random();
            callbacks.put(temporary, params.get("oauth_callback"));
            respond(out, "200 OK", "", "oauth_token=" + temporary + "&oauth_token_secret=" + random()
                    + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize") && token != null && callbacks.containsKey(token)) {
            String verifier = random();
            verifiers.put(token, verifier);
            respond(out, "302 Found", "Location: " + callbacks.get(token) + "?oauth_token=" + token
                    + "&oauth_verifier=" + verifier + "\r\n", "");
        } else if (path.equals("/oauth/access_token") && token != null
                && verifiers.remove(token, params.get("oauth_verifier"))) {
            callbacks.remove(token);
            String access = random();
            String secret = random();
            accessTokens.put(access, secret);
            // The reply holds only the token and its secret, while Twitter's access_token reply
            // also carries user_id and screen_name, and Twitter's access tokens begin with the
            // user's numeric id and a hyphen, unlike these random base-32 strings.
            respond(out, "200 OK", "", "oauth_token=" + access + "&oauth_token_secret=" + secret);
        } else {
            respond(out, "401 Unauthorized", "", "");
        }
    }

    private static void respond(OutputStream out, String status, String headers, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Type: application/x-www-form-urlencoded\r\n"
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /** The request line under "", headers in lower case. A client sends no TLS bytes before the tunnel is answered. */
    private static Map<String, String> readHead(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
        Map<String, String> head = new HashMap<>();
        head.put("", reader.readLine());
        for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
            int colon = line.indexOf(':');
            head.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return head;
    }

    private static Map<String, String> parse(String text, String separator) {
        Map<String, String> params = new HashMap<>();
        for (String pair : text.split(separator)) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private String random() {
        return new BigInteger(130, random).toString(32);
    }
}
