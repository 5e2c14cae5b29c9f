package com.calvabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;

/**
 * The launcher: loads the app config and the sections from the publisher's server on a worker
 * thread, prefetches the default section's stories, then opens SectionFrontActivity with the
 * extras it was started with (push fallback: PushType, WhizStoryUrl, SectionId, ...) and
 * finishes. Offline, the section front opens on what is stored.
 */
public class SplashScreenActivity extends MFFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPortraitOnlyOnPhone();
        setContentView(R.layout.splash_screen);

        new Thread("SplashLoadSections") {
            @Override
            public void run() {
                try {
                    if (NetworkHelper.getSections(SplashScreenActivity.this, true)) {
                        // The config may now carry the mParticle credentials.
                        MFApp.getInstance().startMParticle();
                        SectionHandler.downloadFirstSectionContentIfNotTimeline(SplashScreenActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new Handler(Looper.getMainLooper()).post(SplashScreenActivity.this::openSectionFront);
            }
        }.start();
    }

    private void openSectionFront() {
        if (isFinishing() || isDestroyed())
            return;
        Intent intent = new Intent(this, SectionFrontActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            intent.putExtras(extras);
        startActivity(intent);
        finish();
    }
}
