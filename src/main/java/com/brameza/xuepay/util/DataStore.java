/*
 * A store that clear() empties entirely; DataStoreImpl backs it with shared preferences.
 */
package com.brameza.xuepay.util;

public interface DataStore {

    void clear();
}
