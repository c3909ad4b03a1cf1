/*
 * Wraps an SQLiteOpenHelper that creates the single table on first open. insertPurchase replaces
 * any row with the same id, so each product is stored once.
 */
package com.telvator.purchase.google;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The items the store reported bought, one row each, in a local SQLite database. The column _id
 * holds the product id.
 */
public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchase.db";
    private static final String PURCHASED_ITEMS_TABLE = "purchased";
    private final SQLiteOpenHelper mHelper;

    public PurchaseDatabase(Context context) {
        // Version 1, so onUpgrade is not called while the version stays 1.
        mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE + " (_id TEXT PRIMARY KEY)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public Cursor queryAllPurchasedItems() {
        // Returns all rows in no set order; the caller closes the cursor.
        return mHelper.getReadableDatabase().query(PURCHASED_ITEMS_TABLE, new String[] { "_id" }, null, null, null, null, null);
    }

    /**
     * Package-private, so writes come only from this package.
     */
    void insertPurchase(String productId) {
        ContentValues values = new ContentValues();
        values.put("_id", productId);
        mHelper.getWritableDatabase().insertWithOnConflict(PURCHASED_ITEMS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void close() {
        // Closes the database the helper opened.
        mHelper.close();
    }
}
