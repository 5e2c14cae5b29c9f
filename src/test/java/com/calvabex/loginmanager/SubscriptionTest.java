package com.calvabex.loginmanager;

import static org.junit.Assert.*;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calvabex.AppRun;
import com.calvabex.ContentRows;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.database.ProductsTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private static final String PLAYER = VideoPlayerActivity.class.getName();

    static void setConfig(String key, Object value) throws Exception {
        JSONObject config = new JSONObject(RuntimeEnvironment.getApplication()
                .getSharedPreferences("AppConfig", 0).getString("config", "{}"));
        AppConfig.setConfig(config.put(key, value).toString());
    }

    private static DialogFragment dialog(SectionFrontActivity sfa, String tag) {
        return (DialogFragment) sfa.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void gateMetersFreeItemsThenAsksForLoginAndOpensForSubscribers() throws Exception {
        SectionFrontActivity sfa = AppRun.start();
        ContentRows.open(sfa, 42);
        int video = ContentRows.indexOfType(5);
        for (int used = 1; used <= 3; used++) {
            assertEquals(PLAYER, ContentRows.click(sfa, video));
            assertEquals(used, PaymeterModel.getInstance().getFreeContentUsedCount());
        }
        assertNull(ContentRows.click(sfa, video));
        DialogFragment meter = dialog(sfa, PayMeterDialogFragment.TAG);
        assertTrue(((TextView) meter.requireView().findViewById(R.id.paymeterMessage)).getText().toString().contains("2 free items left"));
        meter.requireView().findViewById(R.id.paymeterDismiss).performClick();
        assertEquals(PLAYER, ContentRows.nextStarted(sfa));
        assertEquals(4, PaymeterModel.getInstance().getFreeContentUsedCount());

        PaymeterModel.getInstance().incrementFreeContentUsedCount();
        assertNull(ContentRows.click(sfa, video));
        meter = dialog(sfa, PayMeterDialogFragment.TAG);
        assertEquals(sfa.getString(R.string.paymeter_exhausted), ((TextView) meter.requireView().findViewById(R.id.paymeterMessage)).getText().toString());
        meter.requireView().findViewById(R.id.paymeterDismiss).performClick();
        AppRun.idle(200);
        assertNull(ContentRows.nextStarted(sfa));
        ContentRows.click(sfa, video);
        dialog(sfa, PayMeterDialogFragment.TAG).requireView().findViewById(R.id.paymeterLogin).performClick();
        assertTrue(AppRun.waitForStarted(WebkitActivity.class).getBooleanExtra("IsPianoLogin", false));

        setConfig("paymeter_free_items", null);
        setConfig("login_type", "");
        assertNull(ContentRows.click(sfa, video));
        assertNotNull(dialog(sfa, "LOGIN_DIALOG_FRAGMENT"));

        SectionHandler.NewsSection premium = SectionHandler.getSection(42);
        List<Object> results = new ArrayList<>();
        SubscriptionManager.getInstance().addObserver((o, valid) -> results.add(valid));
        SubscriptionManager.getInstance().validateSubscription(sfa, premium).addObserver((o, valid) -> results.add(valid));
        AppRun.waitUntil(() -> results.size() == 2, 5000);
        new ProductsTable().addProducts(new JSONArray("[{\"product_code\":\"PREMIUM\",\"expire_date\":4102444800000}]"));
        UserPrefs.setAuthorisation(true);
        SubscriptionManager.getInstance().validateSubscription(sfa, premium).addObserver((o, valid) -> results.add(valid));
        AppRun.waitUntil(() -> results.size() == 3, 5000);
        assertEquals(List.of(false, false, true), results);
        assertEquals(PLAYER, ContentRows.click(sfa, video));
        assertEquals(5, PaymeterModel.getInstance().getFreeContentUsedCount());
    }
}
