// Part of the backend replacement: a small stand-in for the app's own servers, which can't be had here.
// Accounts: SMS codes (random, logged, never sent), login by MD5 password or SMS code, register, reset password,
// logout, the user info (UserData) and the avatar change.
package backend;

import com.google.gson.JsonObject;

final class LoginArea implements Area {
    @Override
    public void register(Router r) {
        r.get("/user/sendLogin/{mobile}", this::sendSms);            // api.example (login/register/reset), api.transport.example (password set)
        r.post("/oauth/compApp/v1/login", this::login);
        r.post("/user/compApp/v1/register", this::register);
        r.post("/user/compApp/v1/reorganizationPwd", this::resetPassword);
        r.post("/oauth/oauthApp/logout", this::logout);              // api.backend.example (Retrofit), api.transport.example
        r.get("/user/compApp/v1/info", q -> userData(q, q.user()));
        r.put("/user/compApp/v1/update/{headPortraitId}", this::updateHead);
    }

    static boolean validMobile(String m) { return m.matches("1\\d{10}"); }

    Object sendSms(Req q) {
        String mobile = q.str("mobile");
        Refused.check(validMobile(mobile), "手机号格式不正确");
        String code = q.store.newSmsCode(mobile);
        System.out.println("[backend] SMS code for " + mobile + ": " + code + " (not sent: no SMS service here)");
        return Reply.ok(null, "验证码已发送");
    }

    Object login(Req q) {
        String mobile = q.str("mobile");
        Refused.check(!mobile.isEmpty(), "请输入手机号");
        Store.User u = q.store.userByMobile(mobile);
        JsonObject b = q.json();
        if (b.has("smsCode")) {
            Refused.check(u != null, "该手机号未注册");
            Refused.check(q.store.useSmsCode(mobile, q.str("smsCode")), "验证码错误或已失效");
        } else {
            Refused.check(u != null && !u.password.isEmpty() && u.password.equalsIgnoreCase(q.str("password")), "手机号或密码错误");
        }
        return loginData(q, u);
    }

    Object register(Req q) {
        String mobile = q.str("mobile"), pwd = q.str("password");
        Refused.check(validMobile(mobile), "手机号格式不正确");
        Refused.check(q.store.userByMobile(mobile) == null, "该手机号已注册");
        Refused.check(pwd.matches("[0-9a-fA-F]{32}"), "请设置8～16位数字及英文组合密码");
        Refused.check(pwd.equalsIgnoreCase(q.str("confirmPwd")), "两次密码输入不一致");
        Refused.check(q.store.useSmsCode(mobile, q.str("smsCode")), "验证码错误或已失效");
        return loginData(q, q.store.addUser(mobile, pwd.toLowerCase()));
    }

    Object resetPassword(Req q) {
        String mobile = q.str("mobile"), pwd = q.str("password");
        Store.User u = q.store.userByMobile(mobile);
        Refused.check(u != null, "该手机号未注册");
        Refused.check(pwd.matches("[0-9a-fA-F]{32}"), "请输入新密码");
        Refused.check(pwd.equalsIgnoreCase(q.str("confirmPwd")), "两次密码输入不一致");
        Refused.check(q.store.useSmsCode(mobile, q.str("smsCode")), "验证码错误或已失效");
        u.password = pwd.toLowerCase();
        q.store.tokens.values().removeIf(id -> id == u.id);   // other sessions end
        return Reply.ok(null, "密码重置成功");
    }

    /** Ends this session; like every call behind the login, an unknown or ended session is answered 401. */
    Object logout(Req q) {
        q.user();
        q.store.tokens.remove(q.token());
        return Reply.ok(null, "已退出登录");
    }

    Object updateHead(Req q) {
        Store.User u = q.user();
        JsonObject file = q.store.files.get(q.intParam("headPortraitId", 0));
        Refused.check(file != null, "图片不存在");
        u.headPortrait = Json.str(file, "id");
        u.headPortraitUrl = StorageArea.fileUrl(q, file);
        return userData(q, u);
    }

    /** LoginData {uid, token, companyId}. */
    static JsonObject loginData(Req q, Store.User u) {
        return Json.obj("uid", String.valueOf(u.id), "token", q.store.newToken(u), "companyId", u.companyId);
    }

    /** UserData as the app copies it into its preferences; company name and states come from the company record when there is one. */
    static JsonObject userData(Req q, Store.User u) {
        JsonObject c = q.store.company(u.companyId);
        return Json.obj("isPassword", u.password.isEmpty() ? 0 : 1, "licenseState", u.licenseState,
                "companyState", c == null ? u.companyState : Json.integer(c, "companyState", u.companyState),
                "mobile", u.mobile, "headPortrait", u.headPortrait, "headPortraitUrl", u.headPortraitUrl,
                "userId", u.id, "username", u.username, "companyId", u.companyId,
                "companyName", c == null ? "" : Json.str(c, "name"),
                "transportState", c == null ? u.transportState : Json.integer(c, "transportState", u.transportState),
                "orderReceivingState", u.orderReceivingState, "transportAgreeState", u.transportAgreeState);
    }
}
