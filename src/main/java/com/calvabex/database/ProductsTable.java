/*
 * Stores subscribed product codes with their expiry times in a SQLite table and answers whether a
 * code is currently subscribed. addProducts replaces the table contents from a JSON array, and
 * readProductList loads the rows into mProductList. isSubscribedProduct searches that list, so it
 * finds nothing until readProductList has succeeded. isSubscriptionActive checks an expiry string
 * against the current time.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsTable {
    public final String PRODUCT_CODES_TABLE = "productCodes";
    private final String KEY_PROD_ID = "prodId";
    private final String KEY_SUBSCR_USER_ID = "subscrUserId";
    private final String KEY_PROD_CODE = "prodCode";
    private final String KEY_EXPIRY = "expiryTime";
    /**
     * Null until readProductList finds at least one row; an empty table on a later read keeps the
     * list loaded earlier.
     */
    private ArrayList<Product> mProductList = null;

    public void createProductsTable(SQLiteDatabase db)
    {
        String CREATE_PRODUCT_CODES_TABLE = "CREATE TABLE IF NOT EXISTS " + PRODUCT_CODES_TABLE + " (" + KEY_PROD_ID
                + " TEXT NOT NULL, "
                + KEY_SUBSCR_USER_ID + " TEXT, "
                + KEY_PROD_CODE + " TEXT NOT NULL, "
                + KEY_EXPIRY + " TEXT NOT NULL)";

        db.execSQL(CREATE_PRODUCT_CODES_TABLE);
    }

    public void deleteAll()
    {
        try {
            Database.getDB().delete(PRODUCT_CODES_TABLE, null, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean addProducts(JSONArray jProds) {
        try {
            // Existing rows are cleared before inserting, so the table holds only the latest
            // array; an exception part way through returns false and keeps the rows inserted so
            // far.
            Database.getDB().delete(PRODUCT_CODES_TABLE, null, null);

            int len = jProds.length();
            for (int i = 0; i < len; i++) {
                // Null array entries are skipped, and missing keys are stored as optString's
                // default rather than null, so the NOT NULL columns still accept the row.
                if(!jProds.isNull(i)) {
                    JSONObject jProd = jProds.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put(KEY_PROD_ID, jProd.optString("id"));
                    values.put(KEY_SUBSCR_USER_ID, jProd.optString("subs_user_id"));
                    values.put(KEY_PROD_CODE, jProd.optString("product_code"));
                    values.put(KEY_EXPIRY, jProd.optString("expire_date"));

                    Database.getDB().insert(PRODUCT_CODES_TABLE, null, values);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean readProductList() {
        Cursor cursor = null;
        try {
            cursor = Database.getDB().query(true, PRODUCT_CODES_TABLE, null
                    , null, null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                mProductList = new ArrayList<>();
                do {
                    Product prod = new Product();
                    // Columns are read by position, relying on the order in createProductsTable:
                    // index 2 is prodCode and index 3 is expiryTime.
                    prod.mProdCode = cursor.getString(2);
                    prod.mExpiry = cursor.getString(3);

                    mProductList.add(prod);
                } while (cursor.moveToNext());
            }
            else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return true;
    }

    public boolean isSubscribedProduct(String prodCode) {
        if(prodCode != null && mProductList != null) {
            for (int i=0; i < mProductList.size(); i++) {
                // Only the first entry with a matching code is checked, so a later duplicate with
                // a different expiry is ignored.
                if (prodCode.equals(mProductList.get(i).mProdCode)) {
                    return isSubscriptionActive(mProductList.get(i).mExpiry);
                }
            }
        }

        return false;
    }

    public static boolean isSubscriptionActive(String expiryTime) {
        if (expiryTime == null) return false;

        // expiryTime is parsed as seconds since the epoch
        Date currentTime = new GregorianCalendar(TimeZone.getTimeZone("GMT")).getTime();
        // After T is replaced with a space, the string must still parse as a long; anything else
        // throws, and the method returns false.
        expiryTime = expiryTime.replace('T', ' ').replace('t', ' ');
        try {

            Date expDate = new Date();
            // Seconds become milliseconds, so "90" gives 90000 ms after the epoch; the
            // subscription counts as active only while now is strictly before that instant.
            expDate.setTime(Long.parseLong(expiryTime) * 1000);
            return currentTime.before(expDate);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private class Product {
        private String mProdCode;
        private String mExpiry;
    }
}
