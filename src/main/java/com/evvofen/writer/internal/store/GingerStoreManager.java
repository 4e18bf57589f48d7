/*
 * Keeps one in-memory catalogue of store products and tracks each product's status through
 * purchase and download. A load combines a single store web-service response (products,
 * server-side purchases and banner) with Google Play billing answers (prices and the user's own
 * purchases). Its callback publishes the catalogue to the fields only once four completion flags
 * are all set. prefetchStoreProducts runs the same load in the background and caches the billing
 * answers so that a later load can reuse them. Purchases and downloads move products between
 * statuses through changeProductStatus, which records downloads in per-user SharedPreferences and
 * notifies the single status listener on the main thread. Purchase and download calls require a
 * loaded catalogue and throw GingerStoreException otherwise; clearStoreData is deferred while the
 * store is marked visible.
 */
package com.evvofen.writer.internal.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.evvofen.writer.analytics.SplunkAlert;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.billing.BillingManager;
import com.evvofen.writer.billing.BillingProduct;
import com.evvofen.writer.billing.ProductListener;
import com.evvofen.writer.billing.PurchaseListener;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.billing.StartBillingListener;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.lib.ws.GingerStoreWS;
import com.evvofen.writer.internal.lib.ws.GingerWSCallback;
import com.evvofen.writer.internal.lib.ws.response.StoreDataResult;
import com.evvofen.writer.internal.lib.ws.response.StoreGetBannerResult;
import com.evvofen.writer.internal.lib.ws.response.StoreGetProductDataResult;
import com.evvofen.writer.internal.lib.ws.response.StoreGetProductsResult;
import com.evvofen.writer.internal.lib.ws.response.StoreGetPurchasesResult;
import com.evvofen.writer.internal.lib.ws.response.StoreResult;
import com.evvofen.writer.internal.lib.ws.response.objects.BannerType;
import com.evvofen.writer.internal.lib.ws.response.objects.StoreProductEx;
import com.evvofen.writer.internal.utils.FileDownloader;
import com.evvofen.writer.internal.utils.HTMLUtils;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.ToastCentered;
import com.evvofen.writer.internal.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store manager is the manager of all what happens in the store of Ginger.
 * 		Prefetch data asynchronously
 * 		Store data caching
 * 		Handling Google purchases
 * 		Downloading data from Ginger servers.
 */

public class GingerStoreManager implements FileDownloader.DLManagerEvents {

	/**
	 * Type names sent to the server as supported types, and compared against productType to choose
	 * between single-file and pack downloads.
	 */
	public static final String PRODUCT_TYPE_KB_THEME = "kb_theme";
	public static final String PRODUCT_TYPE_KB_THEMES_PACK = "kb_pack";

	public static final String OPEN_STORE_FRAGMENT = "OpenStoreFragment";
	public static final String RETRY_STORE_FRAGMENT = "RetryStoreFragment";
	/**
	 * Trigger names stored in StoreLoadingTimeMeasure.loadTriggeredFrom. Loads started with either
	 * prefetch value are skipped by both report helpers at the end of the class, so background
	 * loads produce no success or failure alert.
	 */
	public static final String PERIOD_PREFETCH_IN_BACKGROUND = "PeriodPrefetchInBackground";
	public static final String PREFETCH_IN_PROCESS_CREATION = "PrefetchInProcessCreation";
	/**
	 * Log tag for the prefetch failure message, also passed as a trigger name source for timing
	 * reports.
	 */
	public static final String TAG_STORE_LOADING_TIME = "StoreLoadingTime";
	// Error codes
	/** No error ! */
	public static final int	ERROR_CODE_OK = 0;
	/** The API level of the app is not supported anymore! */
	public static final int	ERROR_CODE_API_VERSION_NOT_SUPPORTED = 100;
	/** The app id was not found in the DB ! */
	public static final int	ERROR_CODE_APP_ID_NOT_FOUND = 101;
	/** Usually an exception that was throwen from the server. */
	public static final int	ERROR_CODE_GENERAL_SERVER_ERROR = 102;
	/** General error in connection. */
	public static final int	ERROR_CODE_GENERAL_CONNECTIVITY_ERROR = 103;
	/** The token specified for the user - was not found */
	public static final int	ERROR_CODE_INVALID_TOKEN = 104;
	/** The product was already purchased ! */
	public static final int	ERROR_CODE_PRODUCT_ALREADY_PURCHASED = 105;
	/** Could not find product for given id. */
	public static final int	ERROR_CODE_PRODUCT_ID_NOT_FOUND = 106;
	/** The product was not purchased. */
	public static final int	ERROR_CODE_PRODUCT_NOT_PURCHASED = 107;
	/** Failed to start billing service. */
	public static final int	ERROR_CODE_BIILING_SERVICE_NOT_STARTED = 108;

	protected static final String TAG = "GingerStoreManager";
	protected static final boolean DBG = false;
	protected static final boolean DBG_GINGER_STORE = false;
	/**
	 * Minimum age in milliseconds of the last prefetch before a keyboard-idle broadcast starts
	 * another one; 43,200,000 ms is 12 hours.
	 */
	private static final long PREFEATCH_DATA_INTERVAL = 43200000L;
	/**
	 * Static so hasPurchases() works without an instance; set from the latest Google Play
	 * purchased-products answer and true only for a non-null, non-empty list.
	 */
	private static boolean sHasPurchases;

	/**
	 * Interface which should be implemented by a store product listener.
	 */
	public interface OnProductStatusChangedListener {
		/**
		 * Runs on the main thread after every status change; aOldStatus is the status before the
		 * change and aNewProduct already carries the new one.
		 */
		void onProductStatusChanged(int aOldStatus, StoreProductEx aNewProduct);
		void onProductPurchased(StoreProductEx aPurchasedProduct);
		/**
		 * Runs after onProductStatusChanged, and only when a product moves from DOWNLOADING to
		 * PURCHASED_AND_DOWNLOADED.
		 */
		void onProductDownloadFinished(StoreProductEx aDownloadedProduct);
	}
	
	/**
	 * Interface which should be implemented by a group of products listener.
	 */
	public interface OnLoadProductsListener {
		/**
		 * Called with true when a load starts and with false when it completes, fails or is
		 * cancelled; the prefetch listener leaves it empty.
		 */
		void onLoad(boolean aStartLoading);
		void onLoadStoreProductsOnSuccess(Hashtable<String, List<StoreProductEx>> aStoreProducts);
		/**
		 * aError can be null, for example when the billing service was not started or a sub-result
		 * carried no exception.
		 */
		void onLoadStoreProductsOnFailure(int aErrorCode, Throwable aError);
	}
	
	/**
	 * Interface which should be implemented by each of the purchase product listeners.
	 */
	public interface OnPurcahseProductListener {
		void onLoad(boolean aStartLoading);
		void onPurcahseProductSuccess(StoreProductEx aProduct);
		void onPurcahseProductFailure(int aErrorCode, Throwable aError);
		/**
		 * Reached when billing reports error code 1 or when the server confirmation call is
		 * cancelled.
		 */
		void onPurcahseProductCancelled();
	}
	
	/**
	 * A name and version pair sent with every store web-service call to declare which product
	 * types this client can handle.
	 */
	public static class ProductType 
	{
		public String typeName;
		public String typeVersion;
		
		public ProductType(String typeName, String typeVersion)
		{
			this.typeName=typeName;
			this.typeVersion=typeVersion;
		}
	}
	
	/**
	 * Created by the first getInstance call and kept for the process; it holds only the
	 * application context.
	 */
	private static GingerStoreManager sInstance;

	private final Context iContext;
	/**
	 * Set by setCurrentStoreActivity; used only to read strings and as the dialog parent, and
	 * every use checks it for null first.
	 */
	private Activity iActivity;

	/**
	 * Products grouped by type. The three catalogue fields are assigned together when a load
	 * completes and cleared together by clearStoreData; isStoreLoaded tests this table.
	 */
	private Hashtable<String, List<StoreProductEx>> iStoreProductsHashtableByTypes;
	private List<StoreProductEx> iStoreProductsList;
	/**
	 * Same products keyed by productId; getProduct and status lookups read it, and isStoreClear
	 * tests it.
	 */
	private Hashtable<String, StoreProductEx> iStoreProductsHashtableByIds;
	private BannerType iBanner;
	/**
	 * currentTimeMillis of the last completed load, or 0 after clearStoreData.
	 */
	private long iLastLoadingTime;
	
	private OnProductStatusChangedListener iOnProductStatusChangedListener;
	
	/**
	 * Every supported type is declared at version "1.0.0"; the double-brace initializer fills an
	 * anonymous ArrayList subclass at construction.
	 */
	ArrayList<ProductType> iSupportedProductTypes = new ArrayList<GingerStoreManager.ProductType>()
	{
		{
		add(new ProductType(PRODUCT_TYPE_KB_THEME, "1.0.0"));
		add(new ProductType(PRODUCT_TYPE_KB_THEMES_PACK, "1.0.0"));	
		}			
		};

	/**
	 * True while the store UI is on screen; blocks prefetches and makes clearStoreData wait unless
	 * forced.
	 */
	private boolean iIsStoreVisible = false;
	/**
	 * Records a clearStoreData call that arrived while the store was visible, so
	 * setStoreVisible(false) can perform it later.
	 */
	private boolean iDidRecieveClearStore = false;
	/**
	 * Stack trace of the last clearStoreData call, included in the exception text when a product
	 * is requested from an unloaded store.
	 */
	private String iLastClearStackstrace = null;
	/**
	 * Gates showToast only; alerts from showAlert ignore it.
	 */
	private boolean iEnableToastsDisplaying;
	
	/** Prefetched Data */
	private long iPrefetchStoreProductsTime;
	/**
	 * Cached Google Play answers: product data, the product id list it was requested for, and the
	 * user's purchased products. A load reuses the product data only when its id list equals the
	 * cached one; prefetchStoreProducts empties all three first.
	 */
	private List<BillingProduct> iFatchedBillingProducts;
	private List<BillingProduct> iFatchedBillingPurchasedProducts;
	private ArrayList<String> iFatchedBillingProductsForPurchaseIDs;
	/** to know when we are during an active purchase so call to other billing functions would be done after active purchase is finished. */
	private int iDuringBillingPurchase;
	
	/**
	 * Read once at construction; when true, prepareStoreProducts marks every loaded product as
	 * free. allThemesForFree can change it later.
	 */
	private boolean iAllThemesForFree;
	
	// receivers
	private final BroadcastReceiver onKeyboardIdle = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The prefetch time starts at 0, so the first idle broadcast always qualifies; after a
			// prefetch at time T, only broadcasts after T + 43,200,000 start another.
			if (iPrefetchStoreProductsTime  + PREFEATCH_DATA_INTERVAL < System.currentTimeMillis()) {
				if (iIsStoreVisible) return; // if store is already displayed, returning - no need to prefetch
				prefetchStoreProducts(PERIOD_PREFETCH_IN_BACKGROUND);
			}
		}
	};
		
	
	/**
	 * Private so the only instance comes from getInstance; throws on a null context before
	 * anything else is registered.
	 */
	private GingerStoreManager(Context aContext) {
		if (aContext == null)
			throw new NullPointerException ("aContext can not be null !");
		// The application context is kept instead of the argument, so the long-lived singleton
		// never holds an activity.
		iContext = aContext.getApplicationContext();
		iAllThemesForFree = PurchasesManager.checkIfPurchased(iContext, "com.evvofen.keyboard.themes_free.");
		// Runs once per process, because the constructor only runs on the first getInstance call.
		BroadcastUtils.registerToOnKeyboardIdle(iContext, onKeyboardIdle);
		Pref.init(iContext);
	}
	
	/**
	 * Initializes the manager of the store.
	 * @param aContext - The application/activity context.
	 */
	public static GingerStoreManager getInstance(Context aContext)
	{			
			// Only the first call's context is used; later calls return the existing instance and
			// ignore aContext.
			if (sInstance == null) {
				sInstance = new GingerStoreManager(aContext);
			}
			return sInstance;
	}
	
	
	/**
	 * 
	 * @param aEnable - When TRUE shows toasts of download failure or complete finish.
	 */
	public void enableToastsDisplaying(boolean aEnable) {
		iEnableToastsDisplaying = aEnable;
	}
	
	/**
	 * Registers a listener for products status change notifications.
	 * @param aListener - The listener to register.
	 */
	synchronized public void setOnProductStatusChangedListener(OnProductStatusChangedListener aListener){
		// A single slot: a new listener replaces the old one, and null stops notifications.
		iOnProductStatusChangedListener = aListener;
	}
	
	/**
	 * When called, this method prefetches data from the Google market and ginger 
	 *  servers so it will be ready for later use.
	 */
	public void prefetchStoreProducts(final String fromWhere) {
		if (iIsStoreVisible) return; // if store is already displayed, returning - no need to prefetch
		// Returning while offline leaves the prefetch time untouched, so the next idle broadcast
		// tries again.
		if (!NetworkUtils.isOnline(iContext)) return;
		
		// Stamped before the load so idle broadcasts during it do not start another; the billing
		// callbacks stamp it again once both cached answers exist.
		iPrefetchStoreProductsTime = System.currentTimeMillis();
		// Emptying the caches forces this load to query Google Play again and refill them with
		// fresh answers.
		iFatchedBillingProducts = null;
		iFatchedBillingProductsForPurchaseIDs = null;
		iFatchedBillingPurchasedProducts = null;
		
		//create billing manager
		final BillingManager billingManager = new BillingManager();
		
		//create timing measure
		final StoreLoadingTimeMeasure timeMeasure = new StoreLoadingTimeMeasure(fromWhere);
		// Recorded as the clear reason; a changed product id list later overwrites it with a more
		// specific reason.
		timeMeasure.prefetchDataClearReason = "init or update billing store data from " + fromWhere;
				
		final long startBillingServiceStartTime = System.currentTimeMillis();
		
		//start billing service
		billingManager.startBillingService(iContext, new StartBillingListener() {
			
			@Override
			public void onSuccess() {
				// Elapsed time from the service request to its confirmation, kept in the measure
				// for the timing report.
				timeMeasure.startBillingService = System.currentTimeMillis() - startBillingServiceStartTime;
				// now we can load the store products
				
				loadStoreProducts(billingManager, timeMeasure, new OnLoadProductsListener() {
					
					// The prefetch listener only stops the billing service; the loaded catalogue
					// stays in the fields for the store to use.
					@Override
					public void onLoadStoreProductsOnSuccess(Hashtable<String, List<StoreProductEx>> aStoreProducts) {
						// stop billing service
						billingManager.stopBillingService();
					}
					
					@Override
					public void onLoadStoreProductsOnFailure(int aErrorCode, Throwable aError) {
						//stop billing service
						billingManager.stopBillingService();
					}

					@Override
					public void onLoad(boolean aStartLoading) {
					}
				});
			}

			@Override
			public void onSynchronizePurchases(List<Purchase> purchaseList) {
			}
			
			@Override
			public void onFail() {
				// A failed start leaves the prefetch time stamped, so no retry happens until the
				// interval passes again.
				Log.e(TAG_STORE_LOADING_TIME, "Prefetch data failed! Failed to start billing service!");
				
				// stop billing service
				billingManager.stopBillingService();
			}
		});		
	}
	
	/**
	 * Retrieves store products data from ginger server and Google Play asynchronously.
	 * @param aListener - The listener to notify with the loaded products or the failure.
	 */
	public void loadStoreProducts(final BillingManager aBillingManager, final StoreLoadingTimeMeasure aTimeMeasure, final OnLoadProductsListener aListener) {
		// This precondition fails through the listener before onLoad(true) is sent, so the caller
		// sees a failure without a matching start.
		if (!aBillingManager.isStarted()) {
			reportStoreFailueToSplunk("LoadStoreProducts", ERROR_CODE_BIILING_SERVICE_NOT_STARTED, null, aTimeMeasure);
			aListener.onLoadStoreProductsOnFailure(ERROR_CODE_BIILING_SERVICE_NOT_STARTED, null);
			return;
		}
		
		//Start the loading of products.
		aListener.onLoad(true);
		
		// The server request goes out at the end of the method; this timestamp measures its round
		// trip in onSuccess.
		final GingerStoreWS ws = new GingerStoreWS(iContext);
		final long getStoreStartTime = System.currentTimeMillis();
		
		// Gathers partial results and publishes only when all four flags are set. The server
		// response sets getPurchasesDone and getBannerDone, Google Play product data sets
		// getBillingInfoDone, and Google Play purchases set getPurchasesOnGooglePlay. notifyDone
		// checks the four flags after each arrival.
		final GingerWSCallback callback = new GingerWSCallback() {			
			private Hashtable<String, List<StoreProductEx>> productsHashtable;
			private List<StoreProductEx> products;
			private BannerType banner;
			
			// Union of owned productIds from the server purchases list and from Google Play
			// purchases mapped to productId; contains() keeps each id once.
			private final List<String> mergedUserPurchasesList = new ArrayList<String>();
			
			private boolean getBillingInfoDone = false;
			private boolean getPurchasesDone = false;
			private boolean getBannerDone = false;
			// Set only after the Google Play purchased-products answer has been merged into
			// mergedUserPurchasesList.
			private boolean getPurchasesOnGooglePlay = false;
			
			@Override
			public void onSuccess(Object response) {
				
				aTimeMeasure.loadGingerStore = System.currentTimeMillis() - getStoreStartTime;
				
				StoreDataResult result = (StoreDataResult) response;
				// On a top-level error the failure is reported and none of the three sub-results
				// are processed.
				if (checkForFailureInResponse(result))
					return;
				
				// Products are handled first because the billing lookups need the product list;
				// purchases and banner then set their flags before notifyDone runs.
				doStoreGetProductsResult(result.getGetProductResult());
				
				doStoreGetPurchasesResult(result.getGetPurchasesResult());
				
				doStoreGetBannerResult(result.getGetBannerResult());
				
				//check if notifications are ready.
				notifyDone(aTimeMeasure);
			}


			private boolean checkForFailureInResponse(StoreDataResult result) {
				if (result.hasError) {
					stopWithFailure(result.errorCode, result.httpException);
					return true;
				}
				return false;
			}


			// Flattens the server products, collects the store ids of products that need Google
			// Play data, then either replays cached billing answers or queries Google Play.
			private void doStoreGetProductsResult(Object getProductsResult) {
				StoreGetProductsResult productResult = (StoreGetProductsResult) getProductsResult;
				productsHashtable = handleGetProducts(productResult);
				products = getProductListFromHash();
				// A failed products sub-result has already gone to stopWithFailure and left
				// products null; no billing query is made and getBillingInfoDone stays false, so
				// nothing is published.
				if (products == null) {
					return;
				}
				
				// Checked again because the billing service can be stopped while the server call
				// is running.
				if (!aBillingManager.isStarted()) {
					reportStoreFailueToSplunk("LoadStoreProducts", ERROR_CODE_BIILING_SERVICE_NOT_STARTED, null, aTimeMeasure);
					aListener.onLoadStoreProductsOnFailure(ERROR_CODE_BIILING_SERVICE_NOT_STARTED, null);
					return;
				}
				
				final ArrayList<String> purchaseIDs = new ArrayList<String>();
				//Create list with all products ids, the free products ids will be skipped.
				for(StoreProductEx product : products){
						// Free products need no Google Play data, except those unlocked by sharing
						// the app, which are still looked up.
						if (product.isFree && !product.unlockOnShareApp)
							continue;
						
						// A paid product without idInStore is only logged; it gets no price and
						// cannot match a Google Play purchase.
						if (Utils.hasContent(product.idInStore)) {
							purchaseIDs.add(product.idInStore);
						}
						else {
							Log.w(TAG, "Products are marked has not free while idInStore is null !");
						}
				}
				
				if (!purchaseIDs.isEmpty()) {
					final long getDataFromGoogleStartTime = System.currentTimeMillis();
					// One listener serves both the live Google Play query and the replay of cached
					// answers, so both paths merge prices and set flags identically.
					ProductListener listener = new ProductListener() {
						
						// Does the same work as the overload below; the error string is not read.
						@Override
						public void onRecievedProductData(List<BillingProduct> billingProducts, String error) {
							
							// cache this data just in case this method won't be called next
							if (iFatchedBillingProducts == null) {
								// Only the first answer after a cache clear is kept, stored
								// together with the id list it was requested for.
								iFatchedBillingProducts = billingProducts;
								iFatchedBillingProductsForPurchaseIDs = purchaseIDs;
								if (iFatchedBillingPurchasedProducts != null) { // only if already recieved
									// The prefetch time is refreshed only when both cached answers
									// are present, marking the cache as complete.
									iPrefetchStoreProductsTime = System.currentTimeMillis();
								}
							}
							
							//merge to store products list
							aTimeMeasure.loadBillingProducts = System.currentTimeMillis() - getDataFromGoogleStartTime;
							// Copies price, micro price and currency onto every product whose
							// idInStore matches; if several products share an idInStore, all of
							// them get the values.
							for(BillingProduct bp : billingProducts)
							{
								for (StoreProductEx currentProduct : products)
								{
									if (bp.id.equals(currentProduct.idInStore))
									{
										currentProduct.price = bp.price;
										currentProduct.priceInMicro = bp.priceInMicro;
										currentProduct.currency = bp.currency;
									}
								}
							}
							getBillingInfoDone = true;
							
							//check if notifications are ready.
							notifyDone(aTimeMeasure);
						}

						// Also called directly with the cached list when the id list matches, so
						// no Google Play round trip is made.
						@Override
						public void onRecievedProductData(	List<BillingProduct> billingProducts) {
									// cache this data just in case this method won't be called next
									if (iFatchedBillingProducts == null) {
										iFatchedBillingProducts = billingProducts;
										iFatchedBillingProductsForPurchaseIDs = purchaseIDs;
										if (iFatchedBillingPurchasedProducts != null) { // only if already recieved
											iPrefetchStoreProductsTime = System.currentTimeMillis();
										}
									}
									
									aTimeMeasure.loadBillingProducts = System.currentTimeMillis() - getDataFromGoogleStartTime;
									for(BillingProduct bp : billingProducts)
									{
										for (StoreProductEx currentProduct : products)
										{
											if (bp.id.equals(currentProduct.idInStore))
											{
												currentProduct.price = bp.price;
												currentProduct.priceInMicro = bp.priceInMicro;
												currentProduct.currency = bp.currency;
											}
										}
										
									}
									getBillingInfoDone = true;
									
									//check if notifications are ready.
									notifyDone(aTimeMeasure);
								}

						@Override
						public void onRecievedPurchasedProducts(List<BillingProduct> billingProducts) {
							
							 // Recomputed on every answer, including replays of the cached list.
							 GingerStoreManager.sHasPurchases = (billingProducts != null) && (billingProducts.size() > 0);
							
							// cache this data just in case this method won't be called next
							if (iFatchedBillingPurchasedProducts == null) {
								iFatchedBillingPurchasedProducts = billingProducts;
								if (iFatchedBillingProducts != null) { // only if already recieved
									iPrefetchStoreProductsTime = System.currentTimeMillis();
								}
							}
							
							aTimeMeasure.loadBillingUserPurchases = System.currentTimeMillis() - getDataFromGoogleStartTime;
							
							// Maps each Google Play purchase id, which is an idInStore, to the
							// store productId before merging; e.g. a purchase with id "s1" on a
							// product whose idInStore is "s1" adds that product's productId.
							for(BillingProduct bp : billingProducts)
							{
								final String purchasedProductID = bp.id;
								for (StoreProductEx currentProduct : products)
								{
									if (purchasedProductID.equals(currentProduct.idInStore)){
										String idToAdd = currentProduct.productId;
										if (!mergedUserPurchasesList.contains(idToAdd)){
											mergedUserPurchasesList.add(idToAdd);
										}
									}
								}
							}
							getPurchasesOnGooglePlay = true;
							
							//check if notifications are ready.
							notifyDone(aTimeMeasure);
						}
						
						@Override
						public void onRecievedProductDataFailed(int aErrorCode, Throwable aError) {
							// A billing failure ends the whole load through the same path as
							// server errors.
							stopWithFailure(aErrorCode, aError);
							return;
						}
						
						@Override
						public void onRecievedPurchasedProductsFailed(int aErrorCode, Throwable aError) {
							stopWithFailure(aErrorCode, aError);
							return;
						}
						
						@Override
						public void onPurchaseSuccess() {
						}
					};
						
						// Cache reuse example: a prefetch asked for [A, B]; a later load asking
						// for [A, B] replays the cached data, while one asking for [A, B, C]
						// clears all three caches, records the reason and queries Google Play.
						if ((iFatchedBillingProducts != null) && Utils.isEqual(purchaseIDs, iFatchedBillingProductsForPurchaseIDs)) {
							listener.onRecievedProductData(iFatchedBillingProducts);
						}
						else {
							//clear cache variables and set new ones
							if (iFatchedBillingProducts != null) {
								aTimeMeasure.prefetchDataClearReason = "Ginger payed store products ids been updated from last prefetch";
							}
							iFatchedBillingProducts=null;
							iFatchedBillingPurchasedProducts = null;
							iFatchedBillingProductsForPurchaseIDs = null;
							aBillingManager.getProductData(listener);
						}
					
					// Replays the cached user purchases, when present, through the same callback
					// so the merge and flag follow the live path.
					if (iFatchedBillingPurchasedProducts != null) {
						listener.onRecievedPurchasedProducts(iFatchedBillingPurchasedProducts);
					}
						
				}				
				else {
					// notify
					getBillingInfoDone = true;
				}
			}
			
			// The flag is set even for an errored sub-result, whose error has already gone to
			// stopWithFailure; a null id list simply adds nothing.
			private void doStoreGetPurchasesResult(Object getPurchasesResult) {
				getPurchasesDone = true;
				StoreGetPurchasesResult purchasesResult = (StoreGetPurchasesResult) getPurchasesResult;
				List<String> userPurchases = handleGetPurchases(purchasesResult);
				
				if(userPurchases != null)
					for (String s : userPurchases) {
						if (!mergedUserPurchasesList.contains(s)) mergedUserPurchasesList.add(s);								
					}
				
			}

			// As with purchases, the flag is set regardless of outcome, and an errored sub-result
			// leaves the banner null.
			private void doStoreGetBannerResult(Object getBannerResult) {
				getBannerDone = true;
				StoreGetBannerResult bannerResult = (StoreGetBannerResult) getBannerResult;
				banner = handleGetBanner(bannerResult);
			}

			private void notifyDone(final StoreLoadingTimeMeasure aTimeMeasure) {
				// billing answers on its own threads; the listener updates the store's views
				if (Looper.myLooper() != Looper.getMainLooper()) {
					// Billing answers can arrive on other threads, so the call re-posts itself and
					// flag checks and publication always run on the main thread.
					Utils.runOnMainThread(() -> notifyDone(aTimeMeasure));
					return;
				}
				// All four flags must be true; until the last answer arrives, each call returns
				// without effect.
				if (getBillingInfoDone && getPurchasesDone && getPurchasesOnGooglePlay && getBannerDone){
					
					// The fields are replaced only here, on completion, so a failed or partial
					// load leaves the previous catalogue in place.
					iBanner = banner;
					
					// Keep the loaded products as fields.
					iStoreProductsHashtableByTypes = productsHashtable;
					iStoreProductsList = products;
					iStoreProductsHashtableByIds = createStoreProductsHashtable(iStoreProductsList);
					// This is the timestamp getLastLoadingTime returns.
					iLastLoadingTime = System.currentTimeMillis();
					
					//Prepare all the products by updating their statuses With what we got from ginger servers.
					prepareStoreProducts(iStoreProductsHashtableByIds, mergedUserPurchasesList);
														
					//Notify that all is Done.
					aListener.onLoad(false);
					
					// The measure is finished before the success report, which skips
					// prefetch-triggered loads.
					aTimeMeasure.finishLoading();
					reportStoreSuccessToSplunk("LoadStoreProducts", aTimeMeasure);
					
					// Receives the same table instance that getExistingStoreProducts returns, not
					// a copy.
					aListener.onLoadStoreProductsOnSuccess(iStoreProductsHashtableByTypes);
				}
			}
			//Convert the store products list to be a hash table by the product's id.
			private Hashtable<String, StoreProductEx> createStoreProductsHashtable(List<StoreProductEx> aList){
				// If a productId appears in more than one type list, the later put replaces the
				// earlier entry.
				Hashtable<String, StoreProductEx> $ = new Hashtable<String, StoreProductEx>(aList.size());
				for (StoreProductEx currentProduct : aList) {				
					$.put(currentProduct.productId, currentProduct);				
				}
				return $;
			}
			
			/**
			 * Prepare all the products by updating their statuses With what we got from ginger servers.
			 */
			private void prepareStoreProducts(Hashtable<String, StoreProductEx> aProductHash, List<String> aProductIdList) {
				
				//Update all the products with their status based on thier user.
				for (String userProductId : aProductIdList) {
					
					// Owned ids that are not in the loaded catalogue are skipped.
					StoreProductEx currentProduct = aProductHash.get(userProductId);
					
					if(currentProduct != null){
						if(isProductDownloaded(currentProduct.productId)){
							currentProduct.statusInStore = StoreProductEx.PURCHASED_AND_DOWNLOADED;
						} else if(FileDownloader.getInstance(iContext).isDownloadInPrgressOfUserData(currentProduct.productId)) {
							currentProduct.statusInStore = StoreProductEx.DOWNLOADING;
						}
						else {
							currentProduct.statusInStore = StoreProductEx.PURCHASED;
						}						
					}
				}
				
				//Update all the products with their status based on the local paid products list.				
				for(String productId : getPaidProducts()){
					StoreProductEx tempProduct = aProductHash.get(productId);
					if (tempProduct != null){
						// Only READY_FOR_PURCHASE is raised to PAID, so a product the server
						// already reports as owned keeps its owned status.
						if(tempProduct.statusInStore == StoreProductEx.READY_FOR_PURCHASE){
							tempProduct.statusInStore = StoreProductEx.PAID;
						}
					}
				}
				// Runs after the status updates and iterates iStoreProductsList, which notifyDone
				// assigned just before this call.
				if (iAllThemesForFree) for (final StoreProductEx prod : iStoreProductsList) {
					prod.isFree = true;
				}
					
			}

			private Hashtable<String, List<StoreProductEx>> handleGetProducts(StoreGetProductsResult result) {
				if (result.hasError) {
					stopWithFailure(result.errorCode, result.httpException);
					return null;
				}
				return result.productsHashtable;				
			}

			// Order follows the hashtable's iteration order, not the order of the server response.
			private List<StoreProductEx> getProductListFromHash() {
				if (productsHashtable == null) return null;
				List<StoreProductEx> $ = new ArrayList<StoreProductEx>();
				for (Map.Entry<String, List<StoreProductEx>> e : productsHashtable.entrySet()) {
					$.addAll(e.getValue());
				}
				
				return $;
			}
			
			private List<String> handleGetPurchases(StoreGetPurchasesResult result) {
				if (result.hasError) {
					stopWithFailure(result.errorCode, result.httpException);
					return null;
				}
				return result.productsIds;				
			}
			
			private BannerType handleGetBanner(StoreGetBannerResult result) {
				if (result.hasError) {
					stopWithFailure(result.errorCode, result.httpException);
					return null;
				}
				return result.banner;
			}
			
			// Every failure ends here: the loading indicator is turned off, the failure is
			// reported, and then the listener is told.
			private void stopWithFailure(final int errorCode, final Throwable ex) {
				aListener.onLoad(false);
				reportStoreFailueToSplunk("LoadStoreProducts", errorCode, ex, aTimeMeasure);
				aListener.onLoadStoreProductsOnFailure(errorCode, ex);
			}

			@Override
			public void onFailure(final Throwable ex) {
				stopWithFailure(ERROR_CODE_GENERAL_CONNECTIVITY_ERROR, ex);
			}
			@Override
			public void onCancelled() {
				// A cancelled request only ends the loading state; neither success nor failure is
				// delivered.
				aListener.onLoad(false);
			}
			@Override
			public void onLoad(boolean aStartLoading) {}
		};	
		// Products, purchases and banner come back in one response, handled by onSuccess above.
		ws.getStoreAsync(iSupportedProductTypes, callback);		
	}
	
	/**
	 * 
	 * @return Products after the call to {@link #loadStoreProducts} or <code>null</code>.
	 */
	public Hashtable<String, List<StoreProductEx>> getExistingStoreProducts() {
		// Null before the first completed load and after clearStoreData.
		return iStoreProductsHashtableByTypes;
	}

	/**
	 * Checks if a given error code corresponds to a BillingError or not
	 * @param aErrorCode - The error code to check
	 * @return true if the parameter is a BillingError erro code, false otherwise.
	 */
	public boolean isBillingErrorCode(int aErrorCode){
		return BillingManager.isBillingErrorCode(aErrorCode);
	}
	
	/**
	 * Performs the purchase of a product.
	 * NOTE: This function is can be called only if the billing service is available.
	 * @param aProductId - The ID of the product to purchase.
	 * @param aActivity - The activity from which the purchase is being done.
	 * @param aAllowPurchaseForUnregieteredUsers - true if you want to allow purchases for unregistered users, false otherwise .
	 * @param aListener  - The listener to fire the appropriate event when there is a success or failure in purchasing.
	 */
	public void purchaseProduct(final BillingManager aBillingManager, final String aProductId, final Activity aActivity, final boolean aAllowPurchaseForUnregieteredUsers, final OnPurcahseProductListener aListener) throws BillingServiceIsNotAvailableException, IdInStoreIsNotAvailableException{

		
		// Throws GingerStoreException when the store is not loaded or the id is unknown.
		final StoreProductEx product = getProduct(aProductId);

		
		// Only READY_FOR_PURCHASE or PAID can be bought; a PAID product was recorded as paid
		// locally, so only the server step is repeated.
		if ((product.statusInStore != StoreProductEx.READY_FOR_PURCHASE) && (product.statusInStore != StoreProductEx.PAID)) {
			String errorMessage = "Can't purchase product. The status of the product is: " + getStatusAsString(product.statusInStore);
			errorMessage += " while it needs to be READY_FOR_PURCHASE or PAID. Product id is: " + aProductId;
			throw new GingerStoreException(errorMessage);
		}
		
		
		// Restored if Google Play reports a failure or cancellation.
		final int recentStatus = product.statusInStore;
		// These products skip Google Play entirely and go straight to the server confirmation.
		if (product.isFree || product.unlockOnShareApp || (product.statusInStore == StoreProductEx.PAID)) // free, share-unlocked or already paid products are only reported to the server
		{
			callProductPurchased(aProductId, product, "", aAllowPurchaseForUnregieteredUsers, aListener);
			return;
		}
		
		// Checked only for products that need Google Play, after the free and paid cases have
		// returned.
		if (!aBillingManager.isStarted()) {
			throw new BillingServiceIsNotAvailableException("Can't purchase product. The billing service is not available.");
		}
		
		if (Utils.isEmpty(product.idInStore)) {
			throw new IdInStoreIsNotAvailableException("Can't purchase product. The billing id of this product it not available.");
		}
		
		final PurchaseListener listener = new PurchaseListener() {			
			
			@Override
			public void onPurchaseSuccess(BillingProduct aPurchasedProduct) {
				
				// Each billing callback lowers the counter raised after purchaseProduct, so
				// isDuringBillingPurchase turns false once the flow ends.
				iDuringBillingPurchase--;
			
				// The paid record is written before the server is told; if the server call fails,
				// the next load marks the product PAID and purchaseProduct retries only the server
				// step.
				addProductToPaidList(aProductId);

				changeProductStatus(product, StoreProductEx.PAID);
				if (iOnProductStatusChangedListener!=null)
					iOnProductStatusChangedListener.onProductPurchased(product);
				// On server success callProductPurchased removes the paid record and sets
				// PURCHASED.
				callProductPurchased(aProductId, product, "", aAllowPurchaseForUnregieteredUsers, aListener);
				
				sendPurchaseToTouchBeam(product);

				
			}
			
			@Override
			public void onPurchaseFailed(int aErrorCode, Throwable aError) {
				iDuringBillingPurchase--;
			
				changeProductStatus(product, recentStatus);
				
				// Error code 1 is treated as cancellation and is neither reported nor passed on as
				// a failure.
				if (aErrorCode == 1) { // user cancelled
					aListener.onPurcahseProductCancelled();
				}				
				else {
					reportStoreFailueToSplunk("PurcahseProduct", aErrorCode, aError, null);
					aListener.onPurcahseProductFailure(aErrorCode, aError);					
				}
			}
			
			// Consume callbacks also lower the counter, which isDuringBillingPurchase reads.
			@Override
			public void onConsumeSuccess(BillingProduct aPurchasedProduct) {
				iDuringBillingPurchase--;
			}
			
			@Override
			public void onConsumeFailed(int aErrorCode, Throwable aError) {
				iDuringBillingPurchase--;
			}
		};
		
		aBillingManager.purchaseProduct(aActivity, product.idInStore, product.isConsumable, listener);
		// One increment per started billing flow, matched by one decrement in whichever callback
		// ends it.
		iDuringBillingPurchase++;
	}

	public boolean isDuringBillingPurchase() {
		return (iDuringBillingPurchase > 0);
	}

	protected void sendPurchaseToTouchBeam(StoreProductEx product) {
		AppController.getInstance().getUserUsageData().onThemePurchased.dispatchEvent();
	}

	/**
	 * Updating Ginger's server of the purchase.
	 */
	private void callProductPurchased(	final String aProductId, 
										final StoreProductEx aProduct, 
										String aReciept, 
										final boolean aAllowPurchaseForUnregieteredUsers, 
										final OnPurcahseProductListener aListener) {
		// Restored on server error or connectivity failure; coming from a billing success this is
		// PAID.
		final int recentStatus = aProduct.statusInStore;
		// PURCHASING marks the product while the server confirmation is in flight.
		changeProductStatus(aProduct, StoreProductEx.PURCHASING);
		GingerStoreWS gingerStoreWS = new GingerStoreWS(iContext);
		// Products without a price, such as free ones, are reported with "0".
		final String price = Utils.hasContent(aProduct.price) ? aProduct.price : "0";
		final GingerWSCallback addCallback = new GingerWSCallback() {
			
			@Override
			public void onSuccess(Object result) {
				StoreResult addResult = (StoreResult) result;
				// The server's already-purchased code counts as success, so the product still ends
				// as PURCHASED and its local paid record is removed.
				if (addResult.hasError && addResult.errorCode != ERROR_CODE_PRODUCT_ALREADY_PURCHASED) {
					changeProductStatus(aProduct, recentStatus);
					aListener.onPurcahseProductFailure(addResult.errorCode, null);
				} else {
					// The paid record is dropped only after the server confirms, so the next load
					// cannot show this product as PAID.
					removeProductFromPaidList(aProductId);
					changeProductStatus(aProduct, StoreProductEx.PURCHASED);
					reportStoreSuccessToSplunk("PurcahseProduct", null);
					aListener.onPurcahseProductSuccess(aProduct);				
				}
			}
			
			
			@Override
			public void onLoad(boolean aStartLoading) {
				aListener.onLoad(aStartLoading);
			}
			
			@Override
			public void onFailure(Throwable ex) {
				changeProductStatus(aProduct, recentStatus);
				aListener.onPurcahseProductFailure(ERROR_CODE_GENERAL_CONNECTIVITY_ERROR, ex);
			}
			
			@Override
			public void onCancelled() {
				aListener.onPurcahseProductCancelled();
			}
		};
		// The machine-id variant is used only when the caller allows unregistered purchases and no
		// user is signed in.
		if (aAllowPurchaseForUnregieteredUsers && !Pref.getPref().isUserSignedIn()) {
			gingerStoreWS.productPurchasedUsingMachineIdAsync(aProductId, aReciept, price, iSupportedProductTypes, addCallback);
		} else {
			gingerStoreWS.productPurchasedAsync(aProductId, aReciept, price, iSupportedProductTypes, addCallback);			
		}		
	}
	
	/**
	 * Starts the downloading of the purchased product.
	 * @param aProductId - The ID of the product to download
	 * @throws GingerStoreException if the product is not in a status that allows downloading.
	 */
	public void downloadPurchasedProduct(final String aProductId){
		
		// Throws GingerStoreException when the store is not loaded or the id is unknown.
		final StoreProductEx product = getProduct(aProductId);
		
		// DOWNLOADING is accepted as well, so a download can be requested again for a product
		// already in that state.
		if ((product.statusInStore != StoreProductEx.PURCHASED) && (product.statusInStore != StoreProductEx.DOWNLOADING)) {
			String errorMessage = "Can't download product. The status of the product is: " + getStatusAsString(product.statusInStore);
			errorMessage += " while it needs to be PURCHASED. Product id is: " + aProductId;
			throw new GingerStoreException(errorMessage);
		}
		
		// Set before the server call; every failure path below returns the product to PURCHASED.
		changeProductStatus(product, StoreProductEx.DOWNLOADING);
		
		GingerStoreWS ws = new GingerStoreWS(iContext);		
		GingerWSCallback downloadCallback = new GingerWSCallback() {
			
			@Override
			public void onSuccess(Object aResult) {
				StoreGetProductDataResult result = (StoreGetProductDataResult) aResult;
				// A server-side error only reverts the status; no message is shown.
				if (result.hasError) {
					changeProductStatus(product, StoreProductEx.PURCHASED);
				} else {										
					FileDownloader downloader = FileDownloader.getInstance(iContext);
					
					// A single theme is one URL; an empty URL queues nothing and the status stays
					// DOWNLOADING.
					if (product.productType.equals(PRODUCT_TYPE_KB_THEME))
					{						
						if (Utils.hasContent(result.productDataUrl)) {
							// A second request for a URL already being downloaded shows a toast
							// and reverts to PURCHASED instead of queuing a duplicate.
							if (downloader.isDownloadInPrgressOfUrl(result.productDataUrl)) {
								Toast.makeText(iContext, "Downloading is already in progress...", Toast.LENGTH_LONG).show();
								changeProductStatus(product, StoreProductEx.PURCHASED);
								return;
							}
							
							ArrayList<String> urls = new ArrayList<String>();
							// child ids = null because single theme
							urls.add(result.productDataUrl);
							// ProductWithChildren with no children is attached as user data, so
							// download callbacks can find the product.
							downloader.addDownloadRequest(urls, new ProductWithChildren(product, null), GingerStoreManager.this);
						}
					}
					else if (product.productType.equals(PRODUCT_TYPE_KB_THEMES_PACK))
					{
						// For a pack, productDataString is a JSON object mapping each child
						// product id to its download URL.
						if (!result.productDataString.isEmpty()) {
							//create list of urls to download 
							ArrayList<String> urls = parseURLsProductDataStringToPack(result.productDataString);
							//remove from url and sub product id the products that have been already downloaded. 
							ArrayList<String> productIds = parseIDsProductDataStringToPack(result.productDataString);
							// Walks both lists in step, since both parsers follow jsonObj.keys()
							// order; e.g. {"t1":"u1","t2":"u2"} with t1 already downloaded leaves
							// ids [t2] and urls [u2].
							Iterator<String> iter1 = productIds.iterator();
							Iterator<String> iter2 = urls.iterator();
							while(iter1.hasNext()){
								String productId = iter1.next();
								iter2.next();
								if (isProductDownloaded(productId)){
									iter1.remove();
									iter2.remove();
								}
							}
							// If every child is already downloaded, nothing is queued and the pack
							// is marked downloaded at once.
							if (!urls.isEmpty()){
								//send child id's inside product, and send urls all together to FileDownloader.
								ProductWithChildren product_with_children = new ProductWithChildren(product, productIds);
								
								for (int i=0;i<urls.size();i++) {
									Log.d(TAG, "urls being sent for download: [" +i+ "] = " + urls.get(i));
								}
								downloader.addDownloadRequest(urls, product_with_children, GingerStoreManager.this);
							}
							else
							{
								changeProductStatus(product, StoreProductEx.PURCHASED_AND_DOWNLOADED);
							}
						}
					}
					else
						changeProductStatus(product, StoreProductEx.PURCHASED_AND_DOWNLOADED);
					
					// Reward usage events are sent for hidden-reward products whether or not a
					// download was queued.
					if (product.isHiddenReward())
					{
						if (product.isPack())
							AppController.getInstance().getUserUsageData().onPacksRewardsUse.dispatchEvent();
						else AppController.getInstance().getUserUsageData().onThemeRewardsUse.dispatchEvent();
					}
					BIEvents.launchThemeDownloadInitiated(product);
				}
			}

			// take PRODUCT_TYPE_KB_THEMES_PACK data string and create a set of Ids from it
			private ArrayList<String> parseIDsProductDataStringToPack(
					String productDataString) {
				// Returns null on empty input or invalid JSON; the URL parser below has the same
				// contract.
				if (productDataString.isEmpty())
					return null;
				
				ArrayList<String> ids = new ArrayList<String>();
				try {
					JSONObject jsonObj = new JSONObject(productDataString);
					Iterator<String> productIDsIter = (Iterator<String>)jsonObj.keys();
					while(productIDsIter.hasNext()){
						ids.add(productIDsIter.next());
					}
					return ids;
				} catch (JSONException e) {				
					e.printStackTrace();
					return null;
				}
			}
			
			// take PRODUCT_TYPE_KB_THEMES_PACK data string and create set of URLs from it
			private ArrayList<String> parseURLsProductDataStringToPack(String productDataString) {
				if (productDataString.isEmpty()){
					return null;
				}
				
				ArrayList<String> urls = new ArrayList<String>();
				try {
					JSONObject jsonObj = new JSONObject(productDataString);
					Iterator<String> productIDsIter = (Iterator<String>)jsonObj.keys();
					while(productIDsIter.hasNext())
						urls.add(jsonObj.getString(productIDsIter.next()));
					
					return urls;
				} catch (JSONException e) {				
					e.printStackTrace();
					return null;
				}
			}

			@Override
			public void onFailure(Throwable ex) {
				// A network failure shows a toast only when an activity is set and toasts are
				// enabled.
				if (iActivity != null)
					showToast(iActivity.getString(R.string.download_failure_toast), Toast.LENGTH_LONG);
				changeProductStatus(product, StoreProductEx.PURCHASED);
			}
			
			@Override
			public void onCancelled() {
				changeProductStatus(product, StoreProductEx.PURCHASED);
			}
			@Override
			public void onLoad(boolean aStartLoading) {}			
		};
		
		ws.getProductDataAsync(iSupportedProductTypes, aProductId, downloadCallback);	
	}
	
	/**
	 * Clear all data about products retrieved from ginger servers
	 */
	public void clearStoreData(boolean forceNow){
		// The trace is captured on every call, including deferred ones, for the not-loaded
		// exception message.
		iLastClearStackstrace = Log.getStackTraceString(new Exception("Only for the stack trace"));
		
		if(iIsStoreVisible && !forceNow) { // if store is already displayed, we can not clear data but we will wait...
			iDidRecieveClearStore = true;
			return;
		}
		
		// Billing caches are untouched here; only prefetchStoreProducts and a changed id list
		// reset them.
		iStoreProductsHashtableByTypes = null;
		iStoreProductsList = null;
		iBanner = null;
		iStoreProductsHashtableByIds = null;
		iLastLoadingTime = 0;
	}
	/**
	 * Checks if the data was cleared or not. It can be cleared when data is no longer kept in memory (like after tuning data service on and off).
	 * @return TRUE if the data was not kept, FALSE, otherwise.
	 */
	public boolean isStoreClear(){
		return iStoreProductsHashtableByIds == null;
	}
	
	
	public long getLastLoadingTime(){
		return iLastLoadingTime;
	}
	
	/**
	 * Removes a product from the list of downloaded products.<br/>
	 * NOTE: After this change the product's status will be PURCHASED.
	 * @param aProductId The id of the product to remove.
	 */
	public void removeDownloadedProduct(String aProductId){
		// Drops the download record and lowers the product to PURCHASED; every pack containing it
		// is treated the same, because the pack is no longer complete.
		removeProductFromDownloadedList(aProductId);		

		if (iStoreProductsHashtableByIds != null) {
			final StoreProductEx product = iStoreProductsHashtableByIds.get(aProductId);
			if (product != null && product.statusInStore == StoreProductEx.PURCHASED_AND_DOWNLOADED) {
				changeProductStatus(product, StoreProductEx.PURCHASED);
			}
		}

		// getProduct throws when the store is not loaded or the id is unknown; the catch then
		// falls back to the persisted child-to-pack mapping.
		try {
			final StoreProductEx product = getProduct(aProductId); // may throw exception
			if (product != null && product.packsContainingThis != null) {
				for (final String packId : product.packsContainingThis) {
					removeProductPack(packId);				
					removeProductFromDownloadedList(packId);				
					if (iStoreProductsHashtableByIds != null) {
						final StoreProductEx tempProduct = iStoreProductsHashtableByIds.get(packId);
						if (tempProduct != null && tempProduct.statusInStore == StoreProductEx.PURCHASED_AND_DOWNLOADED) {
							changeProductStatus(tempProduct, StoreProductEx.PURCHASED);
						}
					}					
				}
			}
		}
		catch (Exception unknowenStore) {
			// The mapping was written by changeProductStatus when the child finished downloading
			// and holds only its first pack.
			final String packId = getProductsPack(aProductId);
			if (packId != null && !packId.isEmpty()) {
				removeProductPack(packId);				
				removeProductFromDownloadedList(packId);				
				if (iStoreProductsHashtableByIds != null) {
					final StoreProductEx tempProduct = iStoreProductsHashtableByIds.get(packId);
					if (tempProduct != null && tempProduct.statusInStore == StoreProductEx.PURCHASED_AND_DOWNLOADED) {
						changeProductStatus(tempProduct, StoreProductEx.PURCHASED);
					}
				}					
			}
		}
	}
	
	/**
	 * Check if a product was downloaded.
	 * @param aProductId - The Id of the product to check.
	 * @return <code>true</code> If it is downloaded, otherwise <code>false</code>.
	 */
	public boolean isProductDownloaded(String aProductId) {
		// A product counts as downloaded when its id is a key in the per-user preferences; the
		// stored value is not read.
		return getUserProductsSharedPreferences().contains(aProductId);
	}
	

	/**
	 * Adds product to the list of downloaded products.
	 * @param aProductId - The ID of the product to add.
	 */
	public void addProductToDownloadedList(String aProductId){
		SharedPreferences prefs = getUserProductsSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();		
		// The value is the time of marking; only the key's presence is ever checked.
		editor.putLong(aProductId, System.currentTimeMillis());
		// commit writes synchronously, so isProductDownloaded sees the change as soon as this
		// returns.
		editor.commit();
	}
	
	private void removeProductFromDownloadedList(String aProductId){
		SharedPreferences prefs = getUserProductsSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();	
		editor.remove(aProductId);
		editor.commit();	
	}
	
	private SharedPreferences getUserProductsSharedPreferences() {		
		// The file name includes the user id, so each user has separate download and paid records.
		final String prefsName = "user-products-" + Pref.getPref().getGingerUserID();
		return iContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	private SharedPreferences getUserProductsPacksDetailsSharedPreferences() {		
		// Maps a child product id to the first pack containing it; the fallback in
		// removeDownloadedProduct reads it.
		final String prefsName = "user-products-" + Pref.getPref().getGingerUserID() + "-packs";
		return iContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	private String getProductsPack(String subProductId) {
		SharedPreferences prefs = getUserProductsPacksDetailsSharedPreferences();
		return prefs.getString(subProductId, null); 
	}

	private void addProductPack(final String aProductId, String aPackProductId){
		SharedPreferences prefs = getUserProductsPacksDetailsSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(aProductId, aPackProductId);
		editor.commit();	
	}
	
	private void removeProductPack(String packProductId){
		
		SharedPreferences prefs = getUserProductsPacksDetailsSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();	
		editor.remove(packProductId);
		editor.commit();	
	}
	
	/**
	 * Gets a StoreProductEx for a given ID.
	 * @param aProductId - The ID of the product to look for.
	 * @return A StoreProductEx instance of the found product.
	 * @throws GingerStoreException If the product was not found.
	 */
	private StoreProductEx getProduct(String aProductId){
		
		// The not-loaded check comes first, so an unloaded store and an unknown id give different
		// messages.
		throwExceptionIfStoreNotLoaded();
		
		StoreProductEx product = iStoreProductsHashtableByIds.get(aProductId);
		
		if (product == null) {
			throw new GingerStoreException("Product id does not exists in store");
		}
		
		return product;
	}	
	
	/**
	 * Gets existing StoreProductEx product if such exist and null otherwise.
	 * @param aProductId - The ID of the product to look for.
	 * @return A StoreProductEx instance of the found product or null.
	 */
	public StoreProductEx getProductIfExist(String aProductId) {
		if (iStoreProductsHashtableByIds != null) {
			return iStoreProductsHashtableByIds.get(aProductId);
		}
		return null;
	}
	
	public boolean isStoreLoaded() {
		return iStoreProductsHashtableByTypes != null;
	}
	
	/**
	 * Throws an exception in case the store was not loaded.
	 * @throws GingerStoreException
	 */
	private void throwExceptionIfStoreNotLoaded(){
		// The message includes the last clear's stack trace, showing where the catalogue was
		// emptied.
		if(!isStoreLoaded()){
			String errorMessage = "Store was not loaded. Did you forget to call loadStoreProducts()\n + the last Clear Store StackTrace: " + 
						(iLastClearStackstrace == null ? "No clear store was called" : iLastClearStackstrace);
																									
			throw new GingerStoreException(errorMessage);
		}
	}

	@Override
	public void onDownloadSuccess(FileDownloader.DownloadRequest dr, File output) {
		// Single-file completion; for a pack it marks the first listed child and then the pack
		// itself.
		ProductWithChildren pwc = (ProductWithChildren) dr.getUserData();
		StoreProductEx product = pwc.getProduct();
		if (product.productType.equals(PRODUCT_TYPE_KB_THEMES_PACK)) {
			// getProduct throws if the catalogue was cleared before the download finished.
			StoreProductEx _child = getProduct(pwc.childrenInPack.get(0));
			changeProductStatus(_child, StoreProductEx.PURCHASED_AND_DOWNLOADED);
		}
		changeProductStatus(product, StoreProductEx.PURCHASED_AND_DOWNLOADED);
	}
	
	@Override
	public void onDownloadSuccess(FileDownloader.DownloadRequest dr, List<File> output) {
		// products package
		ProductWithChildren pwc = (ProductWithChildren) dr.getUserData();
		StoreProductEx product = pwc.getProduct();
		
		// Only logs one line per output file for packs; the message text is fixed.
		if (product.productType.equals(PRODUCT_TYPE_KB_THEMES_PACK)) {
			for (int i=0;i<output.size(); i++) {
				Log.d(TAG, "+unzipped a theme out of " + product.productTitle + " pack. all went ok? "
							+  "true");	
			}
		}
		changeProductStatus(product, StoreProductEx.PURCHASED_AND_DOWNLOADED);
		
		// Children listed in productsContainedInThis are marked downloaded; children missing from
		// the catalogue only get a download record.
		if (product.productsContainedInThis != null)
		{
			for(String s: product.productsContainedInThis)
			{
				Log.d(TAG, "Updaing child theme - " + s);
				StoreProductEx tempProduct = getProductIfExist(s);
				if (tempProduct != null) changeProductStatus(tempProduct, StoreProductEx.PURCHASED_AND_DOWNLOADED);
				else addProductToDownloadedList(s);
			}
		}
	}
	
	@Override
	public void onDownloadFailure(FileDownloader.DownloadRequest dr, Throwable ex) {
		
		ProductWithChildren pwc = (ProductWithChildren) dr.getUserData();
		StoreProductEx product = pwc.getProduct();
		// Any download failure returns the product to PURCHASED so the user can try again.
		changeProductStatus(product, StoreProductEx.PURCHASED);

		// A ProductHandlingException's message is shown in a dialog; other failures show the
		// generic toast, subject to the toast switch.
		if (ex instanceof ProductHandlingException) {
			showAlert(ex.getMessage());
		}
		else if (iActivity != null) {
			showToast(iActivity.getString(R.string.download_failure_toast), Toast.LENGTH_LONG);
		}
	}
	
	public void setCurrentStoreActivity(final Activity activity) {
		this.iActivity = activity;
	}	
	private void showAlert(final String message) {
		
		// Without a current activity the dialog has no parent, so the message is dropped.
		if (iActivity == null)
			return;
		
		Utils.runOnMainThread(new Runnable() {			
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(iActivity);
				
				builder.setMessage(message);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton("Close", null);
				
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	private void showToast(final String message, final int length) {
		// The check runs on the caller's thread; the toast itself is posted to the main thread.
		if (!iEnableToastsDisplaying) return;
		Utils.runOnMainThread(new Runnable() {			
			@Override
			public void run() {
				ToastCentered.makeText(iContext, message, length).show();
				}
		});
	}
	
	/**
	 * To change a product's status from whatever it was to the status set as a parameter.
	 * @param aProduct - the StoreProductEx instance of the product to change. 
	 * @param aNewStatus - The new status to set.
	 */
	synchronized private void changeProductStatus(final StoreProductEx aProduct, final int aNewStatus){
	
		// The old status is captured before the change so the listener receives both values.
		final int aOldStatus = aProduct.statusInStore;
		aProduct.statusInStore = aNewStatus;			
		// Persists the download and, for a product inside packs, maps it to its first pack so
		// removeDownloadedProduct can find the pack later.
		if(aNewStatus == StoreProductEx.PURCHASED_AND_DOWNLOADED){
			addProductToDownloadedList(aProduct.productId);
			if (aProduct.packsContainingThis != null &&
				aProduct.packsContainingThis.length > 0) {
				addProductPack(aProduct.productId, aProduct.packsContainingThis[0]);
			}
		}
		
		// Listeners run on the main thread, after the status and preferences have been updated on
		// the calling thread.
		Utils.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				if(iOnProductStatusChangedListener != null)
						iOnProductStatusChangedListener.onProductStatusChanged(aOldStatus, aProduct);
				// Completion handling runs only for a DOWNLOADING to PURCHASED_AND_DOWNLOADED
				// move, and reads the product's status when the runnable runs.
				if (aOldStatus == StoreProductEx.DOWNLOADING && aProduct.statusInStore == StoreProductEx.PURCHASED_AND_DOWNLOADED)
				{
					// Share-unlocked products never get a completion toast.
					if (!aProduct.unlockOnShareApp)
					{

						// The suffix is empty for unknown types, so the toast shows the title
						// followed by " downloaded".
						String productType = "";
						if (aProduct.productType.equals(GingerStoreManager.PRODUCT_TYPE_KB_THEME)) {
							productType = " theme";
						}
						else if (aProduct.productType.equals(GingerStoreManager.PRODUCT_TYPE_KB_THEMES_PACK)) {
							productType = " pack";
						}

						if (aProduct.showDownloadCompletionToast) {
							showToast(aProduct.productTitle + productType + " downloaded", Toast.LENGTH_LONG);
						}
					}
					// Only single themes send the set-theme event; packs do not.
					if (aProduct.productType.equals(GingerStoreManager.PRODUCT_TYPE_KB_THEME))
						setDownloadedTheme(aProduct);
					if(iOnProductStatusChangedListener != null)
						iOnProductStatusChangedListener.onProductDownloadFinished(aProduct);
				}
			}
		});
	}
	
	private void setDownloadedTheme(StoreProductEx aProduct) {
		BIEvents.launchSetTheme(aProduct.productTitle, aProduct.productId);	
	}

	/**
	 * Gets a list of products IDs of the paid products as persisted locally.
	 * @return In PAID status
	 */
	private List<String> getPaidProducts() {
		// Keys written by addProductToPaidList carry the prefix "purchased-", which is 10
		// characters long; substring(10) removes it, so "purchased-t1" gives "t1".
		List<String> $ = new ArrayList<String>();
		SharedPreferences prefs = getUserProductsSharedPreferences();
		
		Set<String> keys = prefs.getAll().keySet();
		for (String k : keys) {
			if (k.startsWith("purchased-")) {
				$.add(k.substring(10));
			}
		}
		
		return $;
	}
	
	/**
	 * To add a product with a given aProductId to the paid products list.
	 * @param aProductId - The product to add in paid state.
	 */
	private void addProductToPaidList(String aProductId) {
		SharedPreferences prefs = getUserProductsSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();		
		// The paid records share the preferences file with the download records; the prefix keeps
		// the two kinds of key apart.
		editor.putLong("purchased-" + aProductId, System.currentTimeMillis());
		editor.commit();
	}
	
	private void removeProductFromPaidList(String aProductId){
		SharedPreferences prefs = getUserProductsSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();	
		editor.remove("purchased-" + aProductId);
		editor.commit();	
	}
	
	/**
	 * Gets all the products in store as a flat list (without the usual products category as hash).
	 * @return All products in store list.
	 */
	public List<StoreProductEx> getAllProductsInList() {
		// The same list instance that prepareStoreProducts modifies; null before a load and after
		// a clear.
		return iStoreProductsList;
	}
	
	/**
	 * Retrieves the banner of the store
	 */
	public BannerType getBanner() {
		return iBanner;
	}

	/**
	 * To get a human comprehendible string of a product's status.
	 * @param aStatus - The status of the product to get as string.
	 * @return The product's state as a human readable string.
	 */
	private String getStatusAsString(int aStatus) {
		// Unknown values fall through to "NONE", the same as the NONE case.
		switch(aStatus){
			case StoreProductEx.NONE:
				return "NONE";
			case StoreProductEx.READY_FOR_PURCHASE:
				return "READY_FOR_PURCHASE";
			case StoreProductEx.PURCHASING:
				return "PURCHASING";
			case StoreProductEx.PURCHASED:
				return "PURCHASED";
			case StoreProductEx.PAID:	
				return "PAID";
			case StoreProductEx.DOWNLOADING:
				return "DOWNLOADING";
			case StoreProductEx.PURCHASED_AND_DOWNLOADED:
				return "PURCHASED_AND_DOWNLOADED";
		}			
		return "NONE";
		
	}

	/**
	 * Set when the store is really visible. So we can synchronize between different threads.
	 * @param visible
	 */
	public void setStoreVisible(boolean visible) {
		// Hiding the store performs any deferred clear first, then resets the pending flag and
		// stored trace.
		iIsStoreVisible = visible;
		if (!iIsStoreVisible && iDidRecieveClearStore) { // store is no longer visible. do clearing now.
			clearStoreData(false);
		}
		if (!iIsStoreVisible) {
			iDidRecieveClearStore = false;
			iLastClearStackstrace = null;
		}
	}	
	
	/**
	 * Builds the success alert parameters; prefetch-triggered loads are skipped, and purchase
	 * reports pass a null measure and so send only the operation name.
	 */
	private void reportStoreSuccessToSplunk(final String operationName, final StoreLoadingTimeMeasure aTimeMeasure) {
		
		if (inSplunkBlackList(aTimeMeasure)) {
			return;
		}
		
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("operationName", operationName);
		
		if (aTimeMeasure != null) {
			params.put("loadingTime", String.valueOf(aTimeMeasure.overallStoreLoading));
			params.put("triggeredFrom", String.valueOf(aTimeMeasure.loadTriggeredFrom));
			
			if(Utils.hasContent(aTimeMeasure.prefetchDataClearReason)) {
				params.put("prefetchDataClearReason", String.valueOf(aTimeMeasure.prefetchDataClearReason));
			}
			
			try {
				// Sub-call durations are numbered in call order; a failure while building the JSON
				// only drops this field.
				JSONObject subCallsDuration = new JSONObject();
				subCallsDuration.put("1_startBillingService", String.valueOf(aTimeMeasure.startBillingService));
				subCallsDuration.put("2_loadGingerStore", String.valueOf(aTimeMeasure.loadGingerStore));
				subCallsDuration.put("3.a_loadBillingProducts", String.valueOf(aTimeMeasure.loadBillingProducts));
				subCallsDuration.put("3.b_loadBillingUserPurchases", String.valueOf(aTimeMeasure.loadBillingUserPurchases));
				params.put("subCallsDuration", subCallsDuration.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		SplunkAlert.getInstance().sendAlert("storeOperationSuccess", params);
	}

	/**
	 * The failure alert carries the error code, the exception text or "none", and the user-facing
	 * message for the same code.
	 */
	private void reportStoreFailueToSplunk(final String operationName, final int errorCode, final Throwable exception, final StoreLoadingTimeMeasure aTimeMeasure) {
		
		if (inSplunkBlackList(aTimeMeasure)) {
			return;
		}
		
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("operationName", operationName);
		params.put("operationErrorCode", String.valueOf(errorCode));
		params.put("exceptionIs:", exception != null ? HTMLUtils.getStringForJson(exception.toString()) : "none");
		params.put("friendlyErrorMessage", getFriendlyErrorMessage(errorCode, exception));
		SplunkAlert.getInstance().sendAlert("storeOperationFailure", params);
	}

	private boolean inSplunkBlackList(final StoreLoadingTimeMeasure aTimeMeasure) {
		// A null measure, as with purchase reports, is never skipped.
		return (aTimeMeasure != null && 
				(String.valueOf(aTimeMeasure.loadTriggeredFrom).equals(PERIOD_PREFETCH_IN_BACKGROUND) ||
				 String.valueOf(aTimeMeasure.loadTriggeredFrom).equals(PREFETCH_IN_PROCESS_CREATION)));
	}

	/**  
	 * Return the error tag to display to the user when a store operation fail
	 * @param errorCode - from the method onPurcahseProductFailure OnPurcahseProductListener.onPurcahseProductFailure(final int aErrorCode) 
	 * @param exception - from the method onPurcahseProductFailure OnPurcahseProductListener.onPurcahseProductFailure(final Throwable ex) 
	 * @return error message or null if no error has been encountered.
	 */
	public String getFriendlyErrorMessage(final int errorCode, final Throwable exception) {
		
		// Billing error codes are tested first and get the Google Play message with the code
		// appended. Zero with an exception falls through to the connectivity message, and zero
		// without one returns null.
		if(errorCode != 0 && GingerStoreManager.getInstance(iContext).isBillingErrorCode(errorCode))
			return iContext.getString(R.string.lbl_error_in_google_play)+" - " + errorCode;
		else if(errorCode == GingerStoreManager.ERROR_CODE_GENERAL_CONNECTIVITY_ERROR)
			return iContext.getString(R.string.lbl_no_internet_connection);
		else if(errorCode == GingerStoreManager.ERROR_CODE_GENERAL_SERVER_ERROR)
			return iContext.getString(R.string.lbl_general_server_error);
		else if(errorCode == GingerStoreManager.ERROR_CODE_APP_ID_NOT_FOUND)
			return iContext.getString(R.string.lbl_general_request_error);
		else if(errorCode == GingerStoreManager.ERROR_CODE_API_VERSION_NOT_SUPPORTED)
			return iContext.getString(R.string.lbl_upgrade_toast_error);
		else if(errorCode == GingerStoreManager.ERROR_CODE_INVALID_TOKEN)
			return iContext.getString(R.string.lbl_invalid_token_error);
		else if(errorCode == GingerStoreManager.ERROR_CODE_PRODUCT_ALREADY_PURCHASED)
			return iContext.getString(R.string.lbl_product_already_been_purchased);
		else if(errorCode == GingerStoreManager.ERROR_CODE_PRODUCT_ID_NOT_FOUND)
			return iContext.getString(R.string.lbl_product_not_found);
		else if(errorCode == GingerStoreManager.ERROR_CODE_PRODUCT_NOT_PURCHASED)
			return iContext.getString(R.string.lbl_product_not_purchased);
		else if(errorCode == GingerStoreManager.ERROR_CODE_BIILING_SERVICE_NOT_STARTED)
			return iContext.getString(R.string.lbl_billing_service_not_started);
		else if(exception != null)
			return iContext.getString(R.string.lbl_no_internet_connection);
		
		return null;
	}


	/**
	 * Only a real change clears the catalogue, deferred while the store is visible, so the next
	 * load applies the new flag.
	 */
	public void allThemesForFree(boolean allFree) {
		if (iAllThemesForFree != allFree) {
			iAllThemesForFree = allFree;
			clearStoreData(false);
		}
	}

	public static boolean hasPurchases() {
		// False until a Google Play purchased-products answer has arrived in this process.
		return sHasPurchases;
	}
	
	/**
	 * User data attached to a download request, linking the result back to its product; the
	 * children list is copied when given and stays null for a single theme, which makes isPack
	 * false.
	 */
	public class ProductWithChildren {
		private final StoreProductEx product;
		private ArrayList <String> childrenInPack;
		
		public ProductWithChildren(StoreProductEx product, ArrayList <String> childrenInPack) {
			super();
			this.product = product;
			if (childrenInPack != null)
				this.childrenInPack = new ArrayList<String>(childrenInPack);
		}
		public StoreProductEx getProduct() {
			return product;
		}
		public ArrayList <String> getChildrenInPack() {
			return childrenInPack;
		}
		public boolean isPack() {
			return this.childrenInPack != null;
		}
	}
}
