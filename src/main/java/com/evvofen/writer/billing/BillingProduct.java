/*
 * Holds one product's store data. The full constructor derives a numeric price and a currency
 * symbol from the strings it gets, and the one-argument form builds an entry that carries only an
 * id, for purchase and consume callbacks.
 */
package com.evvofen.writer.billing;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Currency;

public class BillingProduct implements Serializable {

	public String id;
	public String price;
	public String priceInMicro;
	public double priceOnly;
	public String currency;
	public String currencySymbol = "";
	public String title;
	public String descripition;
	public String type;
	public BillingProduct(String id, String type, String price, String priceInMicro, String currency, String title, String descripition) {
		this.id = id;
		this.type = type;
		this.price = price;
		this.priceInMicro = priceInMicro;
		this.currency = currency;
		this.title = title;
		this.descripition = descripition;
		
		if (!TextUtils.isEmpty(priceInMicro)) {
			try {
				// Converts micros to units; for example, "1990000" gives 1.99. A non-numeric
				// string leaves priceOnly at 0.
				priceOnly = Long.parseLong(this.priceInMicro)/1000000d;
			}
			catch (Throwable e) {
			}
		}
		
		// An unknown currency code, or a blank symbol, leaves currencySymbol as the empty string.
		if (!TextUtils.isEmpty(currency)) {
			try {
				Currency c = Currency.getInstance(this.currency);
				String res = c.getSymbol();
				if (res != null && res.trim().length()!= 0) {
					this.currencySymbol = res;
				}
			}
			catch (Throwable e) {
			}
		}
	}
	
	public BillingProduct(String productId) {
		this(productId, null, null, null, null, null, null);
	}

}
