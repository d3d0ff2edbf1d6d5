/*
 * Drives the manager's sync against the test base's API server and checks what gets stored: the
 * sync version in Settings, the beacon and trigger lists read back through Cos, and the monitored
 * region ids. The cases cover a first sync, the asynchronous path, a refused signature, an answer
 * of SYN when versions already match, and a newer version that swaps regions.
 */
package com.valtatec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class SyncTest extends SdkTestBase {
	@Test
	public void syncStoresVersionListsAndAttachesRegions() throws Exception {
		ValtatecManager manager = start(SECRET);
		manager.refreshSync();
		assertEquals(CLIENT, server.device.getString("clientid"));
		// The server's data carries version 1, so a first sync moves the stored version from its
		// default 0 to 1.
		assertEquals("1", Settings.get("syncver", "0"));
		assertEquals(Arrays.asList("store"), monitoredRids());
		assertEquals(2, Cos.readJsonArray(app, "beacons").length());
		assertEquals(3, Cos.readJsonArray(app, "triggers").length());
		assertTrue(events().contains("locationsupdate"));
	}

	@Test
	public void asyncRefreshStoresTheAnswerOnTheMainThread() throws Exception {
		start(SECRET).refresh();
		assertTrue(await(() -> Settings.get("syncver", "0").equals("1")));
		assertEquals(3, Cos.readJsonArray(app, "triggers").length());
	}

	@Test
	public void wrongSecretIsRefusedAndNothingStored() {
		// The server cannot verify a request signed with this secret and answers 401, so nothing
		// checked below may change.
		start("d3Jvbmctc2VjcmV0").refreshSync();
		assertTrue(calls(server, "device/sync").get(0).contains("-> 401"));
		assertEquals("0", Settings.get("syncver", "0"));
		assertEquals(0, Cos.readJsonArray(app, "regions").length());
		assertEquals(0, monitoredRids().size());
		assertTrue(ShadowLog.getLogsForTag("ValtatecManager").stream()
				.anyMatch(log -> log.msg.equals("Error calling valtaTec API, status:401")));
	}

	@Test
	public void alreadySyncedKeepsTheStoredListsAndFloodIsDropped() {
		ValtatecManager manager = start(SECRET);
		// With the stored version equal to the server's, the server answers SYN, which carries no
		// lists, so triggers stay empty.
		Settings.set("syncver", "1");
		manager.refreshSync();
		manager.refreshSync();
		manager.refresh();
		// Only the first refresh reaches the server; the two that follow at once are dropped.
		assertEquals(1, server.calls.length());
		assertTrue(server.calls.optString(0).contains("\"SYN\""));
		assertEquals(0, Cos.readJsonArray(app, "triggers").length());
	}

	@Test
	public void newerSyncAttachesNewRegionsAndDetachesDroppedOnes() throws Exception {
		ValtatecManager manager = start(SECRET);
		manager.refreshSync();
		server.version = "2";
		server.regions = new JSONArray().put(new JSONObject().put("rid", "mall").put("uuid", UUID));
		// Time passes before the second refresh, since back-to-back refreshes are dropped as the
		// test above shows.
		sixSecondsLater(manager);
		manager.refreshSync();
		assertEquals(Arrays.asList("mall"), monitoredRids());
		assertEquals("2", Settings.get("syncver", "0"));
	}
}
