// Stand-in for the interface generated from Bazaar's billing AIDL file.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public interface IInAppBillingService {
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws Exception;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	int consumePurchase(int apiVersion, String packageName, String purchaseToken);

	abstract class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder binder) {
			// Casts directly; a generated AIDL stub wraps a remote binder in a proxy.
			return (IInAppBillingService) binder;
		}
	}
}
