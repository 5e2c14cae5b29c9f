/*
 * Stores a sections JSON with a menu entry, two top-level lists, three children under News (one
 * with device tablet) and a deeplink, then checks what SectionHandler.initSections builds from it.
 * The menu entry supplies the home page title, Top Stories is the first list, and the deeplink is
 * reached through getDeepLinkSection rather than by its label.
 */
package com.calvabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvabex.database.SectionTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SectionHandlerTest {
    @Test
    public void storedSectionsBecomeTheMenu() throws Exception {
        SectionTable.getInstance().setSections(SectionTable.parseSections("{\"sections\":["
                + "{\"id\":2,\"order\":1,\"label\":\"Home\",\"type\":\"menu\"},"
                + "{\"id\":1,\"order\":2,\"label\":\"Top Stories\",\"type\":\"list\"},"
                + "{\"id\":4,\"order\":3,\"label\":\"News\",\"type\":\"list\"},"
                + "{\"id\":41,\"parent_id\":4,\"order\":1,\"label\":\"Local\",\"type\":\"list\"},"
                + "{\"id\":42,\"parent_id\":4,\"order\":2,\"label\":\"Sports\",\"type\":\"list\"},"
                + "{\"id\":43,\"parent_id\":4,\"order\":3,\"label\":\"Tablet only\",\"type\":\"list\",\"device\":\"tablet\"},"
                + "{\"id\":9,\"order\":9,\"label\":\"Open story\",\"type\":\"deeplink\",\"source_uri\":\"x\"}]}"));

        assertTrue(SectionHandler.initSections(RuntimeEnvironment.getApplication(), null));

        assertEquals("Home", SectionHandler.getHomePageTitle());
        assertTrue(SectionHandler.canShowHomePage());
        // Of the four top-level entries, three make up the section list, and the deeplink is not
        // found by label below.
        assertEquals(3, SectionHandler.getSectionList().size());
        assertEquals(18, SectionHandler.getDefaultSection().mSectionType);
        assertEquals("Top Stories", SectionHandler.getFirstListSection().mLabel);
        SectionHandler.NewsSection news = SectionHandler.getSection(4);
        // Only two of News's three children remain; the assertion expects the one marked device
        // tablet to be left out.
        assertEquals(2, news.mSubSectionList.size());
        // Children carry their parent's label; index 1 is Sports, whose order is 2.
        assertEquals("News", news.mSubSectionList.get(1).mParentLabel);
        assertEquals(9, SectionHandler.getDeepLinkSection().mSectionId);
        assertNull(SectionHandler.getSection("Open story"));
    }
}
