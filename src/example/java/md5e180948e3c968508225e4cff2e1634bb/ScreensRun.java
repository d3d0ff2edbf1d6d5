package md5e180948e3c968508225e4cff2e1634bb;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts each of the app's screens under Robolectric (create, start, resume), with the Xamarin
 * runtime stand-in in stubs/, and prints what happened. Run: mvn -q test -Dtest=ScreensRun
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensRun {
	@Test
	public void startEveryScreen() {
		// Sends android.util.Log output to stdout, so the screens' logs appear in the run.
		ShadowLog.stream = System.out;
		Class<?>[] screens = { OnlineAfsprakenActivity.class, PollActivity.class, SchoolGesprekActivity.class,
				ShareActivity.class, SignatureActivity.class, SocialLoginActivity.class, SocialMediaActivity.class,
				SwimSyxLoginActivity.class };
		for (Class<?> screen : screens) {
			// A screen that throws in any of these callbacks fails the test, and the screens after
			// it are not started.
			Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).create().start().resume().get();
			System.out.println(screen.getSimpleName() + ": created, started, resumed=" + activity.isResumed());
		}
	}
}
