/*
 * Robolectric tests for the settings screens reached from Mine, then 设置, each for a user signed in
 * through Jobs.signInAs. The tests check the cache size and clearing, logout, the about page and
 * its three web documents, account cancellation, password change and setting a password by SMS
 * code. Results are read from item row labels, toasts and the test backend's users, tokens and
 * tables. Before each test the view-model factory is given this test's Application.
 */
package com.company.transport.jobs.login;

import static com.company.transport.TestApp.*;
import static com.company.transport.jobs.login.Jobs.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.widget.TextView;
import backend.Backend;
import com.company.transport.MainActivity;
import com.company.transport.R;
import com.company.transport.setting.AboutActivity;
import com.company.transport.setting.CancellationActivity;
import com.company.transport.setting.ChangePasswordActivity;
import com.company.transport.setting.SetPasswordActivity;
import com.company.transport.setting.SettingActivity;
import com.company.transport.web.WebActivity;
import com.google.gson.JsonObject;
import com.tencent.mmkv.MMKV;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** B3 settings, B4 about, B5 cancellation, B6 change password, B7 set password: all from Mine → 设置. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * Reads the right-hand label inside a settings item row; the left helper below reads the
     * left-hand one.
     */
    static String right(android.app.Activity a, int item) { return ((TextView) a.findViewById(item).findViewById(R.id.tx_right)).getText().toString(); }

    static String left(android.app.Activity a, int item) { return ((TextView) a.findViewById(item).findViewById(R.id.tx_left)).getText().toString(); }

    /**
     * Creates missing parent folders, then writes the given number of zero bytes, so only the
     * file's size matters.
     */
    static void fill(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[bytes]); }
    }

    @Before
    public void setUp() throws Exception { freshApplicationForViewModels(); }

    @Test
    public void settingsShowAndClearTheCacheThenLogOut() throws Exception {
        String mobile = "13900020001";
        signInAs(mobile, "abcd1234");
        Context app = RuntimeEnvironment.getApplication();
        // One file sits in a subfolder so that both the size sum and the clearing must reach
        // nested files.
        File a = new File(app.getCacheDir(), "a.bin"), b = new File(app.getCacheDir(), "img/b.bin");
        fill(a, 2 * 1024 * 1024);
        fill(b, 1024 * 1024);
        SettingActivity setting = openSettings(mobile);
        // The settings window must be the topmost window, so no dialog was opened above it.
        assertEquals(1, windows().size() - windows().indexOf(setting.getWindow().getDecorView()));   // no password prompt
        assertEquals("修改密码", left(setting, R.id.item_secret));
        // With 2 MiB plus 1 MiB written, this expects 3 × 1024 × 1024 bytes shown as 3.00MB.
        assertEquals("3.00MB", right(setting, R.id.item_catch));

        tap(setting.findViewById(R.id.item_catch));
        // Cancelling the dialog must leave the files in place.
        tap(find(R.id.cancel_button));
        assertTrue(a.exists());
        // The same item was tapped less than a second ago.
        tapAgain(R.id.item_catch);
        assertEquals("清除缓存", ((TextView) find(R.id.dialog_title)).getText().toString());
        tap(find(R.id.confirm_button));
        // After clearing, the label uses a different format from the size shown before.
        assertEquals("0.0M", right(setting, R.id.item_catch));
        assertFalse(a.exists() || b.exists());

        String token = prefs().getToken();
        tap(setting.findViewById(R.id.item_logout));
        tapAgain(R.id.confirm_button);   // the same dialog as for the cache
        MainActivity main = next(MainActivity.class);
        // MainActivity must be started with the int extra flag set to 1.
        assertEquals(1, main.getIntent().getIntExtra("flag", 0));
        // Logout also removes the token from the server's table, not only from the local stores.
        assertFalse(server().store().tokens.containsKey(token));
        assertEquals("", prefs().getToken());
        assertEquals("", MMKV.defaultMMKV().decodeString("user_token", ""));
    }

    @Test
    public void aboutShowsVersionAndOpensTheThreeDocuments() throws Exception {
        String mobile = "13900020002";
        signInAs(mobile, "abcd1234");
        tap(openSettings(mobile).findViewById(R.id.item_about));
        AboutActivity about = next(AboutActivity.class);
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // The label is the word version followed directly by the package's versionName.
        assertEquals("version" + version, ((TextView) about.findViewById(R.id.tx_version)).getText().toString());
        // The item ids and the expected page titles are paired by index.
        int[] items = {R.id.item_secret, R.id.item_about, R.id.item_rule};
        String[] titles = {"用户服务协议", "隐私协议", "交易规则"};
        for (int i = 0; i < 3; i++) {
            tap(about.findViewById(items[i]));
            WebActivity web = next(WebActivity.class);
            assertEquals(titles[i], ((TextView) web.findViewById(R.id.tx_navtext)).getText().toString());
            // Each document's URL, passed as the webUrl extra, must start with the same documents
            // host.
            assertTrue(web.getIntent().getStringExtra("webUrl").startsWith("https://docs.freight.example/"));
        }
    }

    @Test
    public void cancellationNeedsTheTickThenIsRecorded() throws Exception {
        String mobile = "13900020003";
        signInAs(mobile, "abcd1234");
        tap(openSettings(mobile).findViewById(R.id.item_write_off));
        CancellationActivity cancel = next(CancellationActivity.class);
        // Without the tick, the refusal toast appears on the tap, before any request.
        tap(cancel.findViewById(R.id.item_sure));
        assertEquals("请阅读并同意《账户注销重要提醒》", ShadowToast.getTextOfLatestToast());
        tap(cancel.findViewById(R.id.ic_choose));
        tapAgain(R.id.item_sure);
        assertTrue(settle(cancel::isFinishing));
        assertEquals("注销账号申请成功", ShadowToast.getTextOfLatestToast());
        // The cancellation must be stored as a row in the server's cancellations table carrying
        // this mobile.
        List<JsonObject> rows = server().store().table("cancellations").all();
        assertTrue(rows.stream().anyMatch(r -> mobile.equals(r.get("mobile").getAsString())));
    }

    @Test
    public void changePasswordRefusesAWrongOldOne() throws Exception {
        String mobile = "13900020004";
        signInAs(mobile, "abcd1234");
        tap(openSettings(mobile).findViewById(R.id.item_secret));
        ChangePasswordActivity change = next(ChangePasswordActivity.class);
        // A wrong old password is refused by the server, so the toast is awaited with settle.
        type(R.id.et_originalpwd, "abcd9999");
        type(R.id.et_newpassword, "newpass88");
        type(R.id.et_againcode, "newpass88");
        tap(change.findViewById(R.id.item_sure));
        assertTrue(settle(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast())));
        type(R.id.et_originalpwd, "abcd1234");
        tapAgain(R.id.item_sure);
        assertTrue(settle(change::isFinishing));
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Backend.md5("newpass88"), server().store().userByMobile(mobile).password);
    }

    @Test
    public void setPasswordFromThePromptBySmsCode() throws Exception {
        String mobile = "13900020005";
        // Signed in by SMS code with no password, so opening settings shows the set-password
        // prompt straight away.
        signInAs(mobile, null);
        openSettings(mobile);
        assertEquals("设置登录密码", ((TextView) find(R.id.dialog_title)).getText().toString());
        tap(find(R.id.confirm_button));
        SetPasswordActivity set = next(SetPasswordActivity.class);
        // The mobile is shown with its middle four digits masked.
        assertEquals("验证码将发送至139****0005", ((TextView) set.findViewById(R.id.tx_mobile)).getText().toString());
        tap(set.findViewById(R.id.tx_getcode));
        assertTrue(settle(() -> server().lastSmsCode(mobile) != null));
        assertTrue(settle(() -> ((TextView) set.findViewById(R.id.tx_getcode)).getText().toString().startsWith("重新获取")));
        type(R.id.et_newpassword, "mypass123");
        type(R.id.et_againpassword, "mypass123");
        tap(set.findViewById(R.id.item_sure));
        // With no code typed, the form refuses before sending anything.
        assertEquals("请输入验证码！", ShadowToast.getTextOfLatestToast());
        type(R.id.tx_smscode, server().lastSmsCode(mobile));
        tapAgain(R.id.item_sure);
        assertTrue(settle(set::isFinishing));
        assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());
        // After a password is set, isPassword reads 1 and the server stores the MD5 of the new
        // password.
        assertEquals(1, prefs().isPassword());
        assertEquals(Backend.md5("mypass123"), server().store().userByMobile(mobile).password);
    }
}
