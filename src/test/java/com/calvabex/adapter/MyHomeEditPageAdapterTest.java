package com.calvabex.adapter;

import static org.junit.Assert.*;

import android.app.Activity;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.AppRun;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.nio.file.*;

@RunWith(RobolectricTestRunner.class)
public class MyHomeEditPageAdapterTest {
    @Test
    public void addRemoveBackToItsPlaceAndMovesAcrossTheHeader() throws Exception {
        SectionHandler.initSections(RuntimeEnvironment.getApplication(),
                SectionTable.parseSections(Files.readString(Paths.get("stubs/data/sections.json"))));
        // rows: header, the chosen (first three list sections), header at 4, Breaking News 5, Podcasts 6...
        var edit = new MyHomeEditPageAdapter(holder -> { });
        assertEquals("[Top Stories, News, [News] Local]", edit.getSelectedSections().toString());
        edit.onRowSwiped(6); // add Podcasts
        edit.onRowSwiped(4); // remove it: back below Breaking News, not first under the header
        edit.onRowSwiped(6);
        assertEquals("[Top Stories, News, [News] Local, Podcasts]", edit.getSelectedSections().toString());

        assertFalse(edit.onRowMoved(2, 5)); // onto the header
        assertTrue(edit.onRowMoved(1, 6));
        assertEquals("[News, [News] Local, Podcasts]", edit.getSelectedSections().toString());
        assertTrue(edit.onRowMoved(5, 1));
        assertEquals("[[News] Breaking News, News, [News] Local, Podcasts]", edit.getSelectedSections().toString());

        // A second quick tap, before the refresh is laid out, finds no row and changes nothing.
        var host = Robolectric.buildActivity(Activity.class).setup().get();
        var rows = new RecyclerView(host);
        rows.setLayoutManager(new LinearLayoutManager(host));
        var tapped = new MyHomeEditPageAdapter(holder -> { });
        rows.setAdapter(tapped);
        host.setContentView(rows);
        AppRun.idle(200);
        var remove = rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivAddRemoveButton);
        remove.performClick();
        remove.performClick();
        assertEquals("[News, [News] Local]", tapped.getSelectedSections().toString());
    }
}
