/*
 * Opens section 41, clicks its third row and checks the photo viewer launched from that click
 * shows the gallery's title, position counter and first caption.
 */
package com.calvabex.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.calvabex.AppRun;
import com.calvabex.AppSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerActivityTest {
    @Test
    public void galleryItemOpensItsPhotos() throws Exception {
        SectionFrontActivity sfa = AppRun.start();
        AppSteps.open(sfa, 41);
        // Index 2 is counted after the list's header views, so this is the third content row.
        AppSteps.row(sfa, 2).performClick();
        PhotoViewerActivity viewer = AppRun.launch(PhotoViewerActivity.class, shadowOf(sfa).getNextStartedActivity()).get();
        AppRun.idle(300);
        String text = AppRun.visibleText(viewer).toString();
        assertTrue(text, text.contains("Photos: Spring festival downtown") && text.contains("1 / 3")
                && text.contains("The parade on Main Street"));
    }
}
