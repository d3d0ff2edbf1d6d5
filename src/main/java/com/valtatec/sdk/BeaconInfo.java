package com.valtatec.sdk;

import android.content.Context;

import org.altbeacon.beacon.Beacon;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one JSON object per visible beacon, matched by uuid, major and minor, whose "proxes" map
 * holds, for each level seen (I, N, F), the unix time it was last seen there. initBeacons must run
 * first, since curBeacons starts null.
 */
public class BeaconInfo {
	private static final String TAG = "ValtatecBeacon";
	public static JSONArray curBeacons = null;
	private static Context sContext;
	
	public static void initBeacons(Context context) {
		sContext = context;
		curBeacons = new JSONArray();
	}
	
	public static void enteredProximity(JSONObject curbeacon, String prox) {
		RegionInfo.enteredProximity(curbeacon, prox);
	}
	
	public static void exitedProximity(JSONObject curbeacon, String prox) {
		RegionInfo.exitedProximity(curbeacon, prox);
	}
	
	/**
	 * Returns true only the first time a level appears for this beacon; every call refreshes that
	 * level's timestamp.
	 */
	public static boolean enterBeaconWithProximity(JSONObject beacon, String prox) {
		boolean entered = false;
		try {
			
			if(!beacon.has("proxes")) {
				Cos.logE(TAG, "beacon"+beacon.toString()+" missing proxes!");
				beacon.put("proxes", new JSONObject("{}"));
			}
			JSONObject curproxes = beacon.getJSONObject("proxes");
			
			if(!curproxes.has(prox)) {
				enteredProximity(beacon, prox);
				entered = true;
			}
			
			curproxes.put(prox, Cos.unixtime());
			
			beacon.put("proxes", curproxes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entered;
	}
	
	public static boolean leaveBeaconWithProximity(JSONObject beacon, String prox, JSONObject region) {
		boolean leave = false;
		try {
			if(!beacon.has("proxes")) {
				Cos.logE(TAG, "beacon"+beacon.toString()+" missing proxes!");
				beacon.put("proxes", new JSONObject("{}"));
			}
			JSONObject curproxes = beacon.getJSONObject("proxes");
			if(!curproxes.has(prox)) {
				leave = false;
			} else {
				long lCurprox = curproxes.getLong(prox);
				// A level is left once unseen for more than 20 seconds: seen at 1000, it is kept
				// through 1020 and left once unixtime exceeds 1020.
				if(lCurprox < Cos.unixtime()-20) {
					// 20 sec and not proxed, then clear
					leave = true;
				} else {
					Cos.logV(TAG, "not yet leaving "+prox+" proximity for "+beacon);
				}
				
				// if we are leaving a region, also check this.
				if(region != null) {
					// A given region forces the leave regardless of age for beacons with matching
					// uuid, ignoring case, and, when the region names a major, an equal major.
					String uuid = region.has("uuid") ? region.getString("uuid") : "?";
					String major = region.has("major") ? region.getString("major") : null;
				
					if(major != null) {
						if(beacon.getString("major").equals(major) && beacon.getString("uuid").equalsIgnoreCase(uuid)) {
							leave = true;
						}
					} else {
						if(beacon.getString("uuid").equalsIgnoreCase(uuid)) {
							leave = true;
						}
					}
				}
				
				if(leave) {
					// The exit callback runs while the level is still in proxes; it is removed
					// only afterwards.
					exitedProximity(beacon, prox);
					curproxes.remove(prox);
					beacon.put("proxes", curproxes);
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return leave;
	}

	public static boolean beaconProxLeaveCheck() {
		// we cannot know if someone has left a beacon. when we haven't seen a beacon prox for 20 seconds, then he/she has left.
		return beaconProxLeaveCheckForRegion(null);
	}

	public static boolean beaconProxLeaveCheckForRegion(JSONObject region) {
		// we cannot know if someone has left a beacon. when we haven't seen a beacon prox for 20 seconds, then he/she has left.
		// this function should remove all beacons that have no active proxes.
		boolean didLeave = false;
		
		// Beacons with no level left, or whose check threw, are not carried into the rebuilt list.
		JSONArray newBeacons = new JSONArray();
		for(int i=0; i < curBeacons.length(); i++) {
			try {
				JSONObject curbeacon = curBeacons.getJSONObject(i);
				// leave check.
				if(leaveBeaconWithProximity(curbeacon, "I", region)) {
					didLeave = true;
				}
				if(leaveBeaconWithProximity(curbeacon, "N", region)) {
					didLeave = true;
				}
				if(leaveBeaconWithProximity(curbeacon, "F", region)) {
					didLeave = true;
				}

				if(curbeacon.getJSONObject("proxes").length() > 0) {
					// still has proxes. append it to newBeacons
					newBeacons.put(curbeacon);
				} 
			} catch(Exception e) {
				// when we're leaving, it should not save this element
			}
			
			
		}
		curBeacons = newBeacons;
		return didLeave;
	}

	public static boolean beaconProxedForEvent(Beacon beaconEvent) {
		// store string, proximity for this beacon depending on the distance.
		String prox = Cos.getBeaconProx(beaconEvent);
		Cos.logV(TAG, "beacon proxed at "+prox+"("+beaconEvent.getDistance()+") for event "+beaconEvent.toString());
		try {
			// check if we're already seeing this beacon
			// store uuid, major, minor.
			String uuid = beaconEvent.getId1().toString();
			String major = beaconEvent.getId2().toString();
			String minor = beaconEvent.getId3().toString();
			
			JSONObject searchBeac = new JSONObject();
			searchBeac.put("uuid", uuid);
			searchBeac.put("major", major);
			searchBeac.put("minor", minor);
			
			JSONObject beacon = Cos.findJsonObjectInJsonArray(curBeacons, searchBeac);
	
			// Removed here and appended again below, so the beacon is listed once, at the end.
			if(beacon != null) {
				// already seeing, reset that data, and calculate later 
				curBeacons = Cos.removeJsonObjectFromJsonArray(curBeacons, searchBeac);
			} else {
				// new beacon. populate object
				beacon = new JSONObject();
				
				beacon.put("uuid", uuid);
				beacon.put("major", major);
				beacon.put("minor", minor);
				
				beacon.put("proxes", new JSONObject("{}"));
			}
			
			// set "last prox" to the current prox;
			beacon.put("rawprox", prox);
			// Rounded to two decimals, e.g. 1.2345 becomes "1.23".
			beacon.put("rawdist", String.valueOf(Math.round(beaconEvent.getDistance() * 100.0) / 100.0));
			
			// now check and set the proxes
			boolean notified = false;
			if(prox.equals("I")) {
				if(enterBeaconWithProximity(beacon, "F")) {
					notified = true;
				}
				if(enterBeaconWithProximity(beacon, "N")) {
					notified = true;
				}
				if(enterBeaconWithProximity(beacon, "I")) {
					notified = true;
				}
			}
			if(prox.equals("N")) {
				if(enterBeaconWithProximity(beacon, "F")) {
					notified = true;
				}
				if(enterBeaconWithProximity(beacon, "N")) {
					notified = true;
				}
			}
			if(prox.equals("F")) {
				if(enterBeaconWithProximity(beacon, "F")) {
					notified = true;
				}
			}
			
			// now add beacon into curBeacons.
			curBeacons.put(beacon);
			
			// now check if any beacon proximity has been left.
			if(beaconProxLeaveCheck()) {
				// The leave check runs after this beacon was refreshed, so its current level is
				// fresh, but its other levels can still be left.
				notified = true;
			}
			
			// send an alert to the notification list
			Cos.sendEventNotification("proximity", beacon);
							
			// The proximity notification goes out for every event; this is true when any level of
			// any beacon was entered or left.
			return notified;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}
}
