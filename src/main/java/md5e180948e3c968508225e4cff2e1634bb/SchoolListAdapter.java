/*
 * Adapter whose count, items, ids and row views are all computed in managed code. The static block
 * registers four native methods with the Mono runtime, and the constructor activates the managed
 * peer for an exact SchoolListAdapter. The four BaseAdapter overrides forward their arguments and
 * return the native results unchanged.
 */
package md5e180948e3c968508225e4cff2e1634bb;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

/**
 * Adapter class for School List
 */
public class SchoolListAdapter extends BaseAdapter implements IGCUserPeer {
	public static final String __md_methods;
	private ArrayList refList;

	// Registers the managed implementations of the native methods below
	static {
		__md_methods = "n_getCount:()I:GetGetCountHandler\nn_getItem:(I)Ljava/lang/Object;:GetGetItem_IHandler\nn_getItemId:(I)J:GetGetItemId_IHandler\nn_getView:(ILandroid/view/View;Landroid/view/ViewGroup;)Landroid/view/View;:GetGetView_ILandroid_view_View_Landroid_view_ViewGroup_Handler\n";
		mono.android.Runtime.register("CMSApp.SchoolListAdapter, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
				SchoolListAdapter.class, __md_methods);
	}

	public SchoolListAdapter() {
		if (getClass() == SchoolListAdapter.class) {
			TypeManager.Activate("CMSApp.SchoolListAdapter, default_android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
					"", this, new Object[0]);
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
		// The id is produced natively; nothing here derives it from the position.
		return n_getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView may be null or a recycled row from the same list, and it is passed on
		// untouched so the native code can reuse it.
		return n_getView(position, convertView, parent);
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

	private native int n_getCount();

	private native Object n_getItem(int p0);

	private native long n_getItemId(int p0);

	private native View n_getView(int p0, View p1, ViewGroup p2);
}
