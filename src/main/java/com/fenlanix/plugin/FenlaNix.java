/*
 * Runs one Bazaar in-app billing action per launch, chosen by the Function extra, and reports the
 * outcome through PurchasePlugin's static callbacks. onCreate reads the extras and binds to the
 * Bazaar billing service. onServiceConnected then either starts the buy screen, whose result
 * arrives in onActivityResult, or reads the owned purchases to consume one or to list them. A
 * purchase is used only after its signature checks out against the RSA public key passed in
 * Base64. The activity finishes once a result is reported, and onDestroy unbinds the service.
 */
package com.fenlanix.plugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

public class FenlaNix extends Activity implements ServiceConnection {
	/**
	 * 1 means buy and 2 means consume; any other value, including the default 0 when the extra is
	 * missing, means query.
	 */
	int function;
	String sku;
	String base64;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		function = getIntent().getIntExtra("Function", 0);
		sku = getIntent().getStringExtra("Sku");
		base64 = getIntent().getStringExtra("Base64");
		// A false return means the service could not be bound, so the error is reported and the
		// activity closes without waiting for a connection.
		if (!bindService(new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar"), this, BIND_AUTO_CREATE)) {
			PurchasePlugin.OnNoBazarError();
			finish();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
		try {
			if (function == 1) {
				PendingIntent buyIntent = service.getBuyIntent(3, getPackageName(), sku, "inapp", "").getParcelable("BUY_INTENT");
				startIntentSenderForResult(buyIntent.getIntentSender(), 1, new Intent(), 0, 0, 0);
				// Returns without finish so the activity stays alive for onActivityResult.
				return;
			}
			// The data and signature lists are parallel, so index i of each describes the same
			// purchase.
			Bundle owned = service.getPurchases(3, getPackageName(), "inapp", null);
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			ArrayList<String> skus = new ArrayList<>();
			// The token stays empty unless a verified purchase has the asked SKU; if several
			// match, the last one wins.
			String token = "";
			for (int i = 0; i < data.size(); i++) {
				if (verified(data.get(i), signatures.get(i))) {
					JSONObject purchase = new JSONObject(data.get(i));
					String productId = purchase.getString("productId");
					skus.add(productId);
					if (productId.equals(sku)) {
						token = purchase.getString("purchaseToken");
					}
				}
			}
			if (function == 2) {
				// Consuming an empty token makes the service return a nonzero code, so the consume
				// is reported as failed.
				PurchasePlugin.SendMessageToUnityForConsume(service.consumePurchase(3, getPackageName(), token) == 0, sku, token);
			} else {
				PurchasePlugin.SendMessageToUnityForSKUList(TextUtils.join(",", skus));
				if (!token.isEmpty()) {
					PurchasePlugin.SendMessageToUnityForBuy(true, sku, token);
				}
			}
		} catch (Exception e) {
			// JSON, signature and missing-list errors all end here, and failed picks the callback
			// from function.
			failed(e);
		}
		finish();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			String purchase = data.getStringExtra("INAPP_PURCHASE_DATA");
			// When resultCode is not RESULT_OK, the || skips verification; a null data intent
			// throws at the line above and is caught the same way.
			if (resultCode != RESULT_OK || !verified(purchase, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
				throw new Exception("Unverified");
			}
			PurchasePlugin.SendMessageToUnityForBuy(true, sku, new JSONObject(purchase).getString("purchaseToken"));
		} catch (Exception e) {
			failed(e);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		unbindService(this);
		super.onDestroy();
	}

	void failed(Exception e) {
		if (function == 1) {
			PurchasePlugin.SendMessageToUnityForBuy(false, sku, "");
		} else if (function == 2) {
			PurchasePlugin.SendMessageToUnityForConsume(false, sku, "");
		} else {
			PurchasePlugin.SendMessageToUnityOnError(e.toString());
		}
	}

	/**
	 * The key is decoded again on each call. A wrong signature gives false, while malformed Base64
	 * or key bytes throw instead.
	 */
	boolean verified(String data, String signature) throws Exception {
		Signature check = Signature.getInstance("SHA1withRSA");
		check.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT))));
		check.update(data.getBytes());
		return check.verify(Base64.decode(signature, Base64.DEFAULT));
	}
}
