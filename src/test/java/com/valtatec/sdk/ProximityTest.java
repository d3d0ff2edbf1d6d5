/*
 * Tests the SDK's beacon handling by calling the manager's AltBeacon callbacks directly. They
 * cover region enter and exit, ranging passes with beacons at set distances, and the uploads that
 * follow. Each test starts with the server's lists stored, so the store region and its beacons are
 * known. The checks cover the broadcasts received, the regions being ranged, and what the local
 * server recorded.
 */
package com.valtatec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ProximityTest extends SdkTestBase {
	@Test
	public void regionEnterAndExitAreRecordedBroadcastAndUploaded() throws Exception {
		ValtatecManager manager = startWithStoredLists();
		manager.didEnterRegion(store());
		// Entering starts ranging in that region and causes one device sync.
		assertEquals(Arrays.asList("store"), rids(beaconManager().getRangedRegions()));
		assertEquals(1, calls(server, "device/sync").size());
		manager.didExitRegion(store());
		// The sync on enter brings the same region list again.
		assertEquals(Arrays.asList("regionsupdate", "enterregion", "regionsupdate", "locationsupdate", "exitregion"), events());
		assertEquals("store", event("exitregion").getStringExtra("rid"));
		assertTrue(beaconManager().getRangedRegions().isEmpty());
		// The first uploaded event for the region is the enter, io i; with the exit there are two
		// in total.
		assertEquals("i", Cos.findObjectInJsonArray(server.events, "rid", "store").getString("io"));
		assertEquals(2, server.events.length());
	}

	@Test
	public void eventQueuedWhileAnUploadIsInFlightGoesOutWithTheNextOne() throws Exception {
		ValtatecManager manager = startWithStoredLists();
		manager.didEnterRegion(store());
		// The exit runs on its own thread because its upload blocks while the test holds the
		// server's monitor.
		Thread exit = new Thread(() -> manager.didExitRegion(store()));
		// Holding the server's lock keeps the exit's upload in flight.
		synchronized (server) {
			exit.start();
			// Waits until a thread named HTTP-Dispatcher is blocked, taken as the server stuck on
			// the lock while handling the exit's upload.
			assertTrue(await(() -> Thread.getAllStackTraces().keySet().stream()
					.anyMatch(t -> t.getName().startsWith("HTTP-Dispatcher") && t.getState() == Thread.State.BLOCKED)));
			// This proximity event, code F, is queued while that upload is still in flight.
			RegionInfo.enteredProximity(new JSONObject().put("uuid", UUID).put("major", "100").put("minor", "2"), "F");
		}
		exit.join();
		// After the exit finishes, proxNfy sends the queued event, so it is third after enter and
		// exit.
		RegionInfo.proxNfy();
		assertEquals(3, server.events.length());
		assertEquals("F", server.events.getJSONObject(2).getString("prox"));
	}

	@Test
	public void rangedBeaconsEnterProximitiesAndMajorsAndUploadStatusOnChange() throws Exception {
		ValtatecManager manager = startWithStoredLists();
		manager.didEnterRegion(store());
		// Through the base helpers, 0.5 m and 3.0 m become RSSI -50 and -300 and come back as
		// those distances.
		range(manager, beacon("1", 0.5), beacon("2", 3.0));
		assertEquals(5, Collections.frequency(events(), "enterproximity"));
		assertEquals(1, Collections.frequency(events(), "enterlocation"));
		assertEquals(2, Collections.frequency(events(), "proximity"));
		assertEquals("100", event("enterlocation").getStringExtra("major"));
		assertEquals(2, calls(server, "ibeacon/update").size());
		assertEquals(2, server.status.getJSONArray("beacons").length());
		assertEquals(1, server.status.getJSONArray("majors").length());
		// The 3 m beacon's raw proximity is N.
		assertEquals("N", Cos.findObjectInJsonArray(server.status.getJSONArray("beacons"), "minor", "2").getString("rawprox"));
		assertNotNull(Cos.findObjectInJsonArray(server.events, "mid_major", "100"));

		// This pass adds no update call, so the count stays at 2.
		range(manager, beacon("1", 0.5));
		assertEquals(2, calls(server, "ibeacon/update").size());
		// Past 35 s the status goes out even without a change.
		ReflectionHelpers.setStaticField(RegionInfo.class, "lastProxUpdate", Cos.unixtime() - 36);
		range(manager, beacon("1", 0.5));
		assertEquals(3, calls(server, "ibeacon/update").size());
	}

	@Test
	public void regionExitLeavesItsBeaconsAndMajors() throws Exception {
		ValtatecManager manager = startWithStoredLists();
		manager.didEnterRegion(store());
		range(manager, beacon("1", 0.5), beacon("2", 3.0));
		manager.didExitRegion(store());
		// Exiting leaves each proximity and the major entered while ranging, empties the current
		// beacon and major lists, and uploads the exit, io o, last.
		assertEquals(5, Collections.frequency(events(), "exitproximity"));
		assertEquals(1, Collections.frequency(events(), "exitlocation"));
		assertEquals(0, BeaconInfo.curBeacons.length());
		assertEquals(0, MajorInfo.curMajors.length());
		assertEquals("o", server.events.getJSONObject(server.events.length() - 1).getString("io"));
	}
}
