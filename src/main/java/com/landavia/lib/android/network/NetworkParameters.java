/*
 * Holds request parameters as a string-to-string map. The int and long add overloads store values
 * as decimal text, and the string add drops null or empty keys.
 */
package com.landavia.lib.android.network;

import android.text.TextUtils;

import java.util.HashMap;

public final class NetworkParameters extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public void add(String key, String value) {
        if (TextUtils.isEmpty(key))
            return;
        put(key, value);
    }

    public void add(String key, int value) {
        put(key, String.valueOf(value));
    }
    
    public void add(String key, long value){
        put(key, String.valueOf(value));
    }

}
