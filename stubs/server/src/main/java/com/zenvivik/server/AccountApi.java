// Stand-in server for the app's API: the account endpoints (login, register by SMS code, passwords, profile, logout).
package com.zenvivik.server;

import static com.zenvivik.server.ApiServer.map;
import static com.zenvivik.server.ApiServer.ok;

import com.zenvivik.server.ApiServer.Call;
import com.zenvivik.server.ApiServer.Fail;
import com.zenvivik.server.Store.User;

import java.util.Base64;
import java.util.List;
import java.util.Map;

class AccountApi {

    static void routes(ApiServer server) {
        server.route("carduser", "login", AccountApi::login);
        server.route("carduser", "reg", AccountApi::register);
        server.route("mobilereg", "check_telphone", AccountApi::registerCode);
        server.route("mobilereg", "forgotpwd", AccountApi::resetCode);
        server.route("mobilereg", "dochange", AccountApi::changePassword);
        server.route("user", "forgotpwd", AccountApi::resetByEmail);
        server.route("my", "profile", AccountApi::profile);
        server.route("user", "logout", AccountApi::logout);
    }

    /** The token is at the top level; data.url is read only into LoginOrRegister.isReady, which nothing reads. */
    static Map<String, Object> login(Call c) {
        User user = c.store.byPhone(c.get("telphone"));
        if (user == null) {
            // 131: the app shows "title，detail" and turns to its register tab.
            throw new Fail(131, "该手机号尚未注册，请先注册");
        }
        if (!user.password.equals(c.get("password"))) {
            throw new Fail(1, "密码错误");
        }
        Map<String, Object> reply = ok("登录成功", map("url", 1));
        reply.put("kaoder_auth", c.store.newToken(user));
        return reply;
    }

    /** Step 1 of register: an unused phone gets a code; the app checks what is typed against data.activation. */
    static Map<String, Object> registerCode(Call c) {
        String phone = phone(c);
        if (c.store.byPhone(phone) != null) {
            throw new Fail(2, "该手机号已注册，请直接登录");
        }
        return ok("验证码已发送", map("activation", c.store.sendSmsCode(phone)));
    }

    /** Step 2: the phone must hold a code from step 1 (the form carries no code). */
    static Map<String, Object> register(Call c) {
        String phone = phone(c);
        String username = c.get("username").trim();
        if (c.store.byPhone(phone) != null) {
            throw new Fail(2, "该手机号已注册，请直接登录");
        }
        if (!c.store.smsCodes.containsKey(phone)) {
            throw new Fail(1, "请先获取验证码");
        }
        if (username.isEmpty() || c.store.users.stream().anyMatch(u -> u.username.equals(username))) {
            throw new Fail(1, "昵称为空或已被使用");
        }
        password(c.get("password"));
        byte[] avatar = Base64.getMimeDecoder().decode(c.get("avatar"));
        c.store.smsCodes.remove(phone);
        User user = c.store.addUser(phone, c.get("password"), username, "0".equals(c.get("gender")) ? 0 : "1".equals(c.get("gender")) ? 1 : 2);
        if (avatar.length > 0) {
            c.store.putAvatar(user, avatar);
        }
        Map<String, Object> reply = ok("注册成功", map("uid", user.uid));
        reply.put("kaoder_auth", c.store.newToken(user));
        return reply;
    }

    /** Forgot password, step 1: a registered phone gets a code, checked by the app as in register. */
    static Map<String, Object> resetCode(Call c) {
        String phone = phone(c);
        if (c.store.byPhone(phone) == null) {
            throw new Fail(1, "该手机号尚未注册");
        }
        return ok("验证码已发送", map("activation", c.store.sendSmsCode(phone)));
    }

    /** Forgot password, step 2: activation is the plain code typed. */
    static Map<String, Object> changePassword(Call c) {
        String phone = c.get("telphone");
        User user = c.store.byPhone(phone);
        if (user == null || !c.get("activation").equals(c.store.smsCodes.get(phone))) {
            throw new Fail(1, "验证码错误");
        }
        password(c.get("password"));
        c.store.smsCodes.remove(phone);
        user.password = c.get("password");
        return ok("密码修改成功，请重新登录", List.of());
    }

    /** The reset mail goes to the log; data.url is the web mailbox the app offers to open. */
    static Map<String, Object> resetByEmail(Call c) {
        String email = c.get("email").trim();
        User user = c.store.users.stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
        if (email.isEmpty() || user == null) {
            throw new Fail(1, "该邮箱未绑定任何账号");
        }
        System.out.println("Password reset mail for " + user.email + " (user " + user.telphone + ")");
        return ok("邮件已发送", map("url", "http://mail." + user.email.substring(user.email.indexOf('@') + 1)));
    }

    static Map<String, Object> profile(Call c) {
        User u = c.me();
        return ok("", map("user_info", map("uid", u.uid, "username", u.username, "avatar", c.img(u.avatar), "sex", u.sex(),
                "signature", u.signature, "industry", u.industry, "province", u.province, "stage", u.stage,
                "province_id", u.province_id, "industry_id", u.industry_id, "stage_id", u.stage_id,
                "follows", String.valueOf(u.follows.size()), "fans", String.valueOf(c.store.fans(u.uid)),
                "forums", String.valueOf(c.store.forum.joined(u.uid).size()),
                "threads", String.valueOf(c.store.forum.threads(0).stream().filter(t -> t.uid == u.uid).count()))));
    }

    static Map<String, Object> logout(Call c) {
        c.me();
        c.store.endToken(c.get("cookie"));
        return ok("已退出登录", List.of());
    }

    private static String phone(Call c) {
        String phone = c.get("telphone").trim();
        if (!phone.matches("1\\d{10}")) {
            throw new Fail(1, "手机号格式不正确");
        }
        return phone;
    }

    private static void password(String password) {
        if (password.length() < 6 || password.length() > 20) {
            throw new Fail(1, "密码长度为6-20位");
        }
    }
}
