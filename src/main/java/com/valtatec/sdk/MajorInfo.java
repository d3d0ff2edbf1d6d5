package com.valtatec.sdk;

import android.content.Context;

import org.altbeacon.beacon.Beacon;
import org.json.JSONArray;
import org.json.JSONObject;

public class MajorInfo {
    private static final String TAG = "MajorInfo";
    private static Context sContext = null;
    public static JSONArray curMajors = null;

    public static void initMajors(Context cont) {
        sContext = cont;
        curMajors = new JSONArray();
    }

    public static void enteredMajor(JSONObject majorevent) {
        RegionInfo.enteredMajor(majorevent);
    }
    public static void exitedMajor(JSONObject majorevent) {
        RegionInfo.exitedMajor(majorevent);
    }

      // if found we update entry otherwise we create an entry in the majors array.
    public static boolean registerInMajor(String sUUID, String sMajor) {
        boolean isNewEntry = false;
        try {
            JSONObject searchparams = new JSONObject();
            searchparams.put("uuid", sUUID);
            searchparams.put("major", sMajor);
            JSONObject majorEntry = Cos.findJsonObjectInJsonArray(curMajors,searchparams);

            if (majorEntry == null) { // doesn't exist in major array
                majorEntry = new JSONObject();
                majorEntry.put("uuid", sUUID);
                majorEntry.put("major", sMajor);
                majorEntry.put("intime",Cos.unixtime());
                curMajors.put(majorEntry); // save for future

                enteredMajor(majorEntry);
                isNewEntry = true;
            } else majorEntry.put("intime",Cos.unixtime()); // update time
        }
        catch (Exception e) { e.printStackTrace(); }
        return isNewEntry;
    }

    // if region is non-null we also leave majors for that specific UUID (and major, if given).
    public static boolean leaveCheckMajorForRegion(JSONObject region) {
        boolean didLeave = false;
        JSONArray newMajors = new JSONArray();
        for(int i=0; i<curMajors.length(); i++) {
            try {
                JSONObject curentry = curMajors.getJSONObject(i);
                long intime = curentry.getLong("intime");
                boolean fKeep = !(intime < Cos.unixtime()-20);  // this is the first test: out after 20 seconds

                if (region != null) { // but when we pass a region it gets more complex.
                    String uuid="?";
                    // With no uuid in the region, "?" is used, which matches no entry, so only
                    // timed-out entries leave.
                    if (region.has("uuid")) uuid = region.getString("uuid");
                    String major=null;
                    if (region.has("major")) major = region.getString("major");

                    if (major != null) { // we look at a specific region, thus now update
                        if (curentry.getString("major").equals(major)
                                && curentry.getString("uuid").equalsIgnoreCase(uuid)) fKeep = false;
                    }
                    else { // leave any major with this uuid
                        if (curentry.getString("uuid").equalsIgnoreCase(uuid)) fKeep = false;
                    }
                }

                if (!fKeep) {
                    exitedMajor(curentry); // leave this one
                    didLeave = true;
                }
                else newMajors.put(curentry); // still in
            } catch (Exception e) { }
        }
        curMajors = newMajors; // set to new smaller or identical array
        return didLeave;
    }

    // this is called when ranging has detected a unique major/minor beacon.
    // some logic is executed here before the processing continues to RegionInfo.
    public static boolean beaconProxedForEvent(Beacon beacon) {
        String sUUID = beacon.getId1().toString();
        String sMajor = beacon.getId2().toString();

        boolean fChangedMajorState = registerInMajor(sUUID, sMajor);
        // also check for majors that timed out
        if (leaveCheckMajorForRegion(null)) fChangedMajorState = true;
        return fChangedMajorState;
    }
}
