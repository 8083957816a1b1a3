/*
 * Robolectric tests that drive the account screens as a user would: they type into fields, click
 * views, then check toasts, the next screen Android records as started, the values FFApp keeps in
 * its prefs and the records in the BackendServer's store. Server requests finish asynchronously,
 * so anything that depends on an answer is polled through waitFor. Checks made before any request
 * are read at once. nextStarted, openForResult and returnResult replay Android's screen
 * navigation, and signIn leaves the app logged in for the account-screen tests.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;
import com.drabeto.borrow.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.concurrent.Callable;

import cn.dorreza.library.common.AppUtils;
import server.BackendServer;

import static cn.dorreza.library.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs: log in, register, WeChat and phone binding, password, phone, name, settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Set afresh in setUp; tests read its store to check what the app changed and to fetch the SMS
     * codes it sent.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.pointAtStandIn();
        FFApp.getInstance().getDqcPrefs().setLocation("941", "杭州市");
        // WeChat counts as absent unless a test turns it on.
        WXAPIFactory.setWXAppInstalled(false);
    }

    /**
     * Sets the text directly, without key events.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * performClick runs the click listener at once, on this thread.
     */
    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static boolean waitFor(Callable<Boolean> condition) {
        // Hands Host.waitFor a limit of 15000; callers that need the condition to hold wrap the
        // result in assertTrue.
        return Host.waitFor(condition, 15000);
    }

    static void waitToast(final String text) {
        // Only the latest toast is compared, so a matching toast already replaced by a later one
        // counts as missing. The failure message names the last toast seen.
        assertTrue("toast " + text + ", last " + ShadowToast.getTextOfLatestToast(), waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }));
    }

    /** The next screen the app starts, as Android records it. */
    static Intent nextStarted() {
        // A one-slot array lets the callback hand its value out. getNextStartedActivity removes
        // the intent it returns, so successive calls see screens in the order they were started.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(FFApp.getInstance()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        // Null when nothing was started before waitFor gave up.
        return started[0];
    }

    /** The screen a caller started for a result, opened with the intent it was given. */
    static Activity openForResult(Activity caller) {
        ShadowActivity.IntentForResult started;
        do {
            // Entries with a negative request code come from plain starts and are skipped, so only
            // a screen started for a result is opened.
            started = shadowOf(caller).getNextStartedActivityForResult();
        } while (started != null && started.requestCode < 0);
        return Host.open(started.intent);
    }

    /** Android hands the finished screen's result back to its caller. */
    static void returnResult(Activity caller, Activity callee) {
        // The callee must have finished itself before its result is passed on.
        assertTrue(callee.isFinishing());
        // receiveResult calls the caller's onActivityResult with the request code recorded for
        // that intent.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
    }

    /** The verification code the stand-in last sent to the phone, as its owner reads it. */
    String smsCode(final String mobile, final String purpose) {
        final String[] code = new String[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // All codes for the number are scanned, and the last one with the wanted purpose
                // wins. Polling covers the time the app's request takes to reach the server.
                for (JsonObject c : server.store().where("smsCodes", "Mobile", mobile)) {
                    if (c.get("Purpose").getAsString().equals(purpose)) code[0] = c.get("Code").getAsString();
                }
                return code[0] != null;
            }
        });
        return code[0];
    }

    JsonObject user(String mobile) {
        // Null when the store has no user with that number.
        return server.store().find("users", "Mobile", mobile);
    }

    /** Logs in through the login screen and drops the main screen it opens. */
    static void signIn(String mobile) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, mobile);
        // Every test that signs in this way uses abc123 as the stored password of its number.
        type(login, R.id.et_passwrod, "abc123");
        tap(login, R.id.login_btn);
        // Consuming the main screen's intent here leaves the queue clear for the test's own
        // nextStarted calls.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    static Activity openAccount() {
        final Activity account = Host.open(new Intent(FFApp.getInstance(), AccountActivity.class));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A filled phone field shows that the account data has loaded.
                return text(account, R.id.mobile_txt).length() > 0;
            }
        }));
        return account;
    }

    @Test
    public void logInWithPhoneAndPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, "13800000001");
        type(login, R.id.et_passwrod, "abc123");
        tap(login, R.id.login_btn);

        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("login_skip", false));
        String token = FFApp.getInstance().getDqcPrefs().getToken();
        // The saved token must map to the server's user with this number's FancyId.
        assertEquals("10000001", server.store().userByToken(token).get("FancyId").getAsString());
        // The cookie must carry that token as FANCY_SESSION, followed by an expiry.
        assertTrue(FFApp.getInstance().getDqcPrefs().getCookie().startsWith("FANCY_SESSION=" + token + ";Expires="));
        // The next visit to the login screen shows the saved account.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("13800000001", text(again, R.id.et_phone));
    }

    @Test
    public void loginRefusesEmptyOrInvalidPhoneAndShowsTheStandInsAnswerToAWrongPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The three input checks run in this order and before any request, so each toast can be
        // read right away.
        tap(login, R.id.login_btn);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_phone, "12345");
        tap(login, R.id.login_btn);
        assertEquals("请输入有效的手机号码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_phone, "13800000002");
        tap(login, R.id.login_btn);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_passwrod, "wrong1");
        tap(login, R.id.login_btn);
        // A wrong password needs the server's answer, so the toast is polled; only its prefix is
        // compared.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("密码错误，还可以尝试");
            }
        }));
        // No token is saved, and the login screen stays open.
        assertEquals("", FFApp.getInstance().getDqcPrefs().getToken());
        assertFalse(login.isFinishing());
    }

    /** WeChat's answer to 微信登录, as WeChat starts the app's callback screen with it. */
    static void weChatAnswers(int errCode, String code) {
        // The response is packed into a bundle and the callback screen is opened with it, as
        // WeChat does; that screen must finish itself straight away.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        assertTrue(Host.open(new Intent(FFApp.getInstance(), WXEntryActivity.class).putExtras(answer)).isFinishing());
    }

    @Test
    public void weChatLoginOfANewWeChatUserBindsAPhone() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.id.btn_we_chat_login);
        // With WeChat absent, the tap only shows a toast.
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
        WXAPIFactory.setWXAppInstalled(true);
        tap(login, R.id.btn_we_chat_login);
        // The second tap sends an auth request for the user-info scope.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) WXAPIFactory.getLastRequest()).scope);

        weChatAnswers(BaseResp.ErrCode.ERR_OK, "code-16");
        // A code the server does not know leads to the bind screen rather than to a login.
        Activity bind = Host.next(5000);
        assertTrue(bind instanceof BindActivity);
        assertEquals("绑定手机", text(bind, R.id.txt_title));
        type(bind, R.id.edt_phone, "13800000016");
        tap(bind, R.id.btn_get_verify_code);
        // Codes for this screen are stored under the purpose login.
        type(bind, R.id.edt_verify_code, smsCode("13800000016", "login"));
        assertEquals("立即绑定", text(bind, R.id.btn_bind_phone));
        tap(bind, R.id.btn_bind_phone);

        waitToast("微信绑定成功");
        assertTrue(bind.isFinishing());
        // The bind marks the user as bound and stores an open id derived from the WeChat code.
        assertEquals(1, user("13800000016").get("Binder").getAsInt());
        assertEquals("wx-code-16", user("13800000016").get("WeChatOpenId").getAsString());
        // The login screen heard of the login and goes on to the main screen.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("10000016", FFApp.getInstance().getDqcPrefs().getFancyId());
    }

    @Test
    public void weChatLoginOfABoundWeChatUserSignsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WXAPIFactory.setWXAppInstalled(true);
        tap(login, R.id.btn_we_chat_login);
        // a refused sign-in goes nowhere
        weChatAnswers(-4, "seed-17");
        // After the refusal, Host.next(500) finds no new screen.
        assertNull(Host.next(500));
        // The same code with ERR_OK belongs to an already bound user and goes straight to the main
        // screen.
        weChatAnswers(BaseResp.ErrCode.ERR_OK, "seed-17");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("10000017", FFApp.getInstance().getDqcPrefs().getFancyId());
    }

    @Test
    public void bindingANewNumberRegistersItWithAValidPassword() {
        Intent intent = new Intent(FFApp.getInstance(), BindActivity.class).putExtra("ticket", "none");
        Activity bind = Host.open(intent);
        // An empty phone is refused before any request.
        tap(bind, R.id.btn_get_verify_code);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(bind, R.id.edt_phone, "13900000021");
        tap(bind, R.id.btn_get_verify_code);
        String code = smsCode("13900000021", "register");
        // A number not yet registered shows the password field and puts the button into register
        // mode.
        assertEquals(View.VISIBLE, bind.findViewById(R.id.ll_password).getVisibility());
        assertEquals("注册并绑定", text(bind, R.id.btn_bind_phone));
        type(bind, R.id.edt_verify_code, code);
        // A two-character password fails the length check, and no user is created.
        type(bind, R.id.edt_password, "12");
        tap(bind, R.id.btn_bind_phone);
        assertEquals("请输入6-20位的密码", ShadowToast.getTextOfLatestToast());
        assertNull(user("13900000021"));

        type(bind, R.id.edt_password, "pass1234");
        tap(bind, R.id.btn_bind_phone);
        // Registered and logged in; the stale ticket is refused by the stand-in.
        waitToast("绑定已过期，请重新登录微信");
        // The registration itself went through and the app is logged in as the new user, even
        // though the bind was refused.
        assertEquals("pass1234", user("13900000021").get("Password").getAsString());
        assertEquals(user("13900000021").get("FancyId").getAsString(), FFApp.getInstance().getDqcPrefs().getFancyId());
    }

    @Test
    public void cancelWeChatBindingFromTheAccountScreen() {
        signIn("13800000015");
        Activity account = openAccount();
        // This user starts out bound to WeChat.
        assertEquals("已绑定", text(account, R.id.layout_my_wechat_sub));
        tap(account, R.id.layout_my_wechat);
        Activity bind = openForResult(account);
        assertEquals("13800000015", text(bind, R.id.edt_phone));
        assertEquals("立即解绑", text(bind, R.id.btn_bind_phone));
        tap(bind, R.id.btn_get_verify_code);
        // Appending a digit makes the code wrong; the server refuses it before the right code is
        // tried.
        type(bind, R.id.edt_verify_code, smsCode("13800000015", "cancelauth") + "9");
        tap(bind, R.id.btn_bind_phone);
        waitToast("验证码错误");
        type(bind, R.id.edt_verify_code, smsCode("13800000015", "cancelauth"));
        tap(bind, R.id.btn_bind_phone);
        waitToast("解绑成功");

        // The account screen refreshes from the returned result, and the store agrees that the
        // binding is gone.
        returnResult(account, bind);
        assertEquals("未绑定", text(account, R.id.layout_my_wechat_sub));
        assertEquals(0, user("13800000015").get("Binder").getAsInt());
    }

    /** Register and reset go as far as the blanked literals of RegisterActivity let them. */
    @Test
    public void registerGetsAnSmsCodeButTheBlankedPasswordRuleRefusesSubmit() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.id.register_btn);
        Activity register = Host.open(nextStarted());
        // Asking for a code without a number is refused locally.
        tap(register, R.id.reg_check_code_btn);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(register, R.id.reg_phone_et, "13900000031");
        tap(register, R.id.reg_check_code_btn);
        String code = smsCode("13900000031", "register");
        type(register, R.id.reg_check_et, code);
        type(register, R.id.reg_pw_et, "abc123");
        type(register, R.id.reg_repw_et, "abc123");
        tap(register, R.id.reg_btn);
        // Even a six-character password gets the length toast here, and no user is created.
        assertEquals("请输入6-20位的密码", ShadowToast.getTextOfLatestToast());
        assertNull(user("13900000031"));

        // "Forgot password" passes isReSet, but the screen reads a blanked extra name and stays
        // in register mode, so a known number is refused a code.
        tap(login, R.id.home_top_right_btn);
        Intent reset = nextStarted();
        assertTrue(reset.getBooleanExtra("isReSet", false));
        Activity forgot = Host.open(reset);
        type(forgot, R.id.reg_phone_et, "13800000001");
        tap(forgot, R.id.tv_audio_code);
        waitToast("该手机号已注册");
    }

    @Test
    public void changePasswordFromTheAccountScreen() {
        signIn("13800000011");
        Activity account = openAccount();
        tap(account, R.id.layout_my_password);
        Activity change = Host.open(nextStarted());
        assertEquals("修改密码", text(change, R.id.txt_title));
        // Local checks come first: an empty current password, then a mismatched confirmation.
        tap(change, R.id.change_ps_btn);
        assertEquals("请输入当前密码", ShadowToast.getTextOfLatestToast());
        type(change, R.id.old_ps_edit, "abc999");
        type(change, R.id.new_ps_edit, "newpass1");
        type(change, R.id.affirm_new_ps_edit, "newpass2");
        tap(change, R.id.change_ps_btn);
        assertEquals("密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
        type(change, R.id.affirm_new_ps_edit, "newpass1");
        tap(change, R.id.change_ps_btn);
        // Only the server knows the current password is wrong, so that toast is awaited.
        waitToast("当前密码不正确");
        type(change, R.id.old_ps_edit, "abc123");
        tap(change, R.id.change_ps_btn);
        waitToast("修改成功");
        assertTrue(change.isFinishing());
        assertEquals("newpass1", user("13800000011").get("Password").getAsString());
        // The new password is kept both on the server and in the app's prefs.
        assertEquals("newpass1", FFApp.getInstance().getDqcPrefs().getPassword());
    }

    @Test
    public void changeTheBoundPhoneFromTheAccountScreen() {
        signIn("13800000012");
        Activity account = openAccount();
        tap(account, R.id.layout_mobile);
        Activity modify = openForResult(account);
        assertEquals("13800000012", text(modify, R.id.et_exist_phone_number));
        tap(modify, R.id.btn_modify_phone);
        // An empty code for the old number is the first thing refused.
        assertEquals("请输入原手机验证码", ShadowToast.getTextOfLatestToast());
        tap(modify, R.id.btn_get_exist_code);
        // The old number's code has purpose unbind; the new number's code has purpose change.
        type(modify, R.id.et_exist_phone_code, smsCode("13800000012", "unbind"));
        type(modify, R.id.et_new_phone_number, "1390000");
        tap(modify, R.id.btn_modify_phone);
        // A seven-digit number is refused locally.
        assertEquals("新手机号码不合法,请重新输入", ShadowToast.getTextOfLatestToast());
        type(modify, R.id.et_new_phone_number, "13900000012");
        tap(modify, R.id.btn_get_new_code);
        type(modify, R.id.et_new_code, smsCode("13900000012", "change"));
        tap(modify, R.id.btn_modify_phone);
        waitToast("手机修改成功");

        returnResult(account, modify);
        assertEquals("13900000012", text(account, R.id.mobile_txt));
        // Looked up by FancyId, because the record's number has changed.
        assertEquals("13900000012", server.store().find("users", "FancyId", "10000012").get("Mobile").getAsString());
    }

    @Test
    public void editNicknameAndSelfIntroductionFromTheAccountScreen() {
        signIn("13800000013");
        Activity account = openAccount();
        tap(account, R.id.layout_my_name);
        Activity name = openForResult(account);
        assertEquals("修改昵称", text(name, R.id.txt_title));
        // The field starts with the nickname held on the server.
        assertEquals("果果妈妈", text(name, R.id.set_name_edit));
        type(name, R.id.set_name_edit, "");
        tap(name, R.id.set_name_ok);
        // An empty nickname is refused before any request.
        assertEquals("请输入您的昵称", ShadowToast.getTextOfLatestToast());
        type(name, R.id.set_name_edit, "果果的妈妈");
        tap(name, R.id.set_name_ok);
        waitToast("昵称修改成功");
        returnResult(account, name);
        assertEquals("果果的妈妈", text(account, R.id.layout_my_name_sub));

        tap(account, R.id.layout_my_profile);
        Activity profile = openForResult(account);
        assertEquals("修改简介", text(profile, R.id.txt_title));
        type(profile, R.id.edt_profile, "喜欢和孩子一起读绘本");
        // The profile screen reuses the set_name_ok id for its confirm button.
        tap(profile, R.id.set_name_ok);
        waitToast("简介修改成功");
        returnResult(account, profile);
        assertEquals("喜欢和孩子一起读绘本", text(account, R.id.layout_my_profile_sub));
        assertEquals("果果的妈妈", user("13800000013").get("NickName").getAsString());
        assertEquals("喜欢和孩子一起读绘本", user("13800000013").get("PersonalProfile").getAsString());
    }

    @Test
    public void settingsShowTheVersionAndLogOut() {
        signIn("13800000014");
        String token = FFApp.getInstance().getDqcPrefs().getToken();
        Activity setting = Host.open(new Intent(FFApp.getInstance(), SettingActivity.class));
        assertEquals("1.0", text(setting, R.id.current_version_txt));
        // Outside test mode the server-address row is hidden.
        assertEquals(View.GONE, setting.findViewById(R.id.layout_my_address).getVisibility());
        tap(setting, R.id.layout_setting);
        // Logging out first asks for confirmation in a dialog.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("您确定退出登录吗？", ((TextView) tip.findViewById(R.id.content)).getText().toString());
        tip.findViewById(R.id.btn_confirm).performClick();

        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("login_skip", false));
        assertFalse(AppUtils.isLoggedIn());
        // The server drops the session token asynchronously, so it is polled.
        assertTrue(waitFor(() -> server.store().userByToken(token) == null));
    }

    /** The switch ends the process (System.exit) after storing the choice; the test traps that exit. */
    @Test
    public void testModeServerSwitchStoresTheEnvironmentAndRestarts() {
        // A static flag that shows the address row; the outer finally resets it so later tests run
        // in normal mode.
        AppUtils.isTestMode = true;
        try {
            Activity setting = Host.open(new Intent(FFApp.getInstance(), SettingActivity.class));
            tap(setting, R.id.layout_my_address);
            Activity select = Host.open(nextStarted());
            // checkPermission is emptied so everything else stays allowed. checkExit throws,
            // turning System.exit into an exception raised inside the click.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    throw new SecurityException("exit " + status);
                }
            });
            try {
                tap(select, R.id.select_249_account);
                fail("the switch should end the process");
            } catch (SecurityException expected) {
                assertEquals("exit 0", expected.getMessage());
            } finally {
                // Removed in every case, so the rest of the run can exit normally.
                System.setSecurityManager(null);
            }
            // The choice was stored and the splash screen started before the exit was attempted.
            assertEquals(249, FFApp.getInstance().getDqcPrefs().getEnvironment());
            assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        } finally {
            AppUtils.isTestMode = false;
        }
    }
}
