package com.selrodor.live.startup;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

public final class StartupInitializer {
    private StartupInitializer() {
    }

    /**
     * Initialises the image pipeline that the screens load their pictures through. It decodes and
     * transcodes in Java, so it needs none of the pipeline's native libraries.
     */
    public static void init(Context context) {
        if (Fresco.hasBeenInitialized()) return;

        Context appContext = context.getApplicationContext();
        ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(appContext)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER);
        builder.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(appContext, builder.build(), null, false);
    }
}
