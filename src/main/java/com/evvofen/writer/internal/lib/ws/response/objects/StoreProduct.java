/*
 * Describes one store product parsed from a JSON object: its identity, text, image, pricing flags
 * and pack relations. The JSON constructor requires most keys and throws JSONException when one is
 * missing. Galleries, pack lists, hidden-reward, pack-only and badge keys are optional and get
 * defaults. isPack and isPartOfaPack derive pack relations from the arrays. PrintProduct and
 * PrintStrinArr only write fields to the debug log.
 */
package com.evvofen.writer.internal.lib.ws.response.objects;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StoreProduct {
    private final String TAG = "StoreProduct";

    public static final int BADGE_TYPE_NONE = 0;
    public static final int BADGE_TYPE_NEW = 1;
    public static final int BADGE_TYPE_SALE = 2;
    public static final int BADGE_TYPE_REWARD = 3;
    public static final int BADGE_TYPE_FREE = 4;

    public String productId;
    public String productShortId;
    public String productType;
    public String productVersion;
    public String productTitle;
    public String productDescription;
    public String productImageUrl;
    public boolean isFree;
    public boolean isNew;
    public boolean unlockOnShareApp;
    public boolean isConsumable;
    public String idInStore;
    public String[] productPreviewGallery;
    public String[] packsContainingThis;
    public String[] productsContainedInThis;
    public int badgeType;
    public boolean hiddenReward;
    public boolean isPackOnly;

    /**
     * Not read from JSON, so it stays true unless a caller changes it.
     */
    public boolean showDownloadCompletionToast = true;

    /**
     * Required keys use get* and abort construction on the first missing one, while shortId falls
     * back to an empty string through optString.
     */
    public StoreProduct(JSONObject JObject) throws JSONException {
        productId = JObject.getString("productId");

        productShortId = JObject.optString("shortId");

        productType = JObject.getString("productType");

        productVersion = JObject.getString("productVersion");

        productTitle = JObject.getString("productTitle");

        productDescription = JObject.getString("productDescription");

        productImageUrl = JObject.getString("productImageUrl");

        isFree = JObject.getBoolean("isFree");

        isNew = JObject.getBoolean("isNew");

        unlockOnShareApp = JObject.getBoolean("unlockOnShareApp");

        isConsumable = JObject.getBoolean("isConsumable");

        idInStore = JObject.getString("idInStore");

        // optJSONArray yields null for a missing or non-array key, which toStringArr turns into an
        // empty array, so after this constructor the three arrays are never null.
        productPreviewGallery = toStringArr(JObject.optJSONArray("productPreviewGallery"));

        packsContainingThis = toStringArr(JObject.optJSONArray("packsContainingThis"));

        productsContainedInThis = toStringArr(JObject.optJSONArray("productsContainedInThis"));

        // The JSON key is isHiddenReward while the field is hiddenReward; a missing key means
        // false.
        hiddenReward = JObject.optBoolean("isHiddenReward", false);
        isPackOnly = JObject.optBoolean("isPackOnly", false);
        badgeType = readBadgeTypeAsInt(JObject, "badgeType");
        Log.i(TAG, "hiddenReward: " + hiddenReward);

    }

    public StoreProduct() {
    }

    /**
     * Matches case-insensitively, e.g. "sale" gives BADGE_TYPE_SALE; a missing key reads as ""
     * and, like any unknown text, gives BADGE_TYPE_NONE.
     */
    private int readBadgeTypeAsInt(JSONObject json, String badgeTypePropertyName) {
        final String text = json.optString(badgeTypePropertyName, "");
        if (text.equalsIgnoreCase("New")) {
            return BADGE_TYPE_NEW;
        }
        if (text.equalsIgnoreCase("Sale")) {
            return BADGE_TYPE_SALE;
        }
        if (text.equalsIgnoreCase("Reward")) {
            return BADGE_TYPE_REWARD;
        }
        if (text.equalsIgnoreCase("Free")) {
            return BADGE_TYPE_FREE;
        }
        return BADGE_TYPE_NONE;
    }

    /**
     * optString turns each element into its string form, so non-string entries are kept as text
     * rather than rejected.
     */
    private String[] toStringArr(JSONArray jsonArray) {
        if (jsonArray == null)
            return new String[0];
        Log.d(TAG, "jsonArray size: " + jsonArray.length());
        String[] resultArr = new String[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {
            resultArr[i] = jsonArray.optString(i);
            Log.d(TAG, "    child: " + resultArr[i]);
        }

        return resultArr;
    }

    /**
     * The null check is needed for instances built with the no-argument constructor, whose arrays
     * are never set.
     */
    public boolean isPack() {
        return (productsContainedInThis != null && productsContainedInThis.length > 0);
    }

    public boolean isPartOfaPack() {
        return (packsContainingThis != null && packsContainingThis.length > 0);
    }

    public boolean isHiddenReward() {
        return hiddenReward;
    }

    public boolean isPackOnly() {
        return isPackOnly;
    }

    public void PrintProduct() {
        Log.d(TAG, "productId:  " + productId);
        Log.d(TAG, "shortId:  " + productShortId);
        Log.d(TAG, "productType:  " + productType);
        Log.d(TAG, "productVersion:  " + productVersion);
        Log.d(TAG, "productTitle:  " + productTitle);
        Log.d(TAG, "productDescription:\t" + productDescription);
        Log.d(TAG, "productImageUrl:  " + productImageUrl);

        Log.d(TAG, "isFree:  " + isFree);
        Log.d(TAG, "isNew:  " + isNew);
        Log.d(TAG, "isHidden:  " + hiddenReward);

        Log.d(TAG, "unlockOnShareApp:  " + unlockOnShareApp);

        PrintStrinArr(productPreviewGallery, "productPreviewGallery");
        PrintStrinArr(packsContainingThis, "packsContainingThis");
        PrintStrinArr(productsContainedInThis, "productsContainedInThis");
    }

    /**
     * Null and empty arrays are logged the same way, as "is Empty".
     */
    private void PrintStrinArr(String[] arr, String arrName) {
        if (arr == null || arr.length == 0) {
            Log.d(TAG, arrName + ":  is Empty");
            return;
        }


        for (int i = 0; i < arr.length; i++) {
            Log.d(TAG, arrName + "[" + i + "]" + ":  " + arr[i]);
        }

    }
}
