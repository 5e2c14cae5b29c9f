/*
 * Supplies the Cast framework's options, reading the receiver application id from the app config
 * each time they are requested.
 */
package com.calvabex.castutils;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.calvabex.utils.AppConfig;

import java.util.List;

/**
 * Tells the Cast SDK which receiver app to cast to (manifest meta-data OPTIONS_PROVIDER_CLASS_NAME).
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder()
                .setReceiverApplicationId(AppConfig.getValue("chromecast_app_id"))
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null adds no session providers beyond the default Cast one.
        return null;
    }
}
