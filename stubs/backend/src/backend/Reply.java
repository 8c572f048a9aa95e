// Part of the backend replacement: a small stand-in for the app's own servers, which can't be had here.
// What a handler answers: the envelope {"success":{"code","message","data"}} or a raw body.
package backend;

import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Reply {
    public static final String OK_MESSAGE = "操作成功";
    final int status;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    Reply(int status, String contentType, byte[] body) { this.status = status; this.contentType = contentType; this.body = body; }

    public static Reply ok(Object data) { return envelope(200, OK_MESSAGE, data); }

    public static Reply ok(Object data, String message) { return envelope(200, message, data); }

    public static Reply fail(int code, String message) { return envelope(code, message, null); }

    /** code is a JSON number: Network.kt reads it with getInt, Retrofit's ApiResult reads it as String "200" (Gson accepts both). */
    public static Reply envelope(int code, String message, Object data) {
        JsonObject s = Json.obj("code", code, "message", message == null ? "" : message, "data", data);
        return json(Json.obj("success", s));
    }

    /** A JSON body of another shape (the map service). */
    public static Reply json(Object body) {
        return new Reply(200, "application/json;charset=utf-8", Json.GSON.toJson(Json.tree(body)).getBytes(StandardCharsets.UTF_8));
    }

    public static Reply html(String html) { return new Reply(200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8)); }

    public static Reply bytes(int status, String contentType, byte[] body) { return new Reply(status, contentType, body); }

    public Reply header(String name, String value) { headers.put(name, value); return this; }
}
