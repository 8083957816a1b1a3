package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.drabeto.borrow.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs: log in, register, bind, change password/phone/name, settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.pointAtStandIn();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static boolean waitToast(final String text) {
        return Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 5000);
    }

    private static Intent nextStarted() {
        final Intent[] started = new Intent[1];
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(FFApp.getInstance()).getNextStartedActivity();
                return started[0] != null;
            }
        }, 5000);
        return started[0];
    }

    @Test
    public void logInWithPhoneAndPassword() {
        FFApp.getInstance().getDqcPrefs().setLocation("941", "杭州市");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, "13800000001");
        type(login, R.id.et_passwrod, "abc123");
        tap(login, R.id.login_btn);

        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("login_skip", false));
        String token = FFApp.getInstance().getDqcPrefs().getToken();
        assertEquals("10000001", server.store().userByToken(token).get("FancyId").getAsString());
        assertTrue(FFApp.getInstance().getDqcPrefs().getCookie().startsWith("FANCY_SESSION=" + token + ";Expires="));
        assertEquals("13800000001", FFApp.getInstance().getDqcPrefs().getAccount());
    }
}
