package com.calvabex;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start example (README): the host's part under Robolectric. Starts the publisher stand-in, launches
 * SplashScreenActivity, follows it to the section front, prints the visible screen and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {
    @Test
    public void start() throws Exception {
        Activity screen = AppRun.start();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        for (String text : AppRun.visibleText(screen)) System.out.println(text);
        File png = AppRun.screenshot(screen, new File(System.getProperty("screenshot.file", "target/start.png")));
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
