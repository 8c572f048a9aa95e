package com.company.transport.jobs.login;

import static com.company.transport.TestApp.*;

import android.content.Context;
import android.widget.EditText;
import androidx.lifecycle.ViewModelProvider;
import com.company.core.base.SimpleData;
import com.company.core.util.SharedPreferencesUtils;
import com.company.transport.MainActivity;
import com.company.transport.R;
import com.company.transport.entity.LoginData;
import com.company.transport.login.LoginCodeEntity;
import com.company.transport.login.LoginPasswordEntity;
import com.company.transport.login.LoginWanRepository;
import com.company.transport.setting.SettingActivity;
import com.tencent.mmkv.MMKV;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers for the login and settings jobs. */
final class Jobs {
    private Jobs() {}

    /**
     * Each test has a new Application, but the AndroidViewModel factory keeps the first one it was given in a
     * static (a process has one Application on a device); dropped so view models of this test get this test's.
     */
    static void freshApplicationForViewModels() {
        com.company.transport.TestApp.freshViewModels();
    }

    static SharedPreferencesUtils prefs() { return new SharedPreferencesUtils(RuntimeEnvironment.getApplication()); }

    static void type(int id, String text) { ((EditText) find(id)).setText(text); }

    /** A second tap on the same view: the app's onClick ignores taps on a view within 1 s of its last one. */
    static void tapAgain(int id) {
        long at = System.currentTimeMillis();
        settle(() -> System.currentTimeMillis() - at > 1100);
        tap(find(id));
    }

    /**
     * A registered user with this password (null: none, so signed in by SMS code), logged in through the
     * app's repository and stored where LoginActivity stores the session.
     */
    static LoginData signInAs(String mobile, String password) throws Exception {
        server().createUser(mobile, password);
        Context context = RuntimeEnvironment.getApplication();
        LoginWanRepository repo = new LoginWanRepository(context);
        SimpleData<LoginData> reply;
        if (password == null) {
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> repo.sendSms(mobile, cont));
            LoginCodeEntity code = new LoginCodeEntity(mobile, server().lastSmsCode(mobile));
            reply = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> repo.loginCode(code, cont));
        } else {
            LoginPasswordEntity pwd = new LoginPasswordEntity(mobile, password);
            reply = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> repo.loginPassword(pwd, cont));
        }
        LoginData data = reply.getData();
        prefs().setUid(data.getUid());
        prefs().setToken(data.getToken());
        prefs().setCompanyId(data.getCompanyId());
        MMKV.defaultMMKV().encode("user_token", data.getToken());
        MMKV.defaultMMKV().encode("user_uid", data.getUid());
        MMKV.defaultMMKV().encode("company_id", data.getCompanyId());
        return data;
    }

    /** MainActivity, its Mine tab (the user info loaded into the preferences), then 设置. */
    static SettingActivity openSettings(String mobile) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mine_button).performClick();
        settle(() -> main.findViewById(R.id.bn_setting) != null && mobile.equals(prefs().getMobile()));
        tap(main.findViewById(R.id.bn_setting));
        return next(SettingActivity.class);
    }
}
