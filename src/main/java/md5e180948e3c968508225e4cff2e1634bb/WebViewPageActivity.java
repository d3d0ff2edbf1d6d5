/*
 * Java peer for the Mono runtime of the managed WebViewPageActivity type. The class registers
 * itself on load with an empty method table. The constructor activates the managed object when no
 * subclass is being built. monodroidAddReference appends to a list made on first use, and
 * monodroidClearReferences empties it if it exists.
 */
package md5e180948e3c968508225e4cff2e1634bb;

import android.app.Activity;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class WebViewPageActivity extends Activity implements IGCUserPeer {
	public static final String __md_methods;
	private ArrayList refList;

	// Registers the managed type; it overrides no callback, so its method table is empty.
	static {
		__md_methods = "";
		mono.android.Runtime.register("CMSApp.WebViewPageActivity, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
				WebViewPageActivity.class, __md_methods);
	}

	public WebViewPageActivity() {
		if (getClass() == WebViewPageActivity.class) {
			TypeManager.Activate("CMSApp.WebViewPageActivity, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
					"", this, new Object[0]);
		}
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
}
