/*
 * Public contract that the SDK entry point returns, implemented both by the real manager and by
 * the inert stub used on old devices.
 */
package com.valtatec.sdk;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public interface ValtatecManagerInterface {
    public VerifiedCapability verifyCapabilities();
    public void refresh();
    public void refreshSync();
    public void attachUser(HashMap<String,String> name);
    public void detachUser();
    public void setBetaServerMode();

    public JSONObject getCurrentUser();
    public Context getContext();
}
