/*
 * A bottom sheet titled with the title from AudioPlayerViewModel's current media metadata. Both
 * buttons call endAlarm. It stops playback through AlarmReceiver, broadcasts NOTIFY_ALARM_STOP
 * only to this app's package, schedules a new alarm when snoozing, and dismisses the sheet.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AlarmReceiver;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Shown when the radio alarm goes off: Stop silences the alarm and pauses the radio, Snooze does
 * the same and sets the alarm again SNOOZE_MINUTES later.
 */
public class AlarmBottomDialog extends BottomSheetDialogFragment {

    private static final int SNOOZE_MINUTES = 10;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_alarm_bottom, container, false);
        // With no metadata or no title, the station name is set to an empty string.
        MediaMetadataCompat metadata = AudioPlayerViewModel.getInstance().getCurrentMediaMetadata();
        String title = metadata != null ? metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) : null;
        ((TextView) view.findViewById(R.id.alarmStationName)).setText(title != null ? title : "");
        view.findViewById(R.id.alarmStop).setOnClickListener(v -> endAlarm(false));
        view.findViewById(R.id.alarmSnooze).setOnClickListener(v -> endAlarm(true));
        return view;
    }

    private void endAlarm(boolean snooze) {
        // The application context is taken first because the sheet is dismissed at the end of this
        // method; the broadcast and the scheduling do not go through the fragment.
        Context context = requireContext().getApplicationContext();
        new AlarmReceiver().stopPlayback(context);
        context.sendBroadcast(new Intent(SectionFrontActivity.NOTIFY_ALARM_STOP).setPackage(context.getPackageName()));
        if (snooze) {
            // The snooze time is now plus 10 * 60 * 1000L = 600000 ms. The L keeps the product in
            // long arithmetic.
            AlarmReceiver.schedule(context, System.currentTimeMillis() + SNOOZE_MINUTES * 60 * 1000L);
        }
        dismissAllowingStateLoss();
    }
}
