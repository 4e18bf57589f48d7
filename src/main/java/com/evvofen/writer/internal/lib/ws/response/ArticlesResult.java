/*
 * Turns a JSON array of feed items into FeedArticle objects collected in articles, reusing
 * ContentFeedResult for the success flag and HTTP status. The integer constructor records a failed
 * request, while the parsing constructor keeps the base defaults, so success stays true.
 */
package com.evvofen.writer.internal.lib.ws.response;

import com.evvofen.writer.internal.lib.ws.response.objects.FeedArticle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticlesResult extends ContentFeedResult {

	public ArrayList<FeedArticle> articles = new ArrayList<>();

	public ArticlesResult(int httpErrorCode, String httpErrorMessage) {
		super(httpErrorCode, httpErrorMessage);
	}

	/**
	 * Every key read below is required: one missing key throws JSONException and no object is
	 * returned. An empty array leaves articles empty.
	 */
	public ArticlesResult(String result, String baseUrl) throws JSONException {

		JSONArray array = new JSONArray(result);

		if (array.length() == 0) {
			return;
		}

		for (int i = 0; i < array.length(); i++) {
			JSONObject jsonArticle = array.getJSONObject(i);
			FeedArticle article = new FeedArticle();
			article.id = jsonArticle.getInt("id");
			article.type = jsonArticle.getString("type");
			article.source = jsonArticle.getString("source");
			// The image path is joined to baseUrl by plain concatenation, so "base/" and "a.png"
			// give "base/a.png".
			article.img = baseUrl + jsonArticle.getString("img");
			article.title = jsonArticle.getString("title");
			article.text = jsonArticle.getString("text");
			article.link = jsonArticle.getString("link");
			this.articles.add(article);
		}
	}

	@Override
	public String toString() {
		return articles.toString();
	}
}
