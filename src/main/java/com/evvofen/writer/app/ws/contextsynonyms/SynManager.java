/*
 * Singleton Retrofit client for the contextual synonyms endpoint. getInstance lazily builds one
 * SynManager, whose constructor creates the SynonymsApi proxy with a Gson converter and a callback
 * executor that posts to the main looper. getSynonyms enqueues an asynchronous call and turns
 * Retrofit's two callbacks into the RetrofitCallback success or failure paths, both running on the
 * main thread.
 */
package com.evvofen.writer.app.ws.contextsynonyms;

import android.os.Handler;
import android.os.Looper;

import com.evvofen.writer.app.ws.contextsynonyms.model.SynonymResponse;
import com.evvofen.writer.app.ws.contextsynonyms.utils.RetrofitCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Client of the contextual synonyms service. Answers are delivered on the main thread.
 */
public class SynManager {

    private static final String BASE_URL = "https://contextsynonyms.writer.example/";

    private static SynManager sInstance;

    private final SynonymsApi iApi;

    /**
     * Retrofit generates this at runtime: language fills the {language} path segment, and the
     * other arguments become the text, limit, antonyms, rude and colloquial query parameters, with
     * booleans sent as true or false.
     */
    interface SynonymsApi {
        @GET("api/synonyms/{language}")
        Call<SynonymResponse> getSynonyms(@Path("language") String language, @Query("text") String text,
                                          @Query("limit") String limit, @Query("antonyms") boolean antonyms,
                                          @Query("rude") boolean rude, @Query("colloquial") boolean colloquial);
    }

    /**
     * Synchronized so two threads calling for the first time at once still create one instance.
     */
    public static synchronized SynManager getInstance() {
        if (sInstance == null) {
            sInstance = new SynManager();
        }
        return sInstance;
    }

    private SynManager() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Retrofit runs callbacks on the executor given here; mainHandler::post hands each
        // callback to the main thread's message queue.
        iApi = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(SynonymsApi.class);
    }

    /**
     * Looks up the synonyms of aText in aLanguage, at most aSize per part of speech, with antonyms
     * when withAntonyms is set and rude or colloquial synonyms only when asked for. A non-2xx answer
     * is a failure.
     */
    public void getSynonyms(String aLanguage, String aText, String aSize, boolean withAntonyms, boolean withRude,
                            boolean withColloquial, final RetrofitCallback<SynonymResponse> aCallback) {
        iApi.getSynonyms(aLanguage, aText, aSize, withAntonyms, withRude, withColloquial).enqueue(new Callback<SynonymResponse>() {
            @Override
            public void onResponse(Call<SynonymResponse> call, Response<SynonymResponse> response) {
                // isSuccessful means a 2xx status; for 204 and 205 Retrofit gives a null body,
                // which reaches onSuccess as null.
                if (response.isSuccessful()) {
                    aCallback.onSuccess(response.body(), response.code());
                } else {
                    aCallback.onFailure(new Exception("Synonyms service error " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<SynonymResponse> call, Throwable t) {
                // Called for network errors and for a body that Gson cannot convert, and passed on
                // unchanged.
                aCallback.onFailure(t);
            }
        });
    }
}
