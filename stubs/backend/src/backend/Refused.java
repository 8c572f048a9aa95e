// Part of the backend replacement: a small stand-in for the app's own servers, which can't be had here.
// Thrown by a handler to answer the envelope with a non-200 code and a message (e.g. -1 for refused input, 401 for no login).
package backend;

public final class Refused extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public final int code;

    public Refused(int code, String message) { super(message); this.code = code; }

    /** Refuses with code -1 and the message unless ok. */
    public static void check(boolean ok, String message) { if (!ok) throw new Refused(-1, message); }
}
