/*
 * Backs an Android list adapter with managed Mono code. Loading the class registers its four
 * adapter callbacks with the Mono runtime, and each constructor activates the matching managed
 * object for a plain instance. getCount, getItem, getItemId and getView then forward to native
 * methods bound by that registration. The refList field holds Java-side strong references that the
 * runtime adds and clears through the IGCUserPeer methods.
 */
package md5e180948e3c968508225e4cff2e1634bb;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

/**
 * Adapter Class for More List
 */
public class MoreListAdapter extends BaseAdapter implements IGCUserPeer {
	/**
	 * Each newline-terminated entry names a native method declared below with its JNI signature
	 * and handler, so the two must be kept in step when a callback is added or removed.
	 */
	public static final String __md_methods;
	private ArrayList refList;

	// Registers the managed implementations of the native methods below
	static {
		__md_methods = "n_getCount:()I:GetGetCountHandler\nn_getItem:(I)Ljava/lang/Object;:GetGetItem_IHandler\nn_getItemId:(I)J:GetGetItemId_IHandler\nn_getView:(ILandroid/view/View;Landroid/view/ViewGroup;)Landroid/view/View;:GetGetView_ILandroid_view_View_Landroid_view_ViewGroup_Handler\n";
		mono.android.Runtime.register("CMSApp.MoreListAdapter, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
				MoreListAdapter.class, __md_methods);
	}

	public MoreListAdapter() {
		// The exact-class test means a Java subclass instance skips this activation; only a plain
		// MoreListAdapter activates the managed type here.
		if (getClass() == MoreListAdapter.class) {
			TypeManager.Activate("CMSApp.MoreListAdapter, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
					"", this, new Object[0]);
		}
	}

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            Activity
	 */
	public MoreListAdapter(Activity activity) {
		// Passes the activity as the single constructor argument, with its managed type named in
		// the second string; the Java superclass receives no copy of it.
		if (getClass() == MoreListAdapter.class) {
			TypeManager.Activate("CMSApp.MoreListAdapter, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
					"Android.App.Activity, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=84e04ff9cfb79065",
					this, new Object[] { activity });
		}
	}

	@Override
	public int getCount() {
		return n_getCount();
	}

	@Override
	public Object getItem(int position) {
		return n_getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return n_getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return n_getView(position, convertView, parent);
	}

	@Override
	public void monodroidAddReference(Object obj) {
		// Created on first use, so an instance that never receives a reference carries no list;
		// duplicate and null objects are kept as given.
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

	private native int n_getCount();

	private native Object n_getItem(int p0);

	private native long n_getItemId(int p0);

	private native View n_getView(int p0, View p1, ViewGroup p2);
}
