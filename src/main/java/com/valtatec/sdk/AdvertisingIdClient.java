/*
 * Reads the advertising ID and the limit-tracking flag through two raw binder transactions with
 * the advertising-ID service. getAdvertisingIdInfo binds the service, then blocks for up to ten
 * seconds on a one-slot queue that the connection callback fills from the thread delivering it.
 * Once the binder arrives, it transacts with codes 1 and 2 and unbinds. transact writes the
 * interface token and the optional argument, and hands back the reply parcel unread.
 */
package com.valtatec.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising ID from Google Play services' advertising-ID service over its binder.
 * Blocks while it waits for the service, so it must run off the main thread.
 */
public class AdvertisingIdClient {
    private static final String TAG = "AdvertisingIdClient";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /**
     * Upper bound for waiting on onServiceConnected. Past it, poll returns null and the call
     * throws.
     */
    private static final long BIND_TIMEOUT_SECONDS = 10;

    /**
     * Immutable result. The flag is true when the service's reply int was non-zero.
     */
    public static final class AdInfo {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * Throws when no advertising-ID service answers within the timeout.
     */
    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // Capacity 1 means only the first connection result is kept; an offer made while it is
        // full is dropped.
        final LinkedBlockingQueue<Object> binders = new LinkedBlockingQueue<Object>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The queue takes no null, so a service without a binder is queued as false.
                binders.offer(service != null ? service : Boolean.FALSE);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // A false return means no service matched, so nothing is bound. The method throws before
        // the try whose finally unbinds.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Advertising ID service not available");
        }
        try {
            // A null after the timeout and a queued false both fail the instanceof test below.
            Object binder = binders.poll(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!(binder instanceof IBinder)) throw new IOException("Advertising ID service did not answer");
            IBinder service = (IBinder) binder;
            String id = transact(service, 1, false).readString();
            boolean limited = transact(service, 2, true).readInt() != 0;
            Cos.logD(TAG, "Advertising ID read from service");
            return new AdInfo(id, limited);
        } finally {
            // Runs on every path after a successful bind, including timeouts and failed
            // transactions.
            context.unbindService(connection);
        }
    }

    // Call 1 is getId(), call 2 isLimitAdTrackingEnabled(boolean), which takes a true argument.
    private static Parcel transact(IBinder service, int code, boolean withArgument) throws Exception {
        // data is recycled in the finally whether or not the call throws; reply is returned to the
        // caller for reading.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // A boolean true travels as the int 1.
            if (withArgument) data.writeInt(1);
            service.transact(code, data, reply, 0);
            // Throws if the service reported an exception; otherwise leaves the parcel at the
            // returned value.
            reply.readException();
        } finally {
            data.recycle();
        }
        return reply;
    }
}
