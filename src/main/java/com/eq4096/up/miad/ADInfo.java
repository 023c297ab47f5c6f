/*
 * Holds the state of one configured ad position, shared by the plugin's loader, its ad listeners
 * and the weighted selection in exec().
 */
package com.eq4096.up.miad;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public class ADInfo {
    public ViewGroup container;
    public JSONObject req;
    public Object callback;
    public int count_a;
    public int count_b;
    public int max;
    public Object ad;
    public Object listen;
    public JSONObject config;
    public JSONObject adconfig;

    public boolean ready=false;
    public void destroy(){
        container.setVisibility(View.GONE);
    }
}
