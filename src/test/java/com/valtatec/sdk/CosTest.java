/*
 * Robolectric tests of the Cos helpers: map building, distance buckets, colour luminance and alert
 * dialogs, then JSON list search, removal, merging and file storage. The proximity helper replaces
 * AltBeacon's global distance calculator, so each call decides the exact distance the SDK sees.
 */
package com.valtatec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;

import java.util.HashMap;

import org.altbeacon.beacon.Beacon;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CosTest {
	/**
	 * The calculator ignores power and RSSI and returns the given distance. It stays installed
	 * until the next call replaces it.
	 */
	private static String proximity(double metres) {
		Beacon.setDistanceCalculator((txPower, rssi) -> metres);
		return Cos.getBeaconProximity(new Beacon.Builder().setId1(SdkTestBase.UUID).setId2("1").setId3("2").build());
	}

	@Test
	public void appHelpersBuildMapsBucketDistancesAndShowAlerts() {
		// Keys and values alternate. The later value for a repeated key wins, and a null value is
		// stored, giving two entries.
		HashMap<String, String> map = Cos.buildHashMap("name", "Ann", "city", null, "name", "Bob");
		assertEquals(2, map.size());
		assertEquals("Bob", map.get("name"));
		assertNull(map.get("city"));
		// An odd argument count and a null key are both rejected.
		assertThrows(IllegalArgumentException.class, () -> Cos.buildHashMap("name"));
		assertThrows(IllegalArgumentException.class, () -> Cos.buildHashMap(null, "Ann"));

		// Bucket edges as asserted: under 0.7 m is immediate, 0.7 m is near, 4 m is far, and both
		// 200 m and a negative distance are unknown.
		assertEquals("immediate", proximity(0.69));
		assertEquals("near", proximity(0.7));
		assertEquals("far", proximity(4.0));
		assertEquals("unknown", proximity(200.0));
		assertEquals("unknown", proximity(-1.0));

		// All three colours agree with (max + min) / 2 over 255, e.g. (204 + 51) / 510 = 0.5.
		assertEquals(0.5f, Cos.getColorLuminance(Color.RED), 0.001f);
		assertEquals(0.5f, Cos.getColorLuminance(Color.rgb(204, 204, 51)), 0.001f);
		assertEquals(0.5f, Cos.getColorLuminance(Color.rgb(51, 102, 204)), 0.001f);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Cos.showAlert(activity, "Offer", "Ten percent off");
		ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Offer", alert.getTitle());
		assertEquals("Ten percent off", alert.getMessage());
	}

	@Test
	public void jsonListHelpersMatchOnlyWhatTheySearchFor() throws Exception {
		// The list holds a bare string, a numeric rid 7, two objects sharing n 1, and one object
		// without rid.
		JSONArray list = new JSONArray("[\"text\", {\"rid\": 7}, {\"rid\": \"a\", \"n\": 1}, {\"rid\": \"b\", \"n\": 1}, {\"n\": 2}]");
		assertEquals(1, Cos.findObjectInJsonArray(list, "rid", "a").getInt("n"));
		// The number 7 is not found by the string 7.
		assertNull(Cos.findObjectInJsonArray(list, "rid", "7"));
		// The first entry holding all of the template's pairs is returned, so n 1 alone finds a,
		// while adding rid b finds b.
		assertEquals("a", Cos.findJsonObjectInJsonArray(list, new JSONObject("{\"n\": 1}")).getString("rid"));
		assertEquals("b", Cos.findJsonObjectInJsonArray(list, new JSONObject("{\"rid\": \"b\", \"n\": 1}")).getString("rid"));
		// Entries that are no object or lack the key are dropped as well.
		assertEquals("[{\"rid\":7},{\"rid\":\"b\",\"n\":1}]", Cos.removeObjectFromJsonArray(list, "rid", "a").toString());
		// Removal returns a new array and leaves the source unchanged: the next line still finds
		// the string at index 0 and removes it, leaving the rid-7 object first.
		assertEquals("[{\"n\":2}]", Cos.removeJsonObjectFromJsonArray(list, new JSONObject("{\"n\": 1}")).toString());
		assertEquals("{\"rid\":7}", Cos.removeAtIndex(list, 0).get(0).toString());
		// An index past the end, 5 in a five-entry list, leaves the length as it was.
		assertEquals(5, Cos.removeAtIndex(list, 5).length());
		// The second object's pairs are written over the first, so n becomes 3 while rid stays.
		assertEquals("{\"rid\":\"b\",\"n\":3}", Cos.addJsonObjects(new JSONObject("{\"rid\": \"b\", \"n\": 1}"), new JSONObject("{\"n\": 3}")).toString());

		// Round trip through app storage. A name never written reads back as an empty array, not
		// null.
		Cos.writeJsonArray(RuntimeEnvironment.getApplication(), "list", list);
		assertEquals(list.toString(), Cos.readJsonArray(RuntimeEnvironment.getApplication(), "list").toString());
		assertEquals(0, Cos.readJsonArray(RuntimeEnvironment.getApplication(), "missing").length());
	}
}
