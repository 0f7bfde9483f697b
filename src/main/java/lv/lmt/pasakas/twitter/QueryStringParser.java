/*
 * Splits the query on '&', URL-decodes each key as UTF-8, and returns the decoded value of the
 * first key equal to the requested name, so a prefix such as "oauth" never matches "oauth_token".
 */
package lv.lmt.pasakas.twitter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads parameters from a URL query string such as "oauth_token=abc&oauth_verifier=xyz".
 */
public class QueryStringParser {

    private final String query;

    public QueryStringParser(String query) {
        this.query = query;
    }

    // Returns the decoded value of the first parameter with exactly this name, or null if there is none.
    public String getQueryParamValue(String name) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq == -1 ? pair : pair.substring(0, eq);
            if (decode(key).equals(name)) {
                // A bare key with no '=', as "denied" in "denied&x=1", gives an empty string
                // rather than null, so a present flag differs from an absent one.
                return eq == -1 ? "" : decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
