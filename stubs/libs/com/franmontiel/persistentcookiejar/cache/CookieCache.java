// Replacement for the PersistentCookieJar library (com.franmontiel.persistentcookiejar), which no
// registry serves here: the in-memory cookie store of the jar.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

/** Its iterator supports remove(). */
public interface CookieCache extends Iterable<Cookie> {
    void addAll(Collection<Cookie> cookies);

    void clear();
}
