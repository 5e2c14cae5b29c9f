/*
 * Drives the radio alarm end to end under Robolectric. AlarmReceiver fires twice: once with the
 * front screen in the foreground, and once with it stopped. Each time the test waits until the
 * player plays the live stream and the alarm sheet shows, then stops playback with the sheet's
 * stop button. A third round launches the front screen with the RadioAlarm extra and snoozes from
 * its sheet, which must leave an alarm scheduled with the AlarmManager.
 */
package com.calvabex.utils;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.content.*;

import androidx.fragment.app.DialogFragment;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    /**
     * Looks the sheet up by its fragment tag and gives null while it is not shown, which is what
     * the waits below test for.
     */
    static DialogFragment sheet(SectionFrontActivity sfa) {
        return (DialogFragment) sfa.getSupportFragmentManager().findFragmentByTag("bottomSheet");
    }

    @Test
    public void alarmPlaysTheRadioAndItsSheetStopsOrSnoozesIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A screen resumed before the app counts as foregrounded has no sheet receiver to drop when it pauses.
        Robolectric.buildActivity(WebkitActivity.class, new Intent().putExtra("WebKitUrl", "/nativeapp/credits")).create().resume().pause();
        var c = AppRun.start(null);
        SectionFrontActivity sfa = c.get();
        sfa.findViewById(R.id.miniPlayerPlayPause).performClick(); // the radio that started with the app
        // Stopping the startup radio first means the later isPlaying check can pass only once the
        // alarm itself has started playback.
        assertTrue(AppRun.waitUntil(() -> !AudioPlayerViewModel.getInstance().isPlaying(), 3000));
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        assertTrue(AppRun.waitUntil(() -> AudioPlayerViewModel.getInstance().isPlaying() && sheet(sfa) != null, 5000));
        // The alarm plays the live audio URL, not whatever was playing before.
        assertTrue(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl().endsWith("/audio/live.mp3"));
        sheet(sfa).getDialog().findViewById(R.id.alarmStop).performClick();
        assertTrue(AppRun.waitUntil(() -> !AudioPlayerViewModel.getInstance().isPlaying(), 3000));

        c.pause().stop(); // in the background the alarm wakes the app, which plays the radio too
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        // The activity the wake-up started is handed to the existing controller as a new intent
        // before it is restarted, so the sheet is expected on the same sfa.
        c.newIntent(AppRun.waitForStarted(SectionFrontActivity.class)).restart().resume();
        assertTrue(AppRun.waitUntil(() -> AudioPlayerViewModel.getInstance().isPlaying() && sheet(sfa) != null, 5000));
        sheet(sfa).getDialog().findViewById(R.id.alarmStop).performClick();
        assertTrue(AppRun.waitUntil(() -> !AudioPlayerViewModel.getInstance().isPlaying(), 3000));

        SectionFrontActivity woken = AppRun.launch(SectionFrontActivity.class, new Intent(app, SectionFrontActivity.class)
                .putExtra("RadioAlarm", true)).get();
        // The dialog is awaited as well as the fragment, because the click below reaches the
        // button through the dialog.
        assertTrue(AppRun.waitUntil(() -> sheet(woken) != null && sheet(woken).getDialog() != null, 3000));
        sheet(woken).getDialog().findViewById(R.id.alarmSnooze).performClick();
        // Snooze must leave a pending alarm in the shadow AlarmManager, where
        // getNextScheduledAlarm gives null when none is set.
        assertNotNull(Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
