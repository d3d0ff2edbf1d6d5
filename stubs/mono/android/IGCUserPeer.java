/*
 * Stand-in for the Xamarin.Android runtime (mono.android), so that the app's Java callable
 * wrappers build and run without Xamarin.
 */
package mono.android;

/**
 * A Java peer of a managed object: the runtime hands it the objects it must keep reachable.
 */
public interface IGCUserPeer {
	void monodroidAddReference(Object obj);

	void monodroidClearReferences();
}
