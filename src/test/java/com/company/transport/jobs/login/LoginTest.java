/*
 * Robolectric tests for login, registration, password reset and session expiry, all run through
 * LoginActivity or ForgetActivity against the test backend. Screens are reached from
 * MainActivity's Mine tab and filled in with type, tap and tapAgain. Asynchronous results are
 * awaited with settle on server state or on the latest toast. After each successful login,
 * assertSession checks that the stored token, the uid and the push alias agree with the server's
 * token table. Before each test the view-model factory is given this test's Application.
 */
package com.company.transport.jobs.login;

import static com.company.transport.TestApp.*;
import static com.company.transport.jobs.login.Jobs.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import backend.Backend;
import com.company.transport.MainActivity;
import com.company.transport.R;
import com.company.transport.login.ForgetActivity;
import com.company.transport.login.LoginActivity;
import com.tencent.mmkv.MMKV;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** B1 login and register, B2 password reset; the session rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Starts the backend and opens MainActivity's Mine tab with no session stored, which must
     * start LoginActivity; next returns that activity.
     */
    static LoginActivity openLogin() {
        server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mine_button).performClick();
        return next(LoginActivity.class);
    }

    /** The session LoginActivity stored is the server's session of this mobile, in both stores, with the push alias. */
    static void assertSession(String mobile) {
        // The token must be the same in the preferences and in MMKV.
        Context app = RuntimeEnvironment.getApplication();
        String token = prefs().getToken();
        assertEquals(token, MMKV.defaultMMKV().decodeString("user_token", ""));
        // The server's token table maps the token to a user id. If this token is missing, id is
        // null and the int cast below throws.
        Integer id = server().store().tokens.get(token);
        assertEquals(server().store().userByMobile(mobile).id, (int) id);
        // The uid is kept as the decimal string of the id in both stores and in the jpush alias.
        assertEquals(String.valueOf(id), prefs().getUid());
        assertEquals(String.valueOf(id), MMKV.defaultMMKV().decodeString("user_uid", ""));
        assertEquals(String.valueOf(id), app.getSharedPreferences("jpush", 0).getString("alias", ""));
    }

    @Before
    public void setUp() throws Exception { freshApplicationForViewModels(); }

    @Test
    public void registerThenLoginByCodeAndByPassword() {
        String mobile = "13900010001";
        LoginActivity login = openLogin();
        tap(find(R.id.nav_register));
        type(R.id.et_reg_mobile, mobile);
        tap(find(R.id.tx_vecode_register));
        // Waits both for the server to record an SMS code and for the send button's label to
        // switch to the countdown text.
        assertTrue(settle(() -> server().lastSmsCode(mobile) != null));
        assertTrue(settle(() -> ((TextView) find(R.id.tx_vecode_register)).getText().toString().startsWith("重新获取")));
        type(R.id.et_reg_code, server().lastSmsCode(mobile));
        type(R.id.et_cfm_password, "abcd1234");
        type(R.id.et_reg_password, "abcd1234");
        // Without the agreement tick, the refusal toast appears on the tap itself, so no wait is
        // needed.
        tap(find(R.id.bn_register));
        assertEquals("请先勾选同意协议", ShadowToast.getTextOfLatestToast());
        tap(find(R.id.ic_select));
        // The same button was tapped less than a second ago, so a plain tap would be dropped.
        tapAgain(R.id.bn_register);
        assertTrue(settle(login::isFinishing));
        // The server stores the MD5 of the password.
        assertEquals(Backend.md5("abcd1234"), server().store().userByMobile(mobile).password);
        assertSession(mobile);

        // login by SMS code; a wrong code first
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(R.id.et_phone, mobile);
        tap(find(R.id.tx_vecode_login));
        assertTrue(settle(() -> server().lastSmsCode(mobile) != null));
        assertTrue(settle(() -> ((TextView) find(R.id.tx_vecode_login)).getText().toString().startsWith("重新获取")));
        // Picks a code that cannot be the real one: if the server sent 000000, it types 111111,
        // otherwise 000000.
        type(R.id.et_code, "000000".equals(server().lastSmsCode(mobile)) ? "111111" : "000000");
        tap(find(R.id.ic_select));
        tap(find(R.id.bn_login));
        assertTrue(settle(() -> "验证码错误或已失效".equals(ShadowToast.getTextOfLatestToast())));
        type(R.id.et_code, server().lastSmsCode(mobile));
        tapAgain(R.id.bn_login);
        assertTrue(settle(login::isFinishing));
        assertSession(mobile);
        // Kept so the password login below can be shown to yield a different token.
        String codeToken = prefs().getToken();

        // login by password
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Switching to password mode must show both the password row and the forgotten-password
        // link.
        tap(find(R.id.bn_password));
        assertEquals(View.VISIBLE, find(R.id.ly_password).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.tx_forget).getVisibility());
        type(R.id.et_phone, mobile);
        type(R.id.et_password, "abcd1234");
        tap(find(R.id.ic_select));
        tap(find(R.id.bn_login));
        assertTrue(settle(login::isFinishing));
        assertSession(mobile);
        assertNotEquals(codeToken, prefs().getToken());
    }

    @Test
    public void forgottenPasswordIsResetBySmsCode() throws Exception {
        String mobile = "13900010002";
        // The user exists with a password before the reset, so a new MD5 proves the password
        // changed.
        server().createUser(mobile, "abcd1234");
        openLogin();
        tap(find(R.id.bn_password));
        tap(find(R.id.tx_forget));
        ForgetActivity forget = next(ForgetActivity.class);
        type(R.id.et_phone, mobile);
        tap(find(R.id.tx_vecode_register));
        assertTrue(settle(() -> server().lastSmsCode(mobile) != null && answered(forget.getViewModel())));
        // This tap comes during the countdown started by the first tap.
        tapAgain(R.id.tx_vecode_register);   // during the countdown: no second SMS and no second countdown
        assertTrue(settle(() -> answered(forget.getViewModel())));
        // Counts every request the server saw on this mobile's SMS path; one means the repeated
        // tap sent nothing.
        assertEquals(1, server().requests().stream().filter(r -> r.path().endsWith("/sendLogin/" + mobile)).count());
        TextView label = (TextView) find(R.id.tx_vecode_register);   // one countdown: a second later it shows 59
        // Each poll advances the main looper 100 ms and stops at the first label that differs from
        // 60s, so the check sees the first change. With one countdown that change is 59s.
        assertTrue(settle(() -> { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); return !"重新获取(60s)".contentEquals(label.getText()); }));
        assertEquals("重新获取(59s)", label.getText().toString());
        type(R.id.et_vecode, server().lastSmsCode(mobile));
        type(R.id.et_password, "newpass88");
        type(R.id.et_confirmPwd, "newpass89");
        tap(find(R.id.bn_confirm));
        // The mismatch is refused on the tap, before any request.
        assertEquals("请输入相同的密码", ShadowToast.getTextOfLatestToast());
        type(R.id.et_confirmPwd, "newpass88");
        tapAgain(R.id.bn_confirm);
        assertTrue(settle(forget::isFinishing));
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Backend.md5("newpass88"), server().store().userByMobile(mobile).password);
    }

    /** The form's own checks and the server's refusals, each shown as a toast, and nothing stored. */
    @Test
    public void loginAndRegisterRefusals() throws Exception {
        // This mobile is registered beforehand so that the server refuses it later.
        String taken = "13900010004";
        server().createUser(taken, "abcd1234");
        LoginActivity login = openLogin();
        tap(find(R.id.ic_select));
        // Seven digits fail the number check on the tap, with no request, so the toast is read
        // without a wait.
        type(R.id.et_phone, "1390001");
        tap(find(R.id.tx_vecode_login));
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        tap(find(R.id.bn_password));
        type(R.id.et_phone, taken);
        type(R.id.et_password, "wrong1234");
        tap(find(R.id.bn_login));
        assertTrue(settle(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast())));

        tap(find(R.id.nav_register));
        type(R.id.et_reg_mobile, taken);
        type(R.id.et_reg_code, "123456");
        type(R.id.et_cfm_password, "12345678");
        type(R.id.et_reg_password, "12345678");
        tap(find(R.id.bn_register));
        // An all-digit password fails the form's letters-and-digits rule, so the taken number
        // never reaches the server here.
        assertEquals("密码必须由8~16位字母+数字组成", ShadowToast.getTextOfLatestToast());
        type(R.id.et_cfm_password, "abcd5678");
        type(R.id.et_reg_password, "abcd5678");
        tapAgain(R.id.bn_register);
        assertTrue(settle(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(login.isFinishing());
        // After every refusal, no token was stored.
        assertEquals("", prefs().getToken());
    }

    /** Later calls carry the token (the user info is the signed-in user's); once the session ends, a 401 logs out to LoginActivity. */
    @Test
    public void tokenIsCarriedAndA401LogsOut() throws Exception {
        String mobile = "13900010003";
        // Signed in with a password, so isPassword must read 1 once settings has loaded the user
        // info.
        signInAs(mobile, "abcd1234");
        openSettings(mobile);
        assertEquals(mobile, prefs().getMobile());
        assertEquals(1, prefs().isPassword());

        // Dropping the token from the server's table makes the next authenticated call, the
        // logout, return 401.
        server().store().tokens.remove(prefs().getToken());   // the session ends on the server
        tap(find(R.id.item_logout));
        tap(find(R.id.confirm_button));
        LoginActivity login = next(LoginActivity.class);
        assertNotNull(login);
        // The 401 path clears the token from both the preferences and MMKV.
        assertEquals("", prefs().getToken());
        assertEquals("", MMKV.defaultMMKV().decodeString("user_token", ""));
    }
}
