// Replacement for the MMKV library (com.tencent:mmkv), which is a native Android library that
// cannot load on the JVM: a key-value store handed on to Android SharedPreferences.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.util.HashSet;
import java.util.Set;

/**
 * The default store is the SharedPreferences file "mmkv.default" of the context given to
 * {@link #initialize(Context)}. The file is looked up on every call, so an instance taken before
 * a new initialize (a new Application) writes to the new context's store. Parcelables are kept as
 * Base64 text of their marshalled Parcel. A value of another type than the one asked for reads as
 * the default.
 */
public class MMKV {
    private static final String NAME = "mmkv.default";
    private static final MMKV DEFAULT = new MMKV();
    private static volatile Context context;

    private MMKV() {
    }

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static MMKV defaultMMKV() {
        return DEFAULT;
    }

    private SharedPreferences prefs() {
        Context ctx = context;
        if (ctx == null) throw new IllegalStateException("You should call MMKV.initialize() first.");
        return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private <T> T read(String key, Class<T> type, T defaultValue) {
        Object value = prefs().getAll().get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    private boolean write(SharedPreferences.Editor editor) {
        editor.apply();
        return true;
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        return read(key, Boolean.class, defaultValue);
    }

    public String decodeString(String key, String defaultValue) {
        return read(key, String.class, defaultValue);
    }

    public int decodeInt(String key, int defaultValue) {
        return read(key, Integer.class, defaultValue);
    }

    public long decodeLong(String key, long defaultValue) {
        return read(key, Long.class, defaultValue);
    }

    public float decodeFloat(String key, float defaultValue) {
        return read(key, Float.class, defaultValue);
    }

    /** The stored Parcelable rebuilt through the class's CREATOR, or null if there is none. */
    public <T> T decodeParcelable(String key, Class<T> type) {
        String text = read(key, String.class, null);
        if (text == null) return null;
        byte[] bytes = Base64.decode(text, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            Parcelable.Creator<?> creator = (Parcelable.Creator<?>) type.getField("CREATOR").get(null);
            return type.cast(creator.createFromParcel(parcel));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " has no public CREATOR", e);
        } finally {
            parcel.recycle();
        }
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return prefs().getStringSet(key, defaultValue);
    }

    public boolean encode(String key, boolean value) {
        return write(prefs().edit().putBoolean(key, value));
    }

    public boolean encode(String key, String value) {
        return write(value == null ? prefs().edit().remove(key) : prefs().edit().putString(key, value));
    }

    public boolean encode(String key, int value) {
        return write(prefs().edit().putInt(key, value));
    }

    public boolean encode(String key, long value) {
        return write(prefs().edit().putLong(key, value));
    }

    public boolean encode(String key, float value) {
        return write(prefs().edit().putFloat(key, value));
    }

    public boolean encode(String key, Parcelable value) {
        if (value == null) return write(prefs().edit().remove(key));
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            String text = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
            return write(prefs().edit().putString(key, text));
        } finally {
            parcel.recycle();
        }
    }

    public boolean encode(String key, Set<String> value) {
        return write(value == null ? prefs().edit().remove(key) : prefs().edit().putStringSet(key, new HashSet<>(value)));
    }

    public void removeValueForKey(String key) {
        write(prefs().edit().remove(key));
    }

    public void clearAll() {
        write(prefs().edit().clear());
    }
}
