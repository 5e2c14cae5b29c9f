package com.calvabex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Test steps: a change to the app config; a section opened as the menu does; its rows as the list shows them. */
public final class AppSteps {
    private AppSteps() {
    }

    /** Sets (null: removes) one value of the app config the server sent. */
    public static void setConfig(String key, Object value) throws Exception {
        String json = RuntimeEnvironment.getApplication().getSharedPreferences("AppConfig", 0).getString("config", "{}");
        AppConfig.setConfig(new JSONObject(json).put(key, value).toString());
    }

    public static void open(SectionFrontActivity sfa, int sectionId) {
        SectionHandler.loadSection(SectionHandler.getSection(sectionId), true);
        ListView list = sfa.findViewById(R.id.sfListView);
        AppRun.waitUntil(() -> {
            List<ContentTable.ContentItem> items = SectionContentModel.getInstance().getContentList();
            return SectionContentModel.getInstance().getSection().mSectionId == sectionId && items != null
                    && list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == items.size();
        }, 10000);
    }

    public static View row(SectionFrontActivity sfa, int index) {
        ListView list = sfa.findViewById(R.id.sfListView);
        return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
    }

    public static int indexOfType(int type) {
        List<ContentTable.ContentItem> items = SectionContentModel.getInstance().getContentList();
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getType() == type) return i;
        return -1;
    }

    /** Clicks the row; the class of the next activity the section front started, or null. */
    public static String click(SectionFrontActivity sfa, int index) {
        row(sfa, index).performClick();
        AppRun.idle(200);
        Intent next = shadowOf(sfa).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
