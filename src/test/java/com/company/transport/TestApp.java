package com.company.transport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.content.Context;
import androidx.lifecycle.ViewModelProvider;
import backend.Backend;
import com.company.core.base.SimpleData;
import com.company.core.util.SharedPreferencesUtils;
import com.company.transport.entity.LoginData;
import com.company.transport.login.LoginPasswordEntity;
import com.company.transport.login.LoginWanRepository;
import com.tencent.mmkv.MMKV;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test support: the backend replacement with the app pointed at it, a user's taps, and what the screen shows. */
public final class TestApp {
    private static Backend backend;
    private static Object application;

    private TestApp() {}

    public static synchronized Backend server() {
        if (backend == null) backend = Backend.start();
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            freshViewModels();
        }
        System.setProperty("transport.server", backend.url());
        return backend;
    }

    /** androidx keeps the first Application's view-model factory in a static; each test has its own Application. */
    public static void freshViewModels() {
        try {
            for (java.lang.reflect.Field f : ViewModelProvider.AndroidViewModelFactory.class.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == ViewModelProvider.AndroidViewModelFactory.class) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A signed-in user, as LoginActivity leaves one: registered with password "abc123", real-name certified
     * and owning a certified company when company is given (with a road transport permit when transport),
     * logged in through the app's own repository, the session stored where LoginActivity stores it.
     */
    public static LoginData signIn(String mobile, String company, boolean transport) throws Exception {
        Backend server = server();
        server.createUser(mobile, "abc123");
        if (company != null) server.certifyCompany(mobile, "张" + mobile.substring(9), company, transport);
        Context context = RuntimeEnvironment.getApplication();
        SimpleData<LoginData> reply = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                new LoginWanRepository(context).loginPassword(new LoginPasswordEntity(mobile, "abc123"), cont));
        LoginData data = reply.getData();
        SharedPreferencesUtils preferences = new SharedPreferencesUtils(context);
        preferences.setUid(data.getUid());
        preferences.setToken(data.getToken());
        preferences.setCompanyId(data.getCompanyId());
        MMKV.defaultMMKV().encode("user_token", data.getToken());
        MMKV.defaultMMKV().encode("user_uid", data.getUid());
        MMKV.defaultMMKV().encode("company_id", data.getCompanyId());
        return data;
    }

    /** A finger's tap: the app's click handlers listen to touches, not to performClick. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A tap a second after the last one: the app's onClick ignores a view's taps within 1 s of its last. */
    public static void tapAgain(View view) {
        view.setTag(view.getId(), null);
        tap(view);
    }

    /** Lets background work (HTTP calls, timers) finish and its results reach the main thread, until the condition holds (at most 30 s). */
    public static boolean settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    /** Every request the view model started has had its reply handled: no coroutine of its scope still runs. */
    public static boolean answered(androidx.lifecycle.ViewModel model) {
        return !kotlinx.coroutines.JobKt.getJob(androidx.lifecycle.ViewModelKt.getViewModelScope(model).getCoroutineContext())
                .getChildren().iterator().hasNext();
    }

    /** The activity the app started last (waiting for it), created and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> type) {
        Intent[] intent = new Intent[1];
        settle(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && intent[0].getComponent() != null && intent[0].getComponent().getClassName().equals(type.getName()));
        if (intent[0] == null) throw new AssertionError("no " + type.getSimpleName() + " was started");
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) out.add(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The root views of the open windows (activities, dialogs, popups), bottom first. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(global));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The view with this id in the top-most open window that has one (activities, dialogs, popups). */
    public static View find(int id) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = search(roots.get(i), id);
            if (view != null) return view;
        }
        throw new AssertionError("no open window shows " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
    }

    private static View search(View view, int id) {
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = search(group.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws every open window, each at its place on the screen, into target/screens/NAME.png. */
    public static File screenshot(String name) throws Exception {
        List<View> roots = windows();
        View base = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File out = new File(dir, name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }
}
