/*
 * Counts users of the Fresco image library: initInstance sets Fresco up for the first user and
 * releaseInstance clears its memory caches when the last user leaves. Fresco itself is initialised
 * at most once per process through beenInit, and the outcome of the native-library probe is kept
 * in setNativeCodeDisabled for any later setup. The last two helpers hand a URL string to Fresco
 * for disk prefetch or to a SimpleDraweeView, and expect Fresco to be set up already.
 */
package com.evvofen.writer.internal.utils;

import android.content.Context;
import android.net.Uri;

import com.facebook.common.internal.AndroidPredicates;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.backends.okhttp.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.nativecode.ImagePipelineNativeLoader;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.squareup.okhttp.OkHttpClient;

public class FrescoUtils {

    private static final boolean DBG = false;
    private static final String TAG = "FrescoUtils";

    /**
     * Number of initInstance calls not yet matched by releaseInstance.
     */
    private static Integer usageCount = new Integer(0);
    private static boolean beenInit;
    /**
     * Three states: null means native loading has not been tried, true means it failed and Fresco
     * runs without native code, false means it loaded.
     */
    private static Boolean setNativeCodeDisabled = null;

    /*
     * Init the lib, Handle the usageCount
     */
    public static void initInstance(Context context) {

        synchronized (usageCount) {
            // Example: the first call initialises Fresco and the count becomes 1; a second call
            // only raises it to 2.
            if (usageCount == 0) {
                initLib(context.getApplicationContext());
            }
            usageCount++;
        }
    }

    /*
     * Call release lib, Handle the usageCount
     */
    public static void releaseInstance() {
        synchronized (usageCount) {
            // Extra releases at zero are ignored. At a count of 1 the caches are cleared and the
            // count drops to 0; at 2 the count just drops to 1.
            if (usageCount == 0) {
                return;
            }
            if (usageCount == 1) {
                releaseLib();
            }
            usageCount--;
        }
    }

    /**
     * Initialize Fresco once, disabling native code if it cannot be loaded
     */
    private static void initLib(final Context context) {
        // releaseLib never resets beenInit, so a new first user after a full release reuses the
        // existing Fresco setup.
        if (!beenInit) {

            ImagePipelineConfig.Builder builder =
                    OkHttpImagePipelineConfigFactory.newBuilder(context, new OkHttpClient());
            if (setNativeCodeDisabled != null && setNativeCodeDisabled) {
                builder.experiment().setNativeCodeDisabled(true);
            }

            Fresco.initialize(context, builder.build());

            // The native probe runs only after a first initialisation; on UnsatisfiedLinkError
            // Fresco is shut down and set up again with native code disabled.
            if (setNativeCodeDisabled == null) {
                try {
                    ImagePipelineNativeLoader.load();
                    setNativeCodeDisabled = false;
                } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
                    Fresco.shutDown();
                    setNativeCodeDisabled = true;
                    builder.experiment().setNativeCodeDisabled(true);
                    Fresco.initialize(context, builder.build());
                }
            }

            beenInit = true;

        }
    }

    /**
     * Clear the Fresco memory caches
     */
    private static void releaseLib() {
        // The always-true predicate empties both the decoded bitmap cache and the encoded cache;
        // disk caches are untouched.
        ImagePipelineFactory.getInstance().getBitmapMemoryCache().removeAll(AndroidPredicates.True());
        ImagePipelineFactory.getInstance().getEncodedMemoryCache().removeAll(AndroidPredicates.True());
    }

    /**
     * Get if FrescoUtils is init
     *
     * @return boolean if init
     */
    public static boolean isInit() {
        // Based on the usage count rather than beenInit, so it turns false after the last release
        // even though Fresco stays set up.
        return usageCount > 0;
    }

    public static void prefetchFrescoImageFromUrl(Context context, String frescoImageUrl) {
        Uri fullImageUrl = Uri.parse(frescoImageUrl);
        ImageRequest imageRequest =
                ImageRequestBuilder.newBuilderWithSource(fullImageUrl).build();

        // Fetches into the disk cache only, without decoding into memory.
        Fresco.getImagePipeline().prefetchToDiskCache(imageRequest, context);
    }

    public static void loadFrescoImageFromUrl(String frescoImageUrl, SimpleDraweeView imageView) {
        Uri fullImageUrl = Uri.parse(frescoImageUrl);

        imageView.setImageURI(fullImageUrl);
    }
}
