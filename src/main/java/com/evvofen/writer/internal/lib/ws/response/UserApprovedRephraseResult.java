/*
 * Parses the weekly approvals-left count from a server response after checking it for a server
 * error.
 */
package com.evvofen.writer.internal.lib.ws.response;

import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserApprovedRephraseResult extends Response {
	public static final int UNLIMITED = -1;
	
	/**
	 * Defaults to UNLIMITED, and a server value of -1 reads the same way, so hasLimition is false
	 * for it and true for any other count, such as 0 or 3.
	 */
	private int WeeklyApprovalsLeft = UNLIMITED;
	
	public UserApprovedRephraseResult() { }
	
	public static UserApprovedRephraseResult resultFromJSON(final String responseString) throws JSONException, ServerException {
		UserApprovedRephraseResult result = new UserApprovedRephraseResult();
		JSONObject json = new JSONObject(responseString);
		
		ServerException.checkForException(json);
		
		result.WeeklyApprovalsLeft = json.getInt("WeeklyApprovalsLeft");	
		
		return result;
	}
	
	public int getWeeklyApprovalsLeft() {
		return WeeklyApprovalsLeft;
	}
	
	public boolean hasLimition() {
		return WeeklyApprovalsLeft != UNLIMITED;
	}
}
