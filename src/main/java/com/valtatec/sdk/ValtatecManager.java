/*
 * Ties the AltBeacon BeaconManager to the SDK's region, trigger and sync logic through one shared
 * instance. On API 18 and above, initialize builds the instance, which binds to the beacon
 * service. onBeaconServiceConnect then loads regions and triggers, sets scan timings and registers
 * this object as monitor and range notifier. Entering a region speeds up background scanning and
 * starts ranging, each ranged beacon is handed to RegionInfo, and exiting restores slow scanning.
 * refresh and refreshSync post device/sync and feed the returned region, beacon and trigger lists
 * into RegionInfo and Triggers.
 */
package com.valtatec.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

// this class joins all regions, region info, major info and triggers together
public class ValtatecManager implements ValtatecManagerInterface, BootstrapNotifier, RangeNotifier, BeaconConsumer {

    private static final String TAG = "ValtatecManager";
    private Context sContext = null;
    /**
     * Static handle to the shared instance or the old-device stub; getSharedInstance,
     * getAppContext and getCurUser all read it.
     */
    private static ValtatecManagerInterface client = null;
    /**
     * Scan timings are in milliseconds; a foreground between-scan period of 0 means scan cycles
     * run back to back.
     */
    public static final long DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD = 10000l;
    public static final long DEFAULT_BACKGROUND_SCAN_PERIOD = 3000l;
    public static final long DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD = 0l;
    public static final long DEFAULT_FOREGROUND_SCAN_PERIOD = 1100l;
    BackgroundPowerSaver backgroundPowerSaver;
    private final BeaconManager beaconMgr;
    /**
     * Time of the last refresh attempt in Cos.unixtime units, which the 6-second flood check
     * compares against.
     */
    private long lLastRefresh = 0;
    private JSONObject curUser;

    /**
     * Private so that instances come only from initialize; ApiClient and Settings are set up
     * before bind, because the bind callback can fire immediately.
     */
    private ValtatecManager(Context context, String clientid, String clientsecret) {
        sContext = context;
        Log.w(TAG, "VALTATEC SDK: initializing version:1.3.11 client:"+clientid+" locale:"+ Cos.getDeviceLocale());
        ApiClient.init(clientid,clientsecret,sContext);

        Settings.initSettings(context); // load config+state variables.

        // enable verbose logging
        LogManager.setLogger(Loggers.verboseLogger());
        LogManager.setVerboseLoggingEnabled(true);

        backgroundPowerSaver = new BackgroundPowerSaver(sContext);

        beaconMgr = BeaconManager.getInstanceForApplication(sContext);
        beaconMgr.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

        // bind may call onBeaconServiceConnect at once, which reaches this instance through
        // getAppContext().
        client = this;
        // both main SDK services triggered by bind
        beaconMgr.bind(this);
    }

    /**
     * On API 18 and above, repeat calls return the existing instance. Below 18, every call builds
     * a fresh stub because the null check is not applied there. The advertising ID fetch runs on
     * every call.
     */
    public static ValtatecManagerInterface initialize(Context context, String clientid, String clientsecret) {
        if (client == null && android.os.Build.VERSION.SDK_INT >= 18) { // less than API18 we are not capable.
            Cos.logV(TAG,"valtaTec manager create instance");
            client = new ValtatecManager(context,clientid,clientsecret);
        }
        else if (android.os.Build.VERSION.SDK_INT < 18) {
            // The stub returns null from getContext, so getAppContext returns null on these
            // devices and other calls do nothing.
            client = new ValtatecManagerInterface() { // create empty dummy class for old devices
                @Override public VerifiedCapability verifyCapabilities() { return VerifiedCapability.CAP_SDK_TOO_OLD;  }
                @Override public void attachUser(HashMap<String, String> user){ }
                @Override public void detachUser(){ }
                @Override public void setBetaServerMode() { }
                @Override public void refresh(){ }
                @Override public void refreshSync() {}
                @Override public JSONObject getCurrentUser() {
                    return null;
                }
                @Override public Context getContext() { return null;  }
            };
        }
        Cos.getAdvertisingIDAsync();
        return client;
    }
    public static ValtatecManagerInterface getSharedInstance() { return client;}
    /**
     * Throws NullPointerException if called before initialize, since client is still null.
     */
    public static Context getAppContext() { // convenience.
        return client.getContext();
    } // on oldersdk return null directly
    public static JSONObject getCurUser()
    { return client != null?client.getCurrentUser():null; }

    /**
     * Replaces any previously attached user; the map's entries become the fields of the
     * JSONObject.
     */
    public void attachUser(HashMap<String, String> userinfo)
    { curUser = new JSONObject(userinfo); }
    public void detachUser() {
        curUser = null;
    }
    public void setBetaServerMode() {
        // Clears a static ApiClient flag, so it affects every later ApiClient call that reads it,
        // including later refreshes.
        ApiClient.bProduction = false;
    }
    public void refresh() { // ASYNC
        refreshDeviceSync(true);
    }
    public void refreshSync() {
        refreshDeviceSync(false);
    }
    public JSONObject getCurrentUser() {
        return curUser;
    }
    public Context getContext() {
        return sContext;
    }

    /**
     * A RuntimeException from checkAvailability is reported as LE not available, while a false
     * result means Bluetooth is switched off.
     */
    public VerifiedCapability verifyCapabilities() {
        try {
            if (!beaconMgr.checkAvailability()) return VerifiedCapability.CAP_BLUETOOTH_DISABLED;

        }
        catch (RuntimeException e) {
            return VerifiedCapability.CAP_BLUETOOTH_LE_NOT_AVAILABLE;
        }
        return VerifiedCapability.CAP_OK;
    }

    // this callback is called when the beaconservice is started.
    public void onBeaconServiceConnect() {
        // Regions and triggers are loaded first so that RegionInfo has its list before
        // serviceConnected and attachRegions run below.
        RegionInfo.initRegions(sContext);
        Triggers.initTriggers(sContext);

        Cos.logD(TAG,"onBeaconServiceConnect. Set Scanspeed Foreground: "+Long.toString(DEFAULT_FOREGROUND_SCAN_PERIOD)+"/"+Long.toString(DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD) +
                " Background: "+Long.toString(DEFAULT_BACKGROUND_SCAN_PERIOD)+"/"+Long.toString(DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD));
        beaconMgr.setForegroundScanPeriod(DEFAULT_FOREGROUND_SCAN_PERIOD);
        beaconMgr.setForegroundBetweenScanPeriod(DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD);
        beaconMgr.setBackgroundScanPeriod(DEFAULT_BACKGROUND_SCAN_PERIOD);
        beaconMgr.setBackgroundBetweenScanPeriod(DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD);
        // A region counts as exited only after 30 seconds without a sighting, which smooths over
        // missed scans.
        BeaconManager.setRegionExitPeriod(30000);

        beaconMgr.setMonitorNotifier(this); // for bootstrap
        beaconMgr.setRangeNotifier(this); // for ranging

        // RegionInfo receives the manager before attachRegions(null), which registers every stored
        // region for monitoring.
        RegionInfo.serviceConnected(beaconMgr);

        RegionInfo.attachRegions(null); // register all in region monitor

        // Background mode is forced only when the app has not chosen a mode yet, so a mode the app
        // set earlier is kept.
        if (beaconMgr.isBackgroundModeUninitialized()) { // not set yet?
            Cos.log(TAG,"setbackgroundmode TRUE");
            beaconMgr.setBackgroundMode(true);
        }
    }

    /**
     * Required by BeaconConsumer; binding goes through the application context rather than the
     * caller's context.
     */
    public void unbindService(ServiceConnection serviceConnection)
    { sContext.getApplicationContext().unbindService(serviceConnection); }
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i)
    {
        return sContext.getApplicationContext().bindService(intent,serviceConnection,i);
    }
    public Context getApplicationContext() { return sContext.getApplicationContext(); } // proxy

    public void didEnterRegion(Region region)  { // entered bootstrapped region
        Cos.logD(TAG, "Got a didEnterRegion call from RegionBootstrap");

        // scan faster in the background while inside, and start ranging this region
        try {
            // While inside a region, the background timings take the foreground values (1100 ms
            // scan, 0 ms gap), so ranging stays near continuous even with the app in the
            // background.
            beaconMgr.setBackgroundScanPeriod(DEFAULT_FOREGROUND_SCAN_PERIOD);
            beaconMgr.setBackgroundBetweenScanPeriod(DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD);
            beaconMgr.startRangingBeaconsInRegion(region);

            // Runs only if startRanging succeeded, because a RemoteException jumps past it into
            // the empty catch.
            RegionInfo.crossedRegion(region,true);
            Cos.logD(TAG,"Enterregion id="+region.getUniqueId());
        } catch (RemoteException e) {}
    }

    public void didExitRegion(Region region) {
        Cos.log(TAG,"Got a didExitRegion call from RegionBootstrap");
        try {
            // Restores the 3000/10000 ms background timings; the foreground timings were never
            // changed.
            beaconMgr.setBackgroundScanPeriod(DEFAULT_BACKGROUND_SCAN_PERIOD);
            beaconMgr.setBackgroundBetweenScanPeriod(DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD);
            beaconMgr.stopRangingBeaconsInRegion(region);

            RegionInfo.crossedRegion(region,false);
            Cos.logD(TAG, "ExitRegion id=" + region.getUniqueId());
        }
        catch (RemoteException e) {
        }
    }

    // when this callback is called we are in a region.
    // the get the current subset of detected beacons in it.
    public void didRangeBeaconsInRegion(Collection<Beacon> beaconset, Region region) {
        // Each beacon is passed on individually, and an empty set produces no calls.
        if (beaconset.size()>0) {
            Iterator<Beacon> iterator = beaconset.iterator();
            while(iterator.hasNext()) {
                Beacon beacon = iterator.next();
                RegionInfo.beaconProxed(beacon);
            }
        }
    }

    // determines we are in or out of a certain region.
    public void didDetermineStateForRegion(int state, Region region) {
        // Any state other than OUTSIDE is logged as inside.
        if (state == MonitorNotifier.OUTSIDE) Cos.logD(TAG, "Determined OUTSIDE region:" + region.getUniqueId());
        else Cos.logD(TAG, "Determined INSIDE retion State:" + Integer.toString(state) + " for region:" + region.getUniqueId());
    }

    /**
     * Calls within 6 seconds of the previous attempt are dropped. For example, with lLastRefresh
     * at 1000, a call at 1005 gives 5 < 6 and is skipped, while a call at 1006 proceeds. The
     * timestamp is stored before the request is made, so failed requests also count toward the
     * limit.
     */
    public void refreshDeviceSync(boolean useasync) {
        Cos.logD(TAG,"valtaTec refresh with force="+Integer.toString(0));
        if (Cos.unixtime() - lLastRefresh < 6) { // at least 6 seconds interval.
            Cos.log(TAG, "valtaTec refresh skipped (flood)");
            return;
        }
        lLastRefresh = Cos.unixtime();

        // Sends the last stored sync version, or "0" if none has been saved.
        String syncver = Settings.get("syncver", "0");

        JSONObject args = new JSONObject();
        try {
            args.put("syncver",syncver);
        }
        catch(Exception e) { /* intentionally empty */ }

        JsonHttpResponseHandler resphandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                try {
                    // A missing or non-string result or version throws, and the catch below
                    // swallows it, leaving syncver unchanged.
                    String result = (String) data.get("result");
                    if (result.equals("OK")) {
                        String synversion = (String) data.get("version");
                        Cos.log(TAG, "Valtatec refresh OK, synced to version " + synversion);
                        // picks up any external updates to the regions list. (proximity updates)
                        JSONArray serverlocations = data.getJSONArray("ibeaconlist");
                        RegionInfo.registerRegionsFromServer(serverlocations);
                        // Notifies listeners once the region list has been replaced, before
                        // beacons and triggers are processed.
                        Cos.sendEventNotification("locationsupdate",null);

                        // picks up any external created beacons
                        JSONArray serverbeacons = data.getJSONArray("ibeacons");
                        RegionInfo.registerBeaconsFromServer(serverbeacons);

                        // picks up any updates of custom trigger set
                        JSONArray serverTriggers = data.getJSONArray("triggerlist");
                        Triggers.registerTriggersFromServer(serverTriggers);

                        // The version is stored only once every list has been read, so a missing
                        // or malformed list is fetched again on the next refresh.
                        Settings.set("syncver", synversion);
                    }
                    else if (result.equals("SYN")) Cos.log(TAG, "Valtatec refreshed but already synced to version:" + syncver);
                    else Cos.log(TAG, "Synced device with result:" + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Logs only the status code; the stored syncver is not touched, so the next refresh
            // sends the same version.
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                Cos.logW(TAG, "Error calling valtaTec API, status:" + Integer.toString(statusCode));
            }
        };
        // Both paths use the same handler; only the dispatch differs, with postsync used by
        // refreshSync.
        if (useasync) ApiClient.post("device/sync", args, Cos.getDeviceInfo(), resphandler);
        else ApiClient.postsync("device/sync", args, Cos.getDeviceInfo(), resphandler);
    }

}
