/*
 * Holds the signed-in account as public fields and builds extraInfo once, in the constructor;
 * changing a field later leaves extraInfo as it was.
 */
package com.evvofen.writer.google;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The Google account a user signed in with. extraInfo is sent to the sign-in server as the account's
 * details: a JSON object (id, email, firstName, lastName) as a quoted JSON string, the same form as
 * the Facebook extra info.
 */
public class GooglePlusInfo {
    public String id;
    public String email;
    public String firstName;
    public String lastName;
    public String extraInfo;

    public GooglePlusInfo(String anId, String anEmail, String aFirstName, String aLastName) {
        id = anId;
        email = anEmail;
        firstName = aFirstName;
        lastName = aLastName;

        Map<String, String> info = new HashMap<>();
        info.put("id", anId);
        info.put("email", anEmail);
        info.put("firstName", aFirstName);
        info.put("lastName", aLastName);
        // JSONObject.quote wraps the JSON text in quotes and escapes its inner quotes, so the
        // value travels as a JSON string; key order follows the HashMap, not the put order.
        extraInfo = JSONObject.quote(new JSONObject(info).toString());
    }
}
