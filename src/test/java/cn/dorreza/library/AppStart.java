/*
 * Drives the app through its launch screens under Robolectric. start clears the old screenshots,
 * fixes the device location and launches the splash screen; if that launch lands on CityList it
 * clicks the first hot city, then launches a second time. follow keeps taking each next screen
 * from Host.next until none arrives. show numbers every screen from the shared counter, so the
 * file names sort in the order the screens appeared.
 */
package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.baidu.location.LocationClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

import cn.dorreza.library.selectcity.citylist.CityList;

/**
 * The start command (README): launches the app as Android does, with the backend stand-in, follows
 * the screens the app opens, prints each screen's text and saves a PNG of it in target/screens.
 * A first launch reaches the city picker, where a person picks the first hot city; a second launch
 * (the city saved) shows the splash advert and goes on to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Count of screens shown so far across both launches; show raises it before building the name,
     * so the first PNG is "1-" plus the activity's simple name.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        Host.pointAtStandIn();
        // listFiles gives null while the directory does not exist yet, so the loop's null check
        // lets a first run go on without deleting anything.
        File[] old = new File("target/screens").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        // where the device finds itself (the Baidu location stand-in reports it)
        LocationClient.setLocation("杭州市", 30.274, 120.155);
        System.out.println("== first launch");
        Activity screen = launch();
        // The city picker appears only when the app opens CityList; otherwise the first launch
        // already went past it and only the second launch remains.
        if (screen instanceof CityList) {
            GridView hotCities = (GridView) screen.findViewById(com.drabeto.borrow.R.id.public_hotcity_list);
            System.out.println("[person] picks " + hotCities.getAdapter().getItem(0));
            // Clicking row 0 with position and id 0 sends the same item that was just printed to
            // the grid's click listener.
            hotCities.performItemClick(hotCities.getChildAt(0), 0, 0);
            follow(Host.next(5000));
        }
        System.out.println("== second launch");
        launch();
    }

    private Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(FFApp.getInstance(), SplashActivity.class.getName());
        return follow(Host.open(intent));
    }

    /**
     * Shows the screen, looks again a moment later (its requests answered) and shows it once more
     * if it changed, then goes on with each screen the app opens next; returns the last one.
     */
    private Activity follow(Activity screen) throws Exception {
        while (screen != null) {
            // screen is reassigned later in the loop, so the anonymous Callable needs this final
            // copy to capture.
            final Activity current = screen;
            String first = look(current);
            show(current);
            // Waits up to 1500 ms for the screen to finish on its own, giving its requests time to
            // answer before it is looked at again.
            Host.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return current.isFinishing();
                }
            }, 1500);
            // Shows the screen a second time only when it is still open and its window count or
            // text moved since the first look, so a static screen yields one PNG.
            if (!current.isFinishing() && !look(current).equals(first)) {
                show(current);
            }
            // A 6000 ms wait with no new screen ends the walk, and the screen at hand is the one
            // returned.
            Activity next = Host.next(6000);
            if (next == null) {
                return current;
            }
            screen = next;
        }
        return null;
    }

    /** What the screen shows: its text and how many windows (pop-ups) it has open. */
    private static String look(Activity screen) {
        // The window count comes first, so a pop-up opening over unchanged text still makes the
        // two looks differ.
        return Host.windows(screen).size() + "\n" + Host.visibleText(screen);
    }

    private void show(Activity screen) throws Exception {
        screens++;
        String name = screens + "-" + screen.getClass().getSimpleName();
        System.out.println("-- screen " + name);
        System.out.print(Host.visibleText(screen));
        Host.savePng(screen, new File("target/screens/" + name + ".png"));
    }
}
