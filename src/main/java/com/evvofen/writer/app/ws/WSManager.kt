/*
 * Puts two lookups behind one-method callbacks: synonyms come through SynManager, and definitions
 * come through a FavoritesWS built anew for each call. Both paths hand the caller a nullable
 * result, and null is used when there is no response. A definition lookup sends an analytics event
 * before the request starts.
 */
package com.evvofen.writer.app.ws

import android.content.Context

import com.evvofen.writer.analytics.GingerAnalytics
import com.evvofen.writer.app.ui.GingerBaseActivity
import com.evvofen.writer.app.ws.contextsynonyms.SynManager
import com.evvofen.writer.app.ws.contextsynonyms.model.SynonymResponse
import com.evvofen.writer.app.ws.contextsynonyms.utils.RetrofitCallback
import com.evvofen.writer.app.ws.result.GetDefinitionsResult

object WSManager {
    fun getSynonyms(language: String, text: String, size: String, callback: ISynonymsResponseCallback) {
        SynManager.getInstance().getSynonyms(language, text, size, true, false, true, object : RetrofitCallback<SynonymResponse?> {
            override fun onSuccess(result: SynonymResponse?, code: Int): String? {
                callback.onSynonymsResponse(result)
                return ""
            }

            // A failure reaches the caller as null, the same as a successful call with a null
            // body, so the caller cannot tell the two apart.
            override fun onFailure(throwable: Throwable?) {
                callback.onSynonymsResponse(null)
            }
        })
    }

    fun getDefine(mContext: Context, word: String, callback: IDefineResponseCallback) {
        val ws = FavoritesWS(mContext, GingerBaseActivity.getGingerSettings())
        GingerAnalytics.getInstance().sendEvent("define", "define", "search")
        ws.getDefinitionsAsync(word, object : GingerWSCallbackWithErrorNotifications(mContext) {
            override fun onSuccess(aResponse: Any?) {
                // This is an unchecked cast, so a null response or a response of any other type
                // throws here and never reaches the callback.
                val result = aResponse as GetDefinitionsResult
                callback.onDefineResponse(result)
            }

            // A cancelled request is reported as an empty result
            override fun onCancelled() {
                callback.onDefineResponse(null)
            }

            // Loading state is ignored, so callers get no progress signal.
            override fun onLoad(aLoading: Boolean) {}
        })
    }

    /**
     * A null response means either a failure or a successful call with no body.
     */
    interface ISynonymsResponseCallback {
        fun onSynonymsResponse(response: SynonymResponse?)
    }

    /**
     * A null response means the request was cancelled.
     */
    interface IDefineResponseCallback {
        fun onDefineResponse(response: GetDefinitionsResult?)
    }
}
