/*
 * Checks exact-name lookup: "oauth" and the absent "denied" give null, while "a%2Bb+c" decodes
 * '%2B' to '+' and '+' to a space.
 */
package lv.lmt.pasakas.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QueryStringParserTest {

    @Test
    public void findsExactlyTheNamedParameterDecoded() {
        QueryStringParser parser = new QueryStringParser("oauth_token_secret=s&oauth_token=a%2Bb+c&oauth_verifier=v");

        assertEquals("a+b c", parser.getQueryParamValue("oauth_token"));
        assertEquals("v", parser.getQueryParamValue("oauth_verifier"));
        assertNull(parser.getQueryParamValue("oauth"));
        assertNull(parser.getQueryParamValue("denied"));
    }
}
