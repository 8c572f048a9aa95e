// Replacement for the PersistentCookieJar library (com.franmontiel.persistentcookiejar), which no
// registry serves here: cookies kept in the SharedPreferences file "CookiePersistence".
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Each cookie is one entry: its key names the cookie; its value is a URL of the cookie's domain
 * and path, a newline, and the cookie in Set-Cookie form, read back with Cookie.parse.
 */
public class SharedPrefsCookiePersistor implements CookiePersistor {
    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(Context context) {
        prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    private static String key(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name()
                + (cookie.hostOnly() ? "|host" : "");
    }

    @Override
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Object value : prefs.getAll().values()) {
            if (!(value instanceof String)) continue;
            String text = (String) value;
            int split = text.indexOf('\n');
            HttpUrl url = split < 0 ? null : HttpUrl.parse(text.substring(0, split));
            Cookie cookie = url == null ? null : Cookie.parse(url, text.substring(split + 1));
            if (cookie != null) cookies.add(cookie);
        }
        return cookies;
    }

    @Override
    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            String url = "https://" + cookie.domain() + cookie.path();
            editor.putString(key(cookie), url + "\n" + cookie);
        }
        editor.apply();
    }

    @Override
    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) editor.remove(key(cookie));
        editor.apply();
    }

    @Override
    public void clear() {
        prefs.edit().clear().apply();
    }
}
