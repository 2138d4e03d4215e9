// Stand-in for Cafe Bazaar's billing service, signing with its own RSA key; unpaid unless a test sets paid.
package com.farsitel.bazaar;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.UUID;

public class BillingService extends IInAppBillingService.Stub {
	public boolean paid;
	public final String publicKey;
	final Context context;
	final Signature signer = Signature.getInstance("SHA1withRSA");
	final ArrayList<String> tokens = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();

	public BillingService(Context context) throws Exception {
		this.context = context;
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		signer.initSign(keys.getPrivate());
		publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws Exception {
		Intent screen = new Intent();
		if (paid) {
			String token = UUID.randomUUID().toString();
			String purchase = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
			signer.update(purchase.getBytes());
			String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
			signatures.add(signature);
			tokens.add(token);
			data.add(purchase);
			screen.putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", signature);
		}
		// Unlike the real billing service, this bundle lacks RESPONSE_CODE, and apiVersion,
		// packageName, type and developerPayload are ignored.
		Bundle buy = new Bundle();
		buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return buy;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Unlike the real service, no RESPONSE_CODE or item list is returned, and type and
		// continuationToken are ignored.
		Bundle purchases = new Bundle();
		purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		purchases.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return purchases;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		int i = tokens.indexOf(purchaseToken);
		if (i >= 0) {
			tokens.remove(i);
			data.remove(i);
			signatures.remove(i);
		}
		return i < 0 ? 8 : 0;
	}
}
