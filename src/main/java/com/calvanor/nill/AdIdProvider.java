/*
 * Reads the advertising ID and the limit-ad-tracking flag directly from the Google Play services
 * identifier service through a raw Binder, without the client library. fetchAdInfo binds with an
 * AdIdServiceConnection, waits up to ten seconds for that connection to hand over the service's
 * IBinder through its queue, and queries it with AdIdServiceProxy. It then always unbinds, and
 * returns null on any failure.
 */
package com.calvanor.nill;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class AdIdProvider {

    public static AdIdInfo fetchAdInfo(Context context) {
        // onServiceConnected is delivered on the main thread, so blocking on the queue from the
        // main thread would wait forever.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        AdIdServiceConnection adIdServiceConnection = new AdIdServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // BIND_AUTO_CREATE starts the service if needed. A false return
        // means nothing is bound, so null is returned without unbinding.
        if (context.bindService(intent, adIdServiceConnection, Context.BIND_AUTO_CREATE)) {
            try {
                // Each connection hands out its binder once; the flag blocks a second take on the
                // same connection.
                if (adIdServiceConnection.consumed) {
                    throw new IllegalStateException("Binder already consumed");
                }
                adIdServiceConnection.consumed = true;
                // poll() waits up to ten seconds for onServiceConnected to put the binder into the
                // queue, and gives null if it does not.
                AdIdServiceProxy adIdServiceProxy = new AdIdServiceProxy(adIdServiceConnection.binders.poll(10, TimeUnit.SECONDS));
                String id = adIdServiceProxy.getId();
                boolean limitAdTracking = adIdServiceProxy.isLimitAdTrackingEnabled();
                return new AdIdInfo(id, limitAdTracking);
            } catch (Exception e) {
                // Any failure, including RemoteException or an interrupted or timed-out wait, gives
                // null; the finally block still unbinds.
                return null;
            } finally {
                context.unbindService(adIdServiceConnection);
            }
        }
        return null;
    }

    public static final class AdIdInfo {

        final String id;
        private final boolean limitAdTracking;

        AdIdInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }
    }

    /**
     * Hand-written Binder proxy: each call writes the interface token and sends a transaction
     * code, 1 for the ID and 2 for the flag. readException rethrows any error the service
     * reported, and both Parcels are always recycled.
     */
    static final class AdIdServiceProxy implements IInterface {
        private IBinder binder;

        public AdIdServiceProxy(IBinder iBinder) {
            this.binder = iBinder;
        }

        @Override
        public final IBinder asBinder() {
            return this.binder;
        }

        public final boolean isLimitAdTrackingEnabled() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                boolean limited = true;
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Argument sent with the flag query; a non-zero reply int means tracking is
                // limited.
                data.writeInt(1);
                this.binder.transact(2, data, reply, 0);
                reply.readException();
                if (reply.readInt() == 0) {
                    limited = false;
                }
                return limited;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        public final String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

    static final class AdIdServiceConnection implements ServiceConnection {
        boolean consumed = false;
        /**
         * Hands the IBinder from the binder thread callback to the thread blocked in fetchAdInfo.
         */
        final BlockingQueue<IBinder> binders = new LinkedBlockingQueue<>();

        public AdIdServiceConnection() {
        }

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                this.binders.put(iBinder);
            } catch (InterruptedException ignored) {
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
        }
    }
}
