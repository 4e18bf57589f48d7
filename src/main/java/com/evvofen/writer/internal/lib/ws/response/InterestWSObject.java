/*
 * Plain holder for one sentence and its timestamp, client, user, app and location strings; the
 * constructor copies each argument unchanged into the public field of the same name.
 */
package com.evvofen.writer.internal.lib.ws.response;

public class InterestWSObject {

	public InterestWSObject(String sentence, String timestamp, String clientIp, String userId, String appName, String location, String homeLocation) {
		this.sentence = sentence;
		this.timestamp = timestamp;
		this.clientIp = clientIp;
		this.userId = userId;
		this.appName = appName;
		this.location = location;
		this.homeLocation = homeLocation;
	}


	public String sentence;
	public String timestamp;
	public String clientIp;
	public String userId;
	public String appName;
	public String location;
	public String homeLocation;
}
