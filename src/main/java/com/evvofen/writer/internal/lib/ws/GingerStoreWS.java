/*
 * Builds requests to the store server and turns the responses into result objects, either
 * synchronously or through a GingerWSTask that runs on the AsyncTask thread pool. Each query
 * method builds a URL from the configured server base, a controller path and URL-encoded
 * parameters filled by shared helpers, then calls doGet and parses the body. The two purchase
 * methods instead POST a JSON body through doPost. Server HTTP errors are wrapped in the result
 * object, while any other Throwable propagates and the task passes it to the callback's onFailure.
 * A static developer-mode flag, set on first construction, controls the isStorePreview parameter
 * and can switch the shared server base.
 */
package com.evvofen.writer.internal.lib.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvofen.writer.bi.BI;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.lib.ws.response.StoreDataResult;
import com.evvofen.writer.internal.lib.ws.response.StoreGetBannerResult;
import com.evvofen.writer.internal.lib.ws.response.StoreGetMachinePurchasesResult;
import com.evvofen.writer.internal.lib.ws.response.StoreGetProductDataResult;
import com.evvofen.writer.internal.lib.ws.response.StoreGetProductsResult;
import com.evvofen.writer.internal.lib.ws.response.StoreGetUserPurchasesResult;
import com.evvofen.writer.internal.lib.ws.response.StoreResult;
import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerHttpException;
import com.evvofen.writer.internal.store.GingerStoreManager.ProductType;
import com.evvofen.writer.internal.utils.ThreadNamer;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.http.BasicNameValuePair;
import com.evvofen.writer.internal.utils.http.NameValuePair;
import com.evvofen.writer.internal.utils.http.URLEncodedUtils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GingerStoreWS
{
	private static final boolean	DBG						= false;	
	private static final String		TAG						= "GingerStoreWS";
	/**
	 * Each path ends in '?' so the encoded query string can be appended directly.
	 * purchaseController and machinePurchaseController serve both the GET queries and the purchase
	 * POSTs.
	 */
	private static final String		productController = "/MobileStore/V3/Products?";		// store query get method
	private static final String		productDataController = "/MobileStore/ProductData?";	// store query get method
	private static final String		bannerController = "/MobileStore/Banners?";				// store query get method
	private static final String		purchaseController = "/MobileStore/UserPurchases?";		// client posts new purchase
	private static final String		machinePurchaseController = "/MobileStore/v1/MachinePurchases?";		// client posts new purchase
	private static final String		storeController = "/MobileStore/v1/UserStore?";			// Store Data Call
	
	private final Context			iContext;
	/**
	 * Shared by all instances. It is null until setDeveloperModeFlags first runs, then false
	 * unless the test account's developer-preview preference is on. Every request reads it when
	 * deciding isStorePreview, and the constructor runs before any request, so it is set by then.
	 */
	private static Boolean			isDevMode				= null;

	public GingerStoreWS(Context context)
	{
		iContext = context;
		// Passing false means the flag is computed only for the first instance; later instances
		// reuse the cached value until a forced update.
		setDeveloperModeFlags(context, false);
	}

	/**
	 * Wraps the synchronous call in a GingerWSTask, starts it on the thread pool and returns it so
	 * the caller can cancel it. The parameters are captured by the anonymous subclass, and the
	 * outcome reaches iCallback through the task's lifecycle hooks.
	 */
	public GingerWSTask getProductsListByTypeAsync(final List<ProductType> iSupportedProductTypes, GingerWSCallback iCallback)
	{
		final GingerWSTask Task = new GingerWSTask(iCallback, "GetProductsListByTypeV3")
		{
			@Override
			public Object executeTask() throws Throwable
			{
				return getProductsListByType(iSupportedProductTypes);
			}
		};
		Task.executeAsync();
		return Task;
	}

	/**
	 * Returns the store products for the requested supported product types
	 */
	public StoreGetProductsResult getProductsListByType(final List<ProductType> iSupportedProductTypes) throws Throwable
	{
		// The base URL is read on every call, so a server switch made by setDeveloperModeFlags
		// applies to every request built after it.
		final StringBuilder url = new StringBuilder(256).append(Definitions.GINGER_STORE_SERVER).append(productController);
		final List<NameValuePair> params = new LinkedList<NameValuePair>();

		// add basic params
		addBasicParams(params);
		
		// add user token
		addUserToken(params);

		// add product types
		addProductTypes(params, iSupportedProductTypes);
		
		// add device type
		addDeviceType(params);
		params.add(new BasicNameValuePair("localeCode", "lc"));
		// Here the preview parameter is only added when true; getBanner, getDevicePurchases and
		// getStore always send an explicit true or false.
		if(isDevMode)
		{
			params.add(new BasicNameValuePair("isStorePreview", "true"));
		}
		url.append(URLEncodedUtils.format(params, "UTF-8"));
		
		try
		{
			// A status other than 200 or 204 raises ServerHttpException, which is caught below and
			// returned inside the result. Other failures, such as timeouts or connection errors,
			// propagate to the caller or to the task's onFailure.
			String responseBody = doGet(url.toString());			// do HTTP get
			return new StoreGetProductsResult(responseBody);			// parse response
		}
		catch (ServerHttpException err)
		{
			return new StoreGetProductsResult(err);
		}
	}

	/**
	 * Returns the user purchases for the requested supported product types
	 */
	public GingerWSTask getUserPurchasesAsync(final List<ProductType> iSupportedProductTypes, GingerWSCallback iCallback)
	{
		final GingerWSTask Task = new GingerWSTask(iCallback, "GetUserPurchases")
		{
			@Override
			public Object executeTask() throws Throwable
			{
				return getUserPurchases(iSupportedProductTypes);
			}
		};
		Task.executeAsync();
		return Task;
	}
	
	/**
	 * Returns the user purchases for the requested supported product types
	 */
	public StoreGetUserPurchasesResult getUserPurchases(final List<ProductType> iSupportedProductTypes) throws Throwable
	{
		// Unlike getStore, this call always adds the user token without checking sign-in state.
		final StringBuilder url = new StringBuilder(256).append(Definitions.GINGER_STORE_SERVER).append(purchaseController);
		final List<NameValuePair> params = new LinkedList<NameValuePair>();
		
		// add product types
		addProductTypes(params, iSupportedProductTypes);
		
		// add basic params
		addBasicParams(params);
		
		// add user token
		addUserToken(params);

		// add device type
		addDeviceType(params);
		if(isDevMode)
		{
			params.add(new BasicNameValuePair("isStorePreview", "true"));
		}
		url.append(URLEncodedUtils.format(params, "UTF-8"));
		
		try
		{
			String responseBody = doGet(url.toString());			// do HTTP get
			return new StoreGetUserPurchasesResult(responseBody);			// parse response
		}
		catch (ServerHttpException err)
		{
			return new StoreGetUserPurchasesResult(err);
		}
	}

	/**
	 * Returns the data of a specific product for the requested supported product types
	 */
	public GingerWSTask getProductDataAsync(final List<ProductType> aProducts, final String productID, GingerWSCallback iCallback)
	{
		final GingerWSTask Task = new GingerWSTask(iCallback, "GetProductData")
		{
			@Override
			public Object executeTask() throws Throwable
			{
				return getProductData(aProducts, productID);
			}
		};
		Task.executeAsync();
		return Task;
	}
	
	/**
	 * The product id passes through String.valueOf, so a null aProductID is sent as the text
	 * "null" instead of failing.
	 */
	public StoreGetProductDataResult getProductData(final List<ProductType> iSupportedProductTypes, final String aProductID) throws Throwable
	{
		final StringBuilder url = new StringBuilder(256).append(Definitions.GINGER_STORE_SERVER).append(productDataController);
		final List<NameValuePair> params = new LinkedList<NameValuePair>();
		
		// add product types
		addProductTypes(params, iSupportedProductTypes);
		
		// add basic params
		addBasicParams(params);
		
		// add user token
		addUserToken(params);

		// add product id 
		params.add(new BasicNameValuePair("productID", String.valueOf(aProductID)));

		// add device type
		addDeviceType(params);
		if(isDevMode)
		{
			params.add(new BasicNameValuePair("isStorePreview", "true"));
		}
		url.append(URLEncodedUtils.format(params, "UTF-8"));
		
		try
		{
			String responseBody = doGet(url.toString());			// do HTTP get
			return new StoreGetProductDataResult(responseBody);			// parse response
		}
		catch (ServerHttpException err)
		{
			return new StoreGetProductDataResult(err);
		}
	}

	/**
	 * Returns the store banner for the requested supported product types
	 */
	public GingerWSTask getBannerAsync(final List<ProductType> iSupportedProductTypes, GingerWSCallback iCallback)
	{
		final GingerWSTask Task = new GingerWSTask(iCallback, "GetBanner")
		{
			@Override
			public Object executeTask() throws Throwable
			{
				return getBanner(iSupportedProductTypes);
			}
		};
		Task.executeAsync();
		return Task;
	}
	
	/**
	 * No user token is added, so the banner query depends only on app, BI, product-type, device
	 * and locale parameters.
	 */
	public StoreGetBannerResult getBanner(final List<ProductType> iSupportedProductTypes) throws Throwable
	{
		final StringBuilder url = new StringBuilder(256).append(Definitions.GINGER_STORE_SERVER).append(bannerController);
		final List<NameValuePair> params = new LinkedList<NameValuePair>();
		
		// add basic params
		addBasicParams(params);
		
		// add product types
		addProductTypes(params, iSupportedProductTypes);

		// add device type
		addDeviceType(params);
		params.add(new BasicNameValuePair("localeCode", "lc"));
		if(isDevMode)
		{
			params.add(new BasicNameValuePair("isStorePreview", "true"));
		}
		else
		{
			params.add(new BasicNameValuePair("isStorePreview", "false"));
		}
		url.append(URLEncodedUtils.format(params, "UTF-8"));
		
		try
		{
			String responseBody = doGet(url.toString());			// do HTTP get
			return new StoreGetBannerResult(responseBody);			// parse response
		}
		catch (ServerHttpException err)
		{
			return new StoreGetBannerResult(err);
		}
	}

	/**
	 * Returns the device purchases for the requested supported product types
	 */
	public GingerWSTask getMachinePurchasesAsync(final List<ProductType> iSupportedProductTypes, GingerWSCallback iCallback)
	{
		final GingerWSTask Task = new GingerWSTask(iCallback, "GetDevicePurchases")
		{
			@Override
			public Object executeTask() throws Throwable
			{
				return getDevicePurchases(iSupportedProductTypes);
			}
		};
		Task.executeAsync();
		return Task;
	}
	
	/**
	 * Returns the device purchases for the requested supported product types
	 */
	public StoreGetMachinePurchasesResult getDevicePurchases(final List<ProductType> iSupportedProductTypes) throws Throwable
	{
		// The token is sent together with the machineId that addBasicParams adds through the BI
		// parameters.
		final StringBuilder url = new StringBuilder(256).append(Definitions.GINGER_STORE_SERVER).append(machinePurchaseController);
		final List<NameValuePair> params = new LinkedList<NameValuePair>();
		
		// add product types
		addProductTypes(params, iSupportedProductTypes);
		
		// add basic params
		addBasicParams(params);
		
		// add user token
		addUserToken(params);

		// add device type
		addDeviceType(params);
		if(isDevMode)
		{
			params.add(new BasicNameValuePair("isStorePreview", "true"));
		}
		else
		{
			params.add(new BasicNameValuePair("isStorePreview", "false"));
		}
		url.append(URLEncodedUtils.format(params, "UTF-8"));
		
		try
		{
			String responseBody = doGet(url.toString());			// do HTTP get
			return new StoreGetMachinePurchasesResult(responseBody);			// parse response
		}
		catch (ServerHttpException err)
		{
			return new StoreGetMachinePurchasesResult(err);
		}
	}

	/**
	 * Returns the store data for the requested supported product types
	 */
	public GingerWSTask getStoreAsync(final List<ProductType> iSupportedProductTypes, final GingerWSCallback iCallback)
	{
		final GingerWSTask Task = new GingerWSTask(iCallback, "getStoreAsync")
		{
			@Override
			public Object executeTask() throws Throwable
			{
				return getStore(iSupportedProductTypes);
			}
		};
		Task.executeAsync();
		return Task;
	}
	
	/**
	 * Returns the store data for the requested supported product types
	 */
	public StoreDataResult getStore(final List<ProductType> iSupportedProductTypes) throws Throwable
	{
		// This is the only query that checks sign-in before adding the token, and the only one
		// that asks doGet for a gzip response.
		final StringBuilder url = new StringBuilder(256).append(Definitions.GINGER_STORE_SERVER).append(storeController);
		final List<NameValuePair> params = new LinkedList<NameValuePair>();
		
		// add product types
		addProductTypes(params, iSupportedProductTypes);
		
		// add basic params
		addBasicParams(params);
		
		// add user token
		if(Pref.getPref().isUserSignedIn())
		{
			addUserToken(params);
		}

		// add device type
		addDeviceType(params);		
		if(isDevMode)
		{
			params.add(new BasicNameValuePair("isStorePreview", "true"));
		}
		else
		{
			params.add(new BasicNameValuePair("isStorePreview", "false"));
		}
		params.add(new BasicNameValuePair("localeCode", "lc"));
		url.append(URLEncodedUtils.format(params, "UTF-8"));
		
		try
		{
			// Passing true sends Accept-Encoding: gzip; doGet unwraps the compressed body before
			// reading it as text.
			String responseBody = doGet(url.toString(), true);			// do HTTP get
			return new StoreDataResult(responseBody);			// parse response
		}
		catch (ServerHttpException err)
		{
			return new StoreDataResult(err);
		}
	}

	/**
	 * Plain requests leave Accept-Encoding to the connection's own handling.
	 */
	protected String doGet(String url) throws Throwable
	{
		return doGet(url, false);
	}

	protected String doGet(String url, boolean setGzip) throws Throwable
	{
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		try
		{
			// Wraps the connection so Firebase Performance Monitoring records the request. The
			// cast to HttpURLConnection holds for http and https URLs.
			conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());

			// add header
			conn.setRequestProperty("Accept", "application/json");
			
			// ask for a gzipped response
			if (setGzip)
			{
				// When this header is set by hand, the connection returns the compressed bytes as
				// they are, so the Content-Encoding check below must unwrap them.
				conn.setRequestProperty("Accept-Encoding", "gzip");
			}
			conn.setRequestMethod("GET");
			// Connecting and reading each time out after 12 seconds. A timeout surfaces as an
			// IOException from this method, not as a ServerHttpException.
			conn.setConnectTimeout(12000);
			conn.setReadTimeout(12000);
			conn.setRequestProperty("X-Reverso-Origin", "ginger.app.android 1.0.16");
			conn.setRequestProperty("User-Agent", "ginger.app.android 1.0.16");

			conn.connect();
			final int statusCode = conn.getResponseCode();
			// 204 No Content is accepted together with 200; any other code, including other 2xx
			// codes, is treated as a server error.
			if ((statusCode != HttpURLConnection.HTTP_OK) && (statusCode != HttpURLConnection.HTTP_NO_CONTENT))
			{
				String message = conn.getResponseMessage();
				// The error body is read on a best-effort basis and may be null. It travels in the
				// exception together with the URL, status code and status message.
				String errorBody = readResponseSafe(conn);
				throw new ServerHttpException(url, statusCode, message, errorBody);
			}
			inputStream = conn.getInputStream();

			String contentEncoding = conn.getHeaderField("Content-Encoding");
			// The response header, not setGzip, decides decompression, so a gzip body is unwrapped
			// even when it was not requested. toLowerCase lets 'GZIP' match as well.
			if (contentEncoding != null && contentEncoding.toLowerCase().contains("gzip"))
			{
				inputStream = new GZIPInputStream(inputStream);
			}

			return readFully(inputStream);
		}
		finally
		{
			// Closing the stream, which may be the GZIPInputStream wrapper, also closes the
			// underlying connection stream. disconnect then releases the connection. Both steps
			// run on success and when an exception is thrown.
			if (inputStream != null)
			{
				inputStream.close();
			}
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	public GingerWSTask productPurchasedAsync(final String productID, final String recipentID, final String aPrice, final List<ProductType> iActiveProductTypes, GingerWSCallback iCallback)
	{
		final GingerWSTask Task = new GingerWSTask(iCallback, "PostProductPurchased")
		{
			@Override
			public Object executeTask() throws Throwable
			{
				return productPurchased(productID, recipentID, aPrice, iActiveProductTypes);
			}
		};
		Task.executeAsync();
		return Task;
	}

	/*
	 * Post a product purchase with its details and the device information.
	 */
	private StoreResult productPurchased(String productID, String recipentID, String aPrice, List<ProductType> iActiveProductTypes) throws Throwable
	{
		// Posts to the same path that getUserPurchases queries with GET. The body carries the user
		// token and the price, and recipentID is sent under the orderID key.
		final StringBuilder url = new StringBuilder(256).append(Definitions.GINGER_STORE_SERVER).append(purchaseController);
		final JSONObject reqObj = new JSONObject();

		reqObj.put("apiVersion", "1.0.0");
		reqObj.put("productID", productID);
		reqObj.put("orderID", recipentID);
		reqObj.put("gingerToken", getUserToken());
		reqObj.put("price", aPrice);

		JSONObject device = new JSONObject();
		String appID = iContext.getPackageName();
		device.put("appId", appID);
		String deviceType = Utils.isTabletLarge(iContext) ? "Tablet" : "Phone";
		device.put("deviceType", deviceType);
		JSONArray products = new JSONArray();
		// The JSON overloads of addProductTypes and addBIParams nest the same data the
		// query-string helpers send, as objects under deviceInformation.
		addProductTypes(products, iActiveProductTypes);
		device.put("productsTypes", products);
		JSONObject deviceBiSource = new JSONObject();
		addBIParams(deviceBiSource);
		device.put("deviceBiInformation", deviceBiSource);

		reqObj.put("deviceInformation", device);

		String requestInfo = reqObj.toString();

		try
		{
			// do HTTP post
			doPost(url.toString(), requestInfo);
			// The response text from doPost is discarded. Success is signalled by a StoreResult
			// that carries no error.
			return new StoreResult(null);
		}
		catch (ServerHttpException err)
		{
			return new StoreResult(err);
		}
	}

	/**
	 * Post a product purchase made on this device with its details and the device information.
	 */
	public GingerWSTask productPurchasedUsingMachineIdAsync(final String productID, final String recipentID, final String aPrice, final List<ProductType> iActiveProductTypes, GingerWSCallback iCallback)
	{
		final GingerWSTask Task = new GingerWSTask(iCallback, "PostMachinePurchase")
		{
			@Override
			public Object executeTask() throws Throwable
			{
				return productPurchasedUsingMachineId(productID, recipentID, aPrice, iActiveProductTypes);
			}
		};
		Task.executeAsync();
		return Task;
	}

	/**
	 * Post a product purchase made on this device with its details and the device information.
	 */

	private StoreResult productPurchasedUsingMachineId(String productID, String recipentID, String aPrice, List<ProductType> iActiveProductTypes) throws Throwable
	{
		// Unlike productPurchased, this sends no user token and no price. The purchase is tied to
		// the device only through the machineId inside deviceBiInformation.
		final StringBuilder url = new StringBuilder(256).append(Definitions.GINGER_STORE_SERVER).append(machinePurchaseController);
		final JSONObject reqObj = new JSONObject();

		reqObj.put("apiVersion", "1.0.0");
		reqObj.put("productID", productID);
		reqObj.put("orderID", recipentID);

		JSONObject device = new JSONObject();
		String appID = iContext.getPackageName();
		device.put("appId", appID);
		String deviceType = Utils.isTabletLarge(iContext) ? "Tablet" : "Phone";
		device.put("deviceType", deviceType);
		JSONArray products = new JSONArray();
		addProductTypes(products, iActiveProductTypes);
		device.put("productsTypes", products);
		JSONObject deviceBiSource = new JSONObject();
		addBIParams(deviceBiSource);
		device.put("deviceBiInformation", deviceBiSource);

		reqObj.put("deviceInformation", device);

		String requestInfo = reqObj.toString();

		try
		{
			// do HTTP post
			doPost(url.toString(), requestInfo);
			return new StoreResult(null);
		}
		catch (ServerHttpException err)
		{
			return new StoreResult(err);
		}
	}

	private String doPost(String url, String reqProps) throws Throwable
	{
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		String responseAsString = null;

		try
		{
			// Content-Length below is taken from this byte array, not from the string length, so
			// characters that encode to more than one byte are counted correctly.
			byte[] requestData = reqProps.getBytes();

			conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
			conn.setConnectTimeout(15000);
			// The POST allows 15 seconds for connecting and for reading, compared with 12 for
			// doGet.
			conn.setReadTimeout(15000);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("Accept", "application/json");
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Length", Integer.toString(requestData.length));
			conn.setUseCaches(false);

			// Opening and writing the output stream sends the request, and getResponseCode then
			// waits for the reply, so no explicit connect call is needed here.
			OutputStream outputStream = conn.getOutputStream();
			outputStream.write(requestData);
			outputStream.close();

			final int statusCode = conn.getResponseCode();
			// The status message is read before the check but is used only when building the
			// exception.
			String message = conn.getResponseMessage();
			if ((statusCode != HttpURLConnection.HTTP_OK) && (statusCode != HttpURLConnection.HTTP_NO_CONTENT))
			{
				String errorBody = readResponseSafe(conn);
				throw new ServerHttpException(url, statusCode, message, errorBody);
			}

			inputStream = conn.getInputStream();

			// responseAsString stays null when no stream is returned. The shown callers ignore the
			// return value either way.
			if (inputStream != null)
			{
				responseAsString = readFully(inputStream);
			}

		}
		finally
		{
			if (inputStream != null)
			{
				Utils.closeStream(inputStream);
			}
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		return responseAsString;
	}

	/**
	 * Reads a body for error reporting without ever throwing. A failure in getInputStream or
	 * partway through reading is swallowed, and the result is null unless the whole stream was
	 * read and decoded.
	 */
	private String readResponseSafe(HttpURLConnection conn)
	{
		InputStream inputStream = null;
		String responseAsString = null;
		try
		{
			inputStream = conn.getInputStream();

			if (inputStream != null)
			{
				responseAsString = readFully(inputStream);
			}
		}
		catch (Throwable t)
		{
			// ignored, whatever was read so far is returned
		}
		finally
		{
			if (inputStream != null)
			{
				Utils.closeStream(inputStream);
			}
		}
		return responseAsString;
	}
/*
 * *********************************************************************************************************************************************
 * Helpers
 * *********************************************************************************************************************************************
 */
	private void addBasicParams(List<NameValuePair> params)
	{
		// Every store request starts with these: a fixed apiVersion, the app's package name as
		// appId, and the three BI device fields.
		params.add(new BasicNameValuePair("apiVersion", "1.0.0"));
		String appID = iContext.getPackageName();
		params.add(new BasicNameValuePair("deviceInformation.appId", String.valueOf(appID)));
		addBIParams(params);
	}
	
	private void addUserToken(List<NameValuePair> params)
	{
		// The token is whatever Pref currently holds; this helper does not check whether the user
		// is signed in.
		params.add(new BasicNameValuePair("gingerToken", getUserToken()));
	}
	
	private void addDeviceType(List<NameValuePair> params)
	{
		// The same Tablet/Phone choice is put into the JSON body of both purchase posts.
		String deviceType = Utils.isTabletLarge(iContext) ? "Tablet" : "Phone";
		params.add(new BasicNameValuePair("deviceInformation.deviceType", deviceType));
	}

    private int readFullyBytes(InputStream iStream) throws IOException
    {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (;;)
        {
        	int bytesRead = iStream.read(buffer);
        	if (bytesRead == -1) break;
        	bos.write(buffer, 0, bytesRead);
        }
        byte[] content = bos.toByteArray();
        bos.close();
        return content.length;
    }
    /**
     * Reads in 4 KB chunks until read returns -1, then decodes all collected bytes as UTF-8 at
     * once. A multi-byte character split across two chunks therefore still decodes correctly, and
     * an empty stream yields an empty string.
     */
    private String readFully(InputStream iStream) throws IOException
    {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (;;)
        {
        	int bytesRead = iStream.read(buffer);
        	if (bytesRead == -1) break;
        	bos.write(buffer, 0, bytesRead);
        }
        byte[] content = bos.toByteArray();
        bos.close();
        return new String(content, "UTF-8");
    }

	/**
	 * Writes each type under an indexed key so the server can rebuild a list. For two types A and
	 * B it adds productTypes[0].name, [0].version, [1].name and [1].version under
	 * deviceInformation. An empty list adds nothing.
	 */
	private void addProductTypes(List<NameValuePair> aParams, List<ProductType> iSupportedProductTypes)
	{
		for (int i = 0; i < iSupportedProductTypes.size(); i++)
		{
			ProductType tmpPrdct = iSupportedProductTypes.get(i);
			aParams.add(new BasicNameValuePair("deviceInformation.productTypes[" + i + "].name", tmpPrdct.typeName));
			aParams.add(new BasicNameValuePair("deviceInformation.productTypes[" + i + "].version", tmpPrdct.typeVersion));
		}
	}

	/**
	 * Appends one object with name and version per type, in list order. For an empty list the
	 * array stays empty but is still put into the body.
	 */
	private void addProductTypes(JSONArray aJsonArr, List<ProductType> iActiveProductTypes) throws JSONException
	{
		for (int i = 0; i < iActiveProductTypes.size(); i++)
		{
			ProductType tmpPrdct = iActiveProductTypes.get(i);
			JSONObject prod = new JSONObject();
			prod.put("name", tmpPrdct.typeName);
			prod.put("version", tmpPrdct.typeVersion);
			aJsonArr.put(prod);
		}

	}

	private String getUserToken()
	{
		return Pref.getPref().getUserToken();
	}
	
	/**
	 * These three fields go on every query through addBasicParams. The stored UUID is sent as
	 * machineId, which is the only device identifier in the machine-purchase calls.
	 */
	private void addBIParams(List<NameValuePair> params)
	{
		String deviceBiSource = BI.getInstance().getSource();
		String clientVersion = BI.getInstance().getClientVersion();
		String uuid = Pref.getPref().getUUID();
		params.add(new BasicNameValuePair("deviceInformation.deviceBiInformation.deviceBiSource", deviceBiSource));
		params.add(new BasicNameValuePair("deviceInformation.deviceBiInformation.clientVersion", clientVersion));
		params.add(new BasicNameValuePair("deviceInformation.deviceBiInformation.machineId", uuid));
	}

	/**
	 * Add BI device information
	 * 
	 * @param deviceBiSource
	 * @throws JSONException
	 */
	private void addBIParams(JSONObject deviceBiSource) throws JSONException
	{
		String deviceBiSourceValue = BI.getInstance().getSource();
		// clientVersion here comes from Pref's app version, whereas the query-string overload uses
		// BI's client version, so GET and POST requests can report different values.
		String clientVersion = Pref.getPref().getAppVersion();
		String uuid = Pref.getPref().getUUID();
		deviceBiSource.put("deviceBiSource", deviceBiSourceValue);
		deviceBiSource.put("clientVersion", clientVersion);
		deviceBiSource.put("machineId", uuid);
	}

	/**
	 * method for sandboxing - makes a plain call just to test the connection.
	 * 
	 * @param iCallback
	 * @return
	 */
	public GingerWSTask getEmptyCallAsync(GingerWSCallback iCallback)
	{
		final GingerWSTask Task = new GingerWSTask(iCallback, "emptyCall")
		{
			@Override
			public Object executeTask() throws Throwable
			{
				return getEmptyCall();
			}
		};
		Task.executeAsync();
		return Task;
	}
	
	/**
	 * Fetches a fixed page outside the store server and returns the raw body.
	 */
	public String getEmptyCall() throws Throwable
	{
		final StringBuilder url = new StringBuilder(256).append("http://www.example.com/");
		try
		{
			String responseBody = doGet(url.toString());
			return responseBody;
		}
		catch (ServerHttpException err)
		{
			// On an HTTP error status, the error message text is returned in place of the body.
			// Concatenating onto "" turns a null message into the text "null", so the result is
			// still a string. Other exceptions propagate.
			String exceptionTxt = ""; 
			exceptionTxt += err.getHttpErrorMessage();
			return exceptionTxt;
		}
	}
		
	/*
	 *  set developer mode and the store server for the store test account
	 */
    
    public static void setDeveloperModeFlags(Context context, boolean forceUpdate)
    {
        // Recomputes only on first use or when forceUpdate is true. The flag is reset to false
        // first, so a forced update after the test account signs out turns preview off.
        if (isDevMode == null || forceUpdate)
        {
            isDevMode = false;
            String userEmail = Pref.getPref().getUserEmail();
            // Only the one test account email reads the preference switches. For any other user
            // the flag stays false and the server base is left unchanged.
            if (userEmail.equals("store.tester@example.com"))
            {
                // easter-egg setting for store testing
                // If user signed in with the correct registered email, developer mode is ON
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                isDevMode = sp.getBoolean("developer_preview", false);
                // This preference defaults to true, so once the test account is detected the
                // development server is chosen unless the preference was turned off. Either
                // assignment changes the static base that every later request reads.
                boolean useClientDev = sp.getBoolean("developer_clientdev", true);
                if(useClientDev)
                    Definitions.GINGER_STORE_SERVER = "http://dev.store.example";
                else
                    Definitions.GINGER_STORE_SERVER = "https://store.example";
            }
        }
    }

    /**
     * a general template for web service execution in a worker thread 
     */
    public abstract class GingerWSTask extends AsyncTask<Void, Void, Void>
    {
    	/**
    	 * A null callback is allowed; each lifecycle hook checks it before making any call.
    	 */
    	private final GingerWSCallback		iCallback;
    	private final String				iCallName;
    	/**
    	 * Written on the worker thread and read in onPostExecute once AsyncTask delivers the
    	 * result. At most one of iResult and iError is set, and both stay null when executeTask
    	 * returns null.
    	 */
    	private Object						iResult;	// can be null
    	private Throwable					iError;		// can be null
    	
    	public GingerWSTask(GingerWSCallback callback, String callName)
    	{
    		iCallback = callback;
    		iCallName = callName;
    	}

    	public void executeAsync()
    	{
    		// THREAD_POOL_EXECUTOR lets several store calls run in parallel instead of queuing on
    		// AsyncTask's default serial executor.
    		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	}
    	
    	@Override
    	protected void onPreExecute()
    	{
    		// Runs on the UI thread before any background work, so the caller can show its loading
    		// state first.
    		if (iCallback != null)
				iCallback.onLoad(true);
    	}
    	
    	@Override
		protected Void doInBackground(Void... params)
    	{
    		// Because every Throwable from executeTask is caught, named.finish is reached whether
    		// the call succeeded or failed.
    		ThreadNamer named = new ThreadNamer(this).start();
    		try
    		{
    			iResult = executeTask();
			}
    		catch (Throwable err)
    		{
				// The call name passed at construction identifies the request in the log, for
				// example "exception during GetBanner !".
				Log.e(TAG, "exception during " + iCallName + " !\n" + err.toString(), err);
    			iError = err;
			}
    		named.finish();
			return null;
    	}
    	
    	@Override
		protected void onPostExecute(Void result)
    	{
    		super.onPostExecute(result);
    		if (iCallback == null) return;
    		// This branch covers a cancel requested after doInBackground has returned.
    		if (isCancelled())
    		{
    			iCallback.onCancelled();
    		}
    		else
    		{
    	    	iCallback.onLoad(false);
    			// When executeTask returned null without an error, only onLoad(false) fires, with
    			// neither onSuccess nor onFailure.
    			if (iResult != null)
    			{
    				iCallback.onSuccess(iResult);
    			}
    			else if (iError != null)
    			{
    				iCallback.onFailure(iError);
    			}
    		}
    	}
    	
    	@Override
		protected void onCancelled()
    	{
			// AsyncTask calls this instead of onPostExecute after a cancel, so the callback gets
			// onLoad(false) before onCancelled and can end its loading state.
			super.onCancelled();
			if (iCallback != null)
			{
				iCallback.onLoad(false);
				iCallback.onCancelled();
			}
    	}
		/**
		 * Runs on the worker thread. A thrown Throwable becomes onFailure, and a null return
		 * produces neither onSuccess nor onFailure.
		 */
		public abstract Object executeTask() throws Throwable;
    }
}
