/*
 * Checks how stored triggers act on region and beacon events: an enter trigger's notification,
 * blocktime holding a repeat back, a trigger with action none giving way, a delayed trigger
 * waiting on the server's fire answer, and the page or app event shown when a notification is
 * opened. Results are read from the notification manager and from the actions the API server kept.
 */
package com.valtatec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TriggersTest extends SdkTestBase {
	/**
	 * Every notification the app has posted, as recorded by Robolectric's shadow of the
	 * notification manager.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void enterTriggerShowsItsNotificationAndReportsToTheServer() throws Exception {
		startWithStoredLists().didEnterRegion(store());
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals("Welcome to the store", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Today's offers are waiting for you.", notification.extras.getString(Notification.EXTRA_TEXT));
		// Each trigger/action post is kept in server.actions; this finds the one for tid 1.
		assertEquals("trigger", Cos.findObjectInJsonArray(server.actions, "tid", "1").getString("event"));
	}

	@Test
	public void blocktimeHoldsARepeatedTriggerBack() {
		ValtatecManager manager = startWithStoredLists();
		manager.didEnterRegion(store());
		manager.didExitRegion(store());
		// The second entry falls inside the trigger's blocktime, so no second notification is
		// posted.
		manager.didEnterRegion(store());
		assertEquals(1, notifications().size());
	}

	@Test
	public void aTriggerThatShowsNothingLetsTheNextMatchingOneRun() throws Exception {
		// Round-tripping through its text gives a separate copy, so changing its action leaves the
		// original trigger untouched.
		JSONObject none = new JSONObject(server.triggers.getJSONObject(0).toString()).put("tid", "4");
		none.getJSONObject("action").put("type", "none");
		server.triggers = new JSONArray().put(none).put(server.triggers.get(0));
		startWithStoredLists().didEnterRegion(store());
		assertEquals(1, notifications().size());
	}

	@Test
	public void actiondelayTriggerFiresOnlyOnTheServersYes() throws Exception {
		ValtatecManager manager = startWithStoredLists();
		manager.didEnterRegion(store());
		JSONArray all = server.triggers;
		// The server answers fire only for tids still in its list, so leaving out the second
		// trigger makes it say no: the action is still posted, but no appaction is broadcast.
		server.triggers = new JSONArray().put(all.get(0)).put(all.get(2));
		range(manager, beacon("1", 0.5));
		assertNotNull(Cos.findObjectInJsonArray(server.actions, "tid", "2"));
		assertFalse(events().contains("appaction"));

		server.triggers = all;
		manager.didExitRegion(store());
		manager.didEnterRegion(store());
		range(manager, beacon("1", 0.5));
		assertEquals("checkout", event("appaction").getStringExtra("name"));
	}

	@Test
	public void openedNotificationShowsTheTriggerPageOrBroadcastsTheAppEvent() throws Exception {
		startWithStoredLists().didEnterRegion(store());
		Intent opened = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		valtatecNotification page = Robolectric.buildActivity(valtatecNotification.class, opened).setup().get();
		WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(view).getLastLoadedUrl();
		// The page URL carries the device and the tid; passing the URL as the message shows it
		// when the check fails.
		assertTrue(url, url.startsWith("https://example.com/offers?device=") && url.endsWith("&tid=1"));
		assertTrue(await(() -> server.actions.length() == 2));
		assertEquals("page", server.actions.getJSONObject(1).getString("event"));

		// An intent naming trigger 3 directly, as if its notification had been opened.
		Intent appEvent = new Intent(app, valtatecNotification.class).putExtra("cosnot.id", "3");
		valtatecNotification event = Robolectric.buildActivity(valtatecNotification.class, appEvent).setup().get();
		assertEquals("survey", event("appevent").getStringExtra("message"));
		assertTrue(event.isFinishing());
	}
}
