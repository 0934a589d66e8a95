/*
 * Holds an Android Activity and a map from string keys to Long values, both set once by the
 * constructor and exposed as public fields.
 */
package com.dalvato.sync.connector;

import android.app.Activity;

import java.util.HashMap;

public class TConnectorParameters {

    public Activity _activity;

    public HashMap<String, Long> _map;

    /**
     * 
     * @param activity
     * @param a_Map
     */
    public TConnectorParameters(Activity activity, HashMap<String, Long> a_Map) {
        super();
        this._activity = activity;
        this._map = a_Map;
    }

}
