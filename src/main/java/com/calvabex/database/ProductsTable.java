package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Products the user is authorised for, from the authorization response: [{"product_code": ..., "expire_date": ms}].
 */
public class ProductsTable {
    static final String TABLE = "products";
    static final String CREATE_SQL = "CREATE TABLE " + TABLE + " (product_code TEXT PRIMARY KEY, expire_date INTEGER)";

    public ProductsTable() {
    }

    /** Replaces the stored products with the given ones; returns how many were stored. */
    public int addProducts(JSONArray products) {
        SQLiteDatabase db = Database.db();
        int count = 0;
        db.beginTransaction();
        try {
            db.delete(TABLE, null, null);
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.optJSONObject(i);
                if (product == null || product.optString("product_code").isEmpty())
                    continue;
                ContentValues values = new ContentValues();
                values.put("product_code", product.optString("product_code"));
                values.put("expire_date", product.optLong("expire_date"));
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /** The product's expiry (as the server sent it, ms epoch), 0 when the product is not stored. */
    public long getExpireDate(String productCode) {
        try (Cursor c = Database.db().query(TABLE, new String[]{"expire_date"}, "product_code = ?",
                new String[]{productCode == null ? "" : productCode}, null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public void deleteAll() {
        Database.db().delete(TABLE, null, null);
    }
}
