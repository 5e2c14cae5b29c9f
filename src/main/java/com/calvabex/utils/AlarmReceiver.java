package com.calvabex.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.util.Log;

import com.calvabex.activity.SectionFrontActivity;

/**
 * The radio alarm. It asks SectionFrontActivity to play the auto-start station
 * (ALARM_FOREGROUND_PLAY). With the app in the foreground it shows the alarm sheet
 * (show_bottom_sheet); otherwise it also rings the alarm tone and opens SectionFrontActivity with
 * "RadioAlarm", which shows the sheet; the tone stops (stopPlayback) when the app comes to the front.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmReceiver";

    private static Ringtone sRingtone;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "alarm fired, foreground=" + MFApp.isAppForegrounded());
        String pkg = context.getPackageName();
        context.sendBroadcast(new Intent(SectionFrontActivity.NOTIFY_ALARM_PLAY).setPackage(pkg));
        if (MFApp.isAppForegrounded()) {
            context.sendBroadcast(new Intent("show_bottom_sheet").setPackage(pkg));
            return;
        }
        startAlarmSound(context);
        Intent launch = new Intent(context, SectionFrontActivity.class)
                .putExtra("RadioAlarm", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int sectionId = radioSectionId();
        if (sectionId != 0) launch.putExtra("SectionId", sectionId);
        try {
            context.startActivity(launch);
        } catch (Exception e) {
            Log.d(TAG, "could not open the app: " + e);
        }
    }

    /** Stops the alarm tone if it rings. */
    public void stopPlayback(Context context) {
        synchronized (AlarmReceiver.class) {
            if (sRingtone != null) {
                if (sRingtone.isPlaying()) sRingtone.stop();
                sRingtone = null;
                Log.d(TAG, "alarm tone stopped");
            }
        }
    }

    /** Sets the alarm to fire at the given wall-clock time (used by snooze). */
    public static void schedule(Context context, long triggerAtMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager != null) alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
    }

    private static void startAlarmSound(Context context) {
        synchronized (AlarmReceiver.class) {
            if (sRingtone != null && sRingtone.isPlaying()) return;
            sRingtone = RingtoneManager.getRingtone(context.getApplicationContext(),
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            if (sRingtone != null) sRingtone.play();
        }
    }

    /** The section that holds the radio: the stations section, else the live audio section. */
    private static int radioSectionId() {
        SectionHandler.NewsSection stations = SectionHandler.findSectionByType(14);
        if (stations != null) return stations.mSectionId;
        SectionHandler.NewsSection live = SectionHandler.getLiveAudioSection();
        return live != null ? live.mSectionId : 0;
    }
}
