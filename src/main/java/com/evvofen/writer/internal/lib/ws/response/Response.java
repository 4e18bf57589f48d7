/*
 * Base class for web-service results that records request metrics: duration in milliseconds,
 * request and response sizes, and the connection type. The values stay zero or false until their
 * setters are called, and getConnectionTypeAsString turns the stored connection fields into a
 * label.
 */
package com.evvofen.writer.internal.lib.ws.response;

public class Response {
	private long requestDuration;
	private long requestSize;
	private long responseSize; 
	private boolean wifi; 
	private int cellularType; 
	
	public void setRequestDurationMs(long requestDuration){
		this.requestDuration = requestDuration;
	}
	
	public long getRequestDurationMs(){
		return this.requestDuration;		}
	
	public void setRequestSize(long requestSize){
		this.requestSize = requestSize;
	}
	
	public long getRequestSize(){
		return this.requestSize;
	}

	public void setResponseSize(long responseSize){
		this.responseSize = responseSize;
	}
	
	public long getResponseSize(){
		return this.responseSize;
	}
	
	/**
	 * Both values are stored together; cellularType is kept even when wifi is true, but the label
	 * then ignores it.
	 */
	public void setConnectionType(boolean isWifiConnectionType, int cellularType){
		this.wifi = isWifiConnectionType;
		this.cellularType = cellularType;		
	}
	
	/**
	 * Wi-Fi takes precedence over any cellular type and always gives "WiFi_0". Otherwise each
	 * listed TelephonyManager network type maps to "Cellular_" plus its name, so NETWORK_TYPE_LTE
	 * gives "Cellular_LTE".
	 */
	public String getConnectionTypeAsString(){
		String s = "";
		if(wifi){
			s = "WiFi_0";
		} else {
			switch(this.cellularType){
				case android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN:
					s = "Cellular_UNKNOWN";
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT:
					s = "Cellular_1xRTT";
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
					s = "Cellular_CDMA";
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
					s = "Cellular_EDGE";
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0:
					s = "Cellular_EVDO_0";
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A:
					s = "Cellular_EVDO_A";
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B:
					s = "Cellular_EVDO_B";
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
					s = "Cellular_GPRS";
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA:
					s = "Cellular_HSDPA";
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_HSPA:
					s = "Cellular_HSPA";
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA:
					s = "Cellular_HSUPA";
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_UMTS:
					s = "Cellular_UMTS";
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_LTE:
					s = "Cellular_LTE";
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD:
					s = "Cellular_EHRPD";
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP:
					s = "Cellular_HSPAP";
					break;	
				case android.telephony.TelephonyManager.NETWORK_TYPE_IDEN:
					s = "Cellular_IDEN";
					break;
				// Any type not listed gives just "Cellular_" with nothing appended.
				default:
					s = "Cellular_";
			}
		}
		return s;
	}
}
