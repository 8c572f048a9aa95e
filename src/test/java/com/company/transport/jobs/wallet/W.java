package com.company.transport.jobs.wallet;

import static com.company.transport.TestApp.server;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.WalletArea;
import com.company.transport.TestApp;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the wallet and message job tests. */
final class W {
    private W() {}

    /**
     * Before each test: androidx keeps one AndroidViewModelFactory per JVM, made with the first test's Application,
     * so every AndroidViewModel (and the repositories it makes) would read that Application's stored session.
     */
    static void freshViewModelFactory() {
        TestApp.freshViewModels();
    }

    /** A signed-in owner of a certified company. */
    static int owner(String mobile) throws Exception {
        TestApp.signIn(mobile, "某某物流有限公司", true);
        synchronized (server().store()) { return server().store().userByMobile(mobile).companyId; }
    }

    /** An owner whose wallet is open (as after G2), with a bank card per account number, verified or not. */
    static int openWallet(String mobile, String... cards) throws Exception {
        int company = owner(mobile);
        WalletArea.setApplicationStatus(server(), mobile, "succeeded", "");
        synchronized (server().store()) {
            for (String card : cards) {
                String[] p = card.split(":");
                JsonObject row = new JsonObject();
                row.addProperty("companyId", company);
                row.addProperty("acctNo", p[0]);
                row.addProperty("bankCode", "102");
                row.addProperty("bankName", "中国工商银行");
                row.addProperty("bankBranchCode", "102491000131");
                row.addProperty("bankBranchName", "中国工商银行郑州金水支行");
                row.addProperty("status", p[1]);
                row.addProperty("deposit", 37);
                server().store().table("walletCards").add(row);
            }
        }
        return company;
    }

    static String text(int id) { return ((TextView) TestApp.find(id)).getText().toString(); }

    static void type(View field, String text) {
        TextView edit = field instanceof TextView ? (TextView) field : ((com.company.core.component.FormItem) field).getEditView();
        edit.setText(text);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** The shown texts of a list's rows (recycler or linear), after the data arrived. */
    static List<String> rows(ViewGroup list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(String.join(" ", TestApp.texts(list.getChildAt(i))));
        return out;
    }

    /** The texts of the top-most window (a dialog when one is open). */
    static String topText() {
        List<View> w = TestApp.windows();
        return String.join(" ", TestApp.texts(w.get(w.size() - 1)));
    }

    /** A user's pause: dialog animations end and the app's 1 s guard against double taps passes. */
    static void pause() {
        long t = System.currentTimeMillis();
        TestApp.settle(() -> System.currentTimeMillis() > t + 1100);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** How many requests the backend has received: count before an action, then wait for {@link #sent} since. */
    static int asked() { return server().requests().size(); }

    /** The backend received such a request after the first {@code since} ones. */
    static boolean sent(int since, String method, String path) {
        List<backend.Backend.Recorded> all = server().requests();
        return all.subList(Math.min(since, all.size()), all.size()).stream().anyMatch(r -> r.method().equals(method) && r.path().endsWith(path));
    }

    static String body(String path) {
        List<backend.Backend.Recorded> all = server().requests();
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).path().endsWith(path)) return all.get(i).body();
        return null;
    }

    /** The user's uploaded files, oldest first: {id, url}. */
    static List<String[]> uploads(String mobile) {
        List<String[]> out = new ArrayList<>();
        synchronized (server().store()) {
            int user = server().store().userByMobile(mobile).id;
            for (JsonObject f : server().store().files.all())
                if (f.get("userId").getAsInt() == user)
                    out.add(new String[] {f.get("id").getAsString(), server().url() + "/" + f.get("bucket").getAsString() + "/" + f.get("object").getAsString()});
        }
        return out;
    }

    /** The address an image view was told to show (Glide keeps its request, naming the model, on the view). */
    static String shown(View image) {
        return String.valueOf(image.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
    }
}
