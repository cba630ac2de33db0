package ir.garrolin.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Serves the texts put in {@link #SERVED} in place of the app's assets of the same name (a test's
 * own splash-config.json or capacitor.config.json); every other asset comes from the app.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowServedAssets extends ShadowArscAssetManager14 {
    /**
     * Static and shared by every test in the JVM; Launch.create clears it before each launch.
     */
    static final Map<String, String> SERVED = new HashMap<>();

    @RealObject private AssetManager assets;

    @Implementation
    protected InputStream open(String fileName) throws IOException {
        String text = SERVED.get(fileName);
        // The @Direct reflector calls the real AssetManager.open past this shadow; a plain call
        // would come back here and recurse.
        if (text == null) return reflector(AssetsReflector.class, assets).open(fileName);
        // Encoded as UTF-8, matching how AppStart reads the files it serves.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @ForType(AssetManager.class)
    interface AssetsReflector {
        @Direct
        InputStream open(String fileName) throws IOException;
    }
}
