package com.velverix.dj;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host: Robolectric creates CustomApplication and launches the
 * manifest's launcher activity against the backend replacement; this prints what the screen
 * shows and writes its picture to target/screens/start.png. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() {
        Activity activity = AppRun.launch();
        AppRun.idle(500);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":\n" + AppRun.screen(activity));
        System.out.println("Picture: " + AppRun.screenshot(activity, "start").getAbsolutePath());
    }
}
