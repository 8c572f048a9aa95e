// Part of the backend replacement: a small stand-in for the app's own servers, which can't be had here.
// One area of the app's endpoints; each area file registers its routes here and is listed once in Backend.AREAS.
package backend;

public interface Area {
    void register(Router r);
}
