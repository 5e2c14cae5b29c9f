/*
 * Walks the premium gate on a video item through free metering, login prompts and a valid
 * subscription. Startup is expected to drop a stored Auth0 login and its PREMIUM product. Clicks
 * on the video then count against the free allowance, and a meter dialog shows the remaining count
 * or offers login. With the free-items config removed, clicks open a login dialog instead. The
 * test then validates the subscription through SubscriptionManager, with and without the product
 * and authorisation, and a subscriber's click plays without using a free item.
 */
package com.calvabex.loginmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.calvabex.AppRun;
import com.calvabex.AppSteps;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.database.ProductsTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * AppSteps.click is compared against this class name: it returns the started activity's class
     * name, or null when the gate stopped the click.
     */
    private static final String PLAYER = VideoPlayerActivity.class.getName();

    /**
     * Finds the meter dialog, checks that its message contains the given text, and returns its
     * view so a button can be clicked.
     */
    private static View meter(SectionFrontActivity sfa, String message) {
        View view = sfa.getSupportFragmentManager().findFragmentByTag(PayMeterDialogFragment.TAG).requireView();
        assertTrue(((TextView) view.findViewById(R.id.paymeterMessage)).getText().toString().contains(message));
        return view;
    }

    private static void addPremium() throws Exception {
        // Stores a PREMIUM product row with a fixed expire date.
        new ProductsTable().addProducts(new JSONArray("[{\"product_code\":\"PREMIUM\",\"expire_date\":4102444800000}]"));
    }

    @Test
    public void gateDropsStaleAuth0UserMetersFreeItemsAsksForLoginAndOpensForSubscribers() throws Exception {
        UserPrefs.setAuth0LoggedInStatus(true);
        UserPrefs.setAuth0UserID("auth0|7");
        addPremium();
        SectionFrontActivity sfa = AppRun.start();
        // The string joins the login flag, the user id, a space and the PREMIUM expiry, so it
        // matches only if the flag was cleared, the id adds nothing and the expiry reads 0.
        assertEquals("false 0", UserPrefs.isAuth0LoggedIn() + UserPrefs.getAuth0UserID() + " "
                + new ProductsTable().getExpireDate("PREMIUM"));

        AppSteps.open(sfa, 42);
        int video = AppSteps.indexOfType(5);
        PaymeterModel paymeter = PaymeterModel.getInstance();
        // The first three clicks each open the player and raise the free count to 1, 2 and 3.
        for (int used = 1; used <= 3; used++) {
            assertEquals(PLAYER, AppSteps.click(sfa, video));
            assertEquals(used, paymeter.getFreeContentUsedCount());
        }
        // The fourth click is held by the meter; dismissing it starts the player and counts the
        // item, so the count becomes 4.
        assertNull(AppSteps.click(sfa, video));
        meter(sfa, "2 free items left").findViewById(R.id.paymeterDismiss).performClick();
        assertEquals(PLAYER, shadowOf(sfa).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, paymeter.getFreeContentUsedCount());
        // One more use takes the count to 5, after which dismissing the meter leaves the video
        // closed.
        paymeter.incrementFreeContentUsedCount();
        assertNull(AppSteps.click(sfa, video));
        meter(sfa, "used all your free items").findViewById(R.id.paymeterDismiss).performClick();
        AppRun.idle(200);
        assertNull(AppSteps.click(sfa, video));
        meter(sfa, "used all").findViewById(R.id.paymeterLogin).performClick();
        // The login button of the meter opens the web login flagged as a Piano login.
        assertTrue(AppRun.waitForStarted(WebkitActivity.class).getBooleanExtra("IsPianoLogin", false));

        AppSteps.setConfig("paymeter_free_items", null);
        AppSteps.setConfig("login_type", "auth0");
        assertNull(AppSteps.click(sfa, video));
        AppSteps.setConfig("login_type", "");
        assertNull(AppSteps.click(sfa, video));
        // With no free-items config and an empty login type, the gate falls back to the app's
        // login dialog.
        assertNotNull(sfa.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG_FRAGMENT"));

        SectionHandler.NewsSection premium = SectionHandler.getSection(42);
        List<Object> results = new ArrayList<>();
        SubscriptionManager.getInstance().addObserver((o, valid) -> results.add(valid));
        SubscriptionManager.getInstance().validateSubscription(sfa, premium).addObserver((o, valid) -> results.add(valid));
        AppRun.waitUntil(() -> results.size() == 2, 5000);
        addPremium();
        UserPrefs.setAuthorisation(true);
        SubscriptionManager.getInstance().validateSubscription(sfa, premium).addObserver((o, valid) -> results.add(valid));
        AppRun.waitUntil(() -> results.size() == 3, 5000);
        // The first validation reaches both the global and the per-call observer with false, and
        // after the product and authorisation are added the next one gives true.
        assertEquals(List.of(false, false, true), results);
        assertEquals(PLAYER, AppSteps.click(sfa, video));
        // The subscriber's play leaves the free count at 5.
        assertEquals(5, paymeter.getFreeContentUsedCount());
    }
}
