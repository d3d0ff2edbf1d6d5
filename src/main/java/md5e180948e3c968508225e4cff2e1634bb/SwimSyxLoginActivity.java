/*
 * Login activity extending GymLoginActivity whose onCreate is carried out in managed code. The
 * static block registers n_onCreate, and the constructor activates the managed peer for an exact
 * instance of this class. onCreate forwards the bundle without calling the superclass version on
 * the Java side.
 */
package md5e180948e3c968508225e4cff2e1634bb;

import android.os.Bundle;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

/**
 * SwimSyx Login Activity
 */
public class SwimSyxLoginActivity extends GymLoginActivity implements IGCUserPeer {
	public static final String __md_methods;
	private ArrayList refList;

	// Registers the managed implementations of the native methods below
	static {
		__md_methods = "n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n";
		mono.android.Runtime.register("CMSApp.SwimSyxLoginActivity, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
				SwimSyxLoginActivity.class, __md_methods);
	}

	public SwimSyxLoginActivity() {
		if (getClass() == SwimSyxLoginActivity.class) {
			TypeManager.Activate("CMSApp.SwimSyxLoginActivity, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
					"", this, new Object[0]);
		}
	}

	/**
	 * onCreate activity method
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Because this override replaces GymLoginActivity's onCreate, any setup there runs only if
		// the native handler invokes it.
		n_onCreate(savedInstanceState);
	}

	@Override
	public void monodroidAddReference(Object obj) {
		if (refList == null) {
			refList = new ArrayList<>();
		}
		refList.add(obj);
	}

	@Override
	public void monodroidClearReferences() {
		if (refList != null) {
			refList.clear();
		}
	}

	private native void n_onCreate(Bundle p0);
}
