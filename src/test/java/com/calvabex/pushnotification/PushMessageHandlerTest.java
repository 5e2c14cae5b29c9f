/*
 * Feeds data messages to the app's Firebase messaging service and checks the notifications and
 * click intents that each push type produces. Helpers build a message from a title and key/value
 * pairs, list the posted notifications other than the audio player's, and map each notification's
 * title to its saved click intent, with its channel id added. One test covers what is posted,
 * including pushes dropped while push is unset or disabled. Another opens section, station and
 * episode pushes through the running section front. The last two check how the startup chain turns
 * a notification permission answer, or a consent dialog before Android 13, into the push setting.
 */
package com.calvabex.pushnotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;

import com.calvabex.AppRun;
import com.calvabex.activity.*;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.AudioServiceTest;
import com.calvabex.fcm.MFFirebaseMessagingService;
import com.calvabex.utils.*;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PushMessageHandlerTest {
    private static final String B = AppRun.BASE;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Each push takes the next sent time, starting at 1000, so no two messages share one.
     */
    private long sent = 1000;

    /** Hands a data message (title, then key/value pairs) to the app's messaging service. */
    private void push(String title, String... kv) {
        // The message id is built from the title, which is why the splash test later expects
        // "m-t2".
        RemoteMessage.Builder b = new RemoteMessage.Builder("app@fcm").setMessageId("m-" + title)
                .addData("title", title).addData("message", "Text " + title).addData("google.sent_time", "" + sent++);
        // The extra arguments are read in pairs, key then value.
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        // The service is created through its lifecycle and handed the message directly, as
        // Firebase would on delivery.
        Robolectric.setupService(MFFirebaseMessagingService.class).onMessageReceived(b.build());
    }

    /** The posted push notifications (the radio that starts with the app has one of its own). */
    private List<Notification> pushes() {
        return shadowOf(nm).getAllNotifications().stream().filter(n -> !n.getChannelId().equals("audio_playback")).toList();
    }

    /** The posted notifications' click intents by title. */
    private Map<String, Intent> posted(int count) {
        // Waits up to 20 seconds for at least the given number of pushes; a later title overwrites
        // an earlier one with the same title.
        assertTrue(AppRun.waitUntil(() -> pushes().size() >= count, 20000));
        Map<String, Intent> byTitle = new HashMap<>();
        for (Notification n : pushes())
            byTitle.put(n.extras.getString(Notification.EXTRA_TITLE), shadowOf(n.contentIntent).getSavedIntent().putExtra("channel", n.getChannelId()));
        return byTitle;
    }

    @Test
    public void eachPushTypeGivesItsNotificationAndClickIntent() throws Exception {
        AppRun.start();
        var server = AppRun.server();
        // The first push arrives before push is enabled, and the second after it is turned off, so
        // neither posts anything.
        push("unconfigured");
        WhizFCMInterface.setPushEnabled(ctx, false);
        push("disabled");
        AppRun.idle(1500);
        assertEquals(0, pushes().size());

        WhizFCMInterface.setPushEnabled(ctx, true);
        push("t5", "whizAppDeepLink", "app://section?id=4");
        push("t6", "whizAppDeepLink", "app://content?sectionId=5&url=" + B + "/audio/episode_503.mp3");
        push("t7", "whizAppDeepLink", "app://audio?stationId=102");
        push("t3", "whizurl", B + "/web/story.html");
        push("t4", "whizStoryXmlUrl", B + "/content/news.json");
        push("t8", "whizAppDeepLink", "app://video?url=" + B + "/video/601.m3u8");
        // A push with no deep link, URL or story but a sound setting is the plain type, and it
        // sends the received-tracking request.
        push("t2", "sound", "default", "receivedUrl", B + "/track/received");
        Map<String, Intent> n = posted(7);

        assertEquals(4, n.get("t5").getIntExtra("SectionId", 0));
        assertEquals(6, n.get("t6").getIntExtra("PushType", 0));
        // A station push is resolved to that station's stream URL before it is posted.
        assertEquals(B + "/streams/wcvb.mp3", n.get("t7").getStringExtra("AudioUrl"));
        assertEquals(SectionFrontActivity.class.getName(), n.get("t7").getComponent().getClassName());
        assertEquals(B + "/web/story.html", n.get("t3").getStringExtra("STORY-URL"));
        assertNotNull(n.get("t4").getSerializableExtra("StoryFromPush"));
        assertEquals(B + "/video/601.m3u8", n.get("t8").getStringExtra("VIDEO_URL"));
        // A section deep link without a sound posts on the silent alerts channel, and the push
        // with a sound uses the normal one.
        assertEquals("news_alerts_silent", n.get("t5").getStringExtra("channel"));
        assertEquals("news_alerts", n.get("t2").getStringExtra("channel"));
        assertTrue(AppRun.waitUntil(() -> server.requests().contains("GET /track/received"), 5000));

        // Any other type opens the splash screen, which hands the push on to the section front.
        assertEquals(SplashScreenActivity.class.getName(), n.get("t2").getComponent().getClassName());
        Robolectric.buildActivity(SplashScreenActivity.class, n.get("t2")).setup();
        // The splash passes the push's message id on to the section front it starts.
        assertEquals("m-t2", AppRun.waitForStarted(SectionFrontActivity.class).getStringExtra("PushMsgId"));
    }

    @Test
    public void openingSectionStationAndAudioPushesReachTheirTarget() throws Exception {
        SectionFrontActivity a = AppRun.start();
        var server = AppRun.server();
        WhizFCMInterface.setPushEnabled(ctx, true);
        push("t5", "whizAppDeepLink", "app://section?id=4", "openedUrl", B + "/track/opened");
        push("t6", "whizAppDeepLink", "app://content?sectionId=5&url=" + B + "/audio/episode_502.mp3");
        push("t7", "whizAppDeepLink", "app://audio?stationId=102");
        Map<String, Intent> n = posted(3);

        open(a, n.get("t5"));
        assertTrue(AppRun.waitUntil(() -> SectionHandler.getCurrentSection().mSectionId == 4, 10000));
        // Opening the section push removes its own notification, leaving 2 of the 3, and requests
        // its opened-tracking URL.
        assertEquals(2, pushes().size());
        assertTrue(AppRun.waitUntil(() -> server.requests().contains("GET /track/opened"), 5000));
        open(a, n.get("t7"));
        assertTrue(AppRun.waitUntil(() -> AudioServiceTest.playing("WCVB Classic Rock"), 5000));
        // a multi-part episode plays from its first part
        open(a, n.get("t6"));
        assertTrue(AppRun.waitUntil(() -> AudioServiceTest.playing("Top stories"), 5000));
        // The episode push points at a part whose first segment carries a "_1" suffix, and
        // playback starts from that segment.
        assertEquals(B + "/audio/episode_502_1.mp3", AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
    }

    /** A tap while the section front is on top: the singleTop activity gets the click intent. */
    private static void open(Activity a, Intent click) {
        ReflectionHelpers.callInstanceMethod(a, "onNewIntent", ClassParameter.from(Intent.class, click));
        AppRun.idle(1000);
    }

    @Test
    public void notificationPromptInStartupChainSetsPush() throws Exception {
        // With consent already accepted, startup goes on to ask for the notification permission.
        UserPrefs.setUserConsentAccepted(true);
        SectionFrontActivity a = AppRun.start();
        PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, req.requestedPermissions);
        // A denied result turns push off and a granted one turns it on, using the platform values
        // -1 and 0.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{-1});
        assertFalse(PushMessageHandler.isPushEnabled());
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{0});
        assertTrue(PushMessageHandler.isPushEnabled());
    }

    @Test
    public void consentDialogBeforeAndroid13SetsPushThenTheChainGoesOn() throws Exception {
        UserPrefs.setUserConsentAccepted(true);
        // Below SDK 33 no notification permission exists, so startup shows the consent dialog; the
        // level is set back in finally so the rest of the test runs at 35.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 32);
        // Installed, the app holds its own signature permission, which the radio's receiver needs before 13.
        shadowOf((Application) ctx).grantPermissions(ctx.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
        try {
            AppRun.start();
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 35);
        }
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(com.calvabex.mflib_common.R.string.push_consent_message),
                ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString());
        // The first-time flag stays 0 until the dialog is answered, and becomes 1 after the
        // positive button.
        assertEquals(0, UserPrefs.getWhizPushEnabledFirstTime());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(500);
        assertTrue(PushMessageHandler.isPushEnabled());
        assertEquals(1, UserPrefs.getWhizPushEnabledFirstTime());
    }
}
