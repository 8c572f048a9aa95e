// Part of the backend replacement: a plain stand-in for the OCR service (ID card, business licence, vehicle
// licence), which can't be had here. It reads the fields the uploaded PNG carries in its own text chunks
// (tEXt, or uncompressed iTXt): keyword = field name and text = value, or text lines "field=value".
// An image with none of the fields asked for is answered "unrecognised" (code 500).
package backend;

import com.google.gson.JsonObject;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;

final class OcrArea implements Area {
    static final List<String> ID_FACE = List.of("num", "birth", "sex", "name", "address");
    static final List<String> ID_BACK = List.of("start_date", "end_date");
    static final List<String> LICENSE = List.of("enterprise_PROVINCE", "enterprise_CITY", "enterprise_DISTRICT", "enterprise_SCOPE",
            "enterprise_OWNER", "enterprise_ID", "enterprise_REGISTER_ADDRESS", "enterprise_REGISTER_ADDRESS_GPS", "enterprise_NAME_CH",
            "enterprise_TYPE", "enterprise_ORGANIZATION", "enterprise_VALID_DATE_START", "enterprise_VALID_DATE_END");
    static final List<String> VEHICLE = List.of("plate_num", "model", "use_character", "vin", "gross_mass", "approved_load",
            "traction_mass", "addr", "appproved_passenger_capacity", "file_no", "issue_date", "overall_dimension", "owner");

    @Override
    public void register(Router r) {
        r.post("/datacenter/ocr/idCard", q -> {
            String side = q.str("side");
            List<String> all = new ArrayList<>(ID_FACE);
            all.addAll(ID_BACK);
            return read(q, all, side.equals("back") ? ID_BACK : side.equals("face") ? ID_FACE : all);
        });
        r.post("/datacenter/ocr/businessLicense", q -> read(q, LICENSE, LICENSE));
        r.post("/datacenter/ocr/vehicle", q -> read(q, VEHICLE, VEHICLE));
    }

    /** Every field of the kind ("" when absent) plus the chunk values; needs at least one of the wanted fields. */
    static Object read(Req q, List<String> fields, List<String> wanted) {
        q.user();
        byte[] img = StorageArea.bytesOf(q, q.str("imageData"));
        Refused.check(img != null, "图片不存在");
        Map<String, String> found = textChunks(img, fields);
        if (found.keySet().stream().noneMatch(wanted::contains)) return Reply.fail(500, "图片无法识别");
        JsonObject out = new JsonObject();
        for (String f : fields) out.addProperty(f, "");
        found.forEach(out::addProperty);
        return out;
    }

    /** Field/value pairs from a PNG's tEXt and uncompressed iTXt chunks (UTF-8); empty for anything not a PNG. */
    static Map<String, String> textChunks(byte[] png, List<String> fields) {
        Map<String, String> out = new LinkedHashMap<>();
        byte[] sig = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        if (png.length < 8 || !Arrays.equals(Arrays.copyOf(png, 8), sig)) return out;
        ByteBuffer b = ByteBuffer.wrap(png);
        b.position(8);
        while (b.remaining() >= 12) {
            int len = b.getInt();
            String type = new String(png, b.position(), 4, StandardCharsets.ISO_8859_1);
            b.position(b.position() + 4);
            if (len < 0 || len > b.remaining() - 4) break;
            byte[] data = new byte[len];
            b.get(data);
            b.getInt(); // CRC, not checked
            if (type.equals("IEND")) break;
            String text = null, keyword;
            int nul = indexOf(data, 0, 0);
            if (nul < 0) continue;
            keyword = new String(data, 0, nul, StandardCharsets.ISO_8859_1);
            if (type.equals("tEXt")) text = new String(data, nul + 1, len - nul - 1, StandardCharsets.UTF_8);
            else if (type.equals("iTXt") && nul + 2 < len && data[nul + 1] == 0) {   // compression flag 0 only
                int lang = indexOf(data, 0, nul + 3), trans = lang < 0 ? -1 : indexOf(data, 0, lang + 1);
                if (trans >= 0) text = new String(data, trans + 1, len - trans - 1, StandardCharsets.UTF_8);
            }
            if (text == null) continue;
            if (fields.contains(keyword)) out.put(keyword, text);
            else for (String line : text.split("\\r?\\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) out.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return out;
    }

    private static int indexOf(byte[] a, int value, int from) {
        for (int i = from; i < a.length; i++) if (a[i] == value) return i;
        return -1;
    }
}
