// Stand-in for Google Play's in-app billing service on a device (the Play Store is not rebuilt here):
// the binder that Play's billing library binds. Every billing level is supported, nothing is owned
// (unpaid); the products asked for are listed from the store's catalogue (stubs/play/products.json),
// in Play's own form. Buying and the other calls are answered as unavailable.
package play;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PlayBilling extends Binder {
	public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final ComponentName SERVICE =
			new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");

	private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
	private static final int IS_BILLING_SUPPORTED = 1;
	private static final int IS_BILLING_SUPPORTED_EXTRA_PARAMS = 10;
	private static final int GET_PURCHASES_EXTRA_PARAMS = 11;
	private static final int GET_SKU_DETAILS_EXTRA_PARAMS = 901;
	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		data.enforceInterface(DESCRIPTOR);
		if (reply == null) {
			return true; // one-way calls get no answer
		}
		reply.writeNoException();
		// The version, package and type the call carries are never read, so all get OK, unlike
		// Play, which answers BILLING_UNAVAILABLE for an API version or item type it does not
		// support.
		if (code == IS_BILLING_SUPPORTED || code == IS_BILLING_SUPPORTED_EXTRA_PARAMS) {
			reply.writeInt(OK);
			return true;
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		if (code == GET_PURCHASES_EXTRA_PARAMS) {
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		} else if (code == GET_SKU_DETAILS_EXTRA_PARAMS) {
			data.readInt();
			data.readString();
			String type = data.readString();
			data.readInt(); // the list of ids that follows is never null
			Bundle asked = Bundle.CREATOR.createFromParcel(data);
			answer.putStringArrayList("DETAILS_LIST", listed(asked.getStringArrayList("ITEM_ID_LIST"), type));
		} else {
			answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
		}
		reply.writeInt(1);
		answer.writeToParcel(reply, 0);
		return true;
	}

	/** The catalogue's products of this type that were asked for, each in Play's JSON form. */
	private static ArrayList<String> listed(List<String> aIds, String aType) {
		ArrayList<String> found = new ArrayList<>();
		try {
			byte[] file = Files.readAllBytes(Paths.get("stubs/play/products.json"));
			JSONArray catalogue = new JSONArray(new String(file, StandardCharsets.UTF_8));
			for (int i = 0; i < catalogue.length(); i++) {
				JSONObject product = catalogue.getJSONObject(i);
				if (aIds.contains(product.getString("productId")) && product.getString("type").equals(aType))
					found.add(product.toString());
			}
		} catch (Exception e) {
			// An unreadable or malformed catalogue throws here, unlike Play, which reports a
			// failed lookup through RESPONSE_CODE in the answer bundle.
			throw new IllegalStateException("the Play catalogue can't be read", e);
		}
		return found;
	}
}
