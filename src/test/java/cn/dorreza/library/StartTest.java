/*
 * Drives the app's launch path under Robolectric. A launcher intent opens SplashActivity through
 * Host.open; a first run goes on to CityList, and a later run shows an advert countdown and then
 * MainActivity. setUp calls Host.pointAtStandIn, and each test then shapes the shared
 * AppPreferences (first-run flag, saved city, token) before anything launches, because the splash
 * and main screen read them when created. Started screens are read back through Host.next or
 * TabsTest.next. An intent meant for the singleTask MainActivity is handed to a running controller
 * by toRunningMain. FFApp.extraHeaders carries a tapped advert from the splash to MainActivity,
 * and the tests expect it to be cleared once it has been routed.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drabeto.borrow.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.dorreza.library.common.AppPreferences;
import cn.dorreza.library.common.LibraryManager;
import cn.dorreza.library.selectcity.citylist.CityList;
import cn.dorreza.library.views.controls.PopDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: splash (first and later run), the main screen's tabs, back, pop-up advert. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The app-wide preferences the splash and main screen read; tests write to them before
     * launching so those screens start in the wanted state.
     */
    private AppPreferences prefs;

    @Before
    public void setUp() {
        // Runs before the preferences are fetched, so every launch in the test talks to the server
        // this sets up.
        Host.pointAtStandIn();
        prefs = FFApp.getInstance().getDqcPrefs();
    }

    private Activity launch() {
        // Builds the same MAIN/LAUNCHER intent the home screen would send, aimed explicitly at
        // SplashActivity, so the splash runs its normal start-up path.
        return Host.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(FFApp.getInstance(), SplashActivity.class.getName()));
    }

    /** A later run: not the first, a city saved, the pop-up advert already seen. */
    private void laterRun() {
        // Clearing the first-run flag and saving a city keeps the splash from sending the run to
        // CityList; turning off the advert load keeps MainActivity from opening its pop-up window
        // over the screen under test.
        prefs.setFirst(false);
        prefs.saveCity("800", "上海市");
        FFApp.getInstance().getMallPrefs().setLoadAdvert(false);
    }

    private static void waitFor(Callable<Boolean> condition) {
        // Fails the test if the condition is not true within 5000 ms, rather than letting later
        // assertions run against a half-loaded state.
        assertTrue(Host.waitFor(condition, 5000));
    }

    @Test
    public void firstRunReachesCityPickerAndStoresStartCalls() {
        launch();
        // On a fresh install, with no city saved and the first-run flag still set, the splash
        // hands over to CityList, marked with the extra "first"; it also clears the flag so the
        // next launch is a later run.
        Activity next = Host.next(5000);
        assertTrue(next instanceof CityList);
        assertTrue(next.getIntent().getBooleanExtra("first", false));
        assertFalse(prefs.isFirst());
        // The splash's start-up calls run in the background, so the test polls until their results
        // are all stored: the mall navigation switch set to 1, a community number above zero and
        // the Alipay channel id.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getNavigationMallSwitch() == 1 && prefs.getLastCommunityNo() > 0
                        && "ALI000001".equals(FFApp.getInstance().getAppState().getAlipayChannelId());
            }
        });
        assertEquals("WX000001", FFApp.getInstance().getAppState().getWechatChannelId());
        // The stored URL config is kept as raw JSON text, so a successful load leaves a string
        // that opens an object.
        assertTrue(prefs.getUrlConfig().startsWith("{"));
    }

    /**
     * Returns the splash only once its Time label is showing the skip countdown, which happens
     * only on a later run, since laterRun is called first.
     */
    private Activity splashWithCountdown() {
        laterRun();
        final Activity splash = launch();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView time = (TextView) splash.findViewById(R.id.Time);
                return time.isShown() && time.getText().toString().startsWith("跳过");
            }
        });
        return splash;
    }

    @Test
    public void laterRunShowsAdvertCountdownAndSkipOpensMain() {
        Activity splash = splashWithCountdown();
        splash.findViewById(R.id.Time).performClick();
        assertTrue(Host.next(2000) instanceof MainActivity);
        // Skipping the countdown carries no advert, so MainActivity has nothing to route and
        // FFApp.extraHeaders stays null.
        assertNull(FFApp.extraHeaders);
    }

    /** Signs the seed's first user in, as a login before this run would have. */
    private void signedIn() {
        // Takes the seed user with that mobile number from the server's store and asks the store
        // for a token for that user. Saving the token and FancyId in the preferences is what the
        // app reads as a signed-in state.
        JsonObject user = Host.pointAtStandIn().store().find("users", "Mobile", "13800000001");
        prefs.setToken(Host.pointAtStandIn().store().issueToken(user));
        prefs.setFid(user.get("FancyId").getAsString());
    }

    @Test
    public void laterRunLoadsMyLibraries() {
        laterRun();
        signedIn();
        Activity splash = launch();
        // With a token saved, the splash loads the user's libraries; the server's seed data for
        // this user yields exactly one, whose name is checked next.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return LibraryManager.getInstance().getLocalLibraries().size() == 1;
            }
        });
        assertEquals("星河图书馆西湖馆", LibraryManager.getInstance().getDefaultLibraries().get(0).getLibraryName());
        splash.finish();
    }

    @Test
    public void splashAdvertTapIsRoutedByMain() {
        Activity splash = splashWithCountdown();
        // Tapping the advert image puts the advert's fields into FFApp.extraHeaders; Type "2" is
        // then routed by MainActivity to BookInfoActivity with the advert's ISBN, and the header
        // map is cleared afterwards.
        splash.findViewById(R.id.advImg).performClick();
        assertEquals("2", FFApp.extraHeaders.get("Type"));
        assertTrue(Host.next(2000) instanceof MainActivity);
        // MainActivity starts the book screen from the application context, so the intent is read
        // from the application's shadow rather than from the activity's.
        Intent book = shadowOf(FFApp.getInstance()).getNextStartedActivity();
        assertEquals(BookInfoActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("9787500000372", book.getStringExtra("ISBN"));
        assertNull(FFApp.extraHeaders);
    }

    @Test
    public void mallAdvertKeepsWholeUrl() {
        laterRun();
        Map<String, String> ad = new HashMap<String, String>();
        ad.put("Type", "4");
        ad.put("Introduction", "url=http://mall.service.example/goods/detail.html?goodsId=1002");
        ad.put("SysNo", "9");
        ad.put("Title", "t");
        // Sets the pending advert directly, without a splash. MainActivity reads it during setup
        // and, for Type "4", opens MallCommonH5Activity with everything after the leading "url="
        // in Introduction as its url, query string included.
        FFApp.extraHeaders = ad;
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent mall = shadowOf(FFApp.getInstance()).getNextStartedActivity();
        assertEquals(MallCommonH5Activity.class.getName(), mall.getComponent().getClassName());
        assertEquals("http://mall.service.example/goods/detail.html?goodsId=1002", mall.getStringExtra("url"));
    }

    private static boolean shown(MainActivity main, int fragmentId) {
        // MainActivity keeps every tab fragment added and toggles hidden; "shown" means the
        // fragment in that container is not hidden. This throws if the container holds no
        // fragment.
        return !main.getSupportFragmentManager().findFragmentById(fragmentId).isHidden();
    }

    @Test
    public void tabsSwitchAndGuestIsSentToLogin() {
        laterRun();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each pair is a tab's radio button and the container of the fragment it should reveal;
        // rb_home comes last, so the loop ends on the default tab.
        int[][] tabs = {{R.id.rb_discovery, R.id.fragement_discovery}, {R.id.rb_reader, R.id.fragement_reader},
                {R.id.rb_mall, R.id.fragement_mall}, {R.id.rb_home, R.id.fragment_recommend}};
        for (int[] tab : tabs) {
            main.findViewById(tab[0]).performClick();
            // Tab clicks commit fragment transactions asynchronously; running them now makes the
            // hidden state checked below current.
            main.getSupportFragmentManager().executePendingTransactions();
            assertTrue(shown(main, tab[1]));
            assertFalse(shown(main, R.id.fragement_user_center));
        }
        // A guest has no token, so the user centre tab opens LoginActivity instead, and the home
        // button stays checked because the tab switch did not happen.
        main.findViewById(R.id.rb_user_center).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(((RadioButton) main.findViewById(R.id.rb_home)).isChecked());
        main.findViewById(R.id.rb_rank).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInUserReachesUserCentreAndParentChildTab() throws Exception {
        laterRun();
        signedIn();
        launch();
        // The splash fetches the app config whose text must name the MaiTao home page before the
        // rank tab can open it, so the test waits for that config first.
        waitFor(() -> prefs.getUrlConfig().contains("MaiTao-HomePage"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_user_center).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(main, R.id.fragement_user_center));
        assertFalse(shown(main, R.id.fragment_recommend));
        main.findViewById(R.id.rb_rank).performClick();
        Intent maiTao = shadowOf(main).getNextStartedActivity();
        assertEquals(MaiTaoActivity.class.getName(), maiTao.getComponent().getClassName());
        // the page the app config names is loaded, and the stand-in serves it
        Activity page = Host.open(maiTao);
        assertFalse(page.isFinishing());
        // MaiTaoActivity places its WebView as the first child of the content frame, so it is
        // taken by position rather than by id.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        Host.reachExampleHostsThroughStandIn();
        // Robolectric's WebView loads nothing, so the test fetches the last loaded URL itself,
        // after Host.reachExampleHostsThroughStandIn, and checks the served page's heading.
        String html = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
        assertTrue(html.contains("<h1>亲子</h1>"));
    }

    /** Android hands an intent for the singleTask main screen to the one running. */
    private static void toRunningMain(ActivityController<MainActivity> main, Intent intent) throws Exception {
        // Robolectric only records started intents. This check confirms that the intent targets
        // MainActivity and that the manifest declares it singleTask. Only then is it handed to the
        // running controller through onNewIntent, as the system would do.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                FFApp.getInstance().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode);
        main.newIntent(intent);
    }

    @Test
    public void myOrdersPageJumpsOpenFromTheRunningMainScreen() throws Exception {
        laterRun();
        signedIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.rb_user_center).performClick();
        main.get().findViewById(R.id.rl_user_center_order).performClick();
        // The order row opens MallCommonH5Activity; opening it gives a WebView whose "mall"
        // JavaScript interface is the activity itself, so the page's calls can be made directly.
        Activity orders = Host.open(TabsTest.next(MallCommonH5Activity.class));
        MallCommonH5Activity mall = (MallCommonH5Activity) shadowOf((WebView) orders.findViewById(R.id.webView)).getJavascriptInterface("mall");
        // A page jump goes through MainActivity first. Once the running main screen receives that
        // intent, it starts VIPActivity and keeps the user centre tab checked.
        mall.gotoAppPage("{\"pageName\":\"cn.dorreza.library.VIPActivity\"}");
        toRunningMain(main, TabsTest.next(MainActivity.class));
        TabsTest.next(VIPActivity.class);
        assertTrue(((RadioButton) main.get().findViewById(R.id.rb_user_center)).isChecked());
        // toExchange follows the same route through the running main screen to VIPActivity; the
        // exchange button there then starts ExchangeActivity.
        mall.toExchange();
        toRunningMain(main, TabsTest.next(MainActivity.class));
        Activity vip = Host.open(TabsTest.next(VIPActivity.class));
        vip.findViewById(R.id.exchage_bt).performClick();
        TabsTest.next(ExchangeActivity.class);
    }

    @Test
    public void joinNowShowsMyTabInTheRunningMainScreen() throws Exception {
        laterRun();
        signedIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PopDialog dialog = new PopDialog(main.get(), "提示", "", "立即参加");
        dialog.show();
        // The pop-up's "join now" button starts MainActivity. Handed to the running main screen,
        // that intent switches it to the user centre tab.
        dialog.findViewById(R.id.btn_pop).performClick();
        toRunningMain(main, TabsTest.next(MainActivity.class));
        main.get().getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(main.get(), R.id.fragement_user_center));
        assertFalse(shown(main.get(), R.id.fragment_recommend));
        assertTrue(((RadioButton) main.get().findViewById(R.id.rb_user_center)).isChecked());
    }

    @Test
    public void backTwiceLeaves() {
        laterRun();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pressBack(main);
        // The first back press only warns with a toast and keeps the screen; a second press in the
        // test's frozen clock finishes it.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    private static void pressBack(Activity activity) {
        // A full press is a down event followed by an up event; both are sent so the press counts
        // whatever event the activity acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void popupAdvertShowsAndTapOpensIt() {
        // Unlike laterRun, the advert-load flag is left set, so MainActivity fetches the pop-up
        // advert; it clears the flag during setup, as asserted below.
        prefs.setFirst(false);
        prefs.saveCity("800", "上海市");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(FFApp.getInstance().getMallPrefs().isLoadAdvert());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The pop-up advert is its own window, so the activity window alone gives one and
                // a shown pop-up makes it more than one.
                return Host.windows(main).size() > 1;
            }
        });
        View popup = Host.windows(main).get(1);
        Gallery gallery = (Gallery) popup.findViewById(R.id.rootPic);
        // Clicking the gallery's first item opens IMInfoActivity for that advert and dismisses the
        // pop-up, so its view is detached afterwards.
        gallery.performItemClick(gallery.getSelectedView(), 0, 0);
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(IMInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("1", info.getStringExtra("infoSysNo"));
        assertFalse(popup.isAttachedToWindow());
    }
}
