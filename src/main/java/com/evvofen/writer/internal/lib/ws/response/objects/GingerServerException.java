/*
 * Turns a server error reported inside a JSON response into a checked exception. checkForException
 * throws when the object has an ExceptionType key, with the Message key or "none" as the message.
 * getExceptionServerType narrows the stored type to the text-too-long constant or an empty string.
 */
package com.evvofen.writer.internal.lib.ws.response.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class GingerServerException extends Exception {
    public static final String TYPE_TEXT_TOO_LONG = "TextTooLongException";


    private String iExceptionServerType;
    private String iExceptionServerMessage;

    public GingerServerException(String exception_type, String exception_message) {
        // The detail message joins type and message on two lines for logs, while the raw parts are
        // kept in the fields.
        super("Type: " + exception_type + "\n" + "Message: " + exception_message);
        this.iExceptionServerType = exception_type;
        this.iExceptionServerMessage = exception_message;
    }

    public static void checkForException(JSONObject jsonObject) throws GingerServerException, JSONException {
        if (jsonObject != null && jsonObject.has("ExceptionType")){
            String exceptionType = jsonObject.getString("ExceptionType");
            String message = "none";
            if(jsonObject.has("Message")){
                message = jsonObject.getString("Message");
            }
            throw new GingerServerException(exceptionType, message);
        }
    }

    public String getExceptionServerType() {
        // A contains check accepts a qualified type name; e.g. "Some.TextTooLongException" maps to
        // the constant, and every other type maps to "".
        if(iExceptionServerType.contains(TYPE_TEXT_TOO_LONG)){
            return TYPE_TEXT_TOO_LONG;
        }
        return "";
    }

    public String getExceptionServerMessage() {
        return iExceptionServerMessage;
    }
}
