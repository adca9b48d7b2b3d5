/*
 * Declares a store's four in-app billing calls and the client that makes them over a binder.
 * Stub.asInterface returns the in-process object when the binder has one, and otherwise a Proxy.
 * Each Proxy call writes the shared header and then its own arguments, transacts with its fixed
 * code, and skips the reply's exception header. It then reads either a bare int or a flagged
 * Bundle, and every Parcel it obtains is recycled on each path.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Client side of the store's in-app billing service, which another app serves over a binder
public interface IInAppBillingService {
    // consume a purchase by its token; answers the store's response code
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    // details of the skus listed under ITEM_ID_LIST
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    // the BUY_INTENT for the store's buy screen
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    // the purchases owned, of one type
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    class Stub {
        /**
         * Written first in every request, so the serving side must check the same string, as
         * BillingStore does with enforceInterface.
         */
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        /**
         * Codes start one past FIRST_CALL_TRANSACTION, and a service must map them the same way;
         * BillingStore maps offsets 1 to 4 to details, buy intent, purchases and consume.
         */
        static final int SKU_DETAILS = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int CONSUME = IBinder.FIRST_CALL_TRANSACTION + 4;

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) return null;
            // queryLocalInterface finds an object in this same process, which is then used
            // directly with no parceling.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) return (IInAppBillingService) local;
            return new Proxy(binder);
        }

        private static class Proxy implements IInAppBillingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                // Consume answers a bare int rather than a flagged Bundle, so the reply is read
                // and recycled here instead of in readBundle.
                Parcel data = request(apiVersion, packageName);
                data.writeString(purchaseToken);
                Parcel reply = send(CONSUME, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
                Parcel data = request(apiVersion, packageName);
                data.writeString(type);
                writeBundle(data, skusBundle);
                return readBundle(send(SKU_DETAILS, data));
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
                Parcel data = request(apiVersion, packageName);
                data.writeString(sku);
                data.writeString(type);
                data.writeString(developerPayload);
                return readBundle(send(BUY_INTENT, data));
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
                Parcel data = request(apiVersion, packageName);
                data.writeString(type);
                data.writeString(continuationToken);
                return readBundle(send(PURCHASES, data));
            }

            /**
             * Writes the header that all four calls share; each caller appends its own arguments
             * after it, and send() recycles the Parcel whatever happens.
             */
            private static Parcel request(int apiVersion, String packageName) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                return data;
            }

            // sends the call and hands back the reply, past its exception header
            private Parcel send(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    // readException rethrows any exception the service wrote, so only a reply that
                    // began with writeNoException is returned, and the caller must recycle it.
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    // On failure the caller never receives the reply, so it is recycled here.
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private static void writeBundle(Parcel data, Bundle bundle) {
                // A 0 or 1 flag says whether a Bundle follows, the same form readBundle reads
                // back; for example, a null skusBundle goes out as the single int 0.
                if (bundle == null) {
                    data.writeInt(0);
                } else {
                    data.writeInt(1);
                    bundle.writeToParcel(data, 0);
                }
            }

            private static Bundle readBundle(Parcel reply) {
                try {
                    // A zero flag gives null, and the reply is recycled either way, so nothing may
                    // read it after this call.
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
