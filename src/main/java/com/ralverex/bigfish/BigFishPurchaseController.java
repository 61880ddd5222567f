/*
 * Connects the Big Fish purchase library to the activity lifecycle and to the game's native layer.
 * onCreate registers this object by method name for billing, product, purchase and restore
 * notifications, then sets up the service. onStart starts the service and requests product
 * information for the default product id; on Google, a product-information reply then starts a
 * silent restore. StartPurchase and RestorePurchase are the entry points, and their results come
 * back as notifications whose handlers hide the long-operation UI, show dialogs and report to
 * native code. The handlers and entry points share the init outcome, the user-triggered flag and
 * the restore counter.
 */
package com.ralverex.bigfish;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.ralverex.IActivityController;
import com.ralverex.log.FriendsLog;

import java.util.Hashtable;

import org.cocos2dx.lib.R;

public class BigFishPurchaseController implements IActivityController {

	private final FriendsLog _log = FriendsLog.getLogger(BigFishPurchaseController.class);

	/**
	 * Bound to the looper of the thread that constructs the controller; it runs the single delayed
	 * purchase retry.
	 */
	private final Handler _handler = new Handler();

	/**
	 * Counts OnRestoreSucceeded events since the last restore request or completion; it is only
	 * logged.
	 */
	private int _restoredProductsCount;

	/**
	 * Tri-state: null while no init outcome has arrived, true after product information is
	 * received, and false after a billing-init or product-information failure. A purchase waits
	 * for a retry only while this is null.
	 */
	private Boolean _isPurchaseInitSuccessful;
	/**
	 * Set when a purchase is begun, and cleared after a purchase success or failure is handled. It
	 * keeps notifications from a restore from showing the Google success and failure dialogs.
	 */
	private boolean _isUserTriggeredPurchase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only Google registers billing-init success, whose handler restarts the service.
		if (BigFishController.IsGoogle()) {
			AddObserver("OnBillingInitializeSucceeded", "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED");
		}
		AddObserver("OnBillingInitializeFailed", "NOTIFICATION_BILLING_INITIALIZE_FAILED");
		AddObserver("OnPurchaseProductInformation", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION");
		AddObserver("OnPurchaseProductInformationFailed", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED");
		AddObserver("OnPurchaseFailed", "NOTIFICATION_PURCHASE_FAILED");
		AddObserver("OnPurchaseSucceeded", "NOTIFICATION_PURCHASE_SUCCEEDED");
		AddObserver("OnPurchaseSucceededWithReceipt", "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT");
		AddObserver("OnRestoreCompleted", "NOTIFICATION_RESTORE_COMPLETED");
		AddObserver("OnRestoreFailed", "NOTIFICATION_RESTORE_FAILED");
		AddObserver("OnRestoreSucceeded", "NOTIFICATION_RESTORE_SUCCEEDED");
		AddObserver("OnPurchaseCancelled", "NOTIFICATION_PURCHASE_CANCELLED");
		AddObserver("OnPurchaseAskUser", "NOTIFICATION_PURCHASE_ASKUSER");
		AddObserver("OnPlacementContentStartPurchase", "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE");
		// Amazon observes revocation, while other stores observe consumption and user-id results
		// instead.
		if (BigFishController.IsAmazon()) {
			AddObserver("OnPurchaseRevoked", "NOTIFICATION_PURCHASE_REVOKED");
		} else {
			AddObserver("OnPurchaseConsumptionSucceeded", "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED");
			AddObserver("OnPurchaseConsumptionFailed", "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED");
			AddObserver("OnPurchaseGetUserIdSucceeded", "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED");
		}

		// The observers are registered first, so notifications raised from setup onward reach the
		// handlers.
		bfgPurchase.sharedInstance().setupService(bfgManager.getParentViewController());
	}

	@Override
	public void onStart() {
		// If the service starts, this also requests product information.
		StartUsingService();
	}

	@Override
	public void onPause() {
		bfgPurchase.sharedInstance().stopUsingService();
	}

	@Override
	public void onResume() {
		try {
			bfgPurchase.sharedInstance().resumeUsingService();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters every notification for this object before the service is cleaned up.
		NSNotificationCenter.defaultCenter().removeObserver(this);
		bfgPurchase.sharedInstance().cleanupService();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is offered to the library; one it does not handle is only logged.
		boolean isHandled = bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data);
		if (!isHandled) {
			 _log.w("handleActivityResult not handled");
		}
	}

	/**
	 * A null productId falls back to the default product. A game-UI tap is reported as 0 (restore
	 * reports 1). The method returns early if the game is already purchased, or with a dialog when
	 * offline.
	 */
	public void StartPurchase(final boolean isCalledFromGameUI, String parameterProductId) {
		_log.i("StartPurchase");

		final String productId = (parameterProductId != null) ? parameterProductId : GetDefaultProductId();
		if (isCalledFromGameUI) {
			bfgGameReporting.sharedInstance().logIAPButtonTapped(0);
		}

		if (BigFishNativeBridge.nativeIsPurchased()) {
			_log.i("StartPurchase: game is already purchased");
			return;
		}
		if (!CheckForInternetConnectionAndShowDialog()) {
			_log.w("checkForInternetConnection false");
			return;
		}

		boolean isCanStartPurchase = StartPurchaseIsCanStartPurchase(productId, true);
		if (isCanStartPurchase) {
			StartPurchaseStep2(productId, true);
		}
	}

	/**
	 * Returns true when the library can start the purchase. Otherwise, on the first attempt with
	 * no init outcome yet, it shows the waiting UI, schedules one retry 8000 ms later with
	 * isTryWaiting false, and returns false. In every other case it shows the not-allowed dialog.
	 * Example: a tap before product information arrives returns false; if information arrives
	 * within 8 s, the retry succeeds and calls StartPurchaseStep2(productId, false).
	 */
	private boolean StartPurchaseIsCanStartPurchase(final String productId, boolean isTryWaiting) {
		boolean canPurchase = bfgPurchase.sharedInstance().canStartPurchase(productId);

		if (!canPurchase) {
			_log.w("StartPurchaseCheck canStartPurchase false");

			if (isTryWaiting && _isPurchaseInitSuccessful == null) {
				_log.i("StartPurchaseCheck waiting");
				BigFishNativeBridge.ShowLongOperationUI(true);
				_handler.postDelayed(new Runnable() {
					public void run() {
						boolean canPurchase = StartPurchaseIsCanStartPurchase(productId, false);
						if (!canPurchase) {
							BigFishNativeBridge.HideLongOperationUI(false);
						} else {
							StartPurchaseStep2(productId, false);
						}
					}
				}, 8000);
				return false;
			} else {
				if (_isPurchaseInitSuccessful != null) {
					_log.i("StartPurchaseCheck _isPurchaseInitSuccessful != null");
				}
				ShowDialog(R.string.BFG_INAPP_NOT_ALLOWED, R.string.BFG_PURCHASE_ERROR);
				return false;
			}
		}
		return true;
	}

	/**
	 * Asks the library to begin the purchase; the outcome arrives through the purchase
	 * notifications below.
	 */
	private void StartPurchaseStep2(String productId, boolean isToShowOperationUI) {
		boolean pres = bfgPurchase.sharedInstance().beginPurchase(productId);
		if (!pres) {
			_log.w("beginPurchase failed");
			BigFishNativeBridge.HideLongOperationUI(false);
			ShowDialog(R.string.BFG_INAPP_NOT_ALLOWED, R.string.BFG_PURCHASE_ERROR);
		}

		_isUserTriggeredPurchase = true;

		// On the retry path this is false, because the waiting UI is already showing.
		if (isToShowOperationUI) {
			BigFishNativeBridge.ShowLongOperationUI(true);
		}
	}

	/**
	 * Unlike StartPurchase, this shows no dialog when offline and simply does nothing. The counter
	 * is reset before the restore request, so it counts only this restore's products.
	 */
	public void RestorePurchase(boolean isCalledFromGameUI) {
		_log.i("RestorePurchase");

		if (isCalledFromGameUI) {
			bfgGameReporting.sharedInstance().logIAPButtonTapped(1);
		}

		if (BigFishNativeBridge.nativeIsPurchased()) {
			_log.i("RestorePurchase: game is already purchased");
			return;
		}

		boolean isConnectionAvailable = bfgManager.sharedInstance().checkForInternetConnection(false);
		if (isConnectionAvailable) {
			_restoredProductsCount = 0;
			bfgPurchase.sharedInstance().restorePurchase();
		}
	}

	private void AddObserver(String notificationSelector, String notificationName) {
		// Initializes the center before each registration. The selector string must match the name
		// of a public handler method below.
		NSNotificationCenter.initialize();
		NSNotificationCenter.defaultCenter().addObserver(this, notificationSelector, notificationName, null);
	}

	private void StartUsingService() {
		boolean isServiceRunning = bfgPurchase.sharedInstance().startUsingService();

		if (!isServiceRunning) {
			_log.e("onStart failed");
		} else {
			UpdateProductInfo();
		}
	}

	/**
	 * Failure or an exception is only logged; a successful reply arrives as
	 * OnPurchaseProductInformation.
	 */
	private void UpdateProductInfo() {
		try {
			boolean isProductInformationRequested = bfgPurchase.sharedInstance().acquireProductInformation(GetDefaultProductId());

			if (!isProductInformationRequested) {
				_log.e("updateProductInfo failed");
			}
		} catch (Exception ex) {
			_log.e("UpdateProductInfo: ", ex);
		}
	}

	/**
	 * Tells native code it has lost focus. Both the OK button and cancelling give focus back with
	 * NativeFocusGain(false), so the game resumes however the dialog closes.
	 */
	private static void ShowDialog(int messageId , int titleId) {
		BigFishNativeBridge.NativeFocusLost();
		AlertDialog.Builder builder = new AlertDialog.Builder(bfgManager.getParentViewController());
		builder
		.setMessage(messageId)
		.setTitle(titleId);

		builder.setPositiveButton(bfgUtils.getStringFromRes("ok"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						BigFishNativeBridge.NativeFocusGain(false);
					}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				BigFishNativeBridge.NativeFocusGain(false);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Returns whether a connection is available and shows the no-connection dialog when it is not.
	 */
	public static boolean CheckForInternetConnectionAndShowDialog() {
		boolean isConnectionAvailable = bfgManager.sharedInstance().checkForInternetConnection(false);
		if (!isConnectionAvailable) {
			ShowDialog(R.string.no_connection , R.string.no_connection_title);
		}
		return isConnectionAvailable;
	}

	private String GetDefaultProductId() {
		return (String) bfgSettings.get("iap_default_product_id");
	}

	/** The following methods are called by NSNotificationCenter to report various events. */

	@SuppressWarnings("unused")
	public void OnBillingInitializeSucceeded(NSNotification note) {
		_log.d("OnBillingInitializeSucceeded");

		// On Google, restarting the service once billing is ready requests product information
		// again.
		if (BigFishController.IsGoogle()) {
			StartUsingService();
		}
	}

	@SuppressWarnings("unused")
	public void OnBillingInitializeFailed(NSNotification note) {
		_log.w("OnBillingInitializeFailed");

		_isPurchaseInitSuccessful = false;
	}

	@SuppressWarnings("unused")
	public void OnPurchaseProductInformation(NSNotification note) {

		_log.i("OnPurchaseProductInformation");
		// Receiving product information marks init as successful, which stops purchases from
		// waiting.
		_isPurchaseInitSuccessful = true;

		Hashtable<String,Object> skus = bfgPurchase.sharedInstance().productInformation();
		for (String key : skus.keySet()) {
			_log.i( "OnPurchaseProductInformation: " + key);
		}

		if (BigFishController.IsGoogle()) {
			// A silent restore: passing false skips tap reporting. Because RestorePurchase is
			// offline-silent, no dialog appears.
			RestorePurchase(false);
		}
	}

	@SuppressWarnings("unused")
	public void OnPurchaseProductInformationFailed(NSNotification note) {
		_log.w("OnPurchaseProductInformationFailed");

		_isPurchaseInitSuccessful = false;
	}

	@SuppressWarnings("unused")
	public void OnPurchaseFailed(NSNotification note) {
		_log.w("OnPurchaseFailed");
		BigFishNativeBridge.HideLongOperationUI(false);
		// The failure dialog appears only for user-triggered Google purchases, but native code is
		// told of every failure.
		if (_isUserTriggeredPurchase && BigFishController.IsGoogle()) {
			ShowDialog(R.string.BFG_PURCHASE_FAILED, R.string.BFG_PURCHASE_ERROR);
		}

		BigFishNativeBridge.NativeOnPurchaseFailed();
		_isUserTriggeredPurchase = false;
	}

	@SuppressWarnings("unused")
	public void OnPurchaseSucceeded(NSNotification note) {
		// Shared by the receipt and restore handlers, with the product id carried as the
		// notification object. Example: if the id equals the default product and the game is not
		// yet purchased, native code marks it complete, and a dialog appears only for a
		// user-triggered Google purchase. Any other id is reported to native code as a failure.
		String defaultProductId = GetDefaultProductId();
		String productId = (String) note.getObject();
		_log.d("OnPurchaseSucceeded: " + productId);

		BigFishNativeBridge.HideLongOperationUI(false);
		if (defaultProductId.equals(productId)) {
			if (!BigFishNativeBridge.nativeIsPurchased()) {
				BigFishNativeBridge.NativeOnPurchaseCompleted();
				if (_isUserTriggeredPurchase && BigFishController.IsGoogle()) {
					ShowDialog(R.string.BFG_PURCHASE_COMPLETE, R.string.BFG_SUCCESS);
				}
			}
		} else {
			_log.w("OnPurchaseSucceeded: Purchasing finished for unknown product id - " + productId);
			BigFishNativeBridge.NativeOnPurchaseFailed();
		}

		// Focus is given back whether or not a dialog was shown.
		BigFishNativeBridge.NativeFocusGain(false);
		_isUserTriggeredPurchase = false;
	}

	@SuppressWarnings("unused")
	public void OnPurchaseSucceededWithReceipt(NSNotification note) {
		_log.d("OnPurchaseSucceededWithReceipt");

		OnPurchaseSucceeded(note);
	}

	@SuppressWarnings("unused")
	public void OnRestoreCompleted(NSNotification note) {
		_log.d("OnRestoreCompleted: " +  Integer.toString(_restoredProductsCount));

		// Reset so that the next restore counts from zero.
		_restoredProductsCount = 0;
	}

	@SuppressWarnings("unused")
	public void OnRestoreFailed(NSNotification note) {
		_log.w("OnRestoreFailed");

		// A restore failure always shows a dialog, including for the silent restore started after
		// product information arrives.
		ShowDialog(R.string.BFG_PURCHASE_FAILED, R.string.BFG_PURCHASE_ERROR);
		BigFishNativeBridge.NativeFocusGain(false);
	}

	@SuppressWarnings("unused")
	public void OnRestoreSucceeded(NSNotification note) {
		_log.d("OnRestoreSucceeded");

		// A restored product goes through the purchase-success path; its dialog appears only if
		// the user-triggered flag is still set.
		OnPurchaseSucceeded(note);
		// Incremented after the success handling, and only logged by OnRestoreCompleted.
		++_restoredProductsCount;
	}

	@SuppressWarnings("unused")
	public void OnPurchaseCancelled(NSNotification note) {
		// Only logs; no state changes and the waiting UI is left as it is.
		_log.d("OnPurchaseCancelled");
	}

	@SuppressWarnings("unused")
	public void OnPurchaseAskUser(NSNotification note) {
		_log.d("OnPurchaseAskUser");

		String productId = (String) note.getObject();
		// Answers the library's question by completing the purchase of the product named in the
		// notification, without prompting the user.
		bfgPurchase.sharedInstance().completePurchase(productId);
	}

	@SuppressWarnings("unused")
	public void OnPlacementContentStartPurchase(NSNotification note) {
		// Expects a Hashtable holding "purchaseProductID". The purchase is treated as a game-UI
		// tap, so it is reported and passes the same checks as a button press.
		String productId = ((Hashtable<String,Object>) note.getObject()).get("purchaseProductID").toString();
		_log.d("OnPlacementContentStartPurchase: " + productId);

		StartPurchase(true, productId);
	}

	@SuppressWarnings("unused")
	public void OnPurchaseGetUserIdSucceeded(NSNotification note) {
		// Only logs; the user id is not used.
		_log.d("OnPurchaseGetUserIdSucceeded");
	}

	@SuppressWarnings("unused")
	public void OnPurchaseRevoked(NSNotification note) {
		// Only logs; the native purchased state is left unchanged.
		_log.d("OnPurchaseRevoked");
	}

	/** The following callbacks are not registered on Amazon. */

	@SuppressWarnings("unused")
	public void OnPurchaseConsumptionSucceeded(NSNotification note) {
		// Only logs; consumption results change no state.
		_log.d("OnPurchaseConsumptionSucceeded");
	}

	@SuppressWarnings("unused")
	public void OnPurchaseConsumptionFailed(NSNotification note) {
		_log.w("OnPurchaseConsumptionFailed");
	}
}
