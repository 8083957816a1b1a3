package cn.dorreza.library;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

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
    private int screens;

    @Test
    public void start() throws Exception {
        Host.pointAtStandIn();
        System.out.println("== first launch");
        Activity screen = launch();
        if (screen instanceof CityList) {
            GridView hotCities = (GridView) screen.findViewById(com.drabeto.borrow.R.id.public_hotcity_list);
            System.out.println("[person] picks " + hotCities.getAdapter().getItem(0));
            hotCities.performItemClick(hotCities.getChildAt(0), 0, 0);
            follow(Host.next(5000));
        }
        System.out.println("== second launch");
        launch();
    }

    private Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(FFApp.getInstance(), SplashActivity.class.getName());
        Activity screen = Host.open(intent);
        show(screen);
        Activity last = screen;
        Activity next;
        while ((next = Host.next(8000)) != null) {
            show(next);
            last = next;
        }
        return last;
    }

    private void follow(Activity screen) throws Exception {
        if (screen != null) {
            show(screen);
        }
    }

    private void show(Activity screen) throws Exception {
        screens++;
        String name = screens + "-" + screen.getClass().getSimpleName();
        System.out.println("-- screen " + name);
        System.out.print(Host.visibleText(screen));
        Host.savePng(screen, new File("target/screens/" + name + ".png"));
    }
}
