// Part of the backend replacement: a small stand-in for the app's own servers, which can't be had here.
// Object storage in place of Huawei OBS: /datacenter/oss/info hands the app an endpoint pointing at this server;
// the esdk-obs-java client then sends PUT /{bucket}/{key} (path style, since the endpoint is an IP address) with
// "Authorization: AWS <ak>:<signature>" and a chunked body, and needs 200 + ETag. The bytes are kept in
// Store.objects and served back by GET /{bucket}/{key}; the callback registers a file id, metadata/{id} gives its URL.
package backend;

import com.google.gson.JsonObject;
import java.util.UUID;

final class StorageArea implements Area {
    static final String BUCKET = "transport-files";
    private final String accessKey = "AK" + UUID.randomUUID().toString().replace("-", "").substring(0, 18).toUpperCase();
    private final String secretKey = UUID.randomUUID().toString().replace("-", "");

    @Override
    public void register(Router r) {
        r.get("/datacenter/oss/info", this::info);
        r.put("/" + BUCKET + "/{key}", this::putObject);
        r.get("/" + BUCKET + "/{key}", this::getObject);
        r.post("/datacenter/oss/callback", this::callback);
        r.get("/datacenter/oss/metadata/{id}", this::metadata);
    }

    Object info(Req q) {
        q.user();
        return Json.obj("endpoint", q.backend.url(), "accessKeyId", accessKey, "accessKeySecret", secretKey,
                "bucketName", BUCKET, "imagePath", "images/", "uploadFilePath", "", "securityToken", "");
    }

    /** The SDK's PUT. Only the access key is checked (the signature is not recomputed). */
    Object putObject(Req q) {
        String auth = q.headers.getOrDefault("authorization", "");
        if (!auth.contains(" " + accessKey + ":"))
            return Reply.bytes(403, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>InvalidAccessKeyId</Code>"
                    + "<Message>unknown access key</Message></Error>").getBytes());
        q.store.objects.put(BUCKET + "/" + q.vars.get("key"), q.bytes);
        return Reply.bytes(200, null, new byte[0]).header("ETag", "\"" + Backend.md5hex(q.bytes) + "\"")
                .header("x-obs-request-id", UUID.randomUUID().toString().replace("-", ""));
    }

    Object getObject(Req q) {
        byte[] b = q.store.objects.get(BUCKET + "/" + q.vars.get("key"));
        if (b == null) return Reply.bytes(404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>".getBytes());
        return Reply.bytes(200, sniff(b), b);
    }

    Object callback(Req q) {
        q.user();
        String bucket = q.str("bucket"), object = q.str("object");
        Refused.check(q.store.objects.containsKey(bucket + "/" + object), "文件未上传");
        String ext = q.str("mimeType");
        JsonObject f = q.store.files.add(Json.obj("bucket", bucket, "object", object, "mimeType", ext,
                "fileName", object + ext, "operationType", "upload", "userId", q.user().id));
        return Json.obj("id", Json.str(f, "id"), "operationType", "upload", "fileName", Json.str(f, "fileName"));
    }

    Object metadata(Req q) {
        JsonObject f = q.store.files.get(q.intParam("id", 0));
        Refused.check(f != null, "文件不存在");
        return fileUrl(q, f);
    }

    /** The URL a stored file is served at. */
    static String fileUrl(Req q, JsonObject file) {
        return q.backend.url() + "/" + Json.str(file, "bucket") + "/" + Json.str(file, "object");
    }

    /** The stored bytes named by a file URL of this server or by a file id, or null. */
    static byte[] bytesOf(Req q, String ref) {
        if (ref == null || ref.isBlank()) return null;
        if (ref.matches("\\d+")) {
            JsonObject f = q.store.files.get(Long.parseLong(ref));
            return f == null ? null : q.store.objects.get(Json.str(f, "bucket") + "/" + Json.str(f, "object"));
        }
        String path = ref.replaceFirst("^https?://[^/]*", "").replaceFirst("[?#].*$", "");
        return q.store.objects.get(path.startsWith("/") ? path.substring(1) : path);
    }

    static String sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        return "application/octet-stream";
    }
}
