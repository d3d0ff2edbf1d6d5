package com.valtatec.sdk;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Locale;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class RegionInfo {
	private static final String TAG = "ValtatecRegion";
	private static JSONArray inbRegionDefinitions = null;	// Definition of all "regions" we should keep track off
	private static JSONArray inbBeacons = null;				// Definition of all "beacons" we should keep track off
	private static Context sContext = null;

	private static BeaconManager beaconMgr = null;				// The beacon manager object

	private static JSONArray inRegions = null;
	
	private static JSONArray proxEvents = null;
	
	
	private static Boolean didAttach = false;
	
	/**
	 * Unix seconds of the last status upload; beaconProxed uses it to resend at least every 35
	 * seconds.
	 */
	private static long lastProxUpdate = 0;
	/**
	 * While true, proxNfy sends nothing, so the beacon and major exits caused by a region exit go
	 * out in one batch.
	 */
	private static boolean holdProxNotify = false;
	
	/**
	 * Sets up the region structure. Read the regions from storage.
	 * @param context
	 */
	public static void initRegions(Context context) {
		sContext = context;

		// Get the region definitions from storage
		inbRegionDefinitions = Cos.readJsonArray(context, "regions");
		inbBeacons = Cos.readJsonArray(context, "beacons");
		
		inRegions = new JSONArray();	
		proxEvents = new JSONArray();	
		
		BeaconInfo.initBeacons(context);
		MajorInfo.initMajors(context);
	}

	
	/**
	 * Called by beacon manager when service is available
	 * @param beacMgr
	 */
	public static void serviceConnected(BeaconManager beacMgr) {
		beaconMgr = beacMgr;
	}
	
	/**
	 * Stores new region from the server into storage. 
	 * Updated the global region list
	 */
	public static void registerRegionsFromServer( JSONArray regions ) {
		// An empty or null array is ignored, so the stored regions and the attachments stay as
		// they were.
		if ( regions != null && regions.length() > 0 ) {
			// Store this json to storage
			Cos.writeJsonArray(ValtatecManager.getAppContext(), "regions", regions);
			
			// Decide what to delete and what is only added
			updateRegions(regions);
			
			inbRegionDefinitions = regions;
		}
	}
	
	/**
	 * Stores new beacons from the server into storage. 
	 * Updated the global beacon list
	 */
	public static void registerBeaconsFromServer( JSONArray beacons ) {
		// An empty or null array is ignored and the previous beacon list is kept.
		if ( beacons != null && beacons.length() > 0 ) {
			// Store this json to storage
			Cos.writeJsonArray(ValtatecManager.getAppContext(), "beacons", beacons);
			inbBeacons = beacons;
			Cos.log(TAG, "updated beacons " + beacons.toString());
		}
	}
	
	/**
	 * Use to check entry to regions
	 * Calls trigger part of this class to see what we have to do
	 * 
	 * @param region
	 * @param entered
	 */
	public static void crossedRegion(final Region region, Boolean entered) {
		// The region's unique id is the rid given to it in setRegionAttachment, which is how it
		// maps back to its definition.
		final String rid = region.getUniqueId();
		JSONObject regobj = Cos.findObjectInJsonArray(inbRegionDefinitions, "rid", rid);
		if ( regobj == null ) {
			Cos.logW(TAG, "crossedRegion not found, ignore " + region);
			return;
		}
		try {			
			// Be aware; we ALWAYS record enters and exits from regions, even if there is no trigger..
			// Someone will need it on the server to track stats..
			
			JSONObject proxevt = new JSONObject();
			proxevt.put("time", Cos.unixtime());				// Time of event
			proxevt.put("rid", rid);				// rid of region
			
			// Is equal to this region in list?
			if ( Cos.findObjectInJsonArray(inRegions, "rid", rid) == null ) {
				// This region is NOT in list, so this can only be entering it...
				if ( entered ) {
					Cos.logW(TAG, "SDK REGION ENTER:" + rid);
					inRegions.put(regobj);
					
					proxevt.put("io", "i");				// Entering
					proxEvents.put(proxevt);
					// Uppercase "R" fires enter triggers and lowercase "r" fires exit triggers for
					// the same rid.
					Triggers.execTrigger("R", proxevt);

					Cos.sendEventNotification("enterregion", regobj);
					
					// Check sync because we have new settings possibly
					ValtatecManager.getSharedInstance().refreshSync();
				} else {
					// NOT entering, and NOT in list. Strange.. Ignore
					Cos.log(TAG, "Exited region, but not in rid=" + rid);
				}
			} else {
				// This region IS in list
				if ( entered ) {
					// Entering it, but we are already in it... Ignore
					Cos.log(TAG, "Entered region, but already in rid=" + rid);
					
				} else {
					Cos.logW(TAG, "SDK REGION EXIT:" + rid);
					
					// Now leaving this region! Tell possible beacons and majors to leave as well
					inRegions = Cos.removeObjectFromJsonArray(inRegions,"rid",rid);

					proxevt.put("io", "o");				// Leaving
					proxEvents.put(proxevt);
					Triggers.execTrigger("r", proxevt);	

					Cos.sendEventNotification("exitregion", regobj);

					// The nested exit handlers call proxNfy for each major; the hold turns those
					// calls into no-ops until the single proxNfy below.
					holdProxNotify = true;
					BeaconInfo.beaconProxLeaveCheckForRegion(regobj);
					MajorInfo.leaveCheckMajorForRegion(regobj);
					holdProxNotify = false;
					proxNfy();					// Only send once. With sync for server
				}
			}

		} catch (Exception e2) {
		}
	}
	
	/**
	 * Called when we have entered a major (either region or class 1 beacon if this is used)
	 * This function will tell valtatec server about this event too
	 * @param major
	 */
	public static void enteredMajor(JSONObject major) {
		Cos.logW(TAG, "SDK MAJOR ENTER " + Cos.majorToString(major));
		try {
			JSONObject proxevt = new JSONObject();
			proxevt.put("time", Cos.unixtime());				// Time of event
			proxevt.put("mid_uuid", major.getString("uuid"));
			proxevt.put("mid_major", major.getString("major"));
			proxevt.put("io", "i");				// Entering
			// If the major has no uuid or major field, no event is queued, but triggers and the
			// notification still run.
			proxEvents.put(proxevt);
		} catch ( Exception e ) { }		

		Triggers.execTrigger("M", major);
		Cos.sendEventNotification("enterlocation", major);
		
		// Each major enter uploads the queue at once; proximity events are only queued and ride
		// along with the next upload.
		proxNfy();
	}
	
	/**
	 * Called when we just exited a major (either region or class 1 beacon if this is used)
	 */
	public static void exitedMajor(JSONObject major) {
		Cos.logW(TAG, "SDK MAJOR EXIT " + Cos.majorToString(major));
		try {
			JSONObject proxevt = new JSONObject();
			proxevt.put("time", Cos.unixtime());				// Time of event
			proxevt.put("mid_uuid", major.getString("uuid"));
			proxevt.put("mid_major", major.getString("major"));
			proxevt.put("io", "o");				// Exiting
			proxEvents.put(proxevt);
		} catch ( Exception e ) { }
		
		Triggers.execTrigger("m", major);
		Cos.sendEventNotification("exitlocation", major);
		
		proxNfy();					// Only send once. With sync for server
	}
	
	/**
	 * Called when we entered a certain beacon
	 * Will update the triggers
	 * @param beacon
	 * @param prox
	 */
	public static void enteredProximity(JSONObject beacon,  String prox) {
		Cos.logW(TAG, "SDK PROXIMITY ENTER " + prox + " for beacon " + Cos.beaconToString(beacon));
		try {
			JSONObject proxevt = new JSONObject();
			proxevt.put("time", Cos.unixtime());				// Time of event
			proxevt.put("uuid", beacon.getString("uuid"));
			proxevt.put("maj", beacon.getString("major"));
			proxevt.put("min", beacon.getString("minor"));
			proxevt.put("prox", prox);				// prox of minor
			proxevt.put("io", "i");					// Entering
			proxEvents.put(proxevt);
		} catch ( Exception e ) { }	
		
		
		// The proximity string itself is the trigger type for enters; exits use its lowercase
		// form, as in "M"/"m" and "R"/"r".
		Triggers.execTrigger(prox, beacon);
		Cos.sendEventNotification("enterproximity", beacon);
	}
	
	/**
	 * Called when we left a certain beacon
	 * Will update the triggers
	 * @param beacon
	 * @param prox
	 */
	public static void exitedProximity(JSONObject beacon,  String prox) {
		Cos.logW(TAG, "SDK PROXIMITY EXIT " + prox + " for beacon " + Cos.beaconToString(beacon));
		try {
			JSONObject proxevt = new JSONObject();
			proxevt.put("time", Cos.unixtime());				// Time of event
			proxevt.put("uuid", beacon.getString("uuid"));
			proxevt.put("maj", beacon.getString("major"));
			proxevt.put("min", beacon.getString("minor"));
			proxevt.put("prox", prox);				// prox of minor
			proxevt.put("io", "o");				// Exiting
			proxEvents.put(proxevt);
		} catch ( Exception e ) { }

		Triggers.execTrigger(prox.toLowerCase(), beacon);
		Cos.sendEventNotification("exitproximity", beacon);
	}
	
	
	/**
	 * Called when any beacon enters or leaves some prox
	 * Tell BeaconInfo and MajorInfo about this so they can update
	 * @param beacon
	 */
	public static void beaconProxed(Beacon beacon) {
		Boolean updateProxChange = BeaconInfo.beaconProxedForEvent(beacon);
		// MajorInfo is called first so that both handlers always run; with the order swapped, a
		// true result from BeaconInfo would skip MajorInfo.
		updateProxChange = MajorInfo.beaconProxedForEvent(beacon) || updateProxChange;
		// Uploads the status on any change, or as a keep-alive when over 35 seconds have passed
		// since the last upload.
		if ( updateProxChange || Cos.unixtime() - lastProxUpdate > 35 ) {
			lastProxUpdate = Cos.unixtime();
			proxStatusUpdate();
		}
	}
	
	/**
	 * Send all proximity events to server via sync call
	 */
	public static void proxNfy() {
		if ( !holdProxNotify ) {
			// The same proxEvents array is posted and only the sent events are dropped on success,
			// so a failed upload is retried with the next call, and events added while a request
			// is in flight go out with the next one.
			final int sent = proxEvents.length();
			ApiClient.postsync("ibeacon/proximity", null, proxEvents, 
					new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {
						JSONArray rest = new JSONArray();
						for (int i = sent; i < proxEvents.length(); i++) rest.put(proxEvents.get(i));
						proxEvents = rest;
						Cos.logD(TAG, "Succesfully send ProxEvents");
					} catch (Exception e) { }
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					Cos.logW(TAG, "Error calling valtaTec API: " + Integer.toString(statusCode));
				}
			});			
		}
	}
	 
	/**
	 * Send the proximity status to server
	 */
	public static void proxStatusUpdate() {
		Cos.logW(TAG, "SDK PROXIMITY STATUS UPDATE #regions:" + inRegions.length() + " #beacons:" + BeaconInfo.curBeacons.length() + " #majors: " + MajorInfo.curMajors.length() );
		JSONObject status = new JSONObject();
		try {
			status.put("regions",inRegions);
			status.put("beacons",BeaconInfo.curBeacons);
			status.put("majors",MajorInfo.curMajors);
			ApiClient.postsync("ibeacon/update", null, status, 
					new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							Cos.logD(TAG, "Succesfully send ProxStatusUpdate");
						} catch (Exception e) { }
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Cos.logW(TAG, "Error calling valtaTec API: " + Integer.toString(statusCode));
					}
				});		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Do the attachment of one region (startOrStop is true) or the removal of a region (startOrStop is false)
	 * @param region
	 * @param startOrStop
	 */
	public static void setRegionAttachment(JSONObject region, Boolean startOrStop) {
		// Does nothing until the beacon manager is connected; didAttach then stays false, so a
		// later update attaches the full list.
		if (beaconMgr != null) {	// Always try to start/stop
			if ( startOrStop ) didAttach = true;
			try {
				// The uuid is uppercased so the same region always builds the same identifier
				// whether it starts or stops monitoring.
				String uuid = region.get("uuid").toString().toUpperCase(Locale.US);
				String major = (region.has("major")) ? region.getString("major") : null;
				String rid = region.get("rid").toString();
				// A region without a major matches any major of that uuid; minor is never
				// restricted.
				final Region reg = new Region(rid, Identifier.parse(uuid), (major!=null)?Identifier.parse(major):null, null);
				if ( startOrStop ) {
					beaconMgr.startMonitoringBeaconsInRegion(reg);
				} else {
					beaconMgr.stopMonitoringBeaconsInRegion(reg);
				}
				
				Cos.logI(TAG, ((startOrStop)?"Attached":"detached")+" region " + region);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds given regions. ALWAYS attaches! So dont use this for remove, only for add.
	 * Used to Add some regions. If previous attached regions have to be removed, use updateRegions(). 
	 * BUT this function CAN BE USED to add extra regions. So even if already some global regions are attached.
	 * @param newregions
	 */
	public static void attachRegions(JSONArray newregions) {
		// A null argument means attach every region already known.
		if ( newregions == null ) newregions = inbRegionDefinitions;
		
		for(int i=0; i < newregions.length(); i++) {
			try {
				JSONObject region = newregions.getJSONObject(i);
				setRegionAttachment(region, true);
			} catch (Exception e) { }
		} 
		Cos.sendEventNotification("regionsupdate",null);
	}
	
	/**
	 * Detaches all regions
	 * 
	 */
	public static void detachRegions() {
		for(int i=0; i < inbRegionDefinitions.length(); i++) {
			try {
				JSONObject region = inbRegionDefinitions.getJSONObject(i);
				setRegionAttachment(region, false);
			} catch (Exception e) { }
		} 
	}
	
	/**
	 * Detaches regions that are no longer present and attaches the new ones. Called when new global regions are returned by the server.
	 * Use the global inbRegionDefinitions to find the difference
	 */
	public static void updateRegions(JSONArray newregions) {
		// If nothing has been attached yet there is nothing to diff, so everything new is
		// attached.
		if ( !didAttach ) {
			attachRegions(newregions);
		} else {
			// Only regions whose rid is missing from the new list are detached; changes to a
			// region that keeps its rid are not applied.
			for(int i=0; i < inbRegionDefinitions.length(); i++) {
				try {
					JSONObject region = inbRegionDefinitions.getJSONObject(i);
					if ( Cos.findObjectInJsonArray(newregions, "rid", (String) region.get("rid")) == null ) {
						setRegionAttachment(region, false);
					}
				} catch (Exception e) { }
			} 
			
			for(int i=0; i < newregions.length(); i++) {
				try {
					JSONObject region = newregions.getJSONObject(i);
					if ( Cos.findObjectInJsonArray(inbRegionDefinitions, "rid", (String) region.get("rid")) == null ) {
						setRegionAttachment(region, true);
					} else {
						Cos.log(TAG, "Region already attached: " + region);
					}
				} catch (Exception e) { }
			} 

			  Cos.sendEventNotification("regionsupdate",null);
		}
	}

}
