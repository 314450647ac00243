// Stand-in for the Studio server: answers the requests that PocketExportClient sends, for tests and the start.
package studio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class StudioStub implements HttpHandler {
    /** Session cookie ("name=value") to that studio's record: {"data": {...}, "pocket": true|false}. */
    private final Map<String, JSONObject> sessions;

    public StudioStub(Map<String, JSONObject> sessions) { this.sessions = sessions; }

    @Override
    public void handle(HttpExchange x) throws IOException {
        int status = 403;
        Object body = "LICENSE_REFUSED";
        try {
            if (x.getRequestURI().getPath().equals("/api/save")) {
                String type = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("type");
                JSONObject s = session(x.getRequestHeaders().getFirst("Cookie"));
                if (s == null) { status = 401; body = "NO_SESSION"; }
                else if (type.equals("studioPocketExport")) { status = 200; body = s.getJSONObject("data"); }
                else if (type.equals("studioPocketAccess")) { status = 200; body = new JSONObject().put("access", s.getBoolean("pocket")); }
                else if (!type.equals("pocketLicenseSelf")) { status = 400; body = "BAD_TYPE"; }
            }
            if (body instanceof String) body = new JSONObject().put("error", body);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(x, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject session(String cookie) {
        if (cookie != null)
            for (String c : cookie.split(";\\s*"))
                if (sessions.containsKey(c)) return sessions.get(c);
        return null;
    }

    public static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        x.getResponseBody().write(body);
        x.close();
    }
}
