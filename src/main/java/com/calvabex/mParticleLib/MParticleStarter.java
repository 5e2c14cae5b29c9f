package com.calvabex.mParticleLib;

/**
 * Joins the app's start to the mParticle callback: once the SDK is started, the injector becomes
 * the instance LibMParticleCallback.getInstance() returns.
 */
public final class MParticleStarter {
    private MParticleStarter() {
    }

    public static void initialize() {
        MParticleCallbackInjector.initialize();
    }
}
