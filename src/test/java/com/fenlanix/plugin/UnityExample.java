/*
 * Shared setup and helpers for the plugin tests, plus a play test that runs every plugin call once
 * and prints what each one produced. startDevice installs the Bazaar package, routes the billing
 * bind intent to a new BillingService and starts PurchasePlugin. purchase and query call the
 * plugin and then openFenlaNix. openFenlaNix launches FenlaNix from the intent the plugin started
 * and, if a buy screen opened, feeds it back as a RESULT_OK result.
 */
package com.fenlanix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.farsitel.bazaar.BillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/**
	 * This static state is shared with PurchasePluginTest through its static import and is
	 * replaced by each startDevice call.
	 */
	static Application device;
	static BillingService bazaar;

	static void startDevice() throws Exception {
		device = RuntimeEnvironment.getApplication();
		shadowOf(device.getPackageManager()).addPackage("com.farsitel.bazaar");
		bazaar = new BillingService(device);
		Intent bind = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar");
		shadowOf(device).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.farsitel.bazaar", ""), bazaar);
		Robolectric.buildActivity(PurchasePlugin.class).setup();
		// Cleared after PurchasePlugin starts, so messages sent during its setup are dropped.
		UnityPlayer.messages.clear();
	}

	static Intent started() {
		return shadowOf(device).getNextStartedActivity();
	}

	static void openFenlaNix() {
		FenlaNix fenlaNix = Robolectric.buildActivity(FenlaNix.class, started()).setup().get();
		// This is the buy screen FenlaNix launched; it is null for consume and query.
		Intent screen = started();
		if (screen != null) {
			// The screen holds purchase data only when bazaar is paid; otherwise the data is null,
			// verification throws, and the buy is reported as failed.
			shadowOf(fenlaNix).callOnActivityResult(shadowOf(fenlaNix).getLastIntentSenderRequest().requestCode, FenlaNix.RESULT_OK, screen);
		}
	}

	static void purchase(String sku, boolean consume) {
		PurchasePlugin.OpenActivityForPurchase("Shop", "OnBuy", "OnBuyFail", "OnConsume", "OnConsumeFail", sku, bazaar.publicKey, consume);
		openFenlaNix();
	}

	static void query(String sku) {
		PurchasePlugin.QueryInventoryInfo("Shop", "OnBuy", "OnList", sku, bazaar.publicKey);
		openFenlaNix();
	}

	@Test
	public void play() throws Exception {
		startDevice();
		// The SKU comes from the sku system property, or coins100 when it is not set.
		String sku = System.getProperty("sku", "coins100"), pkg = PurchasePlugin.GetPackageNameFromJava();
		System.out.println(pkg + " " + PurchasePlugin.IsStorePackageInstalled() + " " + PurchasePlugin.Rate(pkg) + " " + started().toUri(0));
		PurchasePlugin.SendEmail("a@b.c", sku, "Hi");
		System.out.println(started().getExtras());
		PurchasePlugin.ToastMaker(sku);
		System.out.println(ShadowToast.getTextOfLatestToast());
		// paid is never set here, so this buy fails and the later consume and query find nothing
		// owned.
		purchase(sku, false);
		purchase(sku, true);
		query(sku);
	}
}
