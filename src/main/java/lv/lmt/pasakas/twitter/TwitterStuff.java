/*
 * Runs a three-legged OAuth 1.0a login to Twitter inside a WebView, stores the resulting token
 * pair in private preferences, then opens the tweet composer with a share text. onCreate shows a
 * progress dialog. onResume creates the WebView and, on a worker thread, fetches a temporary token
 * and builds the authorization URL, then returns to the UI thread to call doRestWebView. That
 * method loads the authorization page, intercepts the callback redirect, and exchanges the token
 * and verifier for an access token on another thread. The shared signer carries each token secret
 * from one step to the next, so the temporary-token request must finish before the exchange.
 */
package lv.lmt.pasakas.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.api.client.auth.oauth.OAuthAuthorizeTemporaryTokenUrl;
import com.google.api.client.auth.oauth.OAuthCredentialsResponse;
import com.google.api.client.auth.oauth.OAuthGetAccessToken;
import com.google.api.client.auth.oauth.OAuthGetTemporaryToken;
import com.google.api.client.auth.oauth.OAuthHmacSigner;
import com.google.api.client.http.apache.ApacheHttpTransport;

import java.io.IOException;

import lv.lmt.pasakas.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterStuff extends Activity {

    public static final String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
    public static final String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
    public static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
    /**
     * Sent as the callback so Twitter redirects here after approval; the WebViewClient catches any
     * URL starting with it rather than loading it.
     */
    public static final String OAUTH_CALLBACK_URL = "x-oauthflow-twitter://callback";
    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    final String TAG = getClass().getName();
    /**
     * Shared by both worker threads; its token secret is first the temporary secret, then the
     * access secret.
     */
    private OAuthHmacSigner signer;
    /**
     * Written by the worker thread in onResume and read by doRestWebView only after that thread
     * posts back to the UI thread.
     */
    private String authorizationUrl;
    private WebView webview;
    ProgressDialog dialog;
    Handler mHandler;
    Context context;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Indeterminate; it is dismissed when a page finishes loading or when the token request
        // fails.
        dialog = ProgressDialog
                .show(this, "", getResources().getString(R.string.tw_loading), true);
        mHandler = new Handler();
        // Kept so the anonymous inner classes can build dialogs and read resources with the
        // activity context.
        context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each call to onResume builds a fresh WebView and restarts the flow with a new temporary
        // token.
        webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setVisibility(View.VISIBLE);
        setContentView(webview);
        // Network requests cannot run on the main thread, so the token request runs on its own
        // thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Generate URL for requesting Token
                    signer = new OAuthHmacSigner();
                    // The HMAC key is the consumer secret joined with the token secret; no token
                    // secret exists yet at this step.
                    signer.clientSharedSecret = CONSUMER_SECRET;
                    OAuthGetTemporaryToken tempToken = new OAuthGetTemporaryToken(
                            REQUEST_URL);
                    tempToken.transport = new ApacheHttpTransport();
                    tempToken.signer = signer;
                    tempToken.consumerKey = CONSUMER_KEY;
                    tempToken.callback = OAUTH_CALLBACK_URL;
                    OAuthCredentialsResponse tempCred = tempToken.execute();
                    // The temporary token secret is needed to sign the later access-token request.
                    signer.tokenSharedSecret = tempCred.tokenSecret;
                    OAuthAuthorizeTemporaryTokenUrl authorizeUrl = new OAuthAuthorizeTemporaryTokenUrl(
                            AUTHORIZE_URL);
                    authorizeUrl.temporaryToken = tempCred.token;
                    authorizationUrl = authorizeUrl.build();
                } catch (Exception e) {
                    e.printStackTrace();
                    dialog.dismiss();
                    // On any failure the user sees a non-cancelable error whose OK button finishes
                    // the activity, and the return below keeps doRestWebView from loading a null
                    // authorization URL.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(context.getResources().getString(R.string.tw_error))
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            finish();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                    });
                    return;
                }
                // WebView methods must run on the thread that created it, so loading is posted
                // back to the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        doRestWebView();
                    }
                });
            }
        }).start();
    }

    private void doRestWebView() {
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Only a callback carrying oauth_token is handled; returning true keeps the
                // WebView from navigating to the custom scheme.
                if (url.startsWith(OAUTH_CALLBACK_URL) && url.contains("oauth_token=")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            OAuthCredentialsResponse accessToken = null;
                            String oauthToken = extractParamFromUrl(url,
                                    "oauth_token");
                            String oauthVerifier = extractParamFromUrl(url,
                                    "oauth_verifier");
                            // tokenSharedSecret still holds the temporary secret from the first
                            // step, which signs this exchange.
                            signer.clientSharedSecret = CONSUMER_SECRET;
                            OAuthGetAccessToken accessTokenRequest = new OAuthGetAccessToken(
                                    ACCESS_URL);
                            accessTokenRequest.transport = new ApacheHttpTransport();
                            accessTokenRequest.temporaryToken = oauthToken;
                            accessTokenRequest.signer = signer;
                            accessTokenRequest.consumerKey = CONSUMER_KEY;
                            accessTokenRequest.verifier = oauthVerifier;
                            try {
                                accessToken = accessTokenRequest.execute();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // No result is set on this path, so the caller receives the
                                // default canceled result.
                                finish();
                                return;
                            }
                            // From here the signer holds the access secret.
                            signer.tokenSharedSecret = accessToken.tokenSecret;
                            // commit() writes synchronously, which is acceptable because this
                            // runs on a background thread.
                            SharedPreferences.Editor editor = getSharedPreferences("twitterConnectionData", MODE_PRIVATE).edit();
                            // Readers of the stored login must use the file name
                            // "twitterConnectionData" and these two keys.
                            editor.putString("credentialstoken", accessToken.token);
                            editor.putString("credentialstokenSecret", accessToken.tokenSecret);
                            editor.commit();
                            // The twitter4j client is configured with the consumer pair and the
                            // new access pair.
                            AccessToken twitterAccessToken = new AccessToken(accessToken.token, accessToken.tokenSecret);
                            Twitter twitter = new TwitterFactory().getInstance();
                            twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
                            twitter.setOAuthAccessToken(twitterAccessToken);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent resultIntent = getIntent();
                                    // The result is set before the composer loads; the caller
                                    // receives it when this activity finishes.
                                    setResult(RESULT_OK, resultIntent);
                                    // The share text is appended to the query exactly as the
                                    // resource defines it.
                                    webview.loadUrl("https://twitter.com/intent/tweet?text=" + context.getResources().getString(R.string.share_txt));
                                }
                            });
                        }
                    }).start();
                    // The query holds the OAuth token and verifier, so it is left out of the log
                    Log.i("a1","DO NOT LOAD : "+url.split("\\?")[0]);
                    return true;
                }
                return false;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("a1","started : "+url.split("\\?")[0]);
                // A callback without oauth_token ends the activity; one with it is stopped here
                // because shouldOverrideUrlLoading already runs the exchange.
                if (url.startsWith(OAUTH_CALLBACK_URL)) {
                    if (url.indexOf("oauth_token=") != -1) {
                        view.stopLoading();
                    } else {
                        finish();
                    }
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("a1","did: "+url);
                // Runs after every finished page, so later loads dismiss the dialog again.
                dialog.dismiss();
            }

            private String extractParamFromUrl(String url, String param) {
                // Takes everything after the first '?'; with no '?', indexOf returns -1, so the
                // start index is 0 and the whole URL is parsed.
                String str = url.substring(url.indexOf("?", 0) + 1, url.length());
                QueryStringParser parser = new QueryStringParser(str);
                return parser.getQueryParamValue(param);

            }
        });
        //this is the initial page we load.
        webview.loadUrl(authorizationUrl);
    }
}
