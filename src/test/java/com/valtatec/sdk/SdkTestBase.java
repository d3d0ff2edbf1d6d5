/*
 * Base for the SDK's Robolectric tests. Before each test it starts a production and a beta API
 * server and points the SDK's URLs at them. It also clears the static singletons of the SDK and
 * AltBeacon, enables Bluetooth LE, fixes the distance formula, and registers a receiver that
 * collects every SDK event. Tests build beacons and regions with the helpers, drive the manager
 * through its callbacks, then read the events and server calls. events() drains the main looper
 * first, and await polls it, because broadcasts and async answers are delivered there.
 */
package com.valtatec.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valtatec.api.ValtatecApiServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the API replacement with its sample data, points the SDK at it, and gives every test a
 * fresh SDK: the SDK and AltBeacon keep their state in statics, which outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	static final String CLIENT = "sample-app";
	static final String SECRET = "yRJyLM4zRUet3FGsy3zkd_J9GJiRaz6V";
	static final String UUID = "7DD0810D-0713-46CC-85C3-91BDFDB5FA8B";
	static final String[] EVENTS = { "locationsupdate", "regionsupdate", "enterregion", "exitregion", "enterlocation",
			"exitlocation", "enterproximity", "exitproximity", "proximity", "appaction", "appevent" };

	Application app;
	ValtatecApiServer server;
	ValtatecApiServer beta;
	/**
	 * Every SDK event intent in arrival order. events() and event() index into it, so their
	 * positions line up.
	 */
	final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void startServerAndResetSdk() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = ValtatecApiServer.withSampleData("prod");
		beta = ValtatecApiServer.withSampleData("beta");
		System.setProperty("valtatec.prod.url", server.url());
		System.setProperty("valtatec.beta.url", beta.url());
		// With client null, the next initialize builds a new manager instead of returning the
		// previous test's.
		ReflectionHelpers.setStaticField(ValtatecManager.class, "client", null);
		ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(MonitoringStatus.class, "sInstance", null);
		// Cleared so that stored regions are attached again when the SDK starts.
		ReflectionHelpers.setStaticField(RegionInfo.class, "didAttach", false);
		// A static, so a test that switched to beta would otherwise leave later tests on the beta
		// server.
		ApiClient.bProduction = true;
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// The radio's part: distance in metres is the RSSI's magnitude over 100.
		Beacon.setDistanceCalculator((txPower, rssi) -> -rssi / 100.0);
		IntentFilter filter = new IntentFilter();
		for (String event : EVENTS) filter.addAction("com.valtatec.sdk.event." + event);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void stopServer() {
		// LocalBroadcastManager keeps one instance per context, so the receiver is removed to stop
		// it collecting the next test's events.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop();
		beta.stop();
	}

	ValtatecManager start(String secret) {
		return (ValtatecManager) ValtatecManager.initialize(app, CLIENT, secret);
	}

	/** Stores the server's lists as an earlier sync would have, then starts the SDK. */
	ValtatecManager startWithStoredLists() {
		Cos.writeJsonArray(app, "regions", server.regions);
		Cos.writeJsonArray(app, "beacons", server.beacons);
		Cos.writeJsonArray(app, "triggers", server.triggers);
		return start(SECRET);
	}

	/** The 6 s between two refreshes have passed. */
	static void sixSecondsLater(ValtatecManager manager) {
		// Zero lies far enough in the past for the 6 s limit.
		ReflectionHelpers.setField(manager, "lLastRefresh", 0L);
	}

	static Region store() {
		// Unique id store, the shared UUID and major 100, with any minor.
		return new Region("store", Identifier.parse(UUID), Identifier.parse("100"), null);
	}

	static Beacon beacon(String minor, double metres) {
		// The RSSI is minus the distance in centimetres, so 3.0 m gives -300, which the calculator
		// from setup turns back into 3.0 m, to the nearest centimetre.
		return new Beacon.Builder().setId1(UUID).setId2("100").setId3(minor).setTxPower(-59)
				.setRssi((int) -Math.round(metres * 100)).build();
	}

	static void range(ValtatecManager manager, Beacon... beacons) {
		// Every ranging pass is reported for the store region.
		manager.didRangeBeaconsInRegion(Arrays.asList(beacons), store());
	}

	static BeaconManager beaconManager() {
		return BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
	}

	static List<String> rids(Collection<Region> regions) {
		List<String> rids = new ArrayList<>();
		for (Region region : regions) rids.add(region.getUniqueId());
		return rids;
	}

	static List<String> monitoredRids() {
		return rids(beaconManager().getMonitoredRegions());
	}

	/** Names of the SDK events received so far, in order, after the main looper has run. */
	List<String> events() {
		// Broadcasts are delivered on the main looper, so it is drained before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		// Strips the common prefix, so com.valtatec.sdk.event.enterregion becomes enterregion.
		for (Intent intent : received) names.add(intent.getAction().substring("com.valtatec.sdk.event.".length()));
		return names;
	}

	Intent event(String name) {
		// Picks the latest event of that name; null if none arrived.
		int at = events().lastIndexOf(name);
		return at < 0 ? null : received.get(at);
	}

	/** Runs the main looper until the condition holds; async answers arrive on it. */
	static boolean await(BooleanSupplier condition) throws InterruptedException {
		// At most 100 rounds of 50 ms, about five seconds. The result tells whether the condition
		// held in the end; it never throws on timeout.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	static List<String> calls(ValtatecApiServer api, String path) {
		List<String> matching = new ArrayList<>();
		for (int i = 0; i < api.calls.length(); i++) {
			// The space after the path keeps a path from matching longer paths that only start
			// with it.
			if (api.calls.optString(i).startsWith("POST /v3/" + path + " ")) matching.add(api.calls.optString(i));
		}
		return matching;
	}
}
