/*
 * Parses a spelling-check response: the JSON is first passed to ServerException.checkForException,
 * then IsCorrect is read from the IsSpelledCorrectlyResult object. If either key is missing, a
 * JSONException is thrown.
 */
package com.evvofen.writer.internal.lib.ws.response.objects;

import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerException;

import org.json.JSONException;
import org.json.JSONObject;

public class RestIsSpelledCorrectly {
    public boolean isCorrect;

    public static RestIsSpelledCorrectly resultFromJSON(String jsonStr) throws JSONException, ServerException {
        RestIsSpelledCorrectly _result = new RestIsSpelledCorrectly();

        JSONObject jsonObject = new JSONObject(jsonStr);

        ServerException.checkForException(jsonObject);

        _result.isCorrect = jsonObject.getJSONObject("IsSpelledCorrectlyResult").getBoolean("IsCorrect");

        return _result;
    }
}
