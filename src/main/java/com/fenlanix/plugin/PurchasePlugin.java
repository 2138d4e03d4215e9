/*
 * Static bridge that Unity calls into to launch in-app purchase, consume and inventory flows in
 * the FenlaNix activity, and to rate the app, send email and show toasts. A launch method stores
 * the Unity game object and callback method names in static fields. It then starts FenlaNix with
 * an integer "Function" code (1 purchase, 2 consume, 3 query) plus "Sku" and "Base64" extras. The
 * SendMessageToUnity methods pass results back to those stored names through UnitySendMessage, so
 * a launch must set the fields before any result is sent. Store-dependent features read a "Market"
 * value from the app's manifest meta-data.
 */
package com.fenlanix.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

public class PurchasePlugin extends UnityPlayerActivity {
	/**
	 * These fields are shared by every call and overwritten by each launch, so results always go
	 * to the names given by the most recent launch.
	 */
	static String gameObject;
	static String buyMethodName;
	static String consumeMethodName;
	static String buyMethodFailureName;
	static String consumeMethodFailureName;
	static String skuListReturnMethodName;
	static String ratingFinisehdMethodName;
	static String errorMethodName;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public static void setErrorMethosName(String _in) {
		errorMethodName = _in;
	}

	/**
	 * Records the buy and consume callbacks, then starts FenlaNix: iSConsume true sends Function 2
	 * (consume), false sends Function 1 (purchase). It does not set skuListReturnMethodName.
	 */
	public static void OpenActivityForPurchase(String _gameObjectName,
											   String _buyMethodName, String _buyMethodFailureName, String _consumeMethodName,
											   String _consumeMethodFailureName, String _Sku, String _Base64, boolean iSConsume) {

		gameObject = _gameObjectName;
		buyMethodName = _buyMethodName;
		consumeMethodName = _consumeMethodName;
		buyMethodFailureName = _buyMethodFailureName;
		consumeMethodFailureName = _consumeMethodFailureName;

		Log.d("BAZAAR", "Start Purchasing in java ");

		// UnityPlayer.currentActivity serves as the context here, so a Unity activity must be
		// current when this is called.
		Intent intent = new Intent(UnityPlayer.currentActivity, FenlaNix.class);
		if (iSConsume) {
			intent.putExtra("Function", 2);
			Log.d("BAZAAR", "Consume ");

		} else
		{
			intent.putExtra("Function", 1);
			Log.d("BAZAAR","Purchase");
		}

		intent.putExtra("Sku", _Sku);
		intent.putExtra("Base64", _Base64);

		UnityPlayer.currentActivity.startActivity(intent);
	}
	/**
	 * Reads the "Market" string from the application's meta-data. It returns "" when there is no
	 * meta-data bundle, the key is missing or the package lookup throws.
	 */
	private static String GetStoreFromMetaData() {
		String Market ="";

		try
		{
			ApplicationInfo applicationInfo = UnityPlayer.currentActivity
					.getPackageManager().getApplicationInfo(
							UnityPlayer.currentActivity.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo.metaData;
			if (bundle != null) Market = bundle.getString("Market", "");
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return Market;
	}
	
	/**
	 * Maps the manifest's market to a store package name and checks whether that package is
	 * installed.
	 */
	public static boolean IsStorePackageInstalled() {
		String marketString = GetStoreFromMetaData();
		return isPackageInstalled(getStorePackageNameForDesiredStore(marketString), UnityPlayer.currentActivity);
	}
	
	public static String GetPackageNameFromJava() {
		return UnityPlayer.currentActivity.getPackageName(); 
	}
			
	public static boolean Rate(String pkgName) {
		String marketString = GetStoreFromMetaData();
		boolean callResult = false;
		if(marketString.equals("bazaar")) {
			if (isPackageInstalled(getStorePackageNameForDesiredStore(marketString), UnityPlayer.currentActivity)) {
				Log.d("BAZAAR", " WE WANT TO RATE ");
				String link = "bazaar://details?id=" + pkgName;
				Log.d("BAZAAR", " The link is " + link);
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setData(Uri.parse(link));
				intent.setPackage("com.farsitel.bazaar");
				UnityPlayer.currentActivity.startActivity(intent);
				
				callResult = true;
			}
		} else if (marketString.equals("bazinama")) {
			// Toasts must be shown on the UI thread, and calls from Unity may arrive on another
			// thread, so this posts through runOnUiThread.
			UnityPlayer.currentActivity.runOnUiThread(() -> Toast.makeText(UnityPlayer.currentActivity, "There is no implementation for Rating for bazinama", Toast.LENGTH_SHORT).show());	
		} else {
			UnityPlayer.currentActivity.runOnUiThread(() -> Toast.makeText(UnityPlayer.currentActivity, "There is no implementation for Rating for Requested Store", Toast.LENGTH_SHORT).show());
		}
		return callResult;
	}
	
	/**
	 * Starts FenlaNix with Function 3 to query inventory. It stores skuListReturnMethodName, which
	 * both the SKU-list result and the error result use.
	 */
	public static void QueryInventoryInfo(String _gameObjectName,
			String _buyMethodName, 
			String _SkuListReturnMethodName, String _Sku,
			String _Base64) {
		gameObject = _gameObjectName;
		buyMethodName = _buyMethodName;
		skuListReturnMethodName = _SkuListReturnMethodName;

		Log.d("BAZAAR", "Start Purchasing in java ");

		Intent intent = new Intent(UnityPlayer.currentActivity, FenlaNix.class);
		intent.putExtra("Function", 3);

		intent.putExtra("Sku", _Sku);
		intent.putExtra("Base64", _Base64);

		UnityPlayer.currentActivity.startActivity(intent);
	}

	public static void SendEmail(String mailTo, String subject, String body) {
		final Intent emailIntent = new Intent(
				Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		String to[] = { mailTo };
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		// Wrapping the intent in a chooser lets the user pick which installed app sends the
		// plain-text email.
		UnityPlayer.currentActivity.startActivity(Intent.createChooser(emailIntent,
					"Send Email"));
	}
	
	public static void SendMessageToUnityForRating(boolean isSuccess) {
		if (isSuccess) {
			UnityPlayer.UnitySendMessage(gameObject, ratingFinisehdMethodName, "1");
		} else {
			UnityPlayer.UnitySendMessage(gameObject, ratingFinisehdMethodName, "0");
		}
	}
		
	/**
	 * The payload is the SKU and the token joined by a comma. For example, SKU "coins100" and
	 * token "abc" give "coins100,abc". The success flag picks between the buy and buy-failure
	 * callbacks.
	 */
	public static void SendMessageToUnityForBuy(boolean isSuccess, String SKU_NAME,String token) {

		if (isSuccess) 
		    { 
			UnityPlayer.UnitySendMessage(gameObject, buyMethodName,SKU_NAME+","+token);
		    } 
		else
		    {
			UnityPlayer.UnitySendMessage(gameObject, buyMethodFailureName, SKU_NAME+","+token);
		     }

	}
	/**
	 * Uses the same "SKU,token" payload as the buy relay, routed to the consume success or failure
	 * callback.
	 */
	public static void SendMessageToUnityForConsume(boolean isSuccess,
			String SKU_NAME,String token) {
		if (isSuccess)
			UnityPlayer.UnitySendMessage(gameObject, consumeMethodName,SKU_NAME+","+token);
		else
			UnityPlayer.UnitySendMessage(gameObject, consumeMethodFailureName,SKU_NAME+","+token);

	}

	public static void ToastMaker(final String _in) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(UnityPlayer.currentActivity, _in, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Reports the missing store through the buy-failure callback with the literal payload
	 * "NoBazar", then shows a long toast on the UI thread.
	 */
	public static void OnNoBazarError() {
		UnityPlayer.UnitySendMessage(gameObject, buyMethodFailureName, "NoBazar");

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(UnityPlayer.currentActivity, "Cafe Bazaar is Not Installed",
						Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void SendMessageToUnityForSKUList(String SKUList) {
		Log.d("BAZAAR", " The Returned SKU list is : "
				+ SKUList);

		UnityPlayer.UnitySendMessage(gameObject, skuListReturnMethodName,
				SKUList);
	}

	// Errors are reported through the SKU list callback
	public static void SendMessageToUnityOnError(String errorReturn) {
		Log.d("BAZAAR", " The Returned SKU list is : "
				+ errorReturn);

		UnityPlayer.UnitySendMessage(gameObject, skuListReturnMethodName,
				errorReturn);
	}
	
	/**
	 * Matches by substring: any installed package whose name contains packagename counts as
	 * installed. The list comes from currentActivity's package manager.
	 */
	private static boolean isPackageInstalled(String packagename, Context context) {
		List<ApplicationInfo> packages = UnityPlayer.currentActivity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.contains(packagename)) {
				return true;
			}
		}
			return false;
	}

	/**
	 * Maps the two known market values to their store package names; any other value yields an
	 * empty string.
	 */
	private static String getStorePackageNameForDesiredStore(String _inStoreMarket) {
		if (_inStoreMarket.equals("bazaar")) {
			return "com.farsitel.bazaar";
		} else if (_inStoreMarket.equals("bazinama")) {
			return "com.yaramobile.bazinamastore";
		} else {
			return "";
		}
	}
}
