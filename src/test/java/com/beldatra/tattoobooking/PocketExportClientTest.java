/*
 * Tests PocketExportClient's input checks and how it handles replies by swapping in a handler that
 * always answers with a fixed status, content type and body. Some replies must throw with a given
 * message; others must come back as a Result carrying their status.
 */
package com.beldatra.tattoobooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import studio.StudioStub;

@RunWith(RobolectricTestRunner.class)
public class PocketExportClientTest {
    private static final String DEVICE = "0".repeat(64);

    /**
     * The handler ignores the request, so every call gets this exact reply.
     */
    private static void answer(int status, String type, byte[] body) {
        Studio.handler = x -> StudioStub.send(x, status, type, body);
    }

    private static String failure(int status, String type, byte[] body) {
        answer(status, type, body);
        // The cookie is null because the fixed handler never reads it.
        return assertThrows(Exception.class, () -> PocketExportClient.download(null)).getMessage();
    }

    /**
     * Clearing before and after each test means no fixed reply carries over to other tests sharing
     * the one server, and the session stub answers again.
     */
    @Before
    @After
    public void reset() { Studio.handler = null; }

    @Test
    public void badInputIsRefusedBeforeAnyRequest() {
        assertEquals("BAD_DEVICE", assertThrows(IllegalArgumentException.class, () -> PocketExportClient.selfLicense("s", "ABC")).getMessage());
        // Lowercase letters are refused, while MainActivityTest's uppercase code passes this
        // check.
        assertEquals("BAD_INPUT", assertThrows(IllegalArgumentException.class, () -> PocketExportClient.activate("abcde-12345-fghij-67890", DEVICE)).getMessage());
        assertEquals("BAD_INPUT", assertThrows(IllegalArgumentException.class, () -> PocketExportClient.refresh("short.token", DEVICE)).getMessage());
    }

    @Test
    public void redirectAndNonJsonRepliesFail() {
        // Even with a JSON content type and an empty body, a 302 fails.
        assertEquals("SERVER_REDIRECT", failure(302, "application/json", new byte[0]));
        // The message carries the HTTP status of the non-JSON reply.
        assertEquals("SERVER_NOT_JSON_HTTP_200", failure(200, "text/html", "<p>".getBytes()));
    }

    @Test
    public void bodyIsCappedAtFourMebibytes() throws Exception {
        // That is 4,194,305 bytes, one more than the cap; the next reply of exactly 4,194,304
        // bytes is accepted whole.
        byte[] body = new byte[4 * 1024 * 1024 + 1];
        Arrays.fill(body, (byte) 'a');
        assertEquals("RESPONSE_TOO_LARGE", failure(200, "application/json", body));
        answer(200, "application/json", Arrays.copyOf(body, body.length - 1));
        assertEquals(body.length - 1, PocketExportClient.download(null).body.length());
    }

    @Test
    public void errorRepliesComeBackWithTheirStatus() throws Exception {
        answer(500, "application/json", "{\"error\":\"DOWN\"}".getBytes());
        assertEquals("{\"error\":\"DOWN\"}", PocketExportClient.download(null).body);
        // A whitespace-only body comes back as "{}" and keeps the 503 status instead of throwing.
        answer(503, "application/json", " \n".getBytes());
        PocketExportClient.Result r = PocketExportClient.download(null);
        assertEquals(503, r.status);
        assertEquals("{}", r.body);
    }
}
