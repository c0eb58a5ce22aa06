/*
 * Feeds raw reply strings to JsonParser and reads the resulting maps with JsonUtils.
 * connection_result depends on the responce code and the message together: 200 or 710 with success
 * connect, while 700, an error message or an unreadable reply do not. The tests also check which
 * server fields are copied, which defaults fill in, and that array data keeps its index order.
 */
package club.seltavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reply envelope every screen reads, its fallbacks, and the order of rows. */
@RunWith(RobolectricTestRunner.class)
public class JsonTest {
    private final JsonParser parser = new JsonParser();

    @Test
    public void envelopeDecidesTheConnectionAndKeepsTheServersFields() {
        Map<String, Object> ok = parser.parseResponse(
                "{\"responce\":\"200\",\"message\":\"success\",\"data\":{\"value\":\"1\"},\"login_point\":\"10\"}");
        assertEquals(true, ok.get("connection_result"));
        assertEquals("1", JsonUtils.getStringSubMap(ok, "data").get("value"));
        assertEquals("10", ok.get("login_point"));
        assertNull(ok.get("dialog"));

        Map<String, Object> refused = parser.parseResponse("{\"responce\":\"710\",\"message\":\"success\",\"data\":{},"
                + "\"dialog\":{\"title\":\"メッセージ\",\"message\":\"届きません\"}}");
        assertEquals(true, refused.get("connection_result"));
        assertEquals("届きません", JsonUtils.getStringSubMap(refused, "dialog").get("message"));
        // login_point defaults to "0" when the reply has none, and 710 still connects and carries
        // the server's dialog.
        assertEquals("0", refused.get("login_point"));

        Map<String, Object> shortOfGold = parser.parseResponse("{\"responce\":\"700\",\"message\":\"success\",\"data\":{}}");
        assertEquals(false, shortOfGold.get("connection_result"));
        // 700 fails but keeps its code under request_responce, with error_code "0".
        assertEquals("700", shortOfGold.get("request_responce"));
        assertEquals("0", shortOfGold.get("error_code"));

        Map<String, Object> failed = parser.parseResponse("{\"responce\":\"200\",\"message\":\"error\",\"data\":{},"
                + "\"error_code\":\"photo-0001\",\"R_string\":\"error_api_404\"}");
        // An error message fails even with 200 and passes error_code and R_string through under
        // the same names ErrorActivity reads from its intent.
        assertEquals(false, failed.get("connection_result"));
        assertEquals("photo-0001", failed.get("error_code"));
        assertEquals("error_api_404", failed.get("R_string"));
    }

    @Test
    public void unreadableRepliesFallBackToAnErrorWithNoCode() {
        // Null, non-JSON, a missing responce, and a data value that is not an object all end the
        // same way.
        String[] replies = {null, "<html>busy</html>", "{\"message\":\"success\",\"data\":{}}",
            "{\"responce\":\"200\",\"message\":\"success\",\"data\":\"none\"}"};
        for (String reply : replies) {
            Map<String, Object> parsed = parser.parseResponse(reply);
            assertEquals(false, parsed.get("connection_result"));
            assertEquals("error_default", parsed.get("R_string"));
            // Unlike the 700 case, no request_responce key is added.
            assertFalse(parsed.containsKey("request_responce"));
            assertEquals("0", parsed.get("error_code"));
        }
        // parseMessageResponse also needs a message array in data, and an empty one is enough.
        Map<String, Object> noRows = parser.parseMessageResponse(
                "{\"responce\":\"200\",\"message\":\"success\",\"data\":{\"partner\":{}}}");
        assertEquals(false, noRows.get("connection_result"));
        assertEquals(true, parser.parseMessageResponse("{\"responce\":\"200\",\"message\":\"success\","
                + "\"data\":{\"partner\":{},\"message\":[]}}").get("connection_result"));
    }

    @Test
    public void rowsComeInTheirNumericOrder() {
        List<String> rows = new ArrayList<>();
        // Twelve rows, so indices 10 and 11 would sort before 2 if keys were compared as strings.
        for (int i = 0; i < 12; i++) rows.add("{\"body\":\"row" + i + "\"}");
        Map<String, Object> root = parser.parseResponse(
                "{\"responce\":\"200\",\"message\":\"success\",\"data\":[" + String.join(",", rows) + "]}");
        Map<Integer, Object> byIndex = JsonUtils.getIntKeyedSubMap(root, "data");
        int expected = 0;
        for (Map.Entry<Integer, Object> row : byIndex.entrySet()) {
            assertEquals(expected, (int) row.getKey());
            assertEquals("row" + expected++, JsonUtils.getSubMapByIntKey(byIndex, row.getKey()).get("body"));
        }
        assertEquals(12, expected);
        // A null root gives an empty map rather than failing.
        assertTrue(JsonUtils.getIntKeyedSubMap(null, "data").isEmpty());
    }
}
