/*
 * Wraps the API range in which the native renderer is needed, read from the config's
 * "native-renderer" min-api and max-api.
 */
package app.common.config;

public class FeatureSupport {
    private final NativeRenderer nativeRenderer;

    public FeatureSupport(NativeRenderer nativeRenderer) {
        this.nativeRenderer = nativeRenderer;
    }

    public NativeRenderer getNativeRenderer() {
        return nativeRenderer;
    }

    // The Android API levels that need the native renderer
    public static class NativeRenderer {
        private final int minApi;
        private final int maxApi;

        public NativeRenderer(int minApi, int maxApi) {
            this.minApi = minApi;
            this.maxApi = maxApi;
        }

        /**
         * Both bounds are inclusive, e.g. min 21 and max 23 make 21, 22 and 23 true and 24 false.
         */
        public boolean isRequired(int api) {
            return api >= minApi && api <= maxApi;
        }
    }
}
