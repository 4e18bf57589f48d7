/*
 * Shows one store product in a dialog that is built in code on the first show and reused
 * afterwards. iProduct is the only source of the dialog's content. setProduct,
 * onProductStatusChanged and callUpdateIfNeeded replace it and redraw only while the dialog is
 * showing, and show always redraws before showing. updateViews sets the picture, the texts and the
 * action button. The button's tag carries the product, and its click listener comes from
 * GingerStoreFragment according to statusInStore.
 */
package com.evvofen.writer.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvofen.writer.app.fragments.GingerStoreFragment;
import com.evvofen.writer.internal.lib.ws.response.objects.StoreProductEx;
import com.evvofen.writer.internal.store.GingerStoreManager;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * A store product's preview, shown over the store: its picture (first gallery image, else its
 * thumbnail), title, description and the one action its status allows, wired to the store
 * fragment's own purchase, download and share-to-unlock handlers (they read the product from the
 * button's tag).
 */
public class ProductPreviewView {

	private final Activity iActivity;
	private final GingerStoreFragment iStoreFragment;
	/**
	 * The product shown, or to be shown. While it is null, show does nothing.
	 */
	private StoreProductEx iProduct;
	/**
	 * Created on the first show. While it is null, isShown is false and updateViews does nothing.
	 */
	private Dialog iDialog;
	private SimpleDraweeView iImage;
	private TextView iTitle;
	private TextView iDescription;
	private Button iActionButton;

	public ProductPreviewView(Activity anActivity, LayoutInflater anInflater, GingerStoreFragment aStoreFragment) {
		iActivity = anActivity;
		iStoreFragment = aStoreFragment;
	}

	public void setProduct(StoreProductEx aProduct) {
		iProduct = aProduct;
		if (isShown()) {
			updateViews();
		}
	}

	public StoreProductEx getProduct() {
		return iProduct;
	}

	public boolean isShown() {
		return iDialog != null && iDialog.isShowing();
	}

	/**
	 * aFromView is the tapped thumbnail; with isAnimated the preview fades in.
	 */
	public void show(boolean isAnimated, View aFromView) {
		// Without a product, or while the activity is finishing, no dialog is shown.
		if (iProduct == null || iActivity == null || iActivity.isFinishing()) {
			return;
		}
		if (iDialog == null) {
			createDialog();
		}
		// Redrawn before show, so the dialog never opens with an earlier product's content.
		updateViews();
		iDialog.show();
		if (isAnimated) {
			AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
			// A 250 ms fade applied to the image's parent, which is the dialog's whole layout.
			fadeIn.setDuration(250);
			((View) iImage.getParent()).startAnimation(fadeIn);
		}
	}

	public void hide() {
		if (iDialog != null) {
			iDialog.dismiss();
		}
	}

	/**
	 * Redraws the preview when the shown product's status changed.
	 */
	public void onProductStatusChanged(int anOldStatus, StoreProductEx aProduct) {
		// Matched by productId, so updates for other products are ignored. A null on either side
		// does nothing.
		if (iProduct != null && aProduct != null && iProduct.productId.equals(aProduct.productId)) {
			iProduct = aProduct;
			if (isShown()) {
				updateViews();
			}
		}
	}

	/**
	 * Picks up the store's current copy of the shown product (its status may have changed while
	 * the store was in the background) and redraws.
	 */
	public void callUpdateIfNeeded() {
		if (!isShown()) {
			return;
		}
		// iProduct is non-null here, because show requires it before the dialog can be showing. If
		// the store has no copy, the old product is kept but still redrawn.
		StoreProductEx current = GingerStoreManager.getInstance(iActivity).getProductIfExist(iProduct.productId);
		if (current != null) {
			iProduct = current;
		}
		updateViews();
	}

	private void createDialog() {
		// 16dp converted to pixels. The image is 14 times that high, which is 224dp; at density 2
		// this gives 32 px of padding and a 448 px image.
		int padding = (int) (16 * iActivity.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(iActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		iImage = new SimpleDraweeView(iActivity);
		iImage.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
		layout.addView(iImage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding * 14));

		iTitle = new TextView(iActivity);
		iTitle.setTextSize(20);
		layout.addView(iTitle);

		iDescription = new TextView(iActivity);
		layout.addView(iDescription);

		iActionButton = new Button(iActivity);
		layout.addView(iActionButton);

		iDialog = new Dialog(iActivity);
		iDialog.setContentView(layout);
	}

	private void updateViews() {
		if (iDialog == null) {
			return;
		}
		// Uses the first gallery image when the gallery is non-empty, otherwise the thumbnail URL.
		// A null URL leaves the previous picture in place.
		String imageUrl = iProduct.productPreviewGallery != null && iProduct.productPreviewGallery.length > 0
				? iProduct.productPreviewGallery[0] : iProduct.productImageUrl;
		if (imageUrl != null) {
			iImage.setImageURI(Uri.parse(imageUrl));
		}
		iTitle.setText(iProduct.productTitle);
		iDescription.setText(iProduct.productDescription);

		// The store's handlers read the product from the tag, so it is set on every redraw. The
		// enabled state and the listener are reset, so state from an earlier status does not carry
		// over.
		iActionButton.setTag(iProduct);
		iActionButton.setEnabled(true);
		iActionButton.setOnClickListener(null);
		// The same status rules as the store's own rows.
		switch (iProduct.statusInStore) {
		case StoreProductEx.STATUS_READY_FOR_PURCHASE:
			if (iProduct.unlockOnShareApp) {
				// While this product's share is in progress, the store's iSharingProductId holds
				// its id and the button shows the wait state.
				if (iProduct.productId.equals(GingerStoreFragment.iSharingProductId)) {
					setActionInProgress();
				} else {
					iActionButton.setText("Share to unlock");
					iActionButton.setOnClickListener(iStoreFragment.getUnlockOnShareAppClickListener());
				}
			} else {
				// A free product shows "Free"; any other shows its price.
				iActionButton.setText(iProduct.isFree ? "Free" : iProduct.price);
				iActionButton.setOnClickListener(iStoreFragment.getPurchaseProductClickListener());
			}
			break;
		case StoreProductEx.STATUS_PAID:
			// A paid product uses the purchase listener, not the download one.
			iActionButton.setText("Download");
			iActionButton.setOnClickListener(iStoreFragment.getPurchaseProductClickListener());
			break;
		case StoreProductEx.STATUS_PURCHASED:
			iActionButton.setText("Download");
			iActionButton.setOnClickListener(iStoreFragment.getDownloadProductClickListener());
			break;
		case StoreProductEx.STATUS_PURCHASED_AND_DOWNLOADED:
			// An installed product gets a disabled button with no listener.
			iActionButton.setText("Installed");
			iActionButton.setEnabled(false);
			break;
		default:
			// Any other status is shown as in progress, with the button disabled.
			setActionInProgress();
			break;
		}
	}

	private void setActionInProgress() {
		iActionButton.setText("Please wait…");
		iActionButton.setEnabled(false);
	}
}
