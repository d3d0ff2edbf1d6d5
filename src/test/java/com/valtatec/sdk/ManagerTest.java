/*
 * Tests of ValtatecManager on top of SdkTestBase. They cover single-instance start-up with stored
 * regions, and capability checks as Bluetooth state, LE support and SDK level are toggled. They
 * also check the attached user carried in the device sync, beta-mode routing, and the advertising
 * ID joining the device info once a service answers.
 */
package com.valtatec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdService;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ManagerTest extends SdkTestBase {
	@Test
	public void initializeAttachesStoredRegionsOnce() {
		ValtatecManager manager = startWithStoredLists();
		// The store region from the stored list is the only monitored one.
		assertEquals(Arrays.asList("store"), monitoredRids());
		assertSame(ValtatecManager.getSharedInstance(), manager);
		// A second initialize with other credentials returns the first instance.
		assertSame(manager, ValtatecManager.initialize(app, "other", "b3RoZXI"));
		assertSame(app, ValtatecManager.getAppContext());
	}

	@Test
	public void verifyCapabilitiesReportsWhatTheDeviceLacks() {
		ValtatecManager manager = start(SECRET);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertEquals(VerifiedCapability.CAP_OK, manager.verifyCapabilities());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertEquals(VerifiedCapability.CAP_BLUETOOTH_DISABLED, manager.verifyCapabilities());
		// Bluetooth is still off here, so the missing LE feature is reported ahead of the disabled
		// adapter.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertEquals(VerifiedCapability.CAP_BLUETOOTH_LE_NOT_AVAILABLE, manager.verifyCapabilities());

		// Under level 17, the object initialize returns reports the old-SDK result and has no
		// context. The finally restores 35 so later tests see the normal level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
		try {
			ValtatecManagerInterface old = ValtatecManager.initialize(app, CLIENT, SECRET);
			assertEquals(VerifiedCapability.CAP_SDK_TOO_OLD, old.verifyCapabilities());
			assertNull(old.getContext());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	@Test
	public void attachedUserRidesAlongInTheDeviceInfo() throws Exception {
		ValtatecManager manager = start(SECRET);
		// A non-ASCII name checks that the user reaches the server intact.
		manager.attachUser(Cos.buildHashMap("name", "Łucja", "email", "ann@example.com"));
		manager.refreshSync();
		assertEquals("Łucja", server.device.getJSONObject("user").getString("name"));
		assertEquals("ann@example.com", manager.getCurrentUser().getString("email"));

		manager.detachUser();
		// Without this, the second refreshSync would fall inside the 6 s gap.
		sixSecondsLater(manager);
		manager.refreshSync();
		assertFalse(server.device.has("user"));
		assertNull(ValtatecManager.getCurUser());
	}

	@Test
	public void betaModeSendsLaterCallsToTheBetaServer() {
		ValtatecManager manager = start(SECRET);
		// Switching mode before the sync sends it to the beta server only; the production server
		// records no call at all.
		manager.setBetaServerMode();
		manager.refreshSync();
		assertEquals(1, calls(beta, "device/sync").size());
		assertEquals(0, server.calls.length());
	}

	@Test
	public void advertisingIdJoinsTheDeviceInfoOnceTheServiceAnswers() throws Exception {
		// hasAdvertisingId is a static that outlives earlier tests, so it is reset before start.
		ReflectionHelpers.setStaticField(Cos.class, "hasAdvertisingId", false);
		ValtatecManager manager = start(SECRET);
		// Robolectric connects an unregistered service with no binder: no ID.
		await(() -> false);
		assertFalse(Cos.getDeviceInfo().has("idfa"));

		AdvertisingIdService service = new AdvertisingIdService();
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
		// This lookup binds the registered service. await then polls until idfa appears, for up to
		// about five seconds.
		Cos.getAdvertisingIDAsync();
		assertTrue(await(() -> Cos.getDeviceInfo().has("idfa")));
		manager.refreshSync();
		assertEquals(service.id, server.device.getString("idfa"));
	}
}
