/*
 * Runs TwitterStuff's OAuth sign-in under Robolectric against TwitterOAuthStandIn, which the app
 * reaches through the HTTPS proxy and trust store named in system properties. Each test builds the
 * activity, idles the main looper until the WebView has loaded the authorize URL, then plays the
 * browser's part by handing callback URLs to the activity's WebViewClient. The cases are a full
 * sign-in, a token request with no server listening, a declined sign-in and a verifier the server
 * never issued. Each test opens its own server and closes it, freeing the proxy port for the next.
 */
package lv.lmt.pasakas.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Supplier;

import lv.lmt.pasakas.R;
import standin.TwitterOAuthStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TwitterStuffTest {

    // Surefire's argLine points the app's HTTPS at the stand-in, and names its key store.
    private static TwitterOAuthStandIn startStandIn() throws Exception {
        // A missing https.proxyPort makes getInteger return null, and unboxing it into the int
        // parameter throws NullPointerException; a missing password property fails at toCharArray,
        // so these tests need the build's argLine.
        return new TwitterOAuthStandIn(Integer.getInteger("https.proxyPort"),
                System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
    }

    // Idles the main looper until the value shows, for ten seconds at most.
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // With a 20 ms sleep per pass, the value is polled about 500 times, giving background work
        // time to post results that idle() then runs on the main looper.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("timed out");
    }

    private static String awaitAuthorizeUrl(ShadowWebView web) throws InterruptedException {
        String url = await(web::getLastLoadedUrl);
        // Passing the URL as the message shows what was loaded when the check fails.
        assertTrue(url, url.startsWith(TwitterStuff.AUTHORIZE_URL + "?oauth_token="));
        return url;
    }

    @Test
    public void signsInStoresTokenAndOpensTweetPage() throws Exception {
        try (TwitterOAuthStandIn standIn = startStandIn()) {
            TwitterStuff activity = Robolectric.buildActivity(TwitterStuff.class).setup().get();
            assertTrue(activity.dialog.isShowing());
            WebView webView = (WebView) shadowOf(activity).getContentView();
            ShadowWebView web = shadowOf(webView);

            // Play the WebView's part: open the authorize page and hand its redirect to the client.
            HttpURLConnection authorize = (HttpURLConnection) new URL(awaitAuthorizeUrl(web)).openConnection();
            // With redirects off, the 302 from the authorize endpoint is kept, so its Location
            // header, the callback URL carrying the token and verifier, can be read instead of
            // being followed.
            authorize.setInstanceFollowRedirects(false);
            String callback = authorize.getHeaderField("Location");
            assertTrue(callback.startsWith(TwitterStuff.OAUTH_CALLBACK_URL + "?oauth_token="));
            WebViewClient client = web.getWebViewClient();
            // True means the client takes the callback URL over rather than letting the WebView
            // load it, and goes on to exchange the verifier for an access token.
            assertTrue(client.shouldOverrideUrlLoading(webView, callback));

            String tweet = "https://twitter.com/intent/tweet?text=" + activity.getString(R.string.share_txt);
            // await stops only on a non-null value, so the match is mapped to the URL or to null.
            await(() -> tweet.equals(web.getLastLoadedUrl()) ? tweet : null);
            SharedPreferences prefs = activity.getSharedPreferences("twitterConnectionData", Activity.MODE_PRIVATE);
            String token = prefs.getString("credentialstoken", null);
            // accessTokenSecret gives null for any token the server never issued, so a non-null
            // result proves the stored token came from the access-token exchange.
            assertNotNull(standIn.accessTokenSecret(token));
            assertEquals(standIn.accessTokenSecret(token), prefs.getString("credentialstokenSecret", null));
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

            // Only the end of the tweet page's load is expected to dismiss the dialog.
            client.onPageFinished(webView, tweet);
            assertFalse(activity.dialog.isShowing());
        }
    }

    @Test
    public void failedTokenRequestShowsErrorAndOkCloses() throws Exception {
        // No stand-in listens, so the proxy refuses the token request.
        TwitterStuff activity = Robolectric.buildActivity(TwitterStuff.class).setup().get();

        // Comparing with activity.dialog makes the wait end only when the latest alert is some
        // other dialog, the error alert.
        AlertDialog alert = await(() -> ShadowAlertDialog.getLatestAlertDialog() != activity.dialog
                ? ShadowAlertDialog.getLatestAlertDialog() : null);
        assertFalse(activity.dialog.isShowing());
        assertEquals(activity.getString(R.string.tw_error), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's handling is queued on the main looper, so it must be idled before the
        // activity can be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declinedSignInClosesActivity() throws Exception {
        try (TwitterOAuthStandIn standIn = startStandIn()) {
            TwitterStuff activity = Robolectric.buildActivity(TwitterStuff.class).setup().get();
            WebView webView = (WebView) shadowOf(activity).getContentView();
            String authorize = awaitAuthorizeUrl(shadowOf(webView));
            String declined = TwitterStuff.OAUTH_CALLBACK_URL + "?denied=abc";
            WebViewClient client = shadowOf(webView).getWebViewClient();

            // Neither the authorize URL nor the declined callback is taken over, so the WebView
            // would load both; the denial is acted on only when the declined page starts loading.
            assertFalse(client.shouldOverrideUrlLoading(webView, authorize));
            assertFalse(client.shouldOverrideUrlLoading(webView, declined));
            assertFalse(activity.isFinishing());
            client.onPageStarted(webView, declined, null);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void rejectedVerifierClosesActivity() throws Exception {
        try (TwitterOAuthStandIn standIn = startStandIn()) {
            TwitterStuff activity = Robolectric.buildActivity(TwitterStuff.class).setup().get();
            WebView webView = (WebView) shadowOf(activity).getContentView();
            // Swapping the base turns "AUTHORIZE_URL?oauth_token=T" into
            // "OAUTH_CALLBACK_URL?oauth_token=T", to which a verifier the server never issued is
            // added; T has no verifier there, so the access-token request is answered with 401.
            String rejected = awaitAuthorizeUrl(shadowOf(webView))
                    .replace(TwitterStuff.AUTHORIZE_URL, TwitterStuff.OAUTH_CALLBACK_URL) + "&oauth_verifier=wrong";

            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, rejected));
            // The access-token request completes off the main thread, so finishing is awaited
            // rather than checked at once.
            await(() -> activity.isFinishing() ? true : null);
        }
    }
}
