package com.calvabex.loginmanager;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.database.ProductsTable;
import com.calvabex.utils.SectionHandler;

/**
 * Subscription status of content: 0 = not logged in, 1 = logged in without a valid product,
 * 2 = entitled (free section, or a stored, unexpired product matching the section's product code).
 */
public class Subscription {
    public static final int STATUS_NOT_LOGGED_IN = 0;
    public static final int STATUS_NOT_SUBSCRIBED = 1;
    public static final int STATUS_SUBSCRIBED = 2;

    public static int getStatus(Context context, ContentTable.ContentItem item) {
        return getStatus(sectionOf(item));
    }

    /** A null (unknown) section is never entitled. */
    public static int getStatus(SectionHandler.NewsSection section) {
        if (section != null && TextUtils.isEmpty(section.mProductCode))
            return STATUS_SUBSCRIBED;
        if (section != null && hasValidProduct(section.mProductCode))
            return STATUS_SUBSCRIBED;
        return userStatus();
    }

    public static int getStatusForAnalytics(ContentTable.ContentItem item) {
        SectionHandler.NewsSection section = sectionOf(item);
        if (section != null && !TextUtils.isEmpty(section.mProductCode) && hasValidProduct(section.mProductCode))
            return STATUS_SUBSCRIBED;
        return userStatus();
    }

    private static int userStatus() {
        return LoginManager.isLoggedIn() ? STATUS_NOT_SUBSCRIBED : STATUS_NOT_LOGGED_IN;
    }

    private static SectionHandler.NewsSection sectionOf(ContentTable.ContentItem item) {
        return item == null ? null : SectionHandler.getSection(item.getSectionID());
    }

    /** productCodes may list several codes separated by commas; any one owned and unexpired is enough. */
    static boolean hasValidProduct(String productCodes) {
        if (TextUtils.isEmpty(productCodes) || !LoginManager.isLoggedIn())
            return false;
        long now = System.currentTimeMillis();
        ProductsTable products = new ProductsTable();
        for (String code : productCodes.split(",")) {
            code = code.trim();
            if (code.isEmpty())
                continue;
            if (products.getExpireDate(code) > now)
                return true;
        }
        return false;
    }
}
