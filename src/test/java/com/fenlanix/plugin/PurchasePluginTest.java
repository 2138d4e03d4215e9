/*
 * Robolectric tests that drive PurchasePlugin end to end through FenlaNix and a local
 * BillingService, then check the messages the game received. Before each test, startDevice builds
 * a fresh device with Bazaar installed and sets the service to paid, so a buy succeeds. Each test
 * reads UnityPlayer.messages in order, as "object.method(args)" strings.
 */
package com.fenlanix.plugin;

import static com.fenlanix.plugin.UnityExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.farsitel.bazaar.BillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class PurchasePluginTest {
	/**
	 * This is the same static list that startDevice clears, so index 0 is always the first message
	 * of the test.
	 */
	List<String> game = UnityPlayer.messages;

	@Before
	public void paidDevice() throws Exception {
		startDevice();
		bazaar.paid = true;
	}

	@Test
	public void buyPassesOnlyAPurchaseSignedWithTheGameKey() throws Exception {
		// The key comes from a second BillingService with its own key pair, so the purchase signed
		// by bazaar fails verification and gives OnBuyFail(gem,).
		PurchasePlugin.OpenActivityForPurchase("Shop", "OnBuy", "OnBuyFail", "", "", "gem", new BillingService(device).publicKey, false);
		openFenlaNix();
		purchase("gem", false);
		assertEquals("Shop.OnBuyFail(gem,)", game.get(0));
		// 36 hex digits and dashes match the random UUID token bazaar issues.
		assertTrue(game.get(1).matches("Shop\\.OnBuy\\(gem,[-0-9a-f]{36}\\)"));
	}

	@Test
	public void consumeUsesUpTheOwnedPurchase() {
		purchase("gem", false);
		purchase("gem", true);
		purchase("gem", true);
		// The first consume reports the same SKU and token as the buy. The second finds no owned
		// gem, leaves the token empty and fails.
		assertEquals(game.get(0).replace("Buy", "Consume"), game.get(1));
		assertEquals("Shop.OnConsumeFail(gem,)", game.get(2));
	}

	@Test
	public void queryListsOwnedSkusAndTheAskedOnesToken() {
		purchase("coin", false);
		purchase("gem", false);
		query("gem");
		// The query sends the list in purchase order, then OnBuy with gem's token, which must
		// equal message 1.
		assertEquals("[Shop.OnList(coin,gem), " + game.get(1) + "]", game.subList(2, 4).toString());
	}

	@Test
	public void withoutBazaarNothingIsBoughtOrRated() {
		shadowOf(device.getPackageManager()).deletePackage("com.farsitel.bazaar");
		shadowOf(device).declareActionUnbindable("ir.cafebazaar.pardakht.InAppBillingService.BIND");
		// Because of the ||, both calls must return false.
		assertFalse(PurchasePlugin.IsStorePackageInstalled() || PurchasePlugin.Rate("com.fenlanix.plugin"));
		purchase("gem", false);
		assertEquals("[Shop.OnBuyFail(NoBazar)]", game.toString());
	}

	@Test
	public void rateOpensBazaarAndRunsOffTheUiThread() throws Exception {
		assertTrue(PurchasePlugin.IsStorePackageInstalled() && PurchasePlugin.Rate(PurchasePlugin.GetPackageNameFromJava()));
		assertEquals("bazaar://details?id=com.fenlanix.plugin#Intent;action=android.intent.action.EDIT;package=com.farsitel.bazaar;end", started().toUri(0));
		shadowOf(device.getPackageManager()).getInternalMutablePackageInfo("com.fenlanix.plugin").applicationInfo.metaData = null;
		// Rate is run on a pool thread with an empty package name and the app's metadata cleared,
		// and must return false.
		assertFalse(CompletableFuture.supplyAsync(() -> PurchasePlugin.Rate("")).get());
	}

	@Test
	public void sendEmailOffersAChooserOverTheMail() {
		PurchasePlugin.SendEmail("a@b.c", "Hi", "Yo");
		// The started activity is a chooser that wraps the mail intent in EXTRA_INTENT.
		Intent email = started().getParcelableExtra(Intent.EXTRA_INTENT);
		// toUri leaves out array extras, so the address is checked separately below.
		assertEquals("#Intent;action=android.intent.action.SEND;type=text/plain;S.android.intent.extra.SUBJECT=Hi;S.android.intent.extra.TEXT=Yo;end", email.toUri(0));
		assertEquals("a@b.c", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void toastMakerShowsTheText() {
		PurchasePlugin.ToastMaker("Hi");
		assertEquals("Hi", ShadowToast.getTextOfLatestToast());
	}
}
