// Stand-in for the app's backend server (not available): the account paths (SMS codes, register,
// password reset, SMS login, WeChat binding, profile changes, logout), my messages, reading-guide
// cards.
package server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import static server.Store.copy;
import static server.Store.num;
import static server.Store.str;
import static server.Store.time;

/**
 * Account, message and guide-card paths (the statements in account.json are read by WalletApi). Tables: "smsCodes" (the codes sent, one per
 * mobile and purpose), "weChatTickets" (login tickets of unbound WeChat users), and from
 * account.json "messages", "guideCards", "statements". A WeChat user is known by the auth code the
 * app sends: open id "wx-" + code; a bound user row keeps it as WeChatOpenId.
 */
final class AccountApi {

    private static final Pattern PASSWORD = Pattern.compile("^[0-9a-zA-Z]{6,20}$");
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final SecureRandom random = new SecureRandom();

    private AccountApi() {
    }

    static void register(BackendServer s) {
        s.store().load("/server/account.json");
        s.route("sms/send/user/vc/*", AccountApi::sendCode);
        s.route("User/MobileExists", AccountApi::mobileExists);
        s.route("User/MobileRegist", AccountApi::mobileRegister);
        s.route("User/ResetPassword", AccountApi::resetPassword);
        s.route("User/SmsLogin", AccountApi::smsLogin);
        s.route("User/WeChatLogin", AccountApi::weChatLogin);
        s.route("User/BindJointUser", AccountApi::bindJointUser);
        s.route("User/CancelAuth", AccountApi::cancelAuth);
        s.route("User/ChangePassword", AccountApi::changePassword);
        s.route("User/ChangeMobile", AccountApi::changeMobile);
        s.route("User/PerfectUser", AccountApi::perfectUser);
        s.route("User/PerfectPersonalProfile", AccountApi::perfectProfile);
        s.route("User/Destroy", AccountApi::destroy);
        s.route("message/getmessages", AccountApi::messages);
        s.route("message/batchread", AccountApi::readAll);
        s.route("message/unreadcount", AccountApi::unreadCount);
        s.route("book/Get/ReadingGuidance/ISBN", AccountApi::guideCards);
    }

    // ---- verification codes ----

    /**
     * Path tail [voice/]register|resetpwd|login|change (Mobile or UserIdentity) or
     * [voice/]cancelauth|unbind (the signed-in user's mobile). Issues a 6-digit code and keeps it
     * in "smsCodes" {Mobile, Purpose, Code, Voice, CreateDate}, replacing an earlier one; the
     * person reads it on their phone. Register and change need a new number, the others a known one.
     */
    static Object sendCode(Request r) throws ApiException {
        String tail = r.rest().toLowerCase();
        boolean voice = tail.startsWith("voice/");
        String purpose = voice ? tail.substring(6) : tail;
        String mobile;
        if (purpose.equals("cancelauth") || purpose.equals("unbind")) {
            mobile = str(r.requireUser(), "Mobile");
        } else if (purpose.equals("register") || purpose.equals("resetpwd") || purpose.equals("login")
                || purpose.equals("change")) {
            mobile = r.param("Mobile", r.param("UserIdentity", "")).trim();
            if (!MOBILE.matcher(mobile).matches()) {
                throw new ApiException("ParamError", "请输入有效的手机号码");
            }
            boolean known = r.store.find("users", "Mobile", mobile) != null;
            if (known && (purpose.equals("register") || purpose.equals("change"))) {
                throw new ApiException("MobileExists", "该手机号已注册");
            }
            if (!known && (purpose.equals("resetpwd") || purpose.equals("login"))) {
                throw new ApiException("NotFound", "该手机号尚未注册");
            }
        } else {
            throw new ApiException("ParamError", "不支持的验证码类型: " + tail);
        }
        r.store.table("smsCodes").removeAll(codesFor(r.store, mobile, purpose));
        JsonObject row = new JsonObject();
        row.addProperty("Mobile", mobile);
        row.addProperty("Purpose", purpose);
        row.addProperty("Code", String.format("%06d", random.nextInt(1000000)));
        row.addProperty("Voice", voice);
        row.addProperty("CreateDate", Store.now());
        r.store.table("smsCodes").add(row);
        return true;
    }

    private static List<JsonObject> codesFor(Store store, String mobile, String purpose) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject c : store.where("smsCodes", "Mobile", mobile)) {
            if (str(c, "Purpose").equals(purpose)) rows.add(c);
        }
        return rows;
    }

    /**
     * Checks the code last sent to the mobile for one of the purposes; a wrong or missing one is
     * refused. A code stays good until a new one is sent (registering and then logging in with the
     * same code is one step in the app).
     */
    private static void checkCode(Store store, String mobile, String code, String... purposes) throws ApiException {
        for (String purpose : purposes) {
            for (JsonObject c : codesFor(store, mobile, purpose)) {
                if (str(c, "Code").equals(code == null ? "" : code.trim())) {
                    return;
                }
            }
        }
        throw new ApiException("CheckCodeError", "验证码错误");
    }

    // ---- register, reset, login ----

    /** Mobile → Result true when a user has that mobile number. */
    static Object mobileExists(Request r) throws ApiException {
        return r.store.find("users", "Mobile", r.need("Mobile")) != null;
    }

    /** Mobile, Password, CheckCode (register code) → a new user; Result its FancyId. */
    static Object mobileRegister(Request r) throws ApiException {
        String mobile = r.need("Mobile");
        String password = r.param("Password", "");
        if (r.store.find("users", "Mobile", mobile) != null) {
            throw new ApiException("MobileExists", "该手机号已注册");
        }
        if (!PASSWORD.matcher(password).matches()) {
            throw new ApiException("ParamError", "请输入6-20位的密码");
        }
        checkCode(r.store, mobile, r.param("CheckCode"), "register");
        int fancyId = 10000001;
        for (JsonObject u : r.store.table("users")) {
            fancyId = Math.max(fancyId, num(u, "FancyId") + 1);
        }
        JsonObject user = new JsonObject();
        user.addProperty("FancyId", String.valueOf(fancyId));
        user.addProperty("Mobile", mobile);
        user.addProperty("Password", password);
        user.addProperty("NickName", "用户" + mobile.substring(mobile.length() - 4));
        user.addProperty("Portrait", "");
        user.addProperty("PersonalProfile", "");
        user.addProperty("Binder", 0);
        user.add("UserPhotos", new com.google.gson.JsonArray());
        r.store.table("users").add(user);
        return String.valueOf(fancyId);
    }

    /** Mobile, Password, CheckCode (resetpwd code) → new password, account unlocked; Result true. */
    static Object resetPassword(Request r) throws ApiException {
        JsonObject user = userByMobile(r.store, r.need("Mobile"));
        String password = r.param("Password", "");
        if (!PASSWORD.matcher(password).matches()) {
            throw new ApiException("ParamError", "请输入6-20位的密码");
        }
        checkCode(r.store, str(user, "Mobile"), r.param("CheckCode"), "resetpwd");
        user.addProperty("Password", password);
        user.addProperty("LoginFailures", 0);
        user.addProperty("Locked", false);
        return true;
    }

    /** UserIdentity (mobile), CheckCode (login code, or the code that registered it) → Result {Token, FancyId}. */
    static Object smsLogin(Request r) throws ApiException {
        JsonObject user = userByMobile(r.store, r.need("UserIdentity"));
        checkCode(r.store, str(user, "Mobile"), r.param("CheckCode"), "login", "register");
        return tokenFor(r.store, user);
    }

    private static JsonObject userByMobile(Store store, String mobile) throws ApiException {
        JsonObject user = store.find("users", "Mobile", mobile.trim());
        if (user == null) {
            throw new ApiException("NotFound", "该手机号尚未注册");
        }
        return user;
    }

    private static JsonObject tokenFor(Store store, JsonObject user) {
        JsonObject result = new JsonObject();
        result.addProperty("Token", store.issueToken(user));
        result.addProperty("FancyId", str(user, "FancyId"));
        return result;
    }

    // ---- WeChat ----

    /**
     * Code (WeChat auth code) → Result {Token, FancyId} of the user bound to that WeChat user; an
     * unbound WeChat user gets Code "NotFound" with a new bind ticket as Message.
     */
    static Object weChatLogin(Request r) throws ApiException {
        String openId = "wx-" + r.need("Code");
        JsonObject user = r.store.find("users", "WeChatOpenId", openId);
        if (user != null) {
            return tokenFor(r.store, user);
        }
        String ticket = "T" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        JsonObject row = new JsonObject();
        row.addProperty("Ticket", ticket);
        row.addProperty("OpenId", openId);
        r.store.table("weChatTickets").add(row);
        throw new ApiException("NotFound", ticket);
    }

    /** Ticket → binds its WeChat user to the signed-in user (Binder 1); Result true. */
    static Object bindJointUser(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        JsonObject ticket = r.store.find("weChatTickets", "Ticket", r.need("Ticket"));
        if (ticket == null) {
            throw new ApiException("NotFound", "绑定已过期，请重新登录微信");
        }
        r.store.table("weChatTickets").remove(ticket);
        for (JsonObject other : r.store.where("users", "WeChatOpenId", str(ticket, "OpenId"))) {
            other.remove("WeChatOpenId");
            other.addProperty("Binder", 0);
        }
        user.addProperty("WeChatOpenId", str(ticket, "OpenId"));
        user.addProperty("Binder", 1);
        return true;
    }

    /** Channel 0 (WeChat), CheckCode (cancelauth code to the user's mobile) → unbinds; Result true. */
    static Object cancelAuth(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        if (num(user, "Binder") != 1) {
            throw new ApiException("NotFound", "您还没有绑定微信");
        }
        checkCode(r.store, str(user, "Mobile"), r.param("CheckCode"), "cancelauth");
        user.remove("WeChatOpenId");
        user.addProperty("Binder", 0);
        return true;
    }

    // ---- profile ----

    /** OldPassword, NewPassword → Result true; a wrong old password is refused. */
    static Object changePassword(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        if (!r.param("OldPassword", "").equals(str(user, "Password"))) {
            throw new ApiException("PasswordError", "当前密码不正确");
        }
        String password = r.param("NewPassword", "");
        if (!PASSWORD.matcher(password).matches()) {
            throw new ApiException("ParamError", "请输入6-20位的密码");
        }
        user.addProperty("Password", password);
        return true;
    }

    /** Mobile, OrginalCheckCode (unbind code, old mobile), NewCheckCode (change code) → Result true. */
    static Object changeMobile(Request r) throws ApiException {
        JsonObject user = r.requireUser();
        String mobile = r.need("Mobile");
        if (r.store.find("users", "Mobile", mobile) != null) {
            throw new ApiException("MobileExists", "该手机号已注册");
        }
        checkCode(r.store, str(user, "Mobile"), r.param("OrginalCheckCode"), "unbind");
        checkCode(r.store, mobile, r.param("NewCheckCode"), "change");
        user.addProperty("Mobile", mobile);
        return true;
    }

    static Object perfectUser(Request r) throws ApiException {
        r.requireUser().addProperty("NickName", r.need("NickName"));
        return true;
    }

    static Object perfectProfile(Request r) throws ApiException {
        r.requireUser().addProperty("PersonalProfile", r.need("PersonalProfile"));
        return true;
    }

    /** Logs the token out; later calls with it get 403. Result true. */
    static Object destroy(Request r) throws ApiException {
        r.requireUser();
        r.store.dropToken(r.header("X-FANCY-USERTOKEN"));
        return true;
    }

    // ---- messages ----

    private static List<JsonObject> myMessages(Request r) throws ApiException {
        List<JsonObject> mine = r.store.where("messages", "FancyId", str(r.requireUser(), "FancyId"));
        java.util.Collections.sort(mine, new java.util.Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(time(b, "CreateDate"), time(a, "CreateDate"));
            }
        });
        return mine;
    }

    /** PageIndex, PageSize → Result {TValues:[{SysNo, Title, Content, CreateDate (epoch ms), IsRead}]}, newest first. */
    static Object messages(Request r) throws ApiException {
        List<JsonObject> page = new ArrayList<JsonObject>();
        for (JsonObject m : myMessages(r)) {
            page.add(copy(m, "SysNo", "Title", "Content", "CreateDate", "IsRead"));
        }
        return r.page(page);
    }

    /** Marks all my messages read; Result true. */
    static Object readAll(Request r) throws ApiException {
        for (JsonObject m : myMessages(r)) {
            m.addProperty("IsRead", true);
        }
        return true;
    }

    /** Result: the number of my unread messages. */
    static Object unreadCount(Request r) throws ApiException {
        int unread = 0;
        for (JsonObject m : myMessages(r)) {
            if (!m.has("IsRead") || !m.get("IsRead").getAsBoolean()) unread++;
        }
        return unread;
    }

    // ---- books and libraries ----

    /**
     * ISBN → Result [{SysNo, ISBN, Content, Description, PicPath (URL), PageIndex, PageNum}] in
     * card order; an empty list when the book has none.
     */
    static Object guideCards(Request r) throws ApiException {
        List<JsonObject> cards = r.store.where("guideCards", "ISBN", r.need("ISBN"));
        com.google.gson.JsonArray result = new com.google.gson.JsonArray();
        for (JsonObject c : cards) {
            JsonObject o = copy(c, "SysNo", "ISBN", "Content", "Description", "PageIndex", "PageNum");
            o.addProperty("PicPath", r.store.imageUrl(str(c, "PicPath")));
            result.add(o);
        }
        return result;
    }
}
