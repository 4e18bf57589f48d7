/*
 * Wraps the Play Billing client for subscription and in-app purchases. startBillingService stores
 * a context and calls initialize, which builds the client with this object as its purchase
 * listener and connects; once setup succeeds, it reports the signed subscription purchases to the
 * caller. getProductData and purchaseProduct need a ready client and return silently otherwise. A
 * purchase flow ends in onPurchasesUpdated, which checks the signature of the first purchase,
 * acknowledges it through onPurchaseSuccess and may consume it. The purchase listener and the
 * consume flag live in fields, so each new purchaseProduct call replaces the ones the pending
 * update will use.
 */
package com.evvofen.writer.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.evvofen.writer.internal.utils.Utils;
import com.facebook.common.internal.ImmutableList;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Registered as the client's PurchasesUpdatedListener in initialize, so the result of every
 * launched billing flow comes back through onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener,
		ConsumeResponseListener {

	// region const

	private static boolean DBG = false;

	public static  final String TAG = "BillingManager";
	private static final int BILLING_VERSION = 3;

	/**
	 * Codes compared against BillingResult response codes; only the OK value (0) is tested in this
	 * class, in onPurchaseSuccess and consumeProduct.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;  // Success
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;  // User pressed back or canceled a dialog
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;  // Network connection is down
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;  // Billing API version is not supported for the type requested
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;  // Requested product is not available for purchase
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;  // Invalid arguments provided to the API
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;  // Fatal error during the API action
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;  // Failure to purchase since item is already owned
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;  // Failure to consume since item is not owned
	/**
	 * Upper bound used by isBillingErrorCode, so the range that method accepts runs from 0 through
	 * 8.
	 */
	public static final int BILLING_RESPONSE_ERROR_RESULT_COUNT = 8;  // Number of error result codes


	/**
	 * Item type strings; the shorter purchaseProduct overload passes ITEM_TYPE_INAPP to the longer
	 * one.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// endregion

	// region vars

	private Context mContext;
	/**
	 * Listener from the latest getProductData call; onPurchaseSuccess also tells it about an
	 * acknowledged purchase.
	 */
	private ProductListener productListener;
	private BillingClient billingClient;
		/**
		 * Base64 RSA public key in X.509 form, stored with marker substrings that the constructor
		 * removes through restoreKey; isVerifiedPurchase decodes it on each call.
		 */
		String
			mBase64PublicKey = "EttyIIBIjaGamNBgkqhkiG9w0BaGamQEFaGamaGamOCaGamQ8aGamEttyIIBCgKCaGamQEaGaml+kiYlbeRbVhCf6CoGat/EmFEESaRaYBmeaGam2ID8abpjXXNclzf7oTNVUYpunPNX2FUi9so3gGk7PdVTpdEttyVH0dyiEttyEttyyxttTXQSaRaYVPOg4hVQTEttyr9sZUG4c1boJdCmFyeD3WmXiP7CzTB+hEttyBYSaRaYmW5woPVebWHVEdQ8TmfB9mWV8VWFaGamXDBGK0ewxp2a+7eY1EttyjimWFg0SaRaYdxaGamj225h0IHlihIxT4sJqmRzRrqU3qYYNR9CkXOBJFwdHckNlKg5XT+h9PRC8oIxCHaGam1uQ84OhNIm3edCO9QxHiSaRaYjkYVrn8ICgd5vETB3chXeXenaGamsBn7drt23rWeWn7CViU7gI+12WCsBuvNdPHGwIDaGamQaGamB";

	private static final String buyCode = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";

	/**
	 * Listener of the most recent purchaseProduct call; purchase, acknowledge and consume results
	 * go to it, and it is null until the first purchase is started.
	 */
	private PurchaseListener mPurchaseListener;

	/**
	 * Set by purchaseProduct and cleared in onPurchasesUpdated, where it makes the purchase get
	 * consumed right after it is acknowledged.
	 */
	private boolean consumeLastPurchase = false;
	/**
	 * Token used by consumeProduct when it is passed null, and by onConsumeResponse for its
	 * acknowledgement.
	 */
	private String consumeToken = "";


	public BillingManager() {
		mBase64PublicKey = "EttyIIBIjaGamNBgkqhkiG9w0BaGamQEFaGamaGamOCaGamQ8aGamEttyIIBCgKCaGamQEaGaml+kiYlbeRbVhCf6CoGat/EmFEESaRaYBmeaGam2ID8abpjXXNclzf7oTNVUYpunPNX2FUi9so3gGk7PdVTpdEttyVH0dyiEttyEttyyxttTXQSaRaYVPOg4hVQTEttyr9sZUG4c1boJdCmFyeD3WmXiP7CzTB+hEttyBYSaRaYmW5woPVebWHVEdQ8TmfB9mWV8VWFaGamXDBGK0ewxp2a+7eY1EttyjimWFg0SaRaYdxaGamj225h0IHlihIxT4sJqmRzRrqU3qYYNR9CkXOBJFwdHckNlKg5XT+h9PRC8oIxCHaGam1uQ84OhNIm3edCO9QxHiSaRaYjkYVrn8ICgd5vETB3chXeXenaGamsBn7drt23rWeWn7CViU7gI+12WCsBuvNdPHGwIDaGamQaGamB";
		// The key must be restored before any verification, because isVerifiedPurchase decodes
		// this field directly; a value that fails to decode makes every check return false.
		mBase64PublicKey = restoreKey(mBase64PublicKey);
	}

	// endregion

	// region Init

	public void initialize(StartBillingListener listener) {
		// An exception while building the client or starting the connection is caught here, and no
		// listener callback runs in that case.
		try {
			// Pending one-time purchases are allowed by the client, but isVerifiedPurchase accepts
			// only the PURCHASED state, so pending ones are filtered out wherever it is applied.
			PendingPurchasesParams pendingPurchasesParams =
					PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
			billingClient = BillingClient.newBuilder(mContext)
					.enablePendingPurchases(pendingPurchasesParams)
					.setListener(this).build();
			// The connection is asynchronous, so the caller learns the outcome only from these
			// callbacks; a later disconnect calls onFail even after onSuccess has run.
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					Log.e("Quillon", "onBillingSetupFinished");
					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						listener.onFail();
						return;
					}

					// onSuccess fires before the purchase query answers, because that query is
					// asynchronous.
					synchronizePurchasedProducts(listener);
					listener.onSuccess();
				}

				@Override
				public void onBillingServiceDisconnected() {
					Log.e("Quillon", "onBillingServiceDisconnected");
					listener.onFail();
				}
			});
		} catch (Exception e) {

		}
	}

	/**
	 * Queries subscription purchases only and passes the listener those that isVerifiedPurchase
	 * accepts; a null list is passed on as null, not as an empty list.
	 */
	private void synchronizePurchasedProducts(StartBillingListener listener) {
		billingClient
				.queryPurchasesAsync(
						QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
						new PurchasesResponseListener() {
							@Override
							public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
								List<Purchase> verified = list;
								if (list != null) {
									verified = new ArrayList<>();
									for (Purchase purchase : list) {
										if (isVerifiedPurchase(purchase)) {
											verified.add(purchase);
										}
									}
								}
								listener.onSynchronizePurchases(verified);
							}
						}
				);
	}

	/**
	 * Called by the client for every purchase flow. Only the first purchase in the list is
	 * handled. A non-OK code, an empty list or a failed signature each report onPurchaseFailed(-1,
	 * null) to the last purchase listener, if there is one.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		Log.e("Quillon", "onPurchasesUpdated");
		int responseCode = billingResult.getResponseCode();


		if (responseCode == BillingClient.BillingResponseCode.OK) {
			if (purchases != null && purchases.size() > 0) {
				Purchase purchase = purchases.get(0);
				if (!isVerifiedPurchase(purchase)) {
					if (mPurchaseListener != null)
						mPurchaseListener.onPurchaseFailed(-1, null);
					return;
				}
				String orderId = purchase.getOrderId();
				// Uses the first product id of the purchase; onPurchaseSuccess and consumeProduct
				// report this id back.
				String ProductId = purchase.getSkus().get(0);
				String data = purchase.getPurchaseToken();
				onPurchaseSuccess(ProductId, orderId, data);

				// consumeProduct runs as soon as the acknowledge request is sent, without waiting
				// for its answer, and throws ServiceNotStartedException if the client is no longer
				// ready; the flag is reset first, so a later update does not consume again.
				if (consumeLastPurchase) {
					consumeLastPurchase = false;
					consumeProduct(data, ProductId);
				}
			} else {
				if (mPurchaseListener != null)
					mPurchaseListener.onPurchaseFailed(-1, null);

			}
		} else {
			if (mPurchaseListener != null)
				mPurchaseListener.onPurchaseFailed(-1, null);

		}

	}

	/**
	 * Required by ConsumeResponseListener; consumeProduct passes its own listener to consumeAsync,
	 * so this method sends an acknowledgement for consumeToken and logs.
	 */
	@Override
	public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
		AcknowledgePurchaseParams acknowledgePurchaseParams =
				AcknowledgePurchaseParams.newBuilder()
						.setPurchaseToken(consumeToken)
						.build();
		billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
			@Override
			public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
				Log.e("Quillon", "rsult");
			}
		});
		Log.e("Quillon", "onConsumeResponse");

	}

	// endregion

	// region Billing Service

	public boolean isStarted() {
		// A client that exists but is disconnected or still connecting counts as not started.
		if (billingClient == null) {
			return false;
		} else {
			return billingClient.isReady();
		}
	}

	/**
	 * The context is kept for initialize, and each call builds a new client there.
	 */
	public synchronized void startBillingService(Context context, StartBillingListener listener) {
		mContext = context;
		initialize(listener);
	}

	/**
	 * Requires startBillingService to have run first, because billingClient stays null until
	 * initialize builds it.
	 */
	public synchronized void stopBillingService() {
		billingClient.endConnection();

	}

	// endregion

	// region Product Details

	public void getProductData(ProductListener listener) {
		// The listener is stored before the readiness check, so onPurchaseSuccess can notify it
		// even when this call returns early without querying.
		productListener = listener;
		if (!isStarted()) {
			return;
		}
		// The two subscription ids are fixed here; a new subscription product must be added to
		// this list to appear in the results.
		List<String> productIds = new ArrayList<>();
		productIds.add("com.evvofen.writer.all_features.subscription.yearly.1000");
		productIds.add("com.evvofen.writer.all_features.subscription.monthly.2000");
		List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
		for (String id : productIds) {
			productList.add(
					QueryProductDetailsParams.Product.newBuilder()
							.setProductId(id)
							.setProductType("subs")
							.build());
		}
		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
						.setProductList(productList)
						.build();

		billingClient.queryProductDetailsAsync(
				queryProductDetailsParams,
				(billingResult, productDetailsList) -> {
					// The list is filled and delivered only on an OK response; with any other
					// code, no callback is made for the product details.
					List<BillingProduct> list = new Vector<BillingProduct>();
					if (billingResult.getResponseCode() == 0) {
						for (ProductDetails productDetails : productDetailsList.getProductDetailsList()) {
							// use the second offer when there is one
							int pricingPhage = 0;
							// Offers are assumed to be present. With one offer, index 0 is read;
							// with two or more, index 1. From that offer, only the first pricing
							// phase supplies the formatted price, the micros (turned into a string
							// that BillingProduct parses) and the currency code.
							if (productDetails.getSubscriptionOfferDetails().size() >= 2) {
								pricingPhage = 1;
							}
							list.add(new BillingProduct(
									productDetails.getProductId(),
									productDetails.getProductType(),
									productDetails.getSubscriptionOfferDetails().get(pricingPhage).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice(),
									productDetails.getSubscriptionOfferDetails().get(pricingPhage).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() + "",
									productDetails.getSubscriptionOfferDetails().get(pricingPhage).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode(),
									productDetails.getTitle(),
									productDetails.getDescription()
							));
						}
						// the library answers on its own thread; the listeners show what they get
						Utils.runOnMainThread(() -> listener.onRecievedProductData(list));
					}
				}
		);
		// the owned in-app products (store themes and packs) go to the same listener
		billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
				(billingResult, purchases) -> {
					// This query runs alongside the details query, so the two results can arrive
					// in either order; unlike the details, they are not moved to the main thread,
					// and a failure passes the response code with null.
					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						listener.onRecievedPurchasedProductsFailed(billingResult.getResponseCode(), null);
						return;
					}
					List<BillingProduct> owned = new Vector<BillingProduct>();
					// One signed purchase can hold several products; each id becomes a
					// BillingProduct that carries only that id.
					for (Purchase purchase : purchases) {
						if (isVerifiedPurchase(purchase)) {
							for (String productId : purchase.getProducts()) {
								owned.add(new BillingProduct(productId));
							}
						}
					}
					listener.onRecievedPurchasedProducts(owned);
				}
		);
	}

	public String getSubscriptionRenewingDate() {
		return null;


	}

	public int isBillingSupported(String itemType) {
		return 0;

	}

	/**
	 * Passes ITEM_TYPE_INAPP; the longer overload builds its query with the subscription product
	 * type.
	 */
	public void purchaseProduct(Activity activity,
								String productId, boolean consumeLast, PurchaseListener listener) {
		purchaseProduct(activity, productId, ITEM_TYPE_INAPP, consumeLast, listener);
	}

	public void purchaseProduct(Activity activity,
								String productId, String ItemType, boolean consumeLast, PurchaseListener listener) {
		// When the client is not ready, this returns with no callback, and the listener and flag
		// are left unchanged.
		if (!isStarted()) {
			return;
		}
		// Stored before the async query because the purchase result arrives later in
		// onPurchasesUpdated; a second call before then replaces both values.
		mPurchaseListener = listener;
		consumeLastPurchase = consumeLast;
		try {
			ImmutableList productList = ImmutableList.of(
					QueryProductDetailsParams.Product.newBuilder()
							.setProductId(productId)
							.setProductType(BillingClient.ProductType.SUBS)
							.build());
			QueryProductDetailsParams queryProductDetailsParams =
					QueryProductDetailsParams.newBuilder()
							.setProductList(productList)
							.build();
			billingClient.queryProductDetailsAsync(
					queryProductDetailsParams,
					new ProductDetailsResponseListener() {
						@Override
						public void onProductDetailsResponse(BillingResult billingResult,
																   QueryProductDetailsResult productDetailsResult) {
							// For each returned product, the token of its first subscription offer
							// is used to launch the flow; an empty result list launches nothing
							// and reports nothing.
							for (ProductDetails productDetails : productDetailsResult.getProductDetailsList()) {
								String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();

								ImmutableList
										productDetailsParamsList =
										ImmutableList.of(
												BillingFlowParams.ProductDetailsParams.newBuilder()
														.setProductDetails(productDetails)
														.setOfferToken(offerToken)
														.build()
										);

								BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
										.setProductDetailsParamsList(productDetailsParamsList)
										.build();
								billingClient.launchBillingFlow(activity, billingFlowParams);
							}
						}
					}
			);
		} catch (Throwable e) {
			// Only exceptions thrown while building and sending the query reach this handler;
			// anything thrown later inside the async callback does not.
			mPurchaseListener.onPurchaseFailed(-1, e);

		}
	}

	/**
	 * Acknowledges the purchase by its token. Only on an OK answer does it report the product id
	 * to the purchase listener and then to the product listener. With no purchase listener,
	 * nothing is acknowledged.
	 */
	private void onPurchaseSuccess(String productId, String order, String extraData) {
		if (mPurchaseListener != null) {
			billingClient.acknowledgePurchase(
					AcknowledgePurchaseParams.newBuilder().setPurchaseToken(extraData).build(),
					new AcknowledgePurchaseResponseListener() {
						@Override
						public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
							if (billingResult.getResponseCode() != BILLING_RESPONSE_RESULT_OK)
								return;
							mPurchaseListener.onPurchaseSuccess(new BillingProduct(productId));
							if (productListener != null)
								productListener.onPurchaseSuccess();
						}
					});
		}
	}

	/**
	 * Throws ServiceNotStartedException when the client is not ready; a null token falls back to
	 * consumeToken. The answer goes to the last purchase listener as onConsumeSuccess or as
	 * onPurchaseFailed(-1, null).
	 */
	public void consumeProduct(String mPurchaseToken, final String productId) {
		throwExceptionIfServiceNotStarted("consumeProduct");
		if (null == mPurchaseToken) {
			mPurchaseToken = consumeToken;
		}

		ConsumeParams consumeParams =
				ConsumeParams.newBuilder()
						.setPurchaseToken(mPurchaseToken)
						.build();

		billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String s) {
				if (billingResult.getResponseCode() == BILLING_RESPONSE_RESULT_OK) {
					mPurchaseListener.onConsumeSuccess(new BillingProduct(productId));
				} else {
					mPurchaseListener.onPurchaseFailed(-1, null);
				}
			}
		});
	}

	// endregion

	// region Helpers

	private void throwExceptionIfServiceNotStarted(String callerMethod) {
		if (!isStarted()) {
			throw new ServiceNotStartedException(
					"Unable to " + callerMethod + ". The billing service is not started");
		}
	}

	/**
	 * Accepts a purchase only if it is non-null, in the PURCHASED state, and its original JSON, as
	 * UTF-8 bytes, verifies with SHA1withRSA against its Base64 signature and the restored public
	 * key. Any decoding, key or signature exception yields false.
	 */
	private boolean isVerifiedPurchase(Purchase purchase) {
		if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(mBase64PublicKey, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey);
			verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Replaces each of four marker substrings with a single letter, in this order; replaceAll
	 * reads the markers as regular expressions, and since they hold only letters, they match
	 * literally.
	 */
	private String restoreKey(String value) {
		String key = value;
		key = key.replaceAll("SaRaY", "S");
		key = key.replaceAll("Etty", "M");
		key = key.replaceAll("lihI", "L");
		key = key.replaceAll("aGam", "A");
		return key;
	}

	// endregion

	// region Static

	public static boolean isBillingErrorCode(int responseCode) {
		// True for any code from 0 through 8, OK included; for example, 7 gives true, while -1 or
		// 12 give false.
		return responseCode >= BILLING_RESPONSE_RESULT_OK && responseCode <= BILLING_RESPONSE_ERROR_RESULT_COUNT;
	}

	// endregion
}
