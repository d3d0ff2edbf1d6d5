/*
 * Gathers stateless helpers that other SDK classes call directly. JSON arrays are saved per key as
 * whole files, and searches return matching elements while removals build new arrays. Device facts
 * are collected into one JSON object, and beacon distances are mapped to proximity words. Three
 * static fields are shared: deviceId caches the identifier after its first lookup, and
 * advertisingId with hasAdvertisingId is filled by a background thread and read later by
 * getDeviceInfo. Device helpers need ValtatecManager to supply a context before they run, and many
 * helpers catch exceptions and print or ignore them rather than throw.
 */
package com.valtatec.sdk;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for the SDK: JSON list storage and search, URL building, device facts, logging,
 * sounds, alerts, notifications and local event broadcasts. Device calls take their context from
 * ValtatecManager.getAppContext().
 */
public class Cos {

    /**
     * Used by the one-argument log and by this class's own debug lines.
     */
    private final static String TAG = "ValtatecCos";

    /**
     * Filled lazily by getDeviceUUID and reused afterwards.
     */
    private static String deviceId = null;
    /**
     * Set true by the background thread only after advertisingId is stored. Because it is
     * volatile, a reader that sees true also sees the stored ID.
     */
    private static volatile boolean hasAdvertisingId = false;
    private static volatile String advertisingId = null;

    /**
     * Appends every key of params as a URL-encoded query pair. Values go through toString, so
     * numbers become digits and nested objects become JSON text. Pair order follows
     * JSONObject.keys(). If encoding fails, the trace is printed and the pairs built so far are
     * kept.
     */
    public static String buildUrl(String url, JSONObject params) {
        String qs = "";
        try {
            Iterator<String> ikey = params.keys();
            while (ikey.hasNext()) {
                String key = ikey.next();
                String val = params.get(key).toString();
                qs += (qs.length() == 0 ? "" : "&") + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(val, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Empty params return url unchanged. Otherwise, "/p?a=1" with {b: "x y"} gives
        // "/p?a=1&b=x+y", and "/p" with the same params gives "/p?b=x+y".
        return qs.length() > 0 ? url + (url.indexOf("?") >= 0 ? "&" : "?") + qs : url;
    }

    /**
     * Stored as the app-private file "valtatec_<key>.json". It pairs with readJsonArray. Each
     * write replaces the whole file, and errors are only printed.
     */
    public static void writeJsonArray(Context appContext, String key, JSONArray json) {
        try {
            FileOutputStream fos;
            fos = appContext.openFileOutput("valtatec_"+key+".json", Context.MODE_PRIVATE);
            // getBytes encodes with the platform default charset, and readJsonArray decodes with
            // the same default, so the pair round-trips.
            fos.write(json.toString().getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the whole file read-only, decodes it and parses it back into the array written by
     * writeJsonArray. Any failure returns an empty array rather than null, for example a missing
     * file on first use or text that is not a JSON array.
     */
    public static JSONArray readJsonArray(Context appContext, String key) {
        // Create a default one if file cannot be read
        JSONArray rv = new JSONArray();
        // Try reading the file
        FileInputStream fis = null;
        try {
            fis = appContext.openFileInput("valtatec_"+key+".json");
            FileChannel fc = fis.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            String jsonString = Charset.defaultCharset().decode(bb).toString();
            rv = new JSONArray(jsonString);
        } catch (Exception e) {
            // Missing or unreadable file: keep the empty default
        } finally {
            // Close errors are ignored so they cannot replace a result that was already parsed.
            try { if (fis != null) fis.close(); } catch (Exception e) {}
        }
        return rv;
    }

    /**
     * Returns the first element whose key holds a String equal to value, or null when none match.
     * Elements are skipped if they are not objects, lack the key, or hold a non-string; for
     * example, number 5 never matches "5". A null value never matches.
     */
    public static JSONObject findObjectInJsonArray(JSONArray array, String key, String value) {
        for (int i=0; i < array.length(); ++i) {
            try {
                JSONObject jsonObject = array.getJSONObject(i);
                Object val = jsonObject.get(key);
                if (val instanceof String && ((String) val).equals(value)) return jsonObject;
            } catch (Exception e) {}
        }
        return null;
    }

    /**
     * Copies every key of add into source, overwriting keys that already exist. It returns source
     * itself, so the caller's object is changed: {a:1,b:2} plus {b:3} yields {a:1,b:3}.
     */
    public static JSONObject addJsonObjects(JSONObject source, JSONObject add) {
        Iterator<String> ikey = add.keys();
        while (ikey.hasNext()) {
            String key = ikey.next();
            try {
                source.put(key, add.get(key));
            } catch (Exception e) {}
        }
        return source;
    }

    /**
     * Returns the first object that holds every key of search with a value equal by equals. Extra
     * keys in the element do not matter. A missing key throws inside the loop, which skips that
     * element. An empty search matches the first element that is an object.
     */
    public static JSONObject findJsonObjectInJsonArray(JSONArray array, JSONObject search) {
        for (int i=0; i < array.length(); ++i) {
            try {
                JSONObject jsonObject = array.getJSONObject(i);
                boolean isEqual = true;
                Iterator<String> ikey = search.keys();
                while (ikey.hasNext()) {
                    String key = ikey.next();
                    Object val1 = search.get(key);
                    Object val2 = jsonObject.get(key);
                    if (!(val1.equals(val2))) { isEqual = false; break; }
                }
                if (isEqual) return jsonObject;
            } catch (Exception e) {}
        }
        return null;
    }

    /**
     * Builds a new array and leaves the input unchanged. Objects whose key is a String equal to
     * value are dropped. Elements that are not objects, or that lack the key, throw before put and
     * are left out too.
     */
    public static JSONArray removeObjectFromJsonArray(JSONArray array, String key, String value) {
        JSONArray output = new JSONArray();
        int len = array.length();
        for (int i = 0; i < len; ++i) {
            try {
                JSONObject obj = array.getJSONObject(i);
                Object val = obj.get(key);
                if (val instanceof String && ((String) val).equals(value)) continue;
                output.put(obj);
            } catch (Exception e) {}
        }
        return output;
    }

    /**
     * Uses the same all-keys match as findJsonObjectInJsonArray, but removes every match, not just
     * the first. An empty search matches every object and gives an empty result. Elements missing
     * a search key are also left out, because the exception skips the put.
     */
    public static JSONArray removeJsonObjectFromJsonArray(JSONArray array, JSONObject search) {
        JSONArray output = new JSONArray();
        int len = array.length();
        for (int i = 0; i < len; ++i) {
            try {
                JSONObject obj = array.getJSONObject(i);
                boolean isEqual = true;
                Iterator<String> ikey = search.keys();
                while (ikey.hasNext()) {
                    String key = ikey.next();
                    Object val1 = search.get(key);
                    Object val2 = obj.get(key);
                    if (!(val1.equals(val2))) { isEqual = false; break; }
                }
                if (isEqual) continue;
                output.put(obj);
            } catch (Exception e) {}
        }
        return output;
    }

    /**
     * Copies all elements except the one at index into a new array. An index outside 0..length-1
     * gives a full copy.
     */
    public static JSONArray removeAtIndex(JSONArray input, int index) {
        JSONArray output = new JSONArray();
        int len = input.length();
        for (int i = 0; i < len; ++i) {
            if (i == index) continue;
            try { output.put(input.get(i)); } catch (Exception e) {}
        }
        return output;
    }

    /**
     * Pairs the arguments as key, value, key, value: ("a","1","b","2") gives {a=1, b=2}. An odd
     * count or a null key throws IllegalArgumentException. Null values are allowed, and a repeated
     * key keeps its last value.
     */
    public static HashMap<String, String> buildHashMap(String ... data) {
        HashMap<String, String> result = new HashMap<String, String>();
        if (data.length % 2 != 0)
            throw new IllegalArgumentException("Odd number of arguments");
        String key = null;
        int step = -1;
        for (String value : data) {
            // step starts at -1, so the pre-increment gives the first argument step 0. Even steps
            // are keys and odd steps are values.
            switch (++step % 2) {
                case 0:
                    if (value == null)
                        throw new IllegalArgumentException("Null key value");
                    key = value;
                    break;
                case 1:
                    result.put(key, value);
                    break;
            }
        }
        return result;
    }

    /**
     * Logs at info level under the class TAG. The overloads below take the caller's tag and choose
     * the level.
     */
    static public void log(String log) {
        Log.i(TAG, log);
    }

    static public void log(String tag, String log) {
        Log.i(tag, log);
    }

    static public void logV(String tag, String log) {
        Log.v(tag, log);
    }

    static public void logD(String tag, String log) {
        Log.d(tag, log);
    }

    static public void logI(String tag, String log) {
        Log.i(tag, log);
    }

    static public void logW(String tag, String log) {
        Log.w(tag, log);
    }

    static public void logE(String tag, String log) {
        Log.e(tag, log);
    }

    /**
     * Buckets the distance estimate into one-letter codes: under 0.7 is I, under 4.0 is N and
     * under 200.0 is F. Negative values and 200 or more give U; for example, 2.5 gives N.
     */
    public static String getBeaconProx(Beacon beacon) {
        double dist = beacon.getDistance();
        if (dist < 0.0d) return "U";
        else if (dist < 0.7) return "I";
        else if (dist < 4.0) return "N";
        else if (dist < 200.0) return "F";
        return "U";
    }

    /**
     * Reads the code from getBeaconProx so both methods share one set of thresholds. U and
     * anything else fall through to unknown.
     */
    public static String getBeaconProximity(Beacon beacon) {
        switch (getBeaconProx(beacon).charAt(0)) {
            case 'I':
                return "immediate";
            case 'N':
                return "near";
            case 'F':
                return "far";
        }
        return "unknown";
    }

    /**
     * Writes uuid/major/minor with ? for each absent field, so {uuid:"X", minor:4} gives X/?/4. If
     * getString throws, the partial text built so far is returned.
     */
    public static String beaconToString(JSONObject beacon) {
        String rv = "";
        try {
            rv += beacon.has("uuid") ? beacon.getString("uuid") : "?";
            rv += "/" + (beacon.has("major") ? beacon.getString("major") : "?");
            rv += "/" + (beacon.has("minor") ? beacon.getString("minor") : "?");
        } catch (Exception e) {}
        return rv;
    }

    /**
     * Same format as beaconToString, without the minor part.
     */
    public static String majorToString(JSONObject major) {
        String rv = "";
        try {
            rv += major.has("uuid") ? major.getString("uuid") : "?";
            rv += "/" + (major.has("major") ? major.getString("major") : "?");
        } catch (Exception e) {}
        return rv;
    }

    /**
     * Prefixes the secure Android ID with AN and stores the result in deviceId. The settings
     * lookup and the debug log therefore happen only on the first call.
     */
    public static String getDeviceUUID() {
        if (deviceId == null) {
            Context context = ValtatecManager.getAppContext();
            deviceId = "AN" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            Cos.logD(TAG, "Device ID=" + deviceId);
        }
        return deviceId;
    }

    public static String getDeviceModel() {
        // Joins manufacturer and model with a dot, then adds the brand after a space.
        return Build.MANUFACTURER + "." + Build.MODEL + " " + Build.BRAND;
    }

    // Screen size in density-independent pixels
    public static Point getDeviceWxH() {
        // If getting the context, window manager or metrics throws before getSize, the point stays
        // 0,0.
        Point size = new Point();
        try {
            Context context = ValtatecManager.getAppContext();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            display.getSize(size);
            // Dividing by density turns physical pixels into dp, rounded to the nearest whole
            // number; 1080 px at density 3.0 gives 360.
            size.x = Math.round(size.x / metrics.density);
            size.y = Math.round(size.y / metrics.density);
        } catch (Exception e) {}
        return size;
    }

    /**
     * Returns densityDpi, or 1 when reading it throws.
     */
    public static int getDeviceDpi() {
        try {
            Context context = ValtatecManager.getAppContext();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return metrics.densityDpi;
        } catch (Exception e) {}
        return 1;
    }

    /**
     * Returns unsupported when there is no default adapter or the query throws. Otherwise it
     * returns on or off according to isEnabled.
     */
    public static String getBluetoothState() {
        try {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) return "unsupported";
			else {
                if (mBluetoothAdapter.isEnabled()) return "on";
                return "off";
			}
		} catch (Exception e) {}
        return "unsupported";
    }

    public static String getDeviceLocale() {
        // Only the language code, such as en, without a country.
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceOs() {
        return "Android " + Build.VERSION.RELEASE + " (api:" + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Builds the device payload from the other helpers. user is added only when withcuruser is
     * true and ValtatecManager returns a current user. idfa is added only after
     * getAdvertisingIDAsync has succeeded. If a put throws, the keys added so far are returned.
     */
    public static JSONObject getDeviceInfo(boolean withcuruser) {
        JSONObject rv = new JSONObject();
        Point WxH = Cos.getDeviceWxH();
        int dpi = Cos.getDeviceDpi();
        try {
            rv.put("device", getDeviceUUID());
            rv.put("hw", getDeviceModel());
            rv.put("clientid", ApiClient.ClientID);
            rv.put("w", WxH.x);
            rv.put("h", WxH.y);
            rv.put("dpi", dpi);
            rv.put("locale", getDeviceLocale());
            rv.put("os", getDeviceOs());
            rv.put("sdk", "1.3.11");
            rv.put("bluet", getBluetoothState());
            if (withcuruser) {
                JSONObject curuser = ValtatecManager.getCurUser();
                if (curuser != null) rv.put("user", curuser);
            }
            // Checking the volatile flag first makes the ID written by the background thread
            // visible here.
            if (hasAdvertisingId && advertisingId != null) rv.put("idfa", advertisingId);
        } catch (Exception e) {}
        return rv;
    }

    public static JSONObject getDeviceInfo() {
        // The default form includes the current user.
        return getDeviceInfo(true);
    }

    public static long unixtime() {
        // Whole seconds since the Unix epoch, with milliseconds truncated.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Plays the default notification tone, then sleeps 100 ms, which blocks the calling thread
     * that long. Errors are only printed.
     */
    public static void playSound() {
        Context context = ValtatecManager.getAppContext();
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other helpers, it takes its context as a parameter and catches nothing. The OK
     * button has a null listener, so it only dismisses the dialog.
     */
    public static void showAlert(Context context, String title, String body) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(body);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("unused")
    public static void showNotification(String notifyId, JSONObject notify) {
        try {
	        // A missing pushbody throws here, and nothing is posted.
	        String title = notify.getString("pushbody");
	        String alert = notify.has("pushalert") ? notify.getString("pushalert") : title;
	        String message = notify.has("pushlargetext") ? notify.getString("pushlargetext") : alert;
	
	        Context context = ValtatecManager.getAppContext();
	        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        if (notify.has("pushsound")) {
	            try {
	                int soundid = context.getResources().getIdentifier(notify.getString("pushsound"), "raw", context.getPackageName());
	                // getIdentifier returns 0 for an unknown name, so only a positive id replaces
	                // the default tone.
	                if (soundid > 0) soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundid);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	        int iconRes = R.drawable.proximity;
	        if (notify.has("pushicon")) {
	            try {
	                int iconPush = context.getResources().getIdentifier(notify.getString("pushicon"), "drawable", context.getPackageName());
	                // An unknown icon name likewise keeps the default drawable.
	                if (iconPush > 0) iconRes = iconPush;
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	        int iconColor = Color.parseColor("#adb6cb");
	        if (notify.has("pushcolor")) {
	            // parseColor throws on a malformed value, and the outer catch then drops the whole
	            // notification.
	            iconColor = Color.parseColor(notify.getString("pushcolor"));
	        }
	
	        NotificationCompat.Builder mBuilder =
	                new NotificationCompat.Builder(context)
	                        .setSmallIcon(iconRes)
	                        .setColor(iconColor)
	                        .setContentTitle(title)
	                        .setContentText(message)
	                        .setTicker(alert)
	                        .setSound(soundUri);
	        // Creates an explicit intent for an Activity in your app
	        Intent resultIntent = new Intent(context, valtatecNotification.class);
	        resultIntent.setAction(Intent.ACTION_VIEW);
	        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        // valtatecNotification receives the id through the cosnot.id extra.
	        resultIntent.putExtra("cosnot.id", notifyId);
	        // The current time, cast to int, is the request code, so each notification gets its
	        // own PendingIntent. FLAG_CANCEL_CURRENT replaces any PendingIntent with the same
	        // code.
	        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
	                (int)System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	        mBuilder.setContentIntent(resultPendingIntent);
	
	        // Tapping the notification dismisses it.
	        mBuilder.setAutoCancel(true);
	
	        // Posting under an id already in use replaces the earlier notification with that id.
	        notificationManager.notify(Integer.valueOf(notifyId), mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Send event message to event listeners
    public static void sendEventNotification(String event, JSONObject data) {
        logD(TAG, "Internal eventnortification for event:"+event);
        // Listeners register for the action "com.valtatec.sdk.event." plus the event name. The
        // broadcast is local, so only receivers in this app get it.
        Intent intent = new Intent("com.valtatec.sdk.event."+event);
        if (data != null) {
            // We add the extra to the Intent
            Iterator<String> ikey = data.keys();
            while (ikey.hasNext()) {
                String key = ikey.next();
                try {
                    // Each value becomes a string extra because getString coerces numbers and
                    // booleans. A value that throws is skipped, and the remaining keys are still
                    // added.
                    intent.putExtra(key, data.getString(key));
                } catch (Exception e) {}
            }
        }
        // We broadcast it to our listeners
        LocalBroadcastManager.getInstance(ValtatecManager.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Fetches the advertising ID on a new background thread and does nothing once an ID has been
     * found. After a failure the flag stays false, so a later call tries again.
     */
    public static void getAdvertisingIDAsync() {
        if (!hasAdvertisingId) {
            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Context context = ValtatecManager.getAppContext();
                        AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        // advertisingId is written before the flag is set, so getDeviceInfo never
                        // sees the flag true without the ID.
                        advertisingId = adInfo.getId();
                        final boolean optOutEnabled = adInfo.isLimitAdTrackingEnabled();
                        Cos.logW(TAG, "Found advertising ID " + advertisingId + " and limitadtracking is " + (optOutEnabled ? "true" : "false"));
                        hasAdvertisingId = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mThread.start();
        }
    }

    /**
     * Returns HSL lightness: the mean of the largest and smallest channel, each scaled to 0..1,
     * ignoring alpha. For example, 0xFF8040 gives (1.0 + 0.251) / 2, about 0.63.
     */
    public static float getColorLuminance(int aRGB) {
        float r = Color.red(aRGB) / 255f;
        float g = Color.green(aRGB) / 255f;
        float b = Color.blue(aRGB) / 255f;
        // The nested ternaries pick the largest of r, g and b. When r ties, control falls to the
        // g/b comparison, which still returns the same value.
        float max = r > g && r > b ? r : g > b ? g : b;
        float min = r < g && r < b ? r : g < b ? g : b;
        return(max + min) / 2;
    }

}
