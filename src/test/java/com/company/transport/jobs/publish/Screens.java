package com.company.transport.jobs.publish;

import static com.company.transport.TestApp.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.company.core.component.SelectItem;
import com.company.transport.R;
import com.company.transport.city.CityActivity;
import com.company.transport.component.WayItem;
import com.company.transport.publish.FreightPublishActivity;

/** What a user does on the publish screens: typing into form fields, picking regions, handing results back. */
final class Screens {
    private Screens() {}


    /** Every request the screen's view models started has had its reply handled. */
    static boolean answeredAll(Activity screen) {
        androidx.lifecycle.ViewModelStore models = ((androidx.lifecycle.ViewModelStoreOwner) screen).getViewModelStore();
        for (String key : models.keys()) if (!answered(models.get(key))) return false;
        return true;
    }

    /** Types into a form component's editor (FormLabel / FormItem et_content); waits for what the screen asks the server on it (fees, geocodes). */
    static void type(View form, String text) {
        ((EditText) form.findViewById(R.id.et_content)).setText(text);
        Activity screen = screenOf(form);
        if (!settle(() -> answeredAll(screen))) throw new AssertionError("no reply to typing " + text);
    }

    private static Activity screenOf(View view) {
        android.content.Context context = view.getContext();
        while (!(context instanceof Activity)) context = ((android.content.ContextWrapper) context).getBaseContext();
        return (Activity) context;
    }

    /** Picks province, city and district in CityActivity by name, as a user taps them. */
    static void pickRegion(CityActivity city, String... names) {
        for (String name : names) {
            ViewGroup content = city.findViewById(R.id.ly_content);
            if (!settle(() -> item(content, name) != null)) throw new AssertionError("no region " + name);
            ((ViewGroup) item(content, name)).getChildAt(0).performClick();
            settle(() -> true);
        }
    }

    /** The SelectItem titled name anywhere under group. */
    static SelectItem item(ViewGroup group, String name) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof SelectItem && name.equals(((SelectItem) v).getTitle())) return (SelectItem) v;
            if (v instanceof ViewGroup && !(v instanceof SelectItem)) { SelectItem f = item((ViewGroup) v, name); if (f != null) return f; }
        }
        return null;
    }

    /** Hands the finished child screen's result back to the screen that started it. */
    static void back(Activity parent, Activity child) {
        Intent result = shadowOf(child).getResultIntent();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), result);
        if (!settle(() -> answeredAll(parent))) throw new AssertionError("no reply to the result");   // e.g. the picked region's geocode
    }

    /** The n-th row of a list, laid out. */
    static View row(Activity activity, int n) {
        RecyclerView list = activity.findViewById(R.id.rv_content);
        if (!settle(() -> { list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, 4000); return list.getChildCount() > n && !texts(list.getChildAt(n)).isEmpty(); }))
            throw new AssertionError("list has " + list.getChildCount() + " rows");
        return list.getChildAt(n);
    }

    static WayItem way(FreightPublishActivity publish, int n) {
        return (WayItem) ((LinearLayout) publish.findViewById(R.id.ly_way)).getChildAt(n);
    }

    /** Taps the row's load or unload field, picks the region in CityActivity, hands it back. */
    static void region(FreightPublishActivity publish, int n, int field, String... names) {
        tap(way(publish, n).findViewById(field));
        CityActivity city = next(CityActivity.class);
        pickRegion(city, names);
        back(publish, city);
    }
}
