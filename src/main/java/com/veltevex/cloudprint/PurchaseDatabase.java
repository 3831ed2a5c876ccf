/*
 * Keeps one row per order id in a SQLite history table. updatePurchase replaces any earlier row
 * for the same order, then counts that product's rows in the purchased state. A later cancel of
 * the same order therefore stops it counting. The method is synchronized, so one instance's write
 * and count are not interleaved with another call.
 */
package com.veltevex.cloudprint;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * History of the billing answers, one row per order. The quantity of a product is the number of
 * its orders in the purchased state.
 */
public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchase.db";
    private static final String HISTORY_TABLE = "history";

    private final SQLiteOpenHelper helper;

    public PurchaseDatabase(Context context) {
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // orderid is the primary key, which lets replace overwrite an order's earlier
                // state instead of adding a row.
                db.execSQL("CREATE TABLE " + HISTORY_TABLE + " (orderid TEXT PRIMARY KEY, productid TEXT, "
                        + "state INTEGER, purchasetime INTEGER, developerpayload TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Records the order's state and gives the product's purchased quantity. */
    public synchronized int updatePurchase(String orderId, String productId,
            Consts.PurchaseState purchaseState, long purchaseTime, String developerPayload) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("orderid", orderId);
        values.put("productid", productId);
        // The state is stored as the enum ordinal: PURCHASED is 0 and CANCELED is 1. Reordering
        // the enum would change the meaning of rows already stored.
        values.put("state", purchaseState.ordinal());
        values.put("purchasetime", purchaseTime);
        values.put("developerpayload", developerPayload);
        db.replace(HISTORY_TABLE, null, values);
        // Example: order A purchased and order B canceled for the same product give a quantity of
        // 1.
        return (int) DatabaseUtils.queryNumEntries(db, HISTORY_TABLE, "productid=? AND state=?",
                new String[] { productId, String.valueOf(Consts.PurchaseState.PURCHASED.ordinal()) });
    }

    public void close() {
        helper.close();
    }
}
