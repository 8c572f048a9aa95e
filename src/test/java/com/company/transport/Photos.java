package com.company.transport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.robolectric.RuntimeEnvironment;

/** Photos a user picks: small PNGs (carrying OCR fields in tEXt chunks where given), handed back as the picker hands a file back. */
public final class Photos {
    private Photos() {}

    /** A 1×1 PNG with one tEXt chunk per "key=value". */
    public static File png(String name, String... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0});
        for (String f : fields) {
            int eq = f.indexOf('=');
            ByteArrayOutputStream t = new ByteArrayOutputStream();
            t.write(f.substring(0, eq).getBytes(StandardCharsets.ISO_8859_1));
            t.write(0);
            t.write(f.substring(eq + 1).getBytes(StandardCharsets.UTF_8));
            chunk(out, "tEXt", t.toByteArray());
        }
        Deflater d = new Deflater();
        d.setInput(new byte[] {0, (byte) 200, (byte) 200, (byte) 200});
        d.finish();
        byte[] z = new byte[64];
        int n = d.deflate(z);
        chunk(out, "IDAT", java.util.Arrays.copyOf(z, n));
        chunk(out, "IEND", new byte[0]);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(bytes.toByteArray());
        }
        return file;
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        out.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    /** The permissions DialogOrcUpload asks for, as a user grants them. */
    public static void grant() throws Exception {
        // PictureSelector's DoubleUtils keeps the last call's SystemClock time in a static field; Robolectric's clock
        // starts again near 0 in each test, so a time left by an earlier test would block every later call.
        java.lang.reflect.Field last = com.luck.picture.lib.utils.DoubleUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * The album button of an open upload dialog, a second after the last pick: PictureSelector ignores a call within
     * 600 ms of its last by SystemClock.elapsedRealtime (which starts near 0 here, unlike on a phone).
     */
    public static void album() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        TestApp.tapAgain(TestApp.find(R.id.bn_album));
    }

    /**
     * The picker's answer: PictureSelector keeps the listener given to forResult in its SelectorConfig and starts its own
     * activity, which can't run here; the file the user chose is handed to that listener, as the picker does.
     */
    public static void picked(File file) {
        LocalMedia media = new LocalMedia();
        media.setPath(file.getAbsolutePath());
        media.setRealPath(file.getAbsolutePath());
        ArrayList<LocalMedia> result = new ArrayList<>();
        result.add(media);
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(result);
    }
}
