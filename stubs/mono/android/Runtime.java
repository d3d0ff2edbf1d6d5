/*
 * Stand-in for the Xamarin.Android runtime (mono.android), so that the app's Java callable
 * wrappers build and run without Xamarin. Its native side is runtime.c beside this file.
 */
package mono.android;

public class Runtime {
	static {
		System.loadLibrary("monodroid");
	}

	/**
	 * Binds each "name:signature:handler" line of methods to the native method of type with that
	 * name and signature; a line that names no such method throws NoSuchMethodError.
	 */
	public static native void register(String managedType, Class<?> type, String methods);
}
