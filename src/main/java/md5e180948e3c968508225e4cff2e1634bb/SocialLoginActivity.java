/*
 * Activity extending BaseActivityV2 whose creation and activity-result handling run in managed
 * code. Loading the class registers n_onCreate and n_onActivityResult, and the constructor
 * activates the managed peer for an exact SocialLoginActivity. The two overrides forward their
 * arguments to the native methods.
 */
package md5e180948e3c968508225e4cff2e1634bb;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class SocialLoginActivity extends BaseActivityV2 implements IGCUserPeer {
	public static final String __md_methods;
	private ArrayList refList;

	// Registers the managed implementations of the native methods below
	static {
		// The order here differs from the native declarations below. Each entry is identified by
		// its own name and JNI signature, such as (IILandroid/content/Intent;)V for two ints and
		// an Intent returning nothing.
		__md_methods = "n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\nn_onActivityResult:(IILandroid/content/Intent;)V:GetOnActivityResult_IILandroid_content_Intent_Handler\n";
		mono.android.Runtime.register("CMSApp.SocialLoginActivity, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
				SocialLoginActivity.class, __md_methods);
	}

	public SocialLoginActivity() {
		if (getClass() == SocialLoginActivity.class) {
			TypeManager.Activate("CMSApp.SocialLoginActivity, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
					"", this, new Object[0]);
		}
	}

	/**
	 * Activity onCreate method
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		n_onCreate(savedInstanceState);
	}

	/**
	 * Activity onActivityResult method
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode and resultCode reach the native side unchanged, and data may be null when
		// the finished activity returned no intent.
		n_onActivityResult(requestCode, resultCode, data);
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

	private native void n_onActivityResult(int p0, int p1, Intent p2);

	private native void n_onCreate(Bundle p0);
}
