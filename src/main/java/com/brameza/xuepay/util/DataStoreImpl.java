/*
 * Backs DataStore with the private "data_store" preferences file; clear wipes every key there,
 * written asynchronously by apply.
 */
package com.brameza.xuepay.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DataStoreImpl implements DataStore {

    private final SharedPreferences prefs;

    public DataStoreImpl(Context context) {
        prefs = context.getSharedPreferences("data_store", Context.MODE_PRIVATE);
    }

    @Override
    public void clear() {
        prefs.edit().clear().apply();
    }
}
