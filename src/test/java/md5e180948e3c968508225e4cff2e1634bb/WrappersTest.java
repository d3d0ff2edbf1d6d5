/*
 * Builds each wrapper class under Robolectric and reads the monodroid log lines that
 * TypeManager.Activate writes, checking that every constructor activates its peer with the right
 * class, signature and argument count. Screens must reach resumed, also after an activity result,
 * and adapters and web view clients must answer their calls.
 */
package md5e180948e3c968508225e4cff2e1634bb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WrappersTest {
	private static final String MONO_ACTIVITY = "Android.App.Activity, Mono.Android";

	/**
	 * Returns the first monodroid line starting with the activation of the given type, or null
	 * when it was never activated; a nested type is written with a plus sign, as in
	 * SocialMediaActivity+WebClient.
	 */
	private static String activation(String managedType) {
		String prefix = "Activate CMSApp." + managedType + ", ";
		return ShadowLog.getLogsForTag("monodroid").stream().map(l -> l.msg).filter(m -> m.startsWith(prefix))
				.findFirst().orElse(null);
	}

	@Test
	public void everyScreenActivatesItsPeerAndReachesResumed() {
		Class<?>[] screens = { OnlineAfsprakenActivity.class, PollActivity.class, SchoolGesprekActivity.class,
				ShareActivity.class, SignatureActivity.class, SocialLoginActivity.class, SocialMediaActivity.class,
				SwimSyxLoginActivity.class };
		for (Class<?> screen : screens) {
			// setup() runs create, start and resume, so each wrapper's constructor and lifecycle
			// methods have run before the checks.
			Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
			assertTrue(screen.getSimpleName(), activity.isResumed());
			// A screen built by Robolectric uses its no-argument constructor, so the line names
			// the Java class being created and zero arguments.
			assertTrue(activation(screen.getSimpleName()).contains(" for " + screen.getName() + ", 0 argument(s)"));
		}
		// A base type only activates when it is itself the created class.
		assertNull(activation("BaseActivityV2"));

		SocialLoginActivity login = Robolectric.buildActivity(SocialLoginActivity.class).setup().get();
		Intent request = new Intent(Intent.ACTION_VIEW);
		login.startActivityForResult(request, 7);
		// Delivers the result for request code 7 through the shadow, as the system would on
		// return.
		shadowOf(login).receiveResult(request, Activity.RESULT_OK, new Intent());
		assertTrue(login.isResumed());
	}

	@Test
	public void adapterForwardsItsCallsToThePeer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MoreListAdapter adapter = new MoreListAdapter(activity);
		// The constructor taking an activity passes it on, so the signature names the Android
		// Activity type and the count is one.
		assertTrue(activation("MoreListAdapter").contains(" with (" + MONO_ACTIVITY));
		assertTrue(activation("MoreListAdapter").endsWith("1 argument(s)"));
		// The stand-in peer only calls BaseAdapter, whose adapter methods are abstract.
		assertEquals(0, adapter.getCount());
		assertNull(adapter.getItem(0));
		assertEquals(0L, adapter.getItemId(0));
		assertNull(adapter.getView(0, null, null));
		assertEquals(0, new OptionsAdapter().getCount());
		assertEquals(0, new SchoolListAdapter().getCount());
	}

	@Test
	public void webViewClientsForwardTheirCalls() {
		Context context = RuntimeEnvironment.getApplication();
		WebView view = new WebView(context);
		SocialMediaActivity_WebClient client = new SocialMediaActivity_WebClient(context);
		assertTrue(activation("SocialMediaActivity+WebClient").endsWith("1 argument(s)"));
		assertFalse(client.shouldOverrideUrlLoading(view, "https://example.org/"));

		// The second argument is a string, which shows up in the activation's signature.
		new OnlineAfsprakenActivity_WebBrowserClient(context, "/images").onPageFinished(view, "https://example.org/");
		assertTrue(activation("OnlineAfsprakenActivity+WebBrowserClient").contains("System.String"));
	}
}
