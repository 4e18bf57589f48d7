// Stand-in for fresco's OkHttp-2 pipeline factory (imagepipeline-okhttp, not served): hands on to fresco's own builder, which fetches over HttpURLConnection instead of the given client.
package com.facebook.imagepipeline.backends.okhttp;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.squareup.okhttp.OkHttpClient;

public class OkHttpImagePipelineConfigFactory {
    public static ImagePipelineConfig.Builder newBuilder(Context context, OkHttpClient okHttpClient) {
        return ImagePipelineConfig.newBuilder(context);
    }
}
