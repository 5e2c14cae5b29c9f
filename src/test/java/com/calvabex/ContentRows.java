package com.calvabex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.utils.SectionHandler;

/** Test helper: opens a section as the menu does and gives its content rows as the list shows them. */
public final class ContentRows {
    private ContentRows() {
    }

    public static void open(SectionFrontActivity sfa, int sectionId) {
        SectionHandler.loadSection(SectionHandler.getSection(sectionId), true);
        AppRun.waitUntil(() -> SectionContentModel.getInstance().getSection().mSectionId == sectionId
                && ((ListView) sfa.findViewById(R.id.sfListView)).getAdapter().getCount() > 1, 10000);
    }

    /** The row of the content item at this index of the section's list. */
    public static View row(SectionFrontActivity sfa, int index) {
        ListView list = sfa.findViewById(R.id.sfListView);
        return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
    }

    /** The index of the section's first item of this type. */
    public static int indexOfType(int type) {
        java.util.List<com.calvabex.database.ContentTable.ContentItem> items = SectionContentModel.getInstance().getContentList();
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getType() == type) return i;
        return -1;
    }

    /** Clicks the row and gives the class name of the next activity the section front started, or null. */
    public static String click(SectionFrontActivity sfa, int index) {
        row(sfa, index).performClick();
        AppRun.idle(200);
        return nextStarted(sfa);
    }

    /** The class name of the next activity the section front started (others before it dropped), or null. */
    public static String nextStarted(SectionFrontActivity sfa) {
        Intent i = shadowOf(sfa).getNextStartedActivity();
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
    }
}
