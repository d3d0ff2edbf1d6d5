/*
 * WebView client whose page-finished callback runs in managed code. The static block registers
 * n_onPageFinished, and the constructors activate the managed peer with either no arguments or a
 * context and a path string. onPageFinished hands the view and URL straight to the native method,
 * while other WebViewClient callbacks keep their default Android behaviour.
 */
package md5e180948e3c968508225e4cff2e1634bb;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class OnlineAfsprakenActivity_WebBrowserClient extends WebViewClient implements IGCUserPeer {
	public static final String __md_methods;
	private ArrayList refList;

	// Registers the managed implementations of the native methods below
	static {
		__md_methods = "n_onPageFinished:(Landroid/webkit/WebView;Ljava/lang/String;)V:GetOnPageFinished_Landroid_webkit_WebView_Ljava_lang_String_Handler\n";
		mono.android.Runtime.register("CMSApp.OnlineAfsprakenActivity+WebBrowserClient, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
				OnlineAfsprakenActivity_WebBrowserClient.class, __md_methods);
	}

	public OnlineAfsprakenActivity_WebBrowserClient() {
		if (getClass() == OnlineAfsprakenActivity_WebBrowserClient.class) {
			TypeManager.Activate("CMSApp.OnlineAfsprakenActivity+WebBrowserClient, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
					"", this, new Object[0]);
		}
	}

	public OnlineAfsprakenActivity_WebBrowserClient(Context context, String imagePath) {
		if (getClass() == OnlineAfsprakenActivity_WebBrowserClient.class) {
			// Both argument types are listed in one colon-separated string in the same order as
			// the Object array, so the two must change together.
			TypeManager.Activate("CMSApp.OnlineAfsprakenActivity+WebBrowserClient, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
					"Android.Content.Context, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=84e04ff9cfb79065:System.String, mscorlib, Version=2.0.5.0, Culture=neutral, PublicKeyToken=7cec85d7bea7798e",
					this, new Object[] { context, imagePath });
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// No super call is made before forwarding, so all page-finished handling lives in the
		// native method.
		n_onPageFinished(view, url);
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

	private native void n_onPageFinished(WebView p0, String p1);
}
