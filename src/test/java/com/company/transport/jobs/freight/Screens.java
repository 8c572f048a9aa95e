package com.company.transport.jobs.freight;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import backend.Backend;
import com.company.transport.R;
import com.company.transport.TestApp;
import com.company.transport.freight.FreightInviteActivity;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowToast;

/** Rows of a list and what was received, for the freight jobs' tests. */
final class Screens {
    private Screens() {}

    /**
     * Before each test: lifecycle's AndroidViewModelFactory keeps the first Application it is given in a static, so
     * AndroidViewModels of later tests would read the first test's session (one app per process on a device).
     */
    static void freshViewModelFactory() {
        TestApp.freshViewModels();
    }

    /** The rows the list shows now (laid out on a tall screen so each row is bound). */
    static List<View> rows(RecyclerView list) {
        TestApp.settle(() -> true);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    /** The texts shown under the view (a list's rows laid out first), joined by "|". */
    static String shown(View view) {
        if (view instanceof RecyclerView) rows((RecyclerView) view);
        return String.join("|", TestApp.texts(view));
    }

    static <T extends android.app.Activity> T open(Class<T> type, Object... extras) {
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) intent.putExtra((String) extras[i], (Long) extras[i + 1]);
            else if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        return org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
    }

    static android.widget.TextView findText(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) return (android.widget.TextView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) { android.widget.TextView t = findText(g.getChildAt(i), text); if (t != null) return t; }
        }
        return null;
    }


    /** The capacity's one invitation accepted, as its owner does from the manage list's FreightInviteActivity. */
    static void acceptTheInvitation(String serialNumber) {
        FreightInviteActivity invite = open(FreightInviteActivity.class, "from", "manage", "serialNumber", serialNumber);
        RecyclerView list = invite.findViewById(R.id.rv_content);
        org.junit.Assert.assertTrue(shown(list), TestApp.settle(() -> count(list) == 1));
        TestApp.tap(rows(list).get(0).findViewById(R.id.layout));
        TestApp.tap(invite.findViewById(R.id.bn_submit));
        org.junit.Assert.assertTrue(TestApp.settle(invite::isFinishing));
    }

    static int count(RecyclerView list) {
        Object adapter = list.getAdapter();
        return adapter instanceof com.chad.library.adapter.base.BaseQuickAdapter ? ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) adapter).getData().size() : 0;
    }

    /** Requests received whose path ends with the text. */
    static List<Backend.Recorded> sent(String method, String path) {
        List<Backend.Recorded> out = new ArrayList<>();
        for (Backend.Recorded r : TestApp.server().requests()) if (r.method().equals(method) && r.path().endsWith(path)) out.add(r);
        return out;
    }

    /** The body of the last such request. */
    static String last(String method, String path) {
        List<Backend.Recorded> all = sent(method, path);
        return all.isEmpty() ? "" : all.get(all.size() - 1).body();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void confirm() {
        TestApp.tapAgain(TestApp.find(R.id.confirm_button));
    }
}
