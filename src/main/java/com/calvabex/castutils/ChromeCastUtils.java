package com.calvabex.castutils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;

/**
 * The header cast button. Casting is offered when the app config names a cast receiver
 * ("chromecast_app_id"); the cast session itself is the Cast SDK's.
 */
public class ChromeCastUtils {

    public static boolean isChromeCastConfigured(Activity activity) {
        return !TextUtils.isEmpty(AppConfig.getValue("chromecast_app_id"));
    }

    public static void setUpChromecastButton(Activity activity, boolean visible) {
        MediaRouteButton button = activity.findViewById(R.id.media_route_button);
        // The Task form reports a missing cast context through the task instead of throwing.
        CastButtonFactory.setUpMediaRouteButton(activity.getApplicationContext(),
                ContextCompat.getMainExecutor(activity), button);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
