/*
 * Runs the SDK end to end under Robolectric against a local API server loaded with sample data.
 * The test sets that server's URL in the system properties the SDK reads. It then plays three
 * roles in turn. As the host, it registers an advertising-ID service and switches on Bluetooth LE.
 * As the app, it registers a local broadcast receiver, then initializes the SDK, attaches a user
 * and syncs. As the radio, it calls the manager's region-enter, ranging and exit callbacks
 * directly. Background work is delivered on the main looper, so runMainLooper follows each phase.
 * Finally it opens the notification raised on enter and prints the URL its page loaded.
 */
package com.valtatec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.valtatec.api.ValtatecApiServer;
import com.valtatec.sdk.Cos;
import com.valtatec.sdk.ValtatecManager;
import com.valtatec.sdk.ValtatecManagerInterface;
import com.valtatec.sdk.valtatecNotification;

import java.util.Arrays;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as an app uses it, run under Robolectric against the API replacement in stubs/ with its
 * sample data. It also plays the host (the advertising-ID service) and the radio (region and
 * ranging callbacks). Run: mvn -q test -Dtest=ValtatecExample
 */
@RunWith(RobolectricTestRunner.class)
public class ValtatecExample {
	/**
	 * The region built in run and every beacon from beacon() share this UUID, so the ranged
	 * beacons fall inside that region.
	 */
	private static final String UUID = "7DD0810D-0713-46CC-85C3-91BDFDB5FA8B";

	/**
	 * Builds a beacon with major 100, the given minor and RSSI, and a calibrated power of -59.
	 * Under the calculator set in run, its distance is 10^((-59 - rssi)/20), so -53 gives about
	 * 0.5 m and -69 about 3.2 m.
	 */
	private static Beacon beacon(String minor, int rssi) {
		return new Beacon.Builder().setId1(UUID).setId2("100").setId3(minor).setTxPower(-59).setRssi(rssi).build();
	}

	/**
	 * Gives background threads about a second, in 20 rounds of 50 ms, and drains the main looper
	 * after each round so work posted from them runs. It waits a fixed time and checks no
	 * condition.
	 */
	private static void runMainLooper() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ValtatecApiServer api = ValtatecApiServer.withSampleData("sample");
		// Both the production and beta URLs point at the one local server, so calls reach the
		// sample data whichever mode the SDK uses.
		System.setProperty("valtatec.prod.url", api.url());
		System.setProperty("valtatec.beta.url", api.url());

		// The host's part: an advertising-ID service, and a device with Bluetooth LE switched on.
		Intent adService = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
		// Binding the advertising-ID intent now reaches this service, so the SDK's lookup of the
		// ID gets a binder to talk to.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(adService,
				new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdvertisingIdService());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Beacon.setDistanceCalculator((txPower, rssi) -> Math.pow(10, (txPower - rssi) / 20.0));

		// The app's part: listen to the SDK's events, start it, and sync.
		IntentFilter filter = new IntentFilter();
		// The receiver is registered before initialize so that events sent during start-up and the
		// first sync are printed as well.
		for (String event : new String[] { "locationsupdate", "regionsupdate", "enterregion", "exitregion", "enterlocation",
				"exitlocation", "enterproximity", "exitproximity", "proximity", "appaction", "appevent" }) {
			filter.addAction("com.valtatec.sdk.event." + event);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("SDK event " + intent.getAction() + " " + intent.getExtras());
			}
		}, filter);
		ValtatecManagerInterface sdk = ValtatecManager.initialize(app, "sample-app", "yRZjHR7qDUfw2XWdo1dnr_H9OWhOai9P");
		System.out.println("capabilities: " + sdk.verifyCapabilities());
		sdk.attachUser(Cos.buildHashMap("name", "Ann", "email", "ann@example.com"));
		runMainLooper();
		sdk.refreshSync();

		// The radio's part: the beacon library reports the region and two beacons.
		ValtatecManager radio = (ValtatecManager) sdk;
		// A null third identifier matches any minor, so both beacons below belong to this region.
		Region store = new Region("store", Identifier.parse(UUID), Identifier.parse("100"), null);
		// Calls the callbacks in the order a visit produces: enter, one ranging pass, then exit.
		radio.didEnterRegion(store);
		radio.didRangeBeaconsInRegion(Arrays.asList(beacon("1", -53), beacon("2", -69)), store);
		radio.didExitRegion(store);
		runMainLooper();

		// The user opens the notification that the enter trigger raised.
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looked up by id 1. If nothing was posted under that id, the result is null and the next
		// line throws.
		Notification welcome = shadowOf(notifications).getNotification(1);
		System.out.println("notification: " + welcome.extras.getString(Notification.EXTRA_TITLE));
		// Builds the activity from the intent the notification would launch. Its onCreate sets a
		// WebView as the content, so that WebView is the first child of the content view.
		Intent opened = shadowOf(welcome.contentIntent).getSavedIntent();
		valtatecNotification page = Robolectric.buildActivity(valtatecNotification.class, opened).setup().get();
		WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("page shown: " + shadowOf(view).getLastLoadedUrl());
		// Drains what opening the page started before the server stops, so late calls still reach
		// it.
		runMainLooper();
		api.stop();
	}
}
