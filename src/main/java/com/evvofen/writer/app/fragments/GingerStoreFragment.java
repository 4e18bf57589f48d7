/*
 * Runs the store screen: a pager with one grid of single themes and one grid of packs, filled from
 * the shared store manager, with ad cells mixed into the themes grid and purchase, share-to-unlock
 * and download actions on each cell. Opening the screen starts billing when needed. It then either
 * shows products the manager already holds or asks the manager to load them, switching loader,
 * no-connection, update and billing-error panels on both pages as it goes. Product status changes
 * arrive through the manager's listener and redraw both grids without animation. Pending work (a
 * section to open, a product to preview, a product to download after sign-in) is kept in static
 * fields and used once products exist. onStop tears down billing, the image pipeline and the data,
 * and onStart and onResume build them again, so the lifecycle order matters.
 */
package com.evvofen.writer.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.evvofen.writer.R;
import com.evvofen.writer.analytics.AppsFlyerEvents;
import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.analytics.SplunkAlert;
import com.evvofen.writer.app.AppLogic;
import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.ui.ProductPreviewView;
import com.evvofen.writer.app.ui.TextViewPrice;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.billing.BillingManager;
import com.evvofen.writer.billing.StartBillingListener;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.ads.AdProperties;
import com.evvofen.writer.internal.ads.AdsListener;
import com.evvofen.writer.internal.ads.AdsManager;
import com.evvofen.writer.internal.ads.AdsRequestObject;
import com.evvofen.writer.internal.ads.GeneralListAd;
import com.evvofen.writer.internal.ads.Interstitial.AppInterstitialAd;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.lib.ui.SingleLineTextView;
import com.evvofen.writer.internal.lib.ws.response.objects.StoreProductEx;
import com.evvofen.writer.internal.store.BillingServiceIsNotAvailableException;
import com.evvofen.writer.internal.store.GingerStoreException;
import com.evvofen.writer.internal.store.GingerStoreManager;
import com.evvofen.writer.internal.store.IdInStoreIsNotAvailableException;
import com.evvofen.writer.internal.store.StoreLoadingTimeMeasure;
import com.evvofen.writer.internal.utils.AppUtils;
import com.evvofen.writer.internal.utils.DataLoader;
import com.evvofen.writer.internal.utils.FontUtils;
import com.evvofen.writer.internal.utils.FrescoUtils;
import com.evvofen.writer.internal.utils.ToastCentered;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.ViewUtils;
import com.evvofen.writer.internal.view.GingerShareTextDialogListener;
import com.evvofen.writer.internal.view.ShareUsingBottomSheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Serves as the click handler for the three tab views, as the manager's product status listener
 * and as the pager's page listener, so one instance receives all three kinds of events.
 */
public class GingerStoreFragment extends BaseFragment implements
		View.OnClickListener,
		GingerStoreManager.OnProductStatusChangedListener,
		ViewPager.OnPageChangeListener {

	private final static boolean DBG = false;
	private static final String TAG = "GingerStoreFragment";

	/**
	 * Product type keys: they pick lists out of the manager's table and, through iTypeToIndex, map
	 * a product type to a pager page.
	 */
	public static final String THEME_SINGLE_STORE = "kb_theme";
	public static final String THEME_PACK_STORE = "kb_pack";

	/**
	 * Section key that iTypeToIndex maps to page 2; passing it to setStoreSection also arms the
	 * access event sent from onPageSelected.
	 */
	public static final String THEME_SELECTION = "theme_selection";

	/**
	 * The pager's page views, built once in setPagingData: index 0 holds the themes grid and index
	 * 1 the packs grid. clearMembers nulls the array, after which the pager reports no pages and
	 * every panel helper does nothing.
	 */
	private View[] iLayoutIdsList;
	private TextView lblTabPacks;
	private TextView lblTabThemes;
	private TextView lblTabThemeSelection;
	private View tabPacks;
	private View tabThemes;
	private View tabThemeSelection;
	private View bottomLine1;
	private View bottomLine2;
	private View bottomLine3;

	private DataLoader iImageLoader;

	/**
	 * Set by the grids' scroll listeners: true when the last visible cell is the last item, e.g.
	 * first visible 10 plus 6 visible out of 16 items.
	 */
	private boolean isOnTheEndOfTheThemesList;
	private boolean isOnTheEndOfThePackList;
	/**
	 * Saved first-visible positions that updateCurrentProductsFromManager applies once and then
	 * resets; -1 means there is nothing to restore. They are static, so a value written by
	 * restoreInstanceStateForFragment survives until the next product load.
	 */
	private static int iGridViewThemesItemsPos = -1;
	private static int iGridViewPacksItemsPos = -1;

	/**
	 * Every product the manager holds, searched by id for pending previews and downloads. The two
	 * lists below are filtered, sorted copies shown in the grids, and the themes list also carries
	 * placeholder ad rows.
	 */
	private List<StoreProductEx> iAllProducts = new ArrayList<StoreProductEx>();

	private List<StoreProductEx> iProductsThemesArray = new ArrayList<StoreProductEx>();
	private List<StoreProductEx> iProductsPacksArray = new ArrayList<StoreProductEx>();

	private LayoutInflater infalInflater;
	private StoreItemsListAdapter iThemesAdapter;
	private StoreItemsListAdapter iPacksAdapter;

	private GridView gridViewThemesItems;
	private GridView gridViewPacksItems;
	/**
	 * Height-to-width ratio of a themes-grid image on phones; e.g. width 540 gives height
	 * (int)(540 × 0.714) = 385.
	 */
	public static final float IMAGE_SIZE_RATIO = 0.714f;

	private BillingManager iBillingManager;

	private int colorPurcahsedText;

	private boolean isTablet;
	private boolean isTabletLand;
	private int iScreenWidth;

	private LinearLayout iTabsParent;
	private boolean isSmallScreen;
	private int iStoreImageHeight;
	private int iStoreImageWidth;
	private int iThemeImageHeight;
	private int iThemeImageWidth;
	/**
	 * Measured height of one theme cell on tablets, taken in initGridsLayout.
	 */
	private int iAdHeightForTablets;

	/**
	 * Item types whose grid takes ad cells. Only the themes type is listed, so isAdEnabledForType
	 * is false for the packs adapter.
	 */
	private final static int[] ADD_TYPES = { StoreItemsListAdapter.ITEM_TYPE_THEMES };
	/**
	 * First visible positions saved in onStop and reapplied in onStart when above zero.
	 */
	private int gridViewThemesItemsLastPos = -1;
	private int gridViewPacksItemsLastPos;

	private View iPage1View = null;
	/**
	 * Bitmap cache, its key order and the image views that use it. onStop recycles each bitmap
	 * that is not yet recycled and clears all three collections.
	 */
	private final HashMap<String, BitmapDrawable> iLoadedBitmaps = new HashMap<String, BitmapDrawable>();
	private final List<String> iLoadedBitmapsOrder = new Vector<String>();
	private final ArrayList<ImageView> iImageViews = new ArrayList<ImageView>();
	private final static long STOP_SHARING_LOADER_AFTER = 3000; // 3 seconds
	private final static long DELAY_BETWEEN_SHARE_POPUP_APPEARNCE_TO_DOWLOAD_BUTTON = 5000; // 5 seconds

	/**
	 * Id of the product whose share flow is running. While it matches a cell's product, that cell
	 * shows the progress panel instead of the share button. Public and static, so every instance
	 * sees the same value.
	 */
	public static String iSharingProductId;

	/**
	 * onStart drops the manager's store data once the last load is older than this.
	 */
	private final static int STORE_DATA_EXP_TIME = 60000 * 10; // 10 minutes

	/**
	 * Maps a product's badgeType to a drawable; onCreate fills it, and types with no entry show no
	 * badge.
	 */
	private final HashMap<Integer, Integer> iBadgesDrawableIds = new HashMap<Integer, Integer>();

	@Override
	public int getMenuResId() {
		return R.menu.create_theme_menu_store;
	}

	private AdsManager iAdsManager = null;
	/**
	 * The ad slots requested for the themes grid. An entry leaves the list when its ad fails, and
	 * its indexInList records the grid row where adAdsToList placed it.
	 */
	private final ArrayList<GeneralListAd> iListAds = new ArrayList<GeneralListAd>();
	/**
	 * True only when ads are enabled globally and the ads manager allows them for this store. Both
	 * adapters read it for their view types, so initAds must run before the grids are bound.
	 */
	private boolean iAdsOn = false;

	private final boolean LOAD_ADS_PARALLEL = true;

	/**
	 * Number of ad views requested together in getAdsForParallelUse.
	 */
	private final int PARALLEL_ADS_SIZE = 8;

	/**
	 * Delay in ms before postAdsRunnable is tried when products are ready but ads are not.
	 */
	private final int PARALLEL_ADS_DELAY_TIMEOUT = 100;
	private Handler iLoadFeedWithAdsHandler = null;
	/**
	 * Set once ads are in the list, so the ad callbacks stop posting refreshes;
	 * getAdsForParallelUse resets it for each new batch.
	 */
	private boolean iDidDisplayAds = false;
	/**
	 * Cleared in onPause. It is set again in onStop, by setItemsWithAds and when the manager
	 * reports an empty store. While it is false, one ad insertion is skipped and the flag is
	 * restored.
	 */
	private boolean iReloadAds = true;

	/**
	 * Sets iAdsOn for this view. Without a context, ads stay off. With the global flag on, a new
	 * AdsManager is asked about the store's app part, and only when it agrees is a main-looper
	 * handler made for posting ad refreshes.
	 */
	private void initAds() {
		if (iContext == null) {
			iAdsOn = false;
			return;
		}
		if (Definitions.ENABLE_ADS) {
			iAdsManager = new AdsManager(iContext);
			iAdsOn = iAdsManager
					.isAdsAvailableForAppPart("THEMES_AND_STORE");
			if (iAdsOn)
				iLoadFeedWithAdsHandler = new Handler(
						iContext.getMainLooper());
		} else
			iAdsOn = false;
	}

	public GingerStoreFragment() {
	}

	public GingerStoreFragment(MainActivity parent) {
		super(parent);
	}

	/**
	 * Opens the theme selection section when the bundle asks for it, then clears the flag in that
	 * same bundle so a later reuse of the bundle does not reopen it.
	 */
	public GingerStoreFragment(MainActivity parent, Bundle bundle) {
		super(parent);
		if (bundle != null
				&& bundle.getBoolean("openThemeSelection",
						false)) {
			setStoreSection(GingerStoreFragment.THEME_SELECTION);
			bundle.putBoolean("openThemeSelection", false);
		}
	}

	/**
	 * Feeds one grid: the themes adapter shows product cells plus ad cells taken from iListAds,
	 * and the packs adapter shows product cells only. It reads the fragment's lists directly, so
	 * callers replace or edit those lists and then call notifyDataSetChanged.
	 */
	class StoreItemsListAdapter extends BaseAdapter {

		private static final int ITEM_TYPE_THEMES = 0;
		private static final int ITEM_TYPE_PACKES = 1;
		private final int iItemType;
		private static final int VIEW_TYPE_PRODUCT = 0;
		private static final int VIEW_TYPE_AD = 1;
		/**
		 * While false, new cells skip the entrance animation; getView turns it back on once 500 ms
		 * have passed since notifyDataSetChanged(false).
		 */
		boolean enableAnimation = true;
		long timeAnimationStoped = 0;

		public StoreItemsListAdapter(int aItemType) {
			super();
			iItemType = aItemType;
		}

		@Override
		public int getCount() {
			// Reports zero while the image pipeline is not initialised (onStop releases it and
			// onStart sets it up), so no drawee cell is built without it.
			if (!FrescoUtils.isInit())
				return 0;
			if (iItemType == ITEM_TYPE_THEMES) {
				return iProductsThemesArray.size();
			} else if (iItemType == ITEM_TYPE_PACKES) {
				return iProductsPacksArray.size();
			}

			return 0;
		}

		@Override
		public int getViewTypeCount() {
			// A second view type keeps recycled ad views apart from product views in the grid's
			// scrap pool; only the themes grid with ads on needs it.
			if (iItemType == ITEM_TYPE_THEMES && iAdsOn) {
				return 2;
			}

			return 1;

		}

		@Override
		public int getItemViewType(int position) {

			if (iAdsOn && (iItemType == ITEM_TYPE_THEMES)) {
				// Ad rows are placeholder products flagged isAd, inserted by adAdsToList.
				if (iProductsThemesArray.get(position).isAd) {
					return VIEW_TYPE_AD;
				} else {
					return VIEW_TYPE_PRODUCT;
				}
			}
			return VIEW_TYPE_PRODUCT;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Last position at the end of a row that has already been shown; cells beyond it animate
		 * in.
		 */
		private int lastPosition = -1;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View theView = null;

			// An ad row takes the ad view whose indexInList equals this position, and the recycled
			// view is not used.
			if (iItemType == ITEM_TYPE_THEMES
					&& iProductsThemesArray.get(position).isAd) {
				if (isAdEnabledForType(iItemType)) {
					theView = getAdFromIndex(position);
				}
			} else {

				// A recycled ad view, tagged "ad" when it was built, cannot be refilled as a
				// product cell, so it is dropped and a fresh cell is inflated.
				if (convertView != null) {
					Object tag = convertView.getTag();
					if ((tag instanceof String)
							&& ((String) tag).equals("ad")) {
						convertView = null;
					}
				}

				theView = getProductView(position, convertView, parent);
			}

			// After a silent refresh the animation stays off until a getView call comes more than
			// 500 ms later; e.g. a refresh at t and a call at t+300 still skips it, and a call at
			// t+600 turns it back on.
			if (!enableAnimation) {
				if (System.currentTimeMillis() > timeAnimationStoped + 500) {
					enableAnimation = true;
				}
			}
			if (position > lastPosition && enableAnimation) {
				Animation animation = AnimationUtils.loadAnimation(iContext,
						R.anim.up_from_bottom);
				theView.startAnimation(animation);
			}

			// The end of a row is judged by the themes grid's column count. With 2 columns,
			// positions 1, 3 and 5 advance lastPosition, so both cells of each new row animate
			// once as the user scrolls down.
			if ((position + 1) % gridViewThemesItems.getNumColumns() == 0) {
				lastPosition = position;
			}

			return theView;
		}

		/**
		 * Passing false records the time and turns off entrance animations for the redraw; status
		 * changes use this so cells already on screen do not replay the animation.
		 */
		public void notifyDataSetChanged(boolean animationEnabled) {
			if (!animationEnabled) {
				enableAnimation = false;
				timeAnimationStoped = System.currentTimeMillis();
			}
			super.notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetChanged() {
			notifyDataSetChanged(true);
		}

		/**
		 * Builds or refills a product cell. It picks the list, image size and layout by adapter
		 * type, and adds a drawee image and badge when the layout has none. It then loads the
		 * image, resets every action panel and shows the one that fits statusInStore. Each action
		 * view gets the product as its tag, and the click listeners read the product back from
		 * that tag.
		 */
		private View getProductView(final int position, View view,
				final ViewGroup parent) {

			List<StoreProductEx> dataList = null;
			int imgWidth = -1;
			int imgHeight = -1;
			int resId = -1;
			if (iItemType == ITEM_TYPE_THEMES) {
				dataList = iProductsThemesArray;
				// Themes cells use the iStoreImage sizes and packs cells the iThemeImage sizes,
				// both set in initGridsLayout.
				imgWidth = iStoreImageWidth;
				imgHeight = iStoreImageHeight;
				resId = R.layout.item_ginger_store_theme;
			} else if (iItemType == ITEM_TYPE_PACKES) {
				dataList = iProductsPacksArray;
				imgWidth = iThemeImageWidth;
				imgHeight = iThemeImageHeight;
				resId = R.layout.item_ginger_store_packs;
			} else {
				// Any other item type gets back the recycled view or an empty one.
				if (view != null)
					return view;

				else
					return new View(iContext);
			}

			// Fonts and strike-through styling are set only on first inflate, because a recycled
			// cell keeps them.
			if (view == null) {
				view = infalInflater.inflate(resId, null);

				((TextView) view.findViewById(R.id.lblDescription))
						.setTypeface(FontUtils
								.getTypefaceRobotoRegular(iContext));

				((SingleLineTextView) view.findViewById(R.id.lblThemeName))
						.setTypeface(FontUtils
								.getTypefaceRobotoMedium(iContext));
				((SingleLineTextView) view.findViewById(R.id.lblThemeName))
						.setTruncateAt(TextUtils.TruncateAt.END);

				TextViewPrice priceView = (TextViewPrice) view
						.findViewById(R.id.lblPriceWithStrikeThru);
				priceView.setDiscountStrikeThruVisibile(true);
				priceView
						.setDiscountStrikeThruColor(getResources()
								.getColor(
										R.color.lbl_price_with_discount_strike_thru_color));
				priceView.setDiscountStrikeThruWidth(getResources()
						.getDimension(R.dimen.discount_strike_thru_width));
			}

			final StoreProductEx aProduct = dataList.get(position);

			((SingleLineTextView) view.findViewById(R.id.lblThemeName))
					.setText(aProduct.productTitle);
			final TextView lblDescription = (TextView) view
					.findViewById(R.id.lblDescription);
			SimpleDraweeView imageFresco = (SimpleDraweeView) view
					.findViewById(R.id.imageThemePreviewFresco);
			View imageView = imageFresco;
			// When the layout has no drawee view, one is created at the chosen image size, plus a
			// badge at the bottom right sized at 40% of the image height (e.g. height 385 gives a
			// 154 px badge). The fixed ids let a recycled cell find both views next time and skip
			// this step.
			if (imageFresco == null) {

				GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(
						iContext.getResources());

				GenericDraweeHierarchy hierarchy = builder.build();

				imageFresco = new SimpleDraweeView(iContext, hierarchy);
				imageFresco.setLayoutParams(new AbsListView.LayoutParams(
						imgWidth, imgHeight));
				imageFresco.setVisibility(View.VISIBLE);
				imageFresco.setId(R.id.imageThemePreviewFresco);

				FrameLayout imageLayout = (FrameLayout) view
						.findViewById(R.id.imageParent);

				imageLayout.addView(imageFresco);

				ImageView badge = new ImageView(iContext);
				badge.setClickable(false);
				badge.setId(R.id.imageProductBadge);
				int size = (int) (imgHeight * 0.4);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
				params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				badge.setLayoutParams(params);
				imageLayout.addView(badge);
				imageView = imageFresco;
			}

			// The request is resized to the cell's image size so the pipeline decodes no larger a
			// bitmap than is shown; passing the old controller lets the recycled drawee reuse it.
			Uri uri = Uri.parse(aProduct.productImageUrl);
			ImageRequest imageRequest = ImageRequestBuilder
					.newBuilderWithSource(uri)
					.setResizeOptions(new ResizeOptions(imgWidth,
							imgHeight)).build();

			DraweeController controller = Fresco.newDraweeControllerBuilder()
					.setImageRequest(imageRequest)
					.setOldController(imageFresco.getController())
					.setAutoPlayAnimations(true).build();

			imageFresco.setController(controller);

			ImageView badge = (ImageView) view
					.findViewById(R.id.imageProductBadge);
			// A badge type with no mapped drawable clears any badge left from the cell's previous
			// product.
			Integer badgeDrawableId = iBadgesDrawableIds
					.get(aProduct.badgeType);
			if (badgeDrawableId == null) {
				badge.setImageDrawable(null);
			} else {
				badge.setImageResource(badgeDrawableId);
			}

			final TextView lblFree = (TextView) view
					.findViewById(R.id.btnFree);
			final TextView lblBuy = (TextView) view.findViewById(R.id.btnBuy);
			final TextView lblShare = (TextView) view
					.findViewById(R.id.btnShare);
			final View lblDownload = view.findViewById(R.id.btnDownload);
			final View lblDownloadPanel = view
					.findViewById(R.id.btnDownloadLayout);
			final View progressPanel = view
					.findViewById(R.id.progressLineLayout);
			final ProgressBar progressBar = (ProgressBar) view
					.findViewById(R.id.gingerStoreDownloadProductIndicator);
			progressBar.getIndeterminateDrawable().setColorFilter(
					Color.WHITE, PorterDuff.Mode.SRC_IN);
			final TextView lblPurchased = (TextView) view
					.findViewById(R.id.btnPurchased);

			final View purchasedLayout = view
					.findViewById(R.id.btnPurchaseLayout);

			final View shareLayout = view
					.findViewById(R.id.btnShareLayout);

			final View image = imageView;

			// All action panels are hidden, enabled and tagged first, so a recycled cell shows
			// nothing from its previous product before the switch reveals one panel.
			final View[] views = new View[] { lblFree, lblBuy, shareLayout,
					lblDownloadPanel, progressPanel, purchasedLayout };

			for (View btn : views) {
				btn.setVisibility(View.GONE);
				btn.setEnabled(true);
				btn.setTag(aProduct);
			}
			lblPurchased.setTag(aProduct);

			lblDownload.setTag(aProduct);
			lblShare.setTag(aProduct);

			lblBuy.setText(aProduct.price);

			TextView lblDescription2 = null;
			// Packs cells have a second description line; it is blanked here and filled only for
			// status 0.
			if (iItemType == ITEM_TYPE_PACKES) {
				lblDescription2 = (TextView) view
						.findViewById(R.id.lblDescription2);
				lblDescription2.setText("");
			}

			lblDescription.setText(aProduct.productDescription);
			lblDescription.setVisibility(View.VISIBLE);

			// statusInStore picks the panel. 0 shows share, free or buy; 2 and 3 show download,
			// with the purchase or the download listener; 1 and 4 show progress; 5 shows the
			// disabled purchased panel. Any other value leaves every panel hidden.
			switch (aProduct.statusInStore) {
			case 0:
				// For packs at status 0, the first line shows the number of contained themes (an
				// array of 6 gives "6 Themes") and the description moves to the second line.
				if (iItemType == ITEM_TYPE_PACKES) {
					lblDescription.setText(aProduct.productsContainedInThis.length
							+ " Themes");
					lblDescription2.setText(aProduct.productDescription);
				}
				// Share-to-unlock products show the progress panel while their share flow is
				// running and the share button otherwise; the share panel also shows the regular
				// price with a strike-through.
				if (aProduct.unlockOnShareApp) {
					if (iSharingProductId != null
							&& iSharingProductId
									.equals(aProduct.productId)) {
						progressPanel.setVisibility(View.VISIBLE);
					} else {
						shareLayout.setVisibility(View.VISIBLE);
					}
					lblShare.setOnClickListener(iUnlockOnShareAppClickListener);
					TextView lblPriceWithStrike = (TextView) shareLayout
							.findViewById(R.id.lblPriceWithStrikeThru);
					lblPriceWithStrike.setText(aProduct.price);
				} else if (aProduct.isFree) {
					lblFree.setVisibility(View.VISIBLE);
					lblFree.setOnClickListener(iPurchaseProductClickListener);
				} else {
					lblBuy.setVisibility(View.VISIBLE);
					lblBuy.setOnClickListener(iPurchaseProductClickListener);
				}
				break;
			case 2:
				lblDownloadPanel.setVisibility(View.VISIBLE);
				lblDownload.setOnClickListener(iPurchaseProductClickListener);
				break;

			case 3:
				lblDownloadPanel.setVisibility(View.VISIBLE);
				lblDownload.setOnClickListener(iDownloadProductClickListener);
				break;
			case 1:
			case 4:
				progressPanel.setVisibility(View.VISIBLE);
				break;

			case 5:
				purchasedLayout.setVisibility(View.VISIBLE);
				purchasedLayout.setEnabled(false);
				if (iItemType == ITEM_TYPE_THEMES) {
					lblDescription.setTextColor(colorPurcahsedText);
				}
				lblPurchased
						.setOnClickListener(iPurchasedProductClickListener);

				// Share-unlocked purchased products drop the description: tablets keep the space
				// by emptying the text, and phones remove the view.
				if (aProduct.unlockOnShareApp) {
					if (isTablet) {
						lblDescription.setText("");
					} else {
						lblDescription.setVisibility(View.GONE);
					}
				}
				break;
			}

			// Tapping the cell body opens the preview of this product, animated from the cell's
			// image view.
			if (view.findViewById(R.id.storeThemeRippleLayout) != null) {
				view.findViewById(R.id.storeThemeRippleLayout)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (iPreviewView != null) {
									iPreviewView
											.setProduct(aProduct);
									iPreviewView
											.show(true, image);
								}

							}
						});
			}
			return view;
		}

	}

	/**
	 * Full-screen preview of one product. It is built in onCreateView, nulled in clearMembers and
	 * hidden on stop, back and action taps.
	 */
	private ProductPreviewView iPreviewView;

	/**
	 * Armed by setStoreSection for the theme selection section; onPageSelected clears it after
	 * sending its access event.
	 */
	private boolean sendAccessStoreToBI = false;

	/**
	 * Page to restore on resume, written by tab taps and by state restore. It is static, so a new
	 * instance sees it; onStop and onResume reset it to -1.
	 */
	private static int iPagerIndex = -1;
	/**
	 * Copy of iPagerIndex taken in onResume and applied again after products load, then reset to
	 * -1; while it is set, a pending section is discarded instead of shown.
	 */
	private int pageIndexBeforeRotation = -1;

	/**
	 * True between onStart and onStop; alerts and ad requests are skipped while it is false.
	 */
	private boolean isFragmentStarted = true;

	/**
	 * Posted 250 ms after the view is created to hide the main fragment's keyboard; it does
	 * nothing if the fragment was removed in the meantime.
	 */
	private final Runnable iHideKeyboard = new Runnable() {
		@Override
		public void run() {
			if (!isAdded()) {
				return;
			}
			if (getMainActivity() != null
					&& getMainActivity().getMainFragment() != null) {
				getMainActivity().getMainFragment().hideKeyboard();
			}
		}
	};

	/**
	 * Counter kept in preferences; each onCreate raises it by one.
	 */
	private int iTouchbeamBasketId;

	@Override
	public int getSoftInputMode() {
		return WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
	}

	@Override
	public boolean onMenuButtonSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Badge types 1 to 4 map to the new, sale, reward and free badge drawables; any other
		// badgeType shows no badge.
		iBadgesDrawableIds.put(1, R.drawable.product_badge_new);
		iBadgesDrawableIds.put(4, R.drawable.product_badge_free);
		iBadgesDrawableIds.put(3, R.drawable.product_badge_reward);
		iBadgesDrawableIds.put(2, R.drawable.product_badge_sale);
		generateNewBasketId();
	}

	/**
	 * Returns a cached content view without rebuilding when the base class has one. Otherwise the
	 * order matters. initAds sets iAdsOn before any adapter exists. setPagingData builds the page
	 * views in which the grids are found. The inflater field must be set before initGridsLayout
	 * runs in onResume and before any cell is built.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		View contentView;
		if ((contentView = reuseContentView()) != null) {
			return contentView;
		}

		initAds();

		setPagingData(inflater, container);

		iContentView = inflater.inflate(R.layout.fragment_ginger_store,
				container, false);

		iViewPager = (ViewPager) iContentView.findViewById(R.id.pager);
		iPagerAdapter = new LayoutPagerAdapter();

		// A limit of 3 keeps every page attached, so switching tabs never destroys a grid.
		iViewPager.setOffscreenPageLimit(3);
		iViewPager.setAdapter(iPagerAdapter);
		iViewPager.setOnPageChangeListener(this);
		infalInflater = (LayoutInflater) iContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		isSmallScreen = isOnSmallScreen();

		initTabsLayout();

		if (Utils.isOnLollipop()) {
			iContentView.findViewById(R.id.tabsBgColorParent).setElevation(
					getResources().getDimension(R.dimen.action_bar_elevation));
		}

		iTabsParent = (LinearLayout) iContentView.findViewById(R.id.tabsParent);
		// Large tablets give the tab strip a fixed width from resources instead of the layout's
		// own width.
		if (Utils.isTabletLarge(iContext)) {
			iTabsParent
					.setLayoutParams(new RelativeLayout.LayoutParams(
							(int) getResources().getDimension(
									R.dimen.tablets_store_tabs_width),
							RelativeLayout.LayoutParams.MATCH_PARENT));
		}

		iScreenWidth = ViewUtils.getScreenWidth(getActivity());
		gridViewThemesItems = (GridView) iLayoutIdsList[0]
				.findViewById(R.id.gridViewStoreItems);
		// When a cell is moved to the scrap heap, a preview ImageView with that id, if the cell
		// has one, loses its drawable.
		gridViewThemesItems.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {

				ImageView image = (ImageView) view
						.findViewById(R.id.imageThemePreview);
				if (image != null) {
					image.setImageDrawable(null);
				}
			}
		});

		// The scroll listener keeps the end-of-list flag current for the themes grid; the packs
		// grid below gets the same pair of listeners.
		gridViewThemesItems.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				isOnTheEndOfTheThemesList = firstVisibleItem
						+ visibleItemCount == totalItemCount;
			}
		});
		gridViewPacksItems = (GridView) iLayoutIdsList[1]
				.findViewById(R.id.gridViewStoreItems);
		gridViewPacksItems.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {

				ImageView image = (ImageView) view
						.findViewById(R.id.imageThemePreview);
				if (image != null) {
					image.setImageDrawable(null);
				}
			}
		});

		gridViewPacksItems.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				isOnTheEndOfThePackList = firstVisibleItem
						+ visibleItemCount == totalItemCount;
			}
		});

		// Image loader with one worker and caching off; onStop clears its data and clearMembers
		// drops it.
		iImageLoader = new DataLoader(iContext, 1);
		iImageLoader.setEnableCaching(false);

		iThemesAdapter = new StoreItemsListAdapter(
				StoreItemsListAdapter.ITEM_TYPE_THEMES);
		gridViewThemesItems.setAdapter(iThemesAdapter);

		initPreviewView();

		iPacksAdapter = new StoreItemsListAdapter(
				StoreItemsListAdapter.ITEM_TYPE_PACKES);
		gridViewPacksItems.setAdapter(iPacksAdapter);

		return iContentView;
	}

	/**
	 * Finds the three tabs and their label and underline views, wires the tabs to onClick and
	 * marks the first tab; all three underlines are made visible, and setTabSelected then moves
	 * them.
	 */
	private void initTabsLayout() {

		pagerParent = iContentView.findViewById(R.id.pagerParent);
		tabThemes = iContentView.findViewById(R.id.tabThemes);
		tabPacks = iContentView.findViewById(R.id.tabPacks);
		tabThemeSelection = iContentView
				.findViewById(R.id.tabThemeSelection);

		bottomLine1 = iContentView.findViewById(R.id.bottomLine1);
		bottomLine2 = iContentView.findViewById(R.id.bottomLine2);
		bottomLine3 = iContentView.findViewById(R.id.bottomLine3);

		bottomLine1.setVisibility(View.VISIBLE);
		bottomLine2.setVisibility(View.VISIBLE);
		bottomLine3.setVisibility(View.VISIBLE);

		lblTabPacks = (TextView) iContentView.findViewById(R.id.lblTabPacks);
		lblTabThemes = (TextView) iContentView
				.findViewById(R.id.lblTabThemes);
		lblTabThemeSelection = (TextView) iContentView
				.findViewById(R.id.lblTabThemeSelection);

		if (Utils.isTabletLarge(iContext)) {
			lblTabPacks.setTypeface(Typeface.DEFAULT_BOLD);
			lblTabThemes.setTypeface(Typeface.DEFAULT_BOLD);
			lblTabThemeSelection.setTypeface(Typeface.DEFAULT_BOLD);
		}

		tabThemes.setOnClickListener(this);
		tabPacks.setOnClickListener(this);
		tabThemeSelection.setOnClickListener(this);

		// The views are not laid out yet, so every getWidth() returns 0 and this call leaves all
		// translations at 0; only the label colours change.
		setTabSelected(0);
	}

	/**
	 * Colours the chosen label white and the others white at alpha 0x99 (153 of 255), and shifts
	 * each underline by the widths of the lines between it and the chosen index. With all widths
	 * w, index 1 gives line1 +w, line2 0 and line3 -w. Indexes other than 0 to 2 change nothing.
	 */
	private void setTabSelected(int index) {
		if (index == 0) {
			bottomLine1.setTranslationX(0);
			bottomLine2.setTranslationX(-bottomLine1.getWidth());
			bottomLine3.setTranslationX(-bottomLine1.getWidth()
					- bottomLine2.getWidth());
			lblTabPacks.setTextColor(Color.parseColor("#99ffffff"));
			lblTabThemeSelection.setTextColor(Color
					.parseColor("#99ffffff"));
			lblTabThemes.setTextColor(Color.WHITE);
		} else if (index == 1) {
			bottomLine1.setTranslationX(bottomLine1.getWidth());
			bottomLine2.setTranslationX(0);
			bottomLine3.setTranslationX(-bottomLine2.getWidth());
			lblTabPacks.setTextColor(Color.WHITE);
			lblTabThemeSelection.setTextColor(Color
					.parseColor("#99ffffff"));
			lblTabThemes.setTextColor(Color.parseColor("#99ffffff"));
		} else if (index == 2) {
			bottomLine1.setTranslationX(bottomLine1.getWidth()
					+ bottomLine2.getWidth());
			bottomLine2.setTranslationX(bottomLine2.getWidth());
			bottomLine3.setTranslationX(0);
			lblTabPacks.setTextColor(Color.parseColor("#99ffffff"));
			lblTabThemeSelection.setTextColor(Color.WHITE);
			lblTabThemes.setTextColor(Color.parseColor("#99ffffff"));
		}
	}

	/**
	 * Recomputes grid sizes, marks the store visible and picks the page: a saved iPagerIndex
	 * within range wins, is copied to pageIndexBeforeRotation for reuse after the load, and is
	 * then cleared; otherwise page 0 is shown. It then loads and registers as the status listener,
	 * which onStop undoes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		initGridsLayout();

		if (GingerStoreManager.getInstance(iContext).isStoreClear()) {

			// An emptied store means ads must be placed again on the next load.
			iReloadAds = true;
		}

		GingerStoreManager.getInstance(iContext)
				.setStoreVisible(true);
		if (iViewPager != null
				&& iPagerIndex != -1
				&& iPagerIndex < iLayoutIdsList.length) {
			iViewPager.setCurrentItem(iPagerIndex);
			pageIndexBeforeRotation = iPagerIndex;
			iPagerIndex = -1;
		} else {
			if (iViewPager != null && iLayoutIdsList.length > 0) {
				iViewPager.setCurrentItem(0);
			}
		}
		load();
		if (iPreviewView != null) {
			iPreviewView.callUpdateIfNeeded();
		}
		GingerStoreManager.getInstance(iContext)
				.setOnProductStatusChangedListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The manager gets the hosting activity here and loses it in onDestroyView.
		GingerStoreManager.getInstance(iContext)
				.setCurrentStoreActivity(getActivity());

		view.postDelayed(iHideKeyboard, 250);
	}

	@Override
	public void onDestroyView() {
		// Loaders are hidden and the activity detached before clearMembers nulls the page views
		// that hideLoaders uses.
		hideLoaders();
		GingerStoreManager.getInstance(iContext)
				.setCurrentStoreActivity(null);
		iContentView = null;
		clearMembers();
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// Any tab tap drops a pending section so it cannot move the pager later, and stores the
		// page in iPagerIndex so the next onResume returns to it.
		iStoreSection = null;
		if (v == tabThemes) {
			iViewPager.setCurrentItem(0, true);
			setTabSelected(0);
			iPagerIndex = 0;
		} else if (v == tabPacks) {
			iViewPager.setCurrentItem(1, true);
			setTabSelected(1);
			iPagerIndex = 1;
		}
		else if (v == tabThemeSelection) {
			iViewPager.setCurrentItem(2, true);
			setTabSelected(2);
			iPagerIndex = 2;
		}

	}

	/**
	 * Each of these four helpers shows one state on both pages and hides the other error panels;
	 * setGingerStoreVisible also redraws both grids with animation.
	 */
	private void setNoInternetConnectionVisible() {
		showNoInternetConnection();
		hideUpgradeAvailable();
		hideGooglePlayNotAvailable();
	}

	private void setGooglePlayNotAvailableVisible() {
		showGooglePlayNotAvailable();
		hideNoInternetConnection();
		hideUpgradeAvailable();
	}

	private void setUpdateAvailableVisible() {
		showUpgradeAvailable();
		hideNoInternetConnection();
		hideGooglePlayNotAvailable();
	}

	private void setGingerStoreVisible() {
		hideNoInternetConnection();
		hideUpgradeAvailable();
		hideGooglePlayNotAvailable();
		iPacksAdapter.notifyDataSetChanged();
		iThemesAdapter.notifyDataSetChanged();

	}

	/**
	 * Creates the billing manager on first use and loads products at once if billing is running;
	 * otherwise it starts billing and loads only on success. A failed start shows an alert with a
	 * no-op dismiss and loads nothing. The time measure carries the billing start time into the
	 * product load.
	 */
	private void load() {

		final StoreLoadingTimeMeasure mTimeMeasure = new StoreLoadingTimeMeasure(
				"OpenStoreFragment");

		if (iBillingManager == null) {
			iBillingManager = new BillingManager();
		}

		if (iBillingManager.isStarted()) {

			loadStoreProducts(mTimeMeasure);

		} else {

			final long startBillingService = System.currentTimeMillis();
			iBillingManager.startBillingService(iContext,
					new StartBillingListener() {

						@Override
						public void onSuccess() {

							long took = System.currentTimeMillis()
									- startBillingService;

							mTimeMeasure.startBillingService = took;
							// billing reports on its own thread; the store's views are the main thread's
							Utils.runOnMainThread(new Runnable() {
								@Override
								public void run() {
									loadStoreProducts(mTimeMeasure);
								}
							});

						}

						@Override
						public void onFail() {

							showAlert(
									iContext.getString(R.string.billing_service_not_available),
									new Runnable() {

										@Override
										public void run() {

										}
									});

						}

						@Override
						public void onSynchronizePurchases(List<Purchase> purchases) {
						}

					});
		}
	}

	/**
	 * Has two paths, and both return. If the manager already holds products, the grids are filled
	 * from them at once without animation, and pending page, preview and download requests are
	 * applied. Otherwise ad requests start first so they run alongside the product load, and the
	 * manager is asked to load with callbacks for success, failure and loader state. The retry
	 * buttons also call this method.
	 */
	private void loadStoreProducts(
			final StoreLoadingTimeMeasure aTimeMeasure) {

		if (updateCurrentProductsFromManager(false)) {
			setGingerStoreVisible();
			showStoreEmptyNotificationIfNeeded();
			// A page remembered in onResume wins over a pending section and discards it.
			if (pageIndexBeforeRotation != -1) {
				iViewPager.setCurrentItem(pageIndexBeforeRotation);
				pageIndexBeforeRotation = -1;
				iStoreSection = null;
			} else
				showPendingSection();

			showPendingPreview();
			downloadProductAfterLogin();

			AppsFlyerEvents.sendAccessThemeStore();
			// Ads are requested only when they are on, not suppressed by onPause, and the fragment
			// is started; onStartUsing runs only if the ads manager is not already in use.
			if (iAdsOn) {
				if (iReloadAds) {
					if (isFragmentStarted) {
						if (!iAdsManager.isUsing()) {
							iAdsManager.onStartUsing();
						}
						getAdsForParallelUse();
						setItemsWithAds(true, false);
					}
				}
			}
			return;
		} else {
			long startTime = System.currentTimeMillis();
			if (iAdsOn) {
				if (iReloadAds) {

					if (isFragmentStarted) {
						if (!iAdsManager.isUsing()) {
							iAdsManager.onStartUsing();
						}
						getAdsForParallelUse();
						setItemsWithAds(false, false);

					}

				}

			}

			GingerStoreManager.getInstance(iContext)
					.loadStoreProducts(iBillingManager, aTimeMeasure,
							new GingerStoreManager.OnLoadProductsListener() {

								@Override
								public void onLoadStoreProductsOnSuccess(
										Hashtable<String, List<StoreProductEx>> aProducts) {

									// The callback may arrive after the fragment was removed, and
									// then nothing is touched; the other callbacks below check the
									// same thing.
									if (!isAdded()) {
										return;
									}

									AppsFlyerEvents
											.sendAccessThemeStore();

									// With ads on, the store is revealed here only when every ad
									// has settled; otherwise setItemsWithAds reveals it when it
									// runs.
									if (iAdsOn) {
										if (iReloadAds && isAdsLoaded()) {
											setGingerStoreVisible();
										}
									} else {
										setGingerStoreVisible();
									}

									// Passing true lets the refreshed cells animate in.
									updateCurrentProductsFromManager(true);

									showStoreEmptyNotificationIfNeeded();
									if (pageIndexBeforeRotation != -1) {
										iViewPager
												.setCurrentItem(pageIndexBeforeRotation);
										pageIndexBeforeRotation = -1;
										iStoreSection = null;
									} else
										showPendingSection();

									showPendingPreview();
									downloadProductAfterLogin();

								}

								@Override
								public void onLoadStoreProductsOnFailure(
										int errorCode, Throwable e) {

									if (!isAdded()) {
										return;
									}

									hideLoaders();

									// 100: the installed app version is too old for the store
									if (errorCode == 100) {
										setUpdateAvailableVisible();

									} else {
										// A non-zero code that the manager classes as a billing
										// error shows the billing panel; every other code,
										// including 0, shows the no-connection panel.
										if ((errorCode != 0)
												&& GingerStoreManager
														.getInstance(
																iContext)
														.isBillingErrorCode(
																errorCode)) {
											setGooglePlayNotAvailableVisible();
										} else {
											setNoInternetConnectionVisible();
										}

										String msg = GingerStoreManager
												.getInstance(iContext)
												.getFriendlyErrorMessage(
														errorCode, e);
										// The toast is skipped when the message equals the
										// no-connection text, which the panel already shows.
										if (msg != null
												&& !msg.equals(getString(R.string.lbl_no_internet_connection))) {
											Toast.makeText(iContext, msg,
													Toast.LENGTH_SHORT)
													.show();
										}
									}

								}

								@Override
								public void onLoad(boolean aShowLoader) {

									if (!isAdded()) {
										return;
									}

									// true shows the loaders on both pages. false hides them,
									// except when ads are on and not yet all loaded; then
									// setItemsWithAds hides them later.
									if (aShowLoader) {

										DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(
													DialogInterface dialog) {

												if (getMainActivity() != null
														&& getMainActivity()
																.getMainFragment() != null) {
													getMainActivity()
															.getMainFragment()
															.closeFragment();
												} else {
													getActivity()
															.finish();
												}

											}

										};
										showLoaders();
									} else {
										if (iAdsOn) {
											if (iReloadAds
													&& isAdsLoaded()) {
												hideLoaders();
											}
										} else {
											hideLoaders();
										}

									}
								}
							});

			return;
		}

	}

	/**
	 * Single themes go to shareTheme together with the hidden-reward flag. Other products are
	 * shared as packs, but only when their title and id are set. The boolean passed along is true
	 * for status 5, and a store exception shows the no-connection panel.
	 */
	private void shareProduct(final StoreProductEx aProduct, Bitmap aImage,
			GingerShareTextDialogListener aListener) {
		try {

			if (aProduct.productType != null
					&& aProduct.productType
							.equals(GingerStoreFragment.THEME_SINGLE_STORE)) {
				AppLogic.shareTheme(
						iContext,
						aProduct.productTitle,
						aProduct.productShortId,
						null,
						aImage,
						"PromotedTheme",
						aProduct.statusInStore == 5,
						aListener, aProduct.isHiddenReward());
			} else if ((aProduct.productTitle != null && aProduct.productId != null)) {
				AppLogic.shareThemePack(
						iContext,
						aProduct.productTitle,
						aProduct.productShortId,
						null,
						aImage,
						"PromotedTheme",
						aProduct.statusInStore == 5,
						aListener);
			}

		} catch (GingerStoreException e) {

			setNoInternetConnectionVisible();

		}
	}

	// Purchase

	protected void executePurchaseViaShareApp(final StoreProductEx aProduct) {

		// Logs the invite as a tools-usage event labelled with the product id.
		BIEvents.sendAppToolsUsage(
				"InviteFriends",
				"PromotedTheme"
						+ "+"
						+ aProduct.productId);

		// Runs after the user shares through an app. It waits 500 ms when the chooser receiver is
		// in use, or 5 s otherwise, then starts the purchase in viral mode unless the product
		// reached status 3 in the meantime. Nothing is scheduled if the content view is gone by
		// then.
		GingerShareTextDialogListener aListener = new GingerShareTextDialogListener() {

			@Override
			public void TextSharedViaApp(String aText, String aApp) {
				if (iContentView == null) {
					return;
				}
				long delay = ShareUsingBottomSheet.useIntentChooserReceiver() ? 500
						: DELAY_BETWEEN_SHARE_POPUP_APPEARNCE_TO_DOWLOAD_BUTTON;
				iContentView.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (aProduct.statusInStore != 3) {
							iSharingProductId = null;
							executePurchase(aProduct, true);
						}
					}
				}, delay);

			}

			@Override
			public void TextSharedViaAppLater() {

			}

		};
		// The full-size product image is fetched and decoded, and the bitmap is handed to
		// shareProduct together with the listener.
		ImageRequest imageRequest = ImageRequestBuilder
				.newBuilderWithSource(Uri.parse(aProduct.productImageUrl))
				.build();

		DataSource<CloseableReference<CloseableImage>> dataSource = Fresco
				.getImagePipeline().fetchDecodedImage(imageRequest, null);

		BaseBitmapDataSubscriber subscriber = new BaseBitmapDataSubscriber() {
			@Override
			public void onNewResultImpl(Bitmap bitmap) {
				shareProduct(aProduct, bitmap, aListener);
			}

			@Override
			public void onFailureImpl(DataSource dataSource) {
			}
		};

		// The decoded bitmap arrives on the main thread, so shareProduct can update views. If the
		// fetch fails, nothing is shared.
		dataSource.subscribe(subscriber, UiThreadImmediateExecutorService.getInstance());

		return;

	}

	/**
	 * Marks the tapped product as sharing so its cell and an open preview show progress, schedules
	 * the mark to be cleared after 3 s, then starts the share flow.
	 */
	private final View.OnClickListener iUnlockOnShareAppClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			final StoreProductEx aProduct = (StoreProductEx) v.getTag();
			iSharingProductId = aProduct.productId;
			refreshLists();
			if (iPreviewView.isShown()) {
				iPreviewView.onProductStatusChanged(
						0, aProduct);
			}
			iContentView.postDelayed(new Runnable() {
				@Override
				public void run() {
					iSharingProductId = null;
					refreshLists();
					if (iPreviewView != null && iPreviewView.isShown()) {
						iPreviewView.onProductStatusChanged(
								0, aProduct);
					}
				}
			}, STOP_SHARING_LOADER_AFTER);
			executePurchaseViaShareApp(aProduct);
		}

	};

	/**
	 * Closes the preview and sends signed-out users to registration; the download then resumes
	 * after login. For signed-in users it starts the download.
	 */
	private final View.OnClickListener iDownloadProductClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (iPreviewView.isShown()) {
				iPreviewView.hide();
			}
			final StoreProductEx aProduct = (StoreProductEx) v.getTag();

			if (shouldRegister(aProduct)) {

				return;
			}

			startDownloadProduct(aProduct);

		}

	};

	/**
	 * Closes an open preview; the tapped product is read from the tag but not used further.
	 */
	private final View.OnClickListener iPurchasedProductClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (iPreviewView.isShown()) {
				iPreviewView.hide();
			}
			final StoreProductEx aProduct = (StoreProductEx) v.getTag();

		}

	};

	/**
	 * Closes the preview and sends signed-out users to registration; otherwise it prepares the
	 * post-download interstitial for free products and starts the purchase.
	 */
	private final View.OnClickListener iPurchaseProductClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (iPreviewView.isShown()) {
				iPreviewView.hide();
			}
			final StoreProductEx aProduct = (StoreProductEx) v.getTag();

			if (shouldRegister(aProduct)) {

				return;
			}

			prepareInterstitialToShowAfterProductDownloaded(aProduct);

			executePurchase(aProduct);

		}

	};
	/**
	 * Inserts ads and redraws the themes grid with animation; a run that finds the fragment not
	 * resumed does nothing.
	 */
	Runnable postAdsRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isResumed()) {
				return;
			}

			setItemsWithAds(true, true);

		}
	};

	private void executePurchase(final StoreProductEx aProduct) {
		executePurchase(aProduct, false);
	}

	/**
	 * Ignores products at status 1, 4 or 5, which the cells show as in progress or purchased.
	 * Success starts the download and, for paid products not unlocked by sharing, dispatches a
	 * premium purchase event. Failure toasts the manager's message and shows the update panel for
	 * code 100. Billing-unavailable and store-id exceptions end in a long toast.
	 */
	private void executePurchase(final StoreProductEx aProduct,
			boolean aFromViral) {

		if (aProduct.statusInStore == 1
				|| aProduct.statusInStore == 4
				|| aProduct.statusInStore == 5) {
			return;
		}

		try {

			GingerStoreManager.OnPurcahseProductListener aListener = new GingerStoreManager.OnPurcahseProductListener() {

				@Override
				public void onPurcahseProductSuccess(StoreProductEx aProduct) {

					startDownloadProduct(aProduct);

					if (!aProduct.isFree
							&& !aProduct.unlockOnShareApp) {

						AppController
								.getInstance()
								.getUserUsageData()
								.onPremiumPurchase
								.setEventLabel(
										aProduct.isPack() ? "ThemePack"
												: "SingleTheme")
								.dispatchEvent();

					}

				}

				@Override
				public void onPurcahseProductFailure(int errorCode,
						Throwable e) {

					if (!isAdded()) {
						return;
					}

					String msg = GingerStoreManager.getInstance(iContext)
							.getFriendlyErrorMessage(errorCode, e);
					if (msg != null) {
						ToastCentered.makeText(iContext, msg,
								Toast.LENGTH_SHORT)
								.show();
					}

					if (errorCode == 100) {
						setUpdateAvailableVisible();
					}

				}

				@Override
				public void onPurcahseProductCancelled() {
				}

				@Override
				public void onLoad(boolean aShowLoader) {
				}

			};
			GingerStoreManager.getInstance(iContext).purchaseProduct(
					iBillingManager, aProduct.productId, getActivity(),
					aFromViral, aListener);
		} catch (BillingServiceIsNotAvailableException e1) {

			ToastCentered.makeText(iContext,
					R.string.billing_service_is_not_available_toast,
					Toast.LENGTH_LONG).show();
			return;

		} catch (IdInStoreIsNotAvailableException e2) {

			ToastCentered.makeText(iContext,
					R.string.missing_id_in_store_toast, Toast.LENGTH_LONG)
					.show();
			return;
		}

	}

	/**
	 * Returns false for signed-in users. Otherwise it opens registration with a random request id
	 * and returns true so the caller stops. For a given product, a local receiver waits for the
	 * result: it unregisters on the first broadcast and ignores other request ids. After a login
	 * it stores the product id for downloadProductAfterLogin and runs that at once if products are
	 * already loaded, or leaves it for the next load.
	 */
	protected boolean shouldRegister(
			final StoreProductEx aProductToDownloadAfterLogin) {
		if (Pref.getPref().isUserSignedIn()) {
			return false;
		}
		final int myRequestId = new Random().nextInt();
		AppUtils.openRegisterScreen(iContext, Definitions.REG_SOURCE_STORE,
				myRequestId);

		if (aProductToDownloadAfterLogin != null) {
			BroadcastUtils.registerToRegistertionScreenResult(iContext,

					new BroadcastReceiver() {

						@Override
						public void onReceive(Context context, Intent intent) {
							BroadcastUtils.unregisterLocal(iContext, this);

							if (intent != null) {
								int requestId = intent.getIntExtra(
										"requestId", 0);
								if (myRequestId != requestId) {
									return;
								}

								final boolean isLoggedIn = intent
										.getBooleanExtra("isLoggedIn",
												false);
								if (isLoggedIn && isAdded()) {

									iProductIdToDownloadAfterLogin = aProductToDownloadAfterLogin.productId;
									if (!iAllProducts.isEmpty()) {
										downloadProductAfterLogin();
									}

								}
							}
						}

					});
		}
		return true;
	}

	/**
	 * Only statuses 3 and 4 start a download; any other status just redraws the lists. The
	 * download also needs a loaded store and returns quietly otherwise.
	 */
	private void startDownloadProduct(final StoreProductEx aProduct) {

		if (aProduct.statusInStore != 3
				&& aProduct.statusInStore != 4) {

			refreshLists();
			return;
		}

		GingerStoreManager mManager = GingerStoreManager.getInstance(
				iContext);
		if (!mManager.isStoreLoaded()) {
			return;
		}
		mManager.downloadPurchasedProduct(aProduct.productId);
	}

	/**
	 * When a product first reaches status 5, it shows the prepared interstitial and dispatches
	 * usage events, adding an in-app purchase tag for paid products. If the product's first
	 * containing pack is already at status 5, it returns without redrawing. Otherwise both grids
	 * redraw without animation, and the preview hears of the change only when that redraw ran.
	 */
	@Override
	public void onProductStatusChanged(int aOldStatus, final StoreProductEx aProduct) {

		if (aOldStatus != 5
				&& aProduct.statusInStore == 5) {
			showInterstitialAdAfterThemeDownload();

			if (!aProduct.isFree && !aProduct.unlockOnShareApp) {
				AppController
						.getInstance()
						.getUserUsageData()
						.inAppPurchasesTag
						.addTag(
								aProduct.isPack() ? "ThemePack"
										: "SingleTheme")
						.dispatchEvent();
			}

			AppController.getInstance().getUserUsageData().downloadedThemes
					.dispatchEvent();

			AppController
					.getInstance()
					.getUserUsageData()
					.onThemeCreateOrDownload
					.setEventLabel("Download")
					.dispatchEvent();

			if (aProduct.packsContainingThis != null
					&& aProduct.packsContainingThis.length > 0) {
				String packId = aProduct.packsContainingThis[0];

				StoreProductEx enclosingPack = GingerStoreManager
						.getInstance(iContext).getProductIfExist(packId);

				if (enclosingPack != null
						&& enclosingPack.statusInStore == 5) {
					return;
				}

				if (!aProduct.isFree && !aProduct.unlockOnShareApp) {

				}
			}
		}

		boolean res = refreshLists();
		if (res) {
			iPreviewView.onProductStatusChanged(aOldStatus, aProduct);
		}

	}

	private void showInterstitialAdAfterThemeDownload() {
		if (iInterstitialAdToShowAfterThemeDownload != null){

			iInterstitialAdToShowAfterThemeDownload.show(true);
		}
	}

	/**
	 * Redraws both grids without animation and returns true when the content view exists and the
	 * fragment is added; an exception from the adapters is swallowed and reported as false.
	 */
	private boolean refreshLists() {
		try {
			if (isContentViewCreated() && isAdded()) {
				iThemesAdapter.notifyDataSetChanged(false);
				iPacksAdapter.notifyDataSetChanged(false);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Sends a downloaded-theme or downloaded-pack event chosen by product type; other types send
	 * nothing.
	 */
	@Override
	public void onProductDownloadFinished(final StoreProductEx aProduct) {

		if (aProduct.productType.equals(GingerStoreFragment.THEME_SINGLE_STORE)) {
			AppsFlyerEvents.sendDidDownloadTheme();
		} else if (aProduct.productType
				.equals(GingerStoreFragment.THEME_PACK_STORE)) {
			AppsFlyerEvents.sendDidDownloadPack();

		}

	}

	private void showStoreEmptyNotificationIfNeeded() {
		// An empty product list after a load shows a long toast and nothing else.
		if (iAllProducts.isEmpty()) {
			String msg = "No products to show for the current device";
			ToastCentered.makeText(iContext, msg, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Checks twice, on the caller's thread and again inside the runnable, because the activity may
	 * be finishing or the fragment stopped by the time the main thread runs it. A
	 * BadTokenException from showing the dialog falls back to a long toast, and a failure of that
	 * toast is ignored.
	 */
	private void showAlert(final String aMessage,
			final Runnable aOnDismissListener) {

		if (getActivity().isFinishing()) {
			return;
		}

		if (!isFragmentStarted) {
			return;
		}

		Runnable aAction = new Runnable() {

			@Override
			public void run() {

				Activity aActivity = getActivity();
				if (aActivity == null || aActivity.isFinishing()) {
					return;
				}
				if (!isFragmentStarted) {
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						aActivity);
				builder.setMessage(aMessage);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton("Close", null);

				final AlertDialog dialog = builder.create();

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (aOnDismissListener != null) {
							aOnDismissListener.run();
						}

					}

				});

				try {
					dialog.show();
				} catch (WindowManager.BadTokenException e) {

					try {
						ToastCentered.makeText(aActivity, aMessage,
								Toast.LENGTH_LONG).show();
					} catch (Throwable e1) {
					}
				}
			}
		};

		Utils.runOnMainThread(aAction);
	}

	/**
	 * Pages are the prebuilt views in iLayoutIdsList, added and removed as they are; nothing is
	 * inflated here. The count drops to 0 once clearMembers nulls the list.
	 */
	public class LayoutPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return iLayoutIdsList == null ? 0 : iLayoutIdsList.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View view = iLayoutIdsList[position];

			container.addView(view);

			// Remembers the last page attached; destroyItem makes that view visible again after
			// removing a page.
			iPage1View = view;

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			synchronized (GingerStoreFragment.this) {

				container.removeView((View) object);

				iPage1View.setVisibility(View.VISIBLE);

			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
		}

	}

	private boolean iIsCameFromKBThemes;

	public void setIsCameFromFromKBThemes(boolean aBool) {
		iIsCameFromKBThemes = aBool;
	}

	/**
	 * Handles back in order. While the loader on the packs page is visible, it reports the cancel,
	 * hides loaders and closes the store (through the main fragment if present, else by finishing
	 * the activity). Next it closes an open preview, then consumes one back press after arriving
	 * from keyboard themes, and otherwise defers to the base class.
	 */
	@Override
	public boolean onBackPressed() {
		if (iLayoutIdsList != null && iLayoutIdsList[1] != null
				&& iLayoutIdsList[1].findViewWithTag("loader") != null
				&& iLayoutIdsList[1].findViewWithTag("loader").isShown()) {
			reportOnBackPressedToSplunk();
			hideLoaders();
			if (getMainActivity() != null
					&& getMainActivity().getMainFragment() != null) {
				getMainActivity().getMainFragment().closeFragment();
			} else {
				getActivity().finish();
			}

			return true;
		}
		if ((iPreviewView != null) && iPreviewView.isShown()) {
			iPreviewView.hide();

			return true;
		}
		if (iIsCameFromKBThemes) {
			iIsCameFromKBThemes = false;
			return true;
		}
		return super.onBackPressed();

	}

	public View.OnClickListener getUnlockOnShareAppClickListener() {
		return iUnlockOnShareAppClickListener;
	}

	public View.OnClickListener getDownloadProductClickListener() {
		return iDownloadProductClickListener;
	}

	public View.OnClickListener getPurchaseProductClickListener() {
		return iPurchaseProductClickListener;
	}

	@Override
	public void onSaveInstanceStateForFragment(Bundle outState) {

		super.onSaveInstanceStateForFragment(outState);

		boolean isPreviewShown;

		if ((iPreviewView != null) && iPreviewView.isShown()) {
			isPreviewShown = true;
		} else {
			isPreviewShown = false;
		}
		// The preview flag is always written; the previewed product id is added only when the
		// preview is showing.
		outState.putBoolean("PreviewViewIsShown", isPreviewShown);

		if (isPreviewShown) {
			outState.putString("productIdForPreview",
					iPreviewView.getProduct().productId);
		}
		if (gridViewThemesItems != null) {
			outState.putInt("gridViewThemesItemsPos",
					gridViewThemesItems.getFirstVisiblePosition());
		}

		if (gridViewPacksItems != null) {
			outState.putInt("gridViewPacksItemsPos",
					gridViewPacksItems.getFirstVisiblePosition());
		}
		if (iViewPager != null) {
			outState.putInt("pagerIndex", iViewPager.getCurrentItem());
		}
		if (iIsCameFromKBThemes) {
			outState.putBoolean("fromKBThemes", iIsCameFromKBThemes);
		}

	}

	/**
	 * Writes the saved values into static fields that are read later: the preview id by
	 * showPendingPreview, the grid positions by updateCurrentProductsFromManager and the page by
	 * onResume. A restored preview is marked to open without animation.
	 */
	@Override
	public void restoreInstanceStateForFragment(Bundle savedInstanceState) {

		boolean isPreviewShown = savedInstanceState.getBoolean(
				"PreviewViewIsShown", false);

		if (!isPreviewShown) {
			iIdForProductPreview = null;
		} else {
			iIdForProductPreview = savedInstanceState
					.getString("productIdForPreview");
			iAnimatePreview = false;

		}
		iGridViewThemesItemsPos = savedInstanceState.getInt(
				"gridViewThemesItemsPos", -1);
		iGridViewPacksItemsPos = savedInstanceState.getInt(
				"gridViewPacksItemsPos", -1);
		iPagerIndex = savedInstanceState.getInt("pagerIndex", -1);
		iIsCameFromKBThemes = savedInstanceState.getBoolean("fromKBThemes",
				false);

	}

	/**
	 * Pending preview id and its animation flag; they are static so they survive until products
	 * load, and clearMembers resets both.
	 */
	private static String iIdForProductPreview;
	private static boolean iAnimatePreview = true;

	private void initPreviewView() {

		iPreviewView = new ProductPreviewView(getActivity(),
				(LayoutInflater) iContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE),
				this);

	}

	/**
	 * Uses up the pending preview id even when no product matches it, so a product that is gone is
	 * not retried. A match switches to the page for its type and shows the preview without
	 * animation.
	 */
	private void showPendingPreview() {

		if (iIdForProductPreview == null) {
			return;
		}

		String aIdForProductPreview = iIdForProductPreview;

		iIdForProductPreview = null;

		StoreProductEx aProductToShow = null;

		for (StoreProductEx aProduct : iAllProducts) {
			if (aProduct.productId.equals(aIdForProductPreview)) {
				aProductToShow = aProduct;
				break;
			}
		}

		if (aProductToShow == null) {
			return;
		}

		setCurrentPage(aProductToShow.productType);
		iPreviewView.setProduct(aProductToShow);
		iPreviewView.show(false, null);
	}

	/**
	 * Product id waiting for a download after sign-in; set by the registration receiver and used
	 * up by downloadProductAfterLogin.
	 */
	private static String iProductIdToDownloadAfterLogin;

	/**
	 * Uses up the pending id and acts only for products not at status 1, 4 or 5. Status 3
	 * downloads directly, share-to-unlock products start the share flow, and the rest go through
	 * executePurchase; each path first prepares the post-download interstitial.
	 */
	private void downloadProductAfterLogin() {

		if (iProductIdToDownloadAfterLogin == null) {
			return;
		}

		String aProductId = iProductIdToDownloadAfterLogin;
		iProductIdToDownloadAfterLogin = null;

		StoreProductEx aProduct = null;
		for (StoreProductEx productSearched : iAllProducts) {
			if (productSearched.productId.equals(aProductId)) {
				aProduct = productSearched;
				break;
			}
		}

		if (aProduct == null) {
			return;
		}

		if (aProduct.statusInStore == 1
				|| aProduct.statusInStore == 4
				|| aProduct.statusInStore == 5) {
			return;
		}

		prepareInterstitialToShowAfterProductDownloaded(aProduct);

		if (aProduct.statusInStore == 3) {
			startDownloadProduct(aProduct);
			return;
		}

		try {
			if (aProduct.unlockOnShareApp) {
				executePurchaseViaShareApp(aProduct);
			} else {
				executePurchase(aProduct);
			}

		} catch (GingerStoreException e) {

			setNoInternetConnectionVisible();

		}
	}

	/**
	 * Pending page key. setStoreSection keeps the first one set until showPendingSection, a tab
	 * tap, a rotation restore or clearMembers drops it.
	 */
	private static String iStoreSection;

	/**
	 * A second call while a section is pending is ignored apart from arming the access event; the
	 * page switches at once only when the fragment is added and products exist, and otherwise
	 * waits for the next load.
	 */
	public void setStoreSection(String aType) {

		if (aType != null && aType.equals(THEME_SELECTION)) {
			sendAccessStoreToBI = true;
		}
		if (iStoreSection == null) {
			iStoreSection = aType;
			if (!isAdded()) {
				return;
			}
			if (iAllProducts != null && iAllProducts.size() > 0) {
				showPendingSection();
			}
		}

	}

	private void showPendingSection() {
		if (iStoreSection != null) {
			setCurrentPage(iStoreSection);
			iStoreSection = null;
		}
	}

	/**
	 * Keeps the first requested id until it is used, marks it to animate, and shows it at once
	 * only if the fragment is added and products exist.
	 */
	public void setPreviewProductIdToShow(String aProductId) {
		if (iIdForProductPreview == null) {
			iIdForProductPreview = aProductId;
			iAnimatePreview = true;
			if (!isAdded()) {
				return;
			}
			if (iAllProducts != null && iAllProducts.size() > 0) {
				showPendingPreview();
			}
		}

	}

	/**
	 * Sends a store-cancel alert whose operationName parameter is "onBackPressed".
	 */
	private void reportOnBackPressedToSplunk() {
		HashMap<String, String> params = new HashMap<String, String>();
		String aOperationName = "onBackPressed";
		params.put("operationName", aOperationName);
		SplunkAlert.getInstance().sendAlert("storeOperationCancel", params);
	}

	private Hashtable<String, Integer> iTypeToIndex;
	private LayoutPagerAdapter iPagerAdapter;
	private ViewPager iViewPager;
	private View pagerParent;

	/**
	 * Both pages come from the same layout, so the retry, upgrade and billing-connect buttons are
	 * wired the same way on each. The type table maps the product type keys and the plain names to
	 * pages: themes 0, packs 1, theme selection 2.
	 */
	private void setPagingData(LayoutInflater inflater, ViewGroup mContainer) {

		iLayoutIdsList = new View[2];

		iLayoutIdsList[0] = inflater.inflate(R.layout.ginger_store_pager_layout,
				mContainer, false);
		iLayoutIdsList[1] = inflater.inflate(R.layout.ginger_store_pager_layout,
				mContainer, false);

		View.OnClickListener onRetryClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadStoreProducts(new StoreLoadingTimeMeasure(
						"RetryStoreFragment"));
			}
		};

		iLayoutIdsList[0].findViewById(R.id.btnRetry).setOnClickListener(
				onRetryClick);
		iLayoutIdsList[1].findViewById(R.id.btnRetry).setOnClickListener(
				onRetryClick);

		View.OnClickListener onUpgradeClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.openGooglePlayAppPage(iContext);
			}
		};

		iLayoutIdsList[0].findViewById(R.id.btnUpgrade).setOnClickListener(
				onUpgradeClick);
		iLayoutIdsList[1].findViewById(R.id.btnUpgrade).setOnClickListener(
				onUpgradeClick);

		View.OnClickListener onGooglePlayConnectClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.openGooglePlay(iContext);

			}
		};

		iLayoutIdsList[0].findViewById(R.id.btnConnect).setOnClickListener(
				onGooglePlayConnectClickListener);
		iLayoutIdsList[1].findViewById(R.id.btnConnect).setOnClickListener(
				onGooglePlayConnectClickListener);

		iTypeToIndex = new Hashtable<String, Integer>();
		iTypeToIndex.put(THEME_SINGLE_STORE, 0);
		iTypeToIndex.put(THEME_PACK_STORE, 1);
		iTypeToIndex.put("themes", 0);
		iTypeToIndex.put("packs", 1);
		iTypeToIndex.put(THEME_SELECTION, 2);
	}

	/**
	 * True only for densities up to 240 dpi with a small or normal screen size: 240 dpi normal
	 * gives true, 320 dpi normal gives false, 160 dpi large gives false.
	 */
	private boolean isOnSmallScreen() {
		int density = getResources().getDisplayMetrics().densityDpi;
		if ((density <= 240)
				&& ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)) {

			return true;
		}
		if (density > 240
				|| ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_NORMAL)) {

			return false;

		}
		return true;
	}

	/**
	 * Runs on every resume, so a new screen size or orientation is picked up. On phones each grid
	 * gets one column. iThemeImage (packs cells) is as wide as the screen and 30% as tall, and
	 * iStoreImage (themes cells) is half the screen wide; a 1080 px screen gives 1080×324 and
	 * 540×385. Tablets take image sizes from resources, measure an unconstrained theme cell for
	 * column width and ad height, add 4 dp spacing and use 3 columns in tablet mode, else 2.
	 */
	private void initGridsLayout() {

		isTablet = Utils.isTabletLarge(iContext);
		isTabletLand = AppLogic.isOnTabletMode(iContext);
		DisplayMetrics met = iContext.getResources().getDisplayMetrics();
		iThemeImageWidth = met.widthPixels;
		iThemeImageHeight = (int) (met.widthPixels * 0.30);

		iStoreImageWidth = met.widthPixels / 2;
		iStoreImageHeight = (int) (iStoreImageWidth * IMAGE_SIZE_RATIO);

		colorPurcahsedText = iContext.getResources().getColor(
				R.color.purchsed_text_color);

		if (isTablet) {
			iStoreImageWidth = (int) iContext.getResources().getDimension(
					R.dimen.ginger_store_product_image_width);
			iStoreImageHeight = (int) iContext.getResources().getDimension(
					R.dimen.ginger_store_product_image_height);

			final View layoutAd = infalInflater.inflate(
					R.layout.item_ginger_store_theme, null);
			layoutAd.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			layoutAd.measure(0, 0);

			int storeColWidth = layoutAd.getMeasuredWidth();

			iAdHeightForTablets = layoutAd.getMeasuredHeight();

			gridViewThemesItems.setColumnWidth(storeColWidth);

			gridViewThemesItems.setHorizontalSpacing(Utils.getPixelsFromDps(
					iContext, 4));
			gridViewThemesItems.setVerticalSpacing(Utils.getPixelsFromDps(
					iContext, 4));
			gridViewPacksItems.setVerticalSpacing(Utils.getPixelsFromDps(
					iContext, 4));
			if (isTabletLand) {

				gridViewThemesItems.setNumColumns(3);
			} else {

				gridViewThemesItems.setNumColumns(2);
			}

		} else {

			gridViewThemesItems.setNumColumns(1);
			gridViewPacksItems.setNumColumns(1);

		}

	}

	// Listener
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

		// Moves the underlines along with the drag. x is the current page's line offset plus the
		// scrolled pixels scaled from screen width to one third of the tab strip, in integer math;
		// e.g. a 900 px strip on a 1080 px screen, page 0, with 540 px dragged gives 540 × 300 /
		// 1080 = 150.
		float x = (bottomLine1.getWidth() * position)
				+ (positionOffsetPixels * (iTabsParent.getWidth() / 3) / iScreenWidth);

		bottomLine1.setTranslationX(x);
		bottomLine2.setTranslationX(x - bottomLine2.getWidth());
		bottomLine3.setTranslationX(x - bottomLine2.getWidth()
				- bottomLine1.getWidth());
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Sends a tap event for the page and moves the tab marker. While the access flag is armed,
	 * every selection dispatches the access-store usage event, and the first selection of a page
	 * other than theme selection also sends the BI event and disarms the flag.
	 */
	@Override
	public void onPageSelected(int position) {

		switch (position) {
		case 0:
			GingerAnalytics.getInstance().sendEvent("themes", "themes", "tap");
			break;

		case 1:
			GingerAnalytics.getInstance().sendEvent("themes", "packs", "tap");

			break;

		case 2:
			GingerAnalytics.getInstance().sendEvent("themes", "my themes", "tap");

			break;
		}
		setTabSelected(position);

		if (sendAccessStoreToBI) {
			if (position != iTypeToIndex.get(THEME_SELECTION)) {
				BIEvents.launchAccessThemeStore("MyThemePage");
				sendAccessStoreToBI = false;
			}
			
			AppController.getInstance().getUserUsageData().onAccessStore
					.dispatchEvent();
		}
	}

	/**
	 * Returns false and empties the grids when the manager has no list; otherwise it returns true.
	 * The manager's lists are copied before filtering, sorting and ad insertion, so those edits
	 * stay local. Adapters are notified only when ads are off or every ad has loaded; while ads
	 * are loading, a retry is posted after 100 ms, and while onPause suppresses ads nothing is
	 * notified. Saved positions are clamped, e.g. 40 with 25 items selects 25.
	 */
	private boolean updateCurrentProductsFromManager(boolean notifyChanges) {

		List<StoreProductEx> aAllProducts = GingerStoreManager.getInstance(
				iContext).getAllProductsInList();
		if (aAllProducts == null) {
			clearData();
			return false;
		}

		boolean isLoaded = false;
		iAllProducts = aAllProducts;
		List<StoreProductEx> aCurrThemes = null;
		List<StoreProductEx> aCurrPacks = null;

		Hashtable<String, List<StoreProductEx>> aTable = GingerStoreManager
				.getInstance(iContext).getExistingStoreProducts();
		aCurrThemes = aTable.get(GingerStoreFragment.THEME_SINGLE_STORE);

		if (aCurrThemes != null && aCurrThemes.size() > 0) {
			iProductsThemesArray = new ArrayList<StoreProductEx>(aCurrThemes);

			filterOutProducts(iProductsThemesArray);

		} else {
			iProductsThemesArray = new ArrayList<StoreProductEx>();
		}
		sortPurchasedToTheBottom(iProductsThemesArray);

		if (iAdsOn) {

			if (iReloadAds) {

				if (!isAdsLoaded()) {

					iLoadFeedWithAdsHandler.postDelayed(postAdsRunnable,
							PARALLEL_ADS_DELAY_TIMEOUT);
				} else {

					setItemsWithAds(false, false);
					isLoaded = true;
				}

			}

		} else {
			isLoaded = true;
		}

		aCurrPacks = aTable.get(GingerStoreFragment.THEME_PACK_STORE);
		if (aCurrPacks != null && aCurrPacks.size() > 0) {

			iProductsPacksArray = new ArrayList<StoreProductEx>(aCurrPacks);

			filterOutProducts(iProductsPacksArray);
		} else {
			iProductsPacksArray = new ArrayList<StoreProductEx>();
		}
		sortPurchasedToTheBottom(iProductsPacksArray);

		GingerStoreManager.getInstance(iContext).getBanner();
		if (isLoaded) {
			iPacksAdapter.notifyDataSetChanged(notifyChanges);
			iThemesAdapter.notifyDataSetChanged(notifyChanges);
		}
		if (iGridViewThemesItemsPos != -1) {
			int position = Math.min(iGridViewThemesItemsPos,
					iProductsThemesArray.size());
			gridViewThemesItems.setSelection(position);

			iGridViewThemesItemsPos = -1;
		}
		if (iGridViewPacksItemsPos != -1) {
			int position = Math.min(iGridViewPacksItemsPos,
					iProductsPacksArray.size());
			gridViewPacksItems.setSelection(position);

			iGridViewPacksItemsPos = -1;
		}
		return true;

	}

	/**
	 * Status 5 compares as 1 and any other status as 0, and Collections.sort is stable, so only
	 * status-5 items move to the end; e.g. statuses 5,0,3,5,2 become 0,3,2,5,5.
	 */
	private void sortPurchasedToTheBottom(List<StoreProductEx> aArray) {
		if (aArray == null || aArray.isEmpty()) {
			return;
		}
		Collections.sort(aArray, new Comparator<StoreProductEx>() {
			@Override
			public int compare(StoreProductEx o1, StoreProductEx o2) {
				return ((o1.statusInStore == 5) ? 1
						: 0)
						- ((o2.statusInStore == 5) ? 1
								: 0);
			}
		});
	}

	private void clearData() {
		iProductsThemesArray = new ArrayList<StoreProductEx>();
		iProductsPacksArray = new ArrayList<StoreProductEx>();
		iAllProducts = new ArrayList<StoreProductEx>();
		iThemesAdapter.notifyDataSetChanged(false);
		iPacksAdapter.notifyDataSetChanged(false);

	}

	private void setCurrentPage(String type) {
		Integer i = iTypeToIndex.get(type);
		if (i == null) {
			return;
		}
		iViewPager.setCurrentItem(i);

	}

	private AppInterstitialAd iInterstitialAdToShowAfterThemeDownload;

	@Override
	public void onProductPurchased(final StoreProductEx aProduct) {
		if (aProduct.productType.equals(THEME_SINGLE_STORE)) {
			AppsFlyerEvents.sendDidPurchaseTheme(aProduct.price);
		} else if (aProduct.productType.equals(THEME_PACK_STORE)) {
			AppsFlyerEvents.sendDidPurchasePack(aProduct.price);

		}
	}

	/**
	 * Hidden rewards are removed first, then pack-only themes; both edit the given list in place.
	 */
	private void filterOutProducts(List<StoreProductEx> aListOfProducts) {

		filterOutHiddenRewards(aListOfProducts);

		filterOutPackOnlyThemes(aListOfProducts);

	}

	/**
	 * Removes hidden rewards unless they are at status 3, 4 or 5. Iterator.remove keeps the
	 * traversal valid while deleting.
	 */
	private void filterOutHiddenRewards(List<StoreProductEx> aList) {
		Iterator<StoreProductEx> products = aList.iterator();
		while (products.hasNext()) {
			StoreProductEx product = products.next();
			boolean productNotAvalailable = product.statusInStore != 3
					&& product.statusInStore != 5
					&& product.statusInStore != 4;

			if (product.isHiddenReward() && productNotAvalailable) {

				products.remove();
			}
		}
	}

	/**
	 * Pack-only products are removed from the list regardless of their status.
	 */
	private void filterOutPackOnlyThemes(List<StoreProductEx> aList) {
		Iterator<StoreProductEx> products = aList.iterator();
		while (products.hasNext()) {
			StoreProductEx product = products.next();
			if (product.isPackOnly()) {

				products.remove();
			}
		}
	}

	/**
	 * When ads are off or the product is not free, no ad is prepared and the completion toast
	 * stays on. Free products with ads on suppress the toast, and a new interstitial is created
	 * and loaded unless the current one reports isInActive(); onProductStatusChanged shows it on
	 * the first arrival at status 5.
	 */
	void prepareInterstitialToShowAfterProductDownloaded(StoreProductEx aProduct) {

		if (!Definitions.ENABLE_ADS || !aProduct.isFree) {
			aProduct.showDownloadCompletionToast = true;
			return;
		}

		aProduct.showDownloadCompletionToast = false;

		if (iInterstitialAdToShowAfterThemeDownload == null
				|| !iInterstitialAdToShowAfterThemeDownload.isInActive()) {
			iInterstitialAdToShowAfterThemeDownload = new AppInterstitialAd(
					getContext(),
					AppInterstitialAd.AppPart.ThemeScreen);
			iInterstitialAdToShowAfterThemeDownload.loadAd();

		}
	}

	/**
	 * Replaces the ad batch. It builds eight ad views tagged "ad" (the tag getView checks) sized
	 * to the themes image, registers each in iListAds before requesting, and sends all requests in
	 * one call. The callbacks below update iListAds and may post postAdsRunnable.
	 */
	private void getAdsForParallelUse() {
		iListAds.clear();
		iDidDisplayAds = false;

		LayoutInflater aInflater = (LayoutInflater) iContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ArrayList<AdsRequestObject> requestsList = new ArrayList<AdsRequestObject>();

		final int height = iStoreImageHeight;

		final int width = iStoreImageWidth;

		for (int i = 0; i < PARALLEL_ADS_SIZE; i++) {

			final View adView = aInflater.inflate(R.layout.ad_store_layout,
					null);
			adView.setTag("ad");

			AdsManager.setImageSize(adView, iContext, height, width);

			AdsManager.setPlaceHolderHeight(adView, height);

			AdsListener aAdsListener = new AdsListener() {

				// Does nothing unless the fragment is resumed. It marks the ad loaded, and when
				// that leaves no ad outstanding, products exist and ads are not yet shown, any
				// delayed retry is cancelled and the refresh is posted at once.
				@Override
				public void onSuccess(View adView, AdProperties arg1) {

					if (!isResumed()) {
						return;
					}

					AdsManager.setImageSize(adView,
							iContext, height, width);

					AdsManager.setViewPlaceholder(adView,
							false);

					markAdSuccess(adView);

					boolean didLoadProducts = iAllProducts != null
							&& (iAllProducts.size() > 0);
					if (isAdsLoaded()) {
						if (didLoadProducts) {
							if (!iDidDisplayAds) {

								iLoadFeedWithAdsHandler
										.removeCallbacksAndMessages(null);
								iLoadFeedWithAdsHandler.post(postAdsRunnable);
							}
						}
					}
				}

				// Drops the failed ad; if that leaves every remaining ad loaded, the same
				// immediate refresh as on success is posted.
				@Override
				public void onError(View adView, String msg) {

					markAdFailure(adView);

					boolean didLoadProducts = iAllProducts != null
							&& (iAllProducts.size() > 0);
					if (isAdsLoaded()) {
						if (didLoadProducts) {
							if (!iDidDisplayAds) {
								iLoadFeedWithAdsHandler
										.removeCallbacksAndMessages(null);
								iLoadFeedWithAdsHandler.post(postAdsRunnable);
							}
						}

					}
				}

			};

			iListAds.add(new GeneralListAd(adView));

			requestsList.add(new AdsRequestObject(adView, aAdsListener));

		}

		int pixelsWidth = Utils.getPixelsFromDps(iContext,
				iStoreImageWidth);
		iAdsManager.getAd("THEMES_AND_STORE", requestsList, pixelsWidth,
				true);
	}

	private void markAdSuccess(View adView) {
		for (GeneralListAd generalAd : iListAds) {
			if (generalAd.adView == adView) {
				generalAd.loaded = true;
			}
		}
	}

	/**
	 * Removes the failed ad so isAdsLoaded no longer waits on it. If the themes list already holds
	 * ad rows, the ads are laid out again so the failed ad's row disappears, and the grid redraws
	 * without animation.
	 */
	private void markAdFailure(View adView) {
		for (int i = 0; i < iListAds.size(); i++) {
			if (iListAds.get(i).adView == adView) {
				iListAds.remove(i);
				for (StoreProductEx p : iProductsThemesArray) {
					if (p.isAd) {
						adAdsToList(iProductsThemesArray);
						if (iThemesAdapter != null) {
							iThemesAdapter.notifyDataSetChanged(false);
						}
						break;
					}
				}
				return;
			}
		}

	}

	/**
	 * Marks ads as displayed. When onPause has suppressed ads, it only restores the flag and
	 * returns, leaving loaders and lists untouched. Otherwise it inserts ads into the themes list,
	 * hides the loaders, reveals the store with an animated redraw, and optionally redraws the
	 * themes grid again with the given animation choice.
	 */
	private void setItemsWithAds(boolean refreshThemes, boolean notifyChanges) {

		iDidDisplayAds = true;

		if (!iReloadAds) {

			iReloadAds = true;
			return;
		}
		adAdsToList(iProductsThemesArray);

		hideLoaders();

		setGingerStoreVisible();
		if (refreshThemes) {
			iThemesAdapter.notifyDataSetChanged(notifyChanges);
		}
	}

	/**
	 * Strips old placeholder rows, stepping i back after each removal so the row that slides into
	 * slot i is not skipped. It then walks the list as it grows, inserting one placeholder per ad
	 * and recording the slot in that ad's indexInList, and stops early when the ads run out. With
	 * 10 products, ads land at 1 and 6, giving 12 rows, and the loop ends before 14.
	 */
	private List<StoreProductEx> adAdsToList(
			List<StoreProductEx> aListOfProducts) {

		if (aListOfProducts == null) {
			return null;
		}

		for (int i = 0; i < aListOfProducts.size(); i++) {
			if (aListOfProducts.get(i).isAd) {
				aListOfProducts.remove(i);
				i--;
			}
		}

		final int firstAdPosition = 1;
		final int stepSize = 8;

		// ads go at position 1 and then at 6, 14, 22, ...
		int nextAdPosition = -2;

		int indexInAdsList = 0;

		for (int productListIndex = 0; productListIndex < aListOfProducts
				.size(); productListIndex++) {

			if (productListIndex == nextAdPosition
					|| productListIndex == firstAdPosition) {
				if (indexInAdsList >= iListAds.size()) {

					return aListOfProducts;
				}

				iListAds.get(indexInAdsList).indexInList = productListIndex;

				StoreProductEx adAsProduct = new StoreProductEx();
				adAsProduct.isAd = true;

				aListOfProducts.add(productListIndex, adAsProduct);

				nextAdPosition += stepSize;
				indexInAdsList++;
			}
		}

		return aListOfProducts;

	}

	/**
	 * True when every ad still in iListAds has loaded, which includes an empty list after every ad
	 * failed or before any was requested.
	 */
	private boolean isAdsLoaded() {
		for (GeneralListAd list : iListAds) {
			if (!list.loaded) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when ads are enabled for the type and some ad was placed at this row.
	 */
	public boolean isAdView(int position, int type) {
		if (!isAdEnabledForType(type)) {
			return false;
		}
		for (GeneralListAd genericAd : iListAds) {
			if (genericAd.indexInList == position) {

				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the ad view placed at this grid row, or null when no ad was placed there.
	 */
	private View getAdFromIndex(int index) {
		View adView = null;
		for (GeneralListAd genericAd : iListAds) {
			if (genericAd.indexInList == index) {

				adView = genericAd.adView;
				break;
			}
		}
		return adView;
	}

	private boolean isAdEnabledForType(int type) {
		for (int i = 0; i < ADD_TYPES.length; i++) {
			if (ADD_TYPES[i] == type) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Shows the loader frame and its "loader"-tagged child on both pages; hideLoaders hides the
	 * same views, and the four panel helpers below show or hide the other panels the same way on
	 * both pages.
	 */
	private void showLoaders() {

		if (iLayoutIdsList != null && iLayoutIdsList[0] != null) {
			View loaderFrame = iLayoutIdsList[0]
					.findViewById(R.id.storeViewLoaderFrame);

			if (loaderFrame != null) {
				loaderFrame.setVisibility(View.VISIBLE);
				loaderFrame.findViewWithTag("loader").setVisibility(
						View.VISIBLE);
			}

		}

		if (iLayoutIdsList != null && iLayoutIdsList[1] != null) {
			View loaderFrame = iLayoutIdsList[1]
					.findViewById(R.id.storeViewLoaderFrame);

			if (loaderFrame != null) {
				loaderFrame.setVisibility(View.VISIBLE);
				loaderFrame.findViewWithTag("loader").setVisibility(
						View.VISIBLE);
			}

		}

	}

	private void hideLoaders() {

		if (iLayoutIdsList != null && iLayoutIdsList[0] != null) {
			View loaderFrame = iLayoutIdsList[0]
					.findViewById(R.id.storeViewLoaderFrame);

			if (loaderFrame != null) {
				loaderFrame.setVisibility(View.GONE);
				loaderFrame.findViewWithTag("loader")
						.setVisibility(View.GONE);
			}

		}

		if (iLayoutIdsList != null && iLayoutIdsList[1] != null) {
			View loaderFrame = iLayoutIdsList[1]
					.findViewById(R.id.storeViewLoaderFrame);

			if (loaderFrame != null) {
				loaderFrame.setVisibility(View.GONE);
				loaderFrame.findViewWithTag("loader")
						.setVisibility(View.GONE);
			}

		}

	}

	private void showGooglePlayNotAvailable() {
		if (iLayoutIdsList != null && iLayoutIdsList[0] != null) {
			View googlePlayErrView = iLayoutIdsList[0]
					.findViewById(R.id.layoutGooglePlayNotAvailable);

			if (googlePlayErrView != null) {
				googlePlayErrView.setVisibility(View.VISIBLE);

			}

		}

		if (iLayoutIdsList != null && iLayoutIdsList[1] != null) {
			View googlePlayErrView = iLayoutIdsList[1]
					.findViewById(R.id.layoutGooglePlayNotAvailable);

			if (googlePlayErrView != null) {
				googlePlayErrView.setVisibility(View.VISIBLE);

			}

		}
	}

	private void showUpgradeAvailable() {

		if (iLayoutIdsList != null && iLayoutIdsList[0] != null) {
			View upgradeAvailable = iLayoutIdsList[0]
					.findViewById(R.id.layoutUpdateAvailable);

			if (upgradeAvailable != null) {
				upgradeAvailable.setVisibility(View.VISIBLE);

			}

		}

		if (iLayoutIdsList != null && iLayoutIdsList[1] != null) {
			View upgradeAvailable = iLayoutIdsList[1]
					.findViewById(R.id.layoutUpdateAvailable);
			if (upgradeAvailable != null) {
				upgradeAvailable.setVisibility(View.VISIBLE);

			}
		}

	}

	private void hideGooglePlayNotAvailable() {

		if (iLayoutIdsList != null && iLayoutIdsList[0] != null) {
			View googlePlayErrView = iLayoutIdsList[0]
					.findViewById(R.id.layoutGooglePlayNotAvailable);

			if (googlePlayErrView != null) {
				googlePlayErrView.setVisibility(View.GONE);

			}

		}

		if (iLayoutIdsList != null && iLayoutIdsList[1] != null) {
			View googlePlayErrView = iLayoutIdsList[1]
					.findViewById(R.id.layoutGooglePlayNotAvailable);

			if (googlePlayErrView != null) {
				googlePlayErrView.setVisibility(View.GONE);

			}

		}

	}

	private void hideUpgradeAvailable() {

		if (iLayoutIdsList != null && iLayoutIdsList[0] != null) {
			View upgradeAvailable = iLayoutIdsList[0]
					.findViewById(R.id.layoutUpdateAvailable);

			if (upgradeAvailable != null) {
				upgradeAvailable.setVisibility(View.GONE);

			}

		}

		if (iLayoutIdsList != null && iLayoutIdsList[1] != null) {
			View upgradeAvailable = iLayoutIdsList[1]
					.findViewById(R.id.layoutUpdateAvailable);
			if (upgradeAvailable != null) {
				upgradeAvailable.setVisibility(View.GONE);

			}
		}
	}

	private void showNoInternetConnection() {

		if (iLayoutIdsList != null && iLayoutIdsList[0] != null) {
			View noConnectionV = iLayoutIdsList[0]
					.findViewById(R.id.layoutNoInternetConnection);

			if (noConnectionV != null) {
				noConnectionV.setVisibility(View.VISIBLE);

			}

		}

		if (iLayoutIdsList != null && iLayoutIdsList[1] != null) {
			View noConnectionV = iLayoutIdsList[1]
					.findViewById(R.id.layoutNoInternetConnection);

			if (noConnectionV != null) {
				noConnectionV.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideNoInternetConnection() {

		if (iLayoutIdsList != null && iLayoutIdsList[0] != null) {
			View noConnectionV = iLayoutIdsList[0]
					.findViewById(R.id.layoutNoInternetConnection);

			if (noConnectionV != null) {
				noConnectionV.setVisibility(View.GONE);

			}

		}

		if (iLayoutIdsList != null && iLayoutIdsList[1] != null) {
			View noConnectionV = iLayoutIdsList[1]
					.findViewById(R.id.layoutNoInternetConnection);

			if (noConnectionV != null) {
				noConnectionV.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Drops every view, adapter and helper tied to this view hierarchy and resets the static
	 * pending preview, section and download ids. iLayoutIdsList is nulled before the pager is
	 * notified, so the pager sees zero pages.
	 */
	private void clearMembers() {

		iLayoutIdsList = null;
		if (iPagerAdapter != null) {
			iPagerAdapter.notifyDataSetChanged();
		}
		iAllProducts.clear();
		iProductsThemesArray.clear();
		iProductsPacksArray.clear();

		iThemesAdapter = null;
		iPacksAdapter = null;

		gridViewThemesItems = null;
		gridViewPacksItems = null;

		iImageLoader = null;

		iPreviewView = null;

		iIdForProductPreview = null;
		iAnimatePreview = true;

		iStoreSection = null;
		iProductIdToDownloadAfterLogin = null;
		iViewPager = null;
		iTypeToIndex = null;
		iPage1View = null;
		iPagerAdapter = null;
		pagerParent = null;
		tabThemes = null;
		tabPacks = null;
		tabThemeSelection = null;
		bottomLine1 = null;
		bottomLine2 = null;
		bottomLine3 = null;
		lblTabPacks = null;
		lblTabThemes = null;
		lblTabThemeSelection = null;
		iLoadedBitmaps.clear();
		iLoadedBitmapsOrder.clear();
		iImageViews.clear();
		infalInflater = null;
		iTabsParent = null;
		iAdsManager = null;
		iListAds.clear();
		iLoadFeedWithAdsHandler = null;
		iBillingManager = null;
	}

	/**
	 * Marks the fragment started and turns ads off if they were disabled globally since the last
	 * start, which also forces the store data to be cleared. It restores grid positions saved in
	 * onStop, initialises the image pipeline that getCount depends on, and flattens the action
	 * bar.
	 */
	@Override
	public void onStart() {

		super.onStart();

		isFragmentStarted = true;
		boolean shouldClearStoreData = false;

		if (iAdsOn) {
			if (!Definitions.ENABLE_ADS) {
				iAdsOn = false;
				shouldClearStoreData = true;
			}
		}

		if (iAdsOn) {
			iAdsManager.onStartUsing();
		}

		if (gridViewThemesItemsLastPos > 0 && gridViewThemesItems != null) {
			gridViewThemesItems.setSelection(gridViewThemesItemsLastPos);
		}
		if (gridViewPacksItemsLastPos > 0 && gridViewPacksItems != null) {
			gridViewPacksItems.setSelection(gridViewPacksItemsLastPos);
		}
		FrescoUtils.initInstance(getActivity());

		if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
			((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(0);
		}

		long lastLoadingTime = GingerStoreManager.getInstance(iContext)
				.getLastLoadingTime();

		// && binds tighter than ||, so the data is cleared either when ads were switched off or
		// when a real load time exists and is over 10 minutes old; a load time of 0 alone never
		// clears it.
		if (shouldClearStoreData
				|| lastLoadingTime > 0
				&& System.currentTimeMillis() - lastLoadingTime > STORE_DATA_EXP_TIME) {
			GingerStoreManager.getInstance(iContext)
					.clearStoreData(false);

			if (iPreviewView != null) {
				iPreviewView.hide();
			}
		}

	}

	/**
	 * Undoes onStart and onResume. It saves grid positions, releases the image pipeline, detaches
	 * from the manager, stops billing, hides the preview, clears the lists and frees the cached
	 * bitmaps. After this the adapters report zero items until the next load.
	 */
	@Override
	public void onStop() {
		super.onStop();
		isFragmentStarted = false;

		gridViewThemesItemsLastPos = gridViewThemesItems != null ? gridViewThemesItems
				.getFirstVisiblePosition() : -1;
		gridViewPacksItemsLastPos = gridViewPacksItems != null ? gridViewPacksItems
				.getFirstVisiblePosition() : -1;
		refreshLists();

		FrescoUtils.releaseInstance();

		iReloadAds = true;

		GingerStoreManager.getInstance(iContext)
				.setStoreVisible(false);

		if (iAdsOn) {
			iAdsManager.onStopUsing();
		}

		GingerStoreManager.getInstance(iContext)
				.setOnProductStatusChangedListener(null);

		// Billing stays alive while a purchase is in progress, so the purchase flow can still
		// report back.
		if (iBillingManager != null
				&& !GingerStoreManager.getInstance(iContext)
						.isDuringBillingPurchase()) {
			iBillingManager.stopBillingService();
			iBillingManager = null;
		}
		if (iPreviewView != null) {
			iPreviewView.hide();
		}
		clearData();

		for (ImageView imgView : iImageViews) {
			imgView.setImageDrawable(null);
			imgView.setTag(null);
		}
		iImageViews.clear();

		for (BitmapDrawable bmp : iLoadedBitmaps.values()) {
			if (bmp == null || bmp.getBitmap() == null
					|| bmp.getBitmap().isRecycled()) {
				continue;
			}
			bmp.getBitmap().recycle();
		}
		iLoadedBitmaps.clear();
		iLoadedBitmapsOrder.clear();

		if (iImageLoader != null) {
			iImageLoader.clearChachedData();
		}

		iPagerIndex = -1;

	}

	/**
	 * The interstitial is destroyed before the base class tears down, and billing is stopped if
	 * onStop left it running.
	 */
	@Override
	public void onDestroy() {
		if (iInterstitialAdToShowAfterThemeDownload != null) {
			iInterstitialAdToShowAfterThemeDownload.destroy();
			iInterstitialAdToShowAfterThemeDownload = null;
		}

		super.onDestroy();
		if (iBillingManager != null) {
			iBillingManager.stopBillingService();
			iBillingManager = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Suppresses the next ad insertion; setItemsWithAds or onStop set the flag back.
		iReloadAds = false;
	}

	/**
	 * Reads the stored counter, pre-increments it into the field and saves it back; a stored 7
	 * leaves both the field and the preference at 8.
	 */
	private void generateNewBasketId() {
		iTouchbeamBasketId = Pref.getPref()
				.getTouchbeamBasketId();
		Pref.getPref()
				.setTouchbeamBasketId(++iTouchbeamBasketId);

	}
}
