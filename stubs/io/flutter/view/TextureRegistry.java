// Stand-in for the Flutter engine (not served here): only what the plug-ins call.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }
}
