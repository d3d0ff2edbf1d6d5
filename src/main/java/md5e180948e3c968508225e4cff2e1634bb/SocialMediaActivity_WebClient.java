/*
 * WebView client whose URL-loading decision is made in managed code. Loading the class registers
 * n_shouldOverrideUrlLoading, and the constructors activate the managed peer with no arguments or
 * with a context. shouldOverrideUrlLoading returns the native boolean as it is.
 */
package md5e180948e3c968508225e4cff2e1634bb;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class SocialMediaActivity_WebClient extends WebViewClient implements IGCUserPeer {
	public static final String __md_methods;
	private ArrayList refList;

	// Registers the managed implementations of the native methods below
	static {
		__md_methods = "n_shouldOverrideUrlLoading:(Landroid/webkit/WebView;Ljava/lang/String;)Z:GetShouldOverrideUrlLoading_Landroid_webkit_WebView_Ljava_lang_String_Handler\n";
		mono.android.Runtime.register("CMSApp.SocialMediaActivity+WebClient, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
				SocialMediaActivity_WebClient.class, __md_methods);
	}

	public SocialMediaActivity_WebClient() {
		if (getClass() == SocialMediaActivity_WebClient.class) {
			TypeManager.Activate("CMSApp.SocialMediaActivity+WebClient, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
					"", this, new Object[0]);
		}
	}

	public SocialMediaActivity_WebClient(Context context) {
		if (getClass() == SocialMediaActivity_WebClient.class) {
			// The single argument type named here matches the one-element argument array that
			// follows.
			TypeManager.Activate("CMSApp.SocialMediaActivity+WebClient, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
					"Android.Content.Context, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=84e04ff9cfb79065",
					this, new Object[] { context });
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Under the WebViewClient contract, returning true stops the WebView from loading the URL
		// itself and false lets it load normally; the choice rests entirely with the native
		// method.
		return n_shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void monodroidAddReference(Object obj) {
		// Created lazily, so the list only grows until it is cleared.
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

	private native boolean n_shouldOverrideUrlLoading(WebView p0, String p1);
}
