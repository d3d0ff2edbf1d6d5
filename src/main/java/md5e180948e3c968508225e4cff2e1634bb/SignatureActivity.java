/*
 * Activity extending BaseActivityV2 whose onCreate is handled in managed code. The static block
 * registers n_onCreate with the Mono runtime, and the constructor activates the managed peer for
 * an exact SignatureActivity. onCreate forwards the saved state to the native method.
 */
package md5e180948e3c968508225e4cff2e1634bb;

import android.os.Bundle;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

/**
 * SignatureActivity
 */
public class SignatureActivity extends BaseActivityV2 implements IGCUserPeer {
	public static final String __md_methods;
	private ArrayList refList;

	// Registers the managed implementations of the native methods below
	static {
		__md_methods = "n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n";
		mono.android.Runtime.register("CMSApp.SignatureActivity, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
				SignatureActivity.class, __md_methods);
	}

	public SignatureActivity() {
		if (getClass() == SignatureActivity.class) {
			// The empty signature string pairs with the empty argument array, so no constructor
			// arguments are passed to the managed side.
			TypeManager.Activate("CMSApp.SignatureActivity, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
					"", this, new Object[0]);
		}
	}

	/**
	 * Activity's onCreate method
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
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
