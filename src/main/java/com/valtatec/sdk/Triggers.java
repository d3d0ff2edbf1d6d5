package com.valtatec.sdk;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything about triggers
 */
public class Triggers {
	private static final String TAG = "Triggers";
	private static JSONArray inbTriggers = null;
	/**
	 * Holds the time each trigger last fired, by tid; it lives in memory only, so blocking starts
	 * fresh after initTriggers.
	 */
	private static JSONArray triggerHistory = null;
	static boolean NotificationSend = false;
	
	
	/**
	 * Setup the trigger structure. Read the triggers from storage.
	 * @param context
	 */
	public static void initTriggers(Context context) {
		// Get the trigger definitions from storage
		inbTriggers = Cos.readJsonArray(context, "triggers");		
		triggerHistory = new JSONArray();
	}

	/**
	 * Store all triggers in local storage
	 */
	public static void registerTriggersFromServer( JSONArray triggers ) {
		if ( triggers != null && triggers.length() > 0 ) {
			// Store this json to storage
			Cos.writeJsonArray(ValtatecManager.getAppContext(), "triggers", triggers);
			inbTriggers = triggers;
		} else {
			Cos.log(TAG,"registerTriggersFromServer: Invalid triggers received:" + triggers);
		}
	}
	
	/**
	 * Local notify of given trigger if actionlevel mandates this
	 * @param trigger
	 * @return true if the notification or appaction was sent
	 */
	private static boolean localNotify(JSONObject trigger) {
		try {
			JSONObject action = trigger.getJSONObject("action");
			String trigid = trigger.getString("tid");
			if ( action.getString("type").equals("none") ) {
				Cos.log(TAG, "Trigger type NONE not executed" + trigger);
				return false;				
			}
			
			// Check if not blocked
			JSONObject lastExec = Cos.findObjectInJsonArray(triggerHistory, "tid", trigid );
			// Blocktime is in minutes plus 2 seconds of slack; for example, with blocktime "5" and
			// a last run at 1000, the trigger stays blocked until time 1302.
			if ( lastExec != null && (lastExec.getLong("time")+Long.valueOf(trigger.getString("blocktime"))*60+2 > Cos.unixtime()  ) ) {
				Cos.log(TAG,"Trigger execution blocked due to prev execution at "+lastExec.getLong("time")+" now="+Cos.unixtime()+" for " + trigger);
				return false;
			} 
				
			// Do the notification
			if (action.getString("type").equals("appaction")) {
				Cos.log(TAG,"Trigger callback appaction for " + trigger);
				Cos.sendEventNotification("appaction", action);
			} else {
				// Locally trigger a notification
				Cos.log(TAG,"Localnotification of " + trigger);
				Cos.showNotification(trigid, action);
			}

			// Mark this trigger with time as executed. This is used to make sure the trigger is not executed 
			// multiple times for the time window set in the blocktime  
			triggerHistory = Cos.removeObjectFromJsonArray(triggerHistory,"tid",trigid);
			JSONObject hist = new JSONObject();
			hist.put("tid", trigid);
			hist.put("time", Cos.unixtime());
			triggerHistory.put(hist);
			return true;
		} catch (Exception e) { e.printStackTrace(); }
		return false;
	}
	
	public static String buildTriggerUrl(String url, String tid) {
		JSONObject extra = Cos.getDeviceInfo(false);
		try {
			extra.put("tid", tid);
		} catch (Exception e) { }
		return Cos.buildUrl(url,extra);		
	}
	
	/**
	 * Called when the user opens the notification 
	 * @return url page (or null if no url page or this is an event page)
	 */
	public static JSONObject execPage(String trigid) {
		try {
			// find tid and test whether the notify page flag is set
			JSONObject trigger = Cos.findObjectInJsonArray(inbTriggers, "tid", trigid);
			if ( trigger != null ) {
				Cos.log(TAG, "User opened notification for " + trigger);
				
				// Check if we need to send user clicks / pages to server 
				JSONObject notify = trigger.getJSONObject("notify");
				// Nothing is returned for a trigger without the page flag, even if it has a page.
				if ( notify.has("page") && notify.getBoolean("page") ) {
					JSONObject trigaction = new JSONObject();
					trigaction.put("tid", trigger.get("tid"));
					trigaction.put("event", "page");
					ApiClient.post("trigger/action", null, trigaction, 
							new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							Cos.log(TAG, "Error calling trigger/action valtaTec API: " + Integer.toString(statusCode));
						}
					});		
				
					JSONObject page = trigger.getJSONObject("page");
					if ( page.getString("type").equals("appevent") ) {
						// This is a callback page for the app with a message.. Let the app handle it
						Cos.log(TAG,"Trigger pagetyp appevent for " + trigger);		
						Cos.sendEventNotification("appevent", page);
						return null;
					} else {
						// This was an url page, show it into the app
						return trigger;
					}
				}
			} else {
				Cos.log(TAG,"openedNotification panic: cant find trigger tid="+trigid);
			}
		} catch (Exception e3) { e3.printStackTrace(); }
		return null;
	}
	
	
	/**
	 * Call for 1x trigger. Given json is the trigger json object
	 * @param trigger
	 * @return true if the notification was sent
	 */
	private static boolean execOne(final JSONObject trigger) {
		Cos.log(TAG,"Exec Trigger " + trigger);

		try {
			// A JSON object is used as a mutable flag that the response callback can set.
			final JSONObject notificationsend = new JSONObject();
			notificationsend.put("send",false);
			
			JSONObject notify = trigger.getJSONObject("notify");
			final boolean actiondelay = notify.getBoolean("actiondelay");
			final boolean action = notify.getBoolean("action");
			if ( actiondelay || action ) {
				JSONObject trigaction = new JSONObject();
				trigaction.put("tid", trigger.get("tid"));
				trigaction.put("event", "trigger");
				ApiClient.postsync("trigger/action", null, trigaction, 
						new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							// If we just confirm the trigger, do nothing
							// Otherwise we received a delayed trigger confirmation from the server
							if ( actiondelay ) {
								if ( response.getBoolean("fire") ) {
									notificationsend.put("send",localNotify(trigger));
								} else {
									// The server does not allow the trigger.. Ignore it
									Cos.log(TAG,"trigger NOT fired!! response="+response);
								}
							}
						} catch (Exception e) { }
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Cos.log(TAG, "Error calling trigger/action valtaTec API: " + Integer.toString(statusCode));
					}
				});		
			}
			
			// Run the local trigger immediately unless the actiondelay is set. 
			// In that case we MUST wait until the server send a positive response to confirm the trigger action
			if ( !actiondelay ) {
				notificationsend.put("send",localNotify(trigger));
			}
			// Returns true if the notification was fired before this point.
			return notificationsend.getBoolean("send");
		} catch (Exception e) { e.printStackTrace(); }
		return false;
	}
	
	/**
	 * Call to execute a trigger. Module is responsible for calling this. The object that
	 * needs to be passed depends on the type of the trigger:
	 * 
	 * Type = 'M' or 'm': 	String uuid\ String major
	 * Type = 'R' or 'r': 	String rid
	 * Other types: 	String uuid\ String major, String minor
	 *
	 * @param typ
	 * @param id
	 */
	public static void execTrigger(String typ, JSONObject id) {
		Cos.logD(TAG, "Test if we need to fire a trigger for type:"+typ+" with id:"+id);

		for (int i=0; i < inbTriggers.length(); i++) {
			try {
				JSONObject trigger = inbTriggers.getJSONObject(i);
				// The match is on the exact type, so it is case sensitive: "R" triggers only fire
				// on enters and "r" triggers only on exits.
				if (!trigger.getString("proxspec").equals(typ)) continue;
	
				if (typ.toLowerCase(Locale.US).equals("r")) {
					if (!trigger.get("rid").equals(id.getString("rid"))) continue;
					if (!execOne(trigger)) continue;
				} else if (typ.toLowerCase(Locale.US).equals("m")) {
					if (!trigger.getString("uuid").equalsIgnoreCase(id.getString("uuid"))) {
						continue;
					}
					
					// Majors and minors are compared as integers, so "007" matches "7"; a field
					// that is not a number throws, and the trigger is skipped.
					if (!Integer.valueOf(trigger.getString("major")).equals(Integer.valueOf(id.getString("major")))) {
						continue;
					}
					
					if (!execOne(trigger)) {
						continue;
					}
				} else {
					if (!trigger.getString("uuid").equalsIgnoreCase(id.getString("uuid"))) continue;
					if (!Integer.valueOf(trigger.getString("major")).equals(Integer.valueOf(id.getString("major")))) continue;
					if (!Integer.valueOf(trigger.getString("minor")).equals(Integer.valueOf(id.getString("minor")))) continue;
					if (!execOne(trigger)) {
						continue;					// continue to find a next trigger to run
					}
				}
				// A trigger was fired, stop searching
				return;
			} catch (Exception e) {
				continue;
			}
	    }	
		Cos.logD(TAG, "No trigger was fired for type:"+typ+" and id:"+id);
	}

}
