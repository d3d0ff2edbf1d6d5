/*
 * A plain stand-in for Google Play services' advertising-ID service, for runs and tests without
 * Google Play services: the binder that the service hands out. The host's part, registering it for
 * the service's intent, is done by the run (with Robolectric).
 */
package com.google.android.gms.ads.identifier;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public class AdvertisingIdService extends Binder {
	private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	/** Made at start; limited ad tracking is off. */
	public final String id = UUID.randomUUID().toString();

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code != 1 && code != 2) return super.onTransact(code, data, reply, flags);
		data.enforceInterface(DESCRIPTOR);
		reply.writeNoException();
		if (code == 1) reply.writeString(id);
		else reply.writeInt(0);
		return true;
	}
}
