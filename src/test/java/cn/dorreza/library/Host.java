package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.dorreza.library.selectcity.citylist.CityDbHelper;
import server.Api;
import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: the backend stand-in, the setting that points the app at it,
 * waiting for the app's background work, following the screens the app opens, and reading a screen.
 */
public final class Host {
    private static BackendServer server;

    private Host() {
    }

    /**
     * Starts the stand-in once and selects the app's test environment, pointed at it. Also makes
     * the app's data directory where the app expects it, as Android's installer does (empty on
     * the run's first call).
     */
    public static BackendServer pointAtStandIn() {
        File data = new File(CityDbHelper.dbDirectory);
        data.mkdirs();
        if (server == null) {
            // a run starts from a fresh install: no database copied by an earlier run
            new File(data, "fflibrary.db").delete();
            server = BackendServer.start();
        }
        System.setProperty("dqc.dev.server", server.baseUrl());
        FFApp.getInstance().getDqcPrefs().setAddress(210);
        return server;
    }

    /** Reaches the image and media hosts the app names (*.example) through the stand-in. */
    public static void reachExampleHostsThroughStandIn() {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getHost() != null && uri.getHost().endsWith(".example")
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    /** The stand-in's own answer to a path. */
    public static Api answer(String path) {
        return ReflectionHelpers.<Map<String, Api>>getField(server, "routes").get(path.toLowerCase());
    }

    /** Answers the stand-in's next request to the path with once, then puts the path's own answer back. */
    public static void answerOnce(String path, Api once) {
        Api own = answer(path);
        server.route(path, r -> {
            server.route(path, own);
            return once.handle(r);
        });
    }

    /**
     * Runs the main looper until the condition holds (requests answer on background threads). The
     * looper's clock moves on with the time waited, so the app's delayed work runs as on a device.
     */
    public static boolean waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
            } catch (Exception ignored) {
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits for the next Activity the app starts and creates it as Android would. */
    public static Activity next(long millis) {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(FFApp.getInstance()).getNextStartedActivity();
                return started[0] != null;
            }
        }, millis);
        return started[0] == null ? null : open(started[0]);
    }

    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text a person sees on the screen (with its pop-up windows), one view a line. */
    public static String visibleText(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View window : windows(activity)) {
            if (window != activity.getWindow().getDecorView() && window.getVisibility() == View.VISIBLE) {
                out.append("[pop-up window]\n");
            }
            collect(window, out);
        }
        return out.toString();
    }

    /** The text a person sees in one view and its children, one view a line. */
    public static String visibleText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /** The text of the TextView with that id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with that id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The screen's window, then the pop-up windows it shows. */
    public static List<View> windows(Activity activity) {
        List<View> windows = new ArrayList<View>();
        View decor = activity.getWindow().getDecorView();
        windows.add(decor);
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view != decor && view.getContext() == activity && view.isAttachedToWindow()) {
                windows.add(view);
            }
        }
        return windows;
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append(text.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the screen and its pop-up windows into a PNG file. */
    public static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows(activity)) {
            if (window.getVisibility() == View.VISIBLE) {
                int[] at = new int[2];
                window.getLocationOnScreen(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                window.draw(canvas);
                canvas.restore();
            }
        }
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
