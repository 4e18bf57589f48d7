/*
 * Wraps one GIF entry from a JSON response, keeping its images object for URL selection.
 * getPreviewUrl picks the preview_gif URL only when its width times height times the original
 * frame count stays under a data cap. getShareUrl prefers the downsized rendition and falls back
 * to the preview. toJsonString packs both URLs into a small JSON string.
 */
package com.evvofen.writer.internal.lib.ws.response.objects;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GiphyObject {
    private final String TAG = "GiphyObject";

    private final int MAX_SIZE_ALLOWED = 800 * 1024;
    private final int MAX_DATA_ALLOWED = 2700000;

    public String type;
    public String id;
    public String url;
    public String embed_url;
    public String rating;
    public String import_datetime;
    public String trending_datetime;

    public JSONObject images;

    public GiphyObject() {

    }

    /**
     * Keys are read in order and a missing one stops the rest, leaving the later fields null; the
     * exception is printed, not thrown.
     */
    public GiphyObject(JSONObject jsonObject) {
        try {
            type = jsonObject.getString("type");
            id = jsonObject.getString("id");
            url = jsonObject.getString("url");
            embed_url = jsonObject.getString("embed_url");
            rating = jsonObject.getString("rating");
            import_datetime = jsonObject.getString("import_datetime");
            trending_datetime = jsonObject.getString("trending_datetime");
            images = jsonObject.getJSONObject("images");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Falls back to the preview URL when images lacks downsized or its url, so the result can
     * still be null.
     */
    public String getShareUrl(){
        if (images == null) {
            return null;
        }
        try {
            JSONObject downsized = images.getJSONObject("downsized");
            String url = downsized.getString("url");
            return url;
        } catch (JSONException e) {
            return getPreviewUrl();
        }
    }
    public String getPreviewUrl() {
        if (images == null) {
            return null;
        }

        try {
            JSONObject preview_gif = images.getJSONObject("preview_gif");
            JSONObject original = images.getJSONObject("original");

            int frames  = Integer.parseInt(original.getString("frames"));
            int width   = Integer.parseInt(preview_gif.getString("width"));
            int height  = Integer.parseInt(preview_gif.getString("height"));

            // Estimates decoded data as width*height*frames; e.g. 100*100*300 = 3,000,000 exceeds
            // 2,700,000 and returns null.
            if (width*height*frames > MAX_DATA_ALLOWED) {
                Log.w(TAG, "getPreviewUrl failed (MAX_DATA_ALLOWED) . frames: " + frames + ", width: " + width + ", height: " + height);
                return null;
            }
            else {
                String url = preview_gif.getString("url");
                Log.d(TAG, "getPreviewUrl success. url: " + url);
                return url;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(TAG, "getPreviewUrl failed (JSONObject not found)");
            return null;
        }
    }

    /**
     * Reaches both URL methods, so a null preview leaves its key without a usable value; on a
     * JSONException the bare preview URL is returned instead of JSON.
     */
    public String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            json.put("url",getPreviewUrl());
            json.put("shareUrl",getShareUrl());
            return json.toString();
        } catch (JSONException e) {
            return getPreviewUrl();
        }
    }

    public void log() {
    }
}
