/*
 * Drives the chain of first-run prompts that follows the app's start: consent sheet, notification
 * permission, privacy notice, privacy settings, domain-link prompt, store update, location
 * permission and geofence. Each test seeds UserPrefs before AppRun.start to choose which step the
 * chain begins at, then clicks through fragments found in the activity's fragment manager. The
 * store is the Play Core FakeAppUpdateManager, and the device's domain verification service is a
 * proxy registered with ShadowServiceManager; both are static and are undone after each test.
 */
package com.calvabex.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.os.IInterface;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.*;

import com.calvabex.AppRun;
import com.calvabex.fragments.*;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.*;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.ActivityResult;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.*;

/**
 * Unchecked only for the raw service class cast when registering the verification proxy.
 */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class FirstRunChainTest {
    /** The device's verification service reports the app's link domain as neither verified nor selected. */
    private static void unverifiedLinks() throws Exception {
        // The service interface is hidden from the public SDK, so it is loaded by name.
        Class<?> service = Class.forName("android.content.pm.verify.domain.IDomainVerificationManager");
        // Only getDomainVerificationUserState gets an answer, a state built through the hidden
        // constructor with the example domain in DOMAIN_STATE_NONE; every other call returns null.
        Object answer = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (p, m, args) ->
                m.getName().equals("getDomainVerificationUserState") ? ReflectionHelpers.callConstructor(DomainVerificationUserState.class,
                        ClassParameter.from(UUID.class, UUID.randomUUID()), ClassParameter.from(String.class, args[0]),
                        ClassParameter.from(UserHandle.class, Process.myUserHandle()), ClassParameter.from(boolean.class, true),
                        ClassParameter.from(Map.class, Map.of("news.calvabex.example", DomainVerificationUserState.DOMAIN_STATE_NONE))) : null);
        // Registered under the service name the platform's domain verification manager looks up,
        // so the app's check reaches this proxy.
        ShadowServiceManager.addBinderService("domain_verification", (Class<IInterface>) service, (IInterface) answer);
    }

    /**
     * The update helper and the binder map are static and would otherwise reach the next test.
     */
    @After
    public void restore() {
        // Builds the helper with no store, replacing the one built around the fake store in the
        // update test.
        new AppUpdateHelper(null);
        // ShadowServiceManager keeps its services in a static map and has no removal call, so the
        // entry is taken out through reflection.
        ReflectionHelpers.<Map<String, ?>>getStaticField(ShadowServiceManager.class, "binderServices").remove("domain_verification");
    }

    private static <T extends Fragment> T find(FragmentActivity a, Class<T> type) {
        // Idles first so pending fragment transactions commit; returns null if no added fragment
        // of the type exists.
        AppRun.idle(300);
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        return null;
    }

    private static void click(Fragment f, int id) {
        f.requireView().findViewById(id).performClick();
        // Half a second of looper time lets the click's follow-up dialogs and fragment changes
        // settle.
        AppRun.idle(500);
    }

    private static boolean started(Activity a, String action) {
        // Drains the started-activity queue until a matching action is found, so the intents it
        // passes over are gone for later checks.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (action.equals(i.getAction())) return true;
        return false;
    }

    /** Consent and push prompt already answered: the chain goes on to the later steps. */
    private static void answered() {
        UserPrefs.setUserConsentAccepted(true);
        // Both push values are set so that neither the prompt nor the first-time push setup runs.
        UserPrefs.setWhizPushEnabled(1);
        UserPrefs.setWhizPushEnabledFirstTime(1);
    }

    @Test
    public void consentAcceptContinuesToPushPromptAndCcpaAccept() throws Exception {
        SectionFrontActivity a = AppRun.start();
        click(find(a, UserConsentBottomSheetDialogFragment.class), R.id.consentAccept);
        assertTrue(UserPrefs.isUserConsentAccepted());
        // Accepting consent leads straight to the notification permission request.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        CCPAMessageDialogFragment ccpa = find(a, CCPAMessageDialogFragment.class);
        click(ccpa, R.id.ccpaAccept);
        assertTrue(UserPrefs.isCCPAAccpeted());
        assertNull(find(a, CCPAMessageDialogFragment.class));
    }

    /**
     * With the permission granted in advance, no request is made and push is switched on with the
     * value from resources.
     */
    @Test
    public void notificationsAlreadyAllowedConfigurePushAndTheChainGoesOn() throws Exception {
        UserPrefs.setUserConsentAccepted(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SectionFrontActivity a = AppRun.start();
        assertNotNull(find(a, CCPAMessageDialogFragment.class));
        assertEquals(a.getResources().getInteger(R.integer.pushEnabled), UserPrefs.getWhizPushEnabled());
    }

    @Test
    public void consentDeclineFinishesTheApp() throws Exception {
        SectionFrontActivity a = AppRun.start();
        click(find(a, UserConsentBottomSheetDialogFragment.class), R.id.consentDecline);
        assertFalse(UserPrefs.isUserConsentAccepted());
        // Declining consent finishes the section front, ending the app.
        assertTrue(a.isFinishing());
    }

    @Test
    public void ccpaClickHereOpensDoNotSellAndSettingsOpenAbout() throws Exception {
        answered();
        SectionFrontActivity a = AppRun.start();
        // Shows the privacy notice by its text on screen, before any click.
        assertTrue(AppRun.visibleText(a).stream().anyMatch(t -> t.startsWith("California residents may opt out")));
        click(find(a, CCPAMessageDialogFragment.class), R.id.ccpaClickHere);
        assertTrue(UserPrefs.isCCPAAccpeted());
        Fragment dns = find(a, PrivacySettingsFragment.class);
        // The header is hidden while the privacy settings fragment is shown and back once it is
        // closed.
        assertEquals(View.GONE, a.findViewById(R.id.headerLayout).getVisibility());
        click(dns, R.id.dnsClose);
        assertFalse(dns.isAdded());
        assertEquals(View.VISIBLE, a.findViewById(R.id.headerLayout).getVisibility());

        // The section selector button opens the settings page used here.
        a.findViewById(R.id.sectionSelector_button).performClick();
        AppRun.idle(500);
        click(find(a, SettingsPageFragment.class), R.id.settingsAbout);
        assertNotNull(find(a, AboutFragment.class));
        assertTrue(AppRun.visibleText(a).stream().anyMatch(t -> t.startsWith("Calvabex News")));
        assertTrue(AppRun.visibleText(a).contains("Version 1.0"));
    }

    @Test
    public void domainPromptUpdateOnceADayAndLocationGeofence() throws Exception {
        answered();
        UserPrefs.setIsCCPAAccpeted(true);
        unverifiedLinks();
        FakeAppUpdateManager store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // Makes an update with version code 2 available, so the check at start opens the fake
        // store's confirmation dialog.
        store.setUpdateAvailable(2);
        new AppUpdateHelper(store);
        SectionFrontActivity a = AppRun.start();
        assertTrue(store.isConfirmationDialogVisible());
        // Rejecting it records today's check, so the store is not asked again today.
        store.userRejectsUpdate();

        click(find(a, DomainVerificationPromptBottomSheetDialogFragment.class), R.id.dvOpenSettings);
        assertTrue(started(a, Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS));
        assertTrue(UserPrefs.isDomainVerificationDialogShown());
        // Closing the prompt checks again, but the store was already asked today.
        assertFalse(store.isConfirmationDialogVisible());

        ((AlertDialog) find(a, LocationPermissionDialogFragment.class).requireDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the permission request from the dialog's positive button is recorded.
        AppRun.idle(300);
        // 112 is also the request code grant reports results under.
        assertEquals(112, shadowOf(a).getLastRequestedPermission().requestCode);
        grant(a, Manifest.permission.ACCESS_FINE_LOCATION);
        // Android 10+: background access is asked next; with it the geofence starts.
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The geofence starts only once background access is granted too.
        grant(a, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals(AppRun.BASE + "/geofence/0/", MFApp.getInstance().getGeofenceUrl());
        // Empty arrays with code 0 must be ignored without a crash.
        a.onRequestPermissionsResult(0, new String[0], new int[0]); // a location request that was interrupted

        // A failed mandatory update clears the date and asks the store again.
        a.onActivityResult(106, ActivityResult.RESULT_IN_APP_UPDATE_FAILED, null);
        // 106 with RESULT_IN_APP_UPDATE_FAILED clears the stored check date, so a new check
        // reaches the store the same day.
        AppRun.idle(500);
        assertTrue(store.isConfirmationDialogVisible());
        // Accept, start and finish the download in that order, as the fake store requires its flow
        // to move step by step.
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadCompletes();
        // Waits up to 3 seconds for the message shown once the download completes.
        assertTrue(AppRun.waitUntil(() -> AppRun.visibleText(a).contains("An update has just been downloaded."), 3000));
    }

    /**
     * Grants in the shadow first, then reports the result as 0, PackageManager.PERMISSION_GRANTED,
     * under code 112, so the activity's own check and the result agree.
     */
    private static void grant(Activity a, String permission) {
        shadowOf(a.getApplication()).grantPermissions(permission);
        a.onRequestPermissionsResult(112, new String[]{permission}, new int[]{0});
        AppRun.idle(300);
    }
}
