package com.calvabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;
import org.robolectric.RuntimeEnvironment;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.AudioService;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.utils.SectionHandler;
import com.calvabex.audiodownloads.AudioDownloadsModel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.PublisherServer;

/** Does the host's part for tests and the start example: the publisher stand-in, the launch, services, the screen. */
public final class AppRun {
    public static final int PORT = PublisherServer.DEFAULT_PORT;
    public static final String BASE = "http://localhost:" + PORT;
    private static PublisherServer server;
    /** Held as the system holds a bound service: the media browser binder keeps it only weakly. */
    public static AudioService audioService;

    private AppRun() {
    }

    public static synchronized PublisherServer server() throws Exception {
        if (server == null) server = PublisherServer.start(PORT);
        return server;
    }

    /** Lets AudioService answer the app's bindService calls, as the system would (in a fresh process). */
    public static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(AudioPlayerViewModel.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AudioDownloadsModel.class, "instance", null);
        // Audio output is a device: the host's media player prepares any stream (an hour long).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 10));
        ServiceController<AudioService> sc = Robolectric.buildService(AudioService.class).create();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                sc.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return audioService = sc.get();
    }

    /** What a new app process starts without: state that earlier tests left in static fields. */
    public static void freshProcess() {
        ReflectionHelpers.setStaticField(SectionHandler.class, "mShowHomePage", false);
        SectionContentModel.getInstance().destroy();
    }

    /** Launches the app from its launcher and follows it to the section front. */
    public static SectionFrontActivity start() throws Exception {
        return start(null).get();
    }

    /** start(), with the server's sections or these (stubs/data) stored instead. */
    public static ActivityController<SectionFrontActivity> start(String sections) throws Exception {
        freshProcess();
        server();
        bindAudioService();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = waitForStarted(SectionFrontActivity.class);
        splash.pause().stop().destroy(); // it has finished: the host ends it
        if (sections != null)
            SectionTable.getInstance().setSections(SectionTable.parseSections(Files.readString(
                    Paths.get("stubs/data", sections)).replace("{base}", BASE)));
        ActivityController<SectionFrontActivity> c = launch(SectionFrontActivity.class, next);
        idle(2000);
        return c;
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Waits (running the main looper) until an activity of this type is started; returns its intent. */
    public static Intent waitForStarted(Class<? extends Activity> type) {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            return found[0] != null;
        }, 20000);
        if (found[0] == null) throw new AssertionError(type.getSimpleName() + " was not started");
        return found[0];
    }

    /** Runs the main looper while worker threads (network, database) finish, until the condition holds. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Lets worker threads run for a while, moving the main looper's clock along with them. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Whether the text comes up on the activity's screen (within 5 s). */
    public static boolean shows(Activity a, String text) {
        return waitUntil(() -> visibleText(a).contains(text), 5000);
    }

    /** The text of the activity's TextView with this id. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the section front's menu (its button); the list of sections it shows. */
    public static ListView openMenu(SectionFrontActivity a) {
        a.findViewById(R.id.sectionSelector_button).performClick();
        idle(200);
        return (ListView) a.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT")
                .getChildFragmentManager().getFragments().get(0).getView();
    }

    /** The text of every shown TextView on the activity's screen, in layout order. */
    public static List<String> visibleText(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Draws the activity's window into a PNG file (needs native graphics mode). */
    public static File screenshot(Activity activity, File out) throws Exception {
        View decor = activity.getWindow().getDecorView();
        decor.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
