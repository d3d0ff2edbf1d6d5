/*
 * Stand-in for the Xamarin.Android runtime (mono.android), so that the app's Java callable
 * wrappers build and run without Xamarin.
 */
package mono.android;

import android.util.Log;

public class TypeManager {
	/**
	 * Xamarin creates the managed peer of the instance here; the stand-in has no managed code and
	 * only logs the activation.
	 */
	public static void Activate(String typeName, String signature, Object instance, Object[] args) {
		Log.i("monodroid", "Activate " + typeName + " for " + instance.getClass().getName()
				+ (signature.isEmpty() ? "" : " with (" + signature + ")") + ", " + args.length + " argument(s)");
	}
}
