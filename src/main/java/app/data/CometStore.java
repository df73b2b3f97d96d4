/*
 * Keeps one shared comet list. load decodes the cache file, swaps the result into the shared
 * instance and then notifies ObserverRegistry, passing the instance as the changed Source.
 */
package app.data;

import app.astro.AppLog;
import app.astro.ObserverRegistry;
import app.util.AppUtilsKt;

import com.drabemex.proto.Comet;
import com.drabemex.proto.Comets;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * The comets of the comet cache file (AppUtilsKt.getCometsCacheFile(), a Comets message). Without
 * the file the list is empty.
 */
public final class CometStore implements ObserverRegistry.Source {
    public static final CometStore instance = new CometStore();

    /**
     * This class only replaces the reference and never edits the list. The field is volatile so
     * that a reader on another thread sees the list assigned by the latest load.
     */
    public volatile List<Comet> comets = Collections.emptyList();

    /**
     * Reads the cache file again and notifies the observers.
     */
    public static void load() {
        File file = AppUtilsKt.getCometsCacheFile();
        // The list stays empty when the file is missing or decoding throws, so a bad file clears
        // comets loaded earlier instead of keeping them.
        List<Comet> comets = Collections.emptyList();
        if (file != null && file.exists()) {
            try (InputStream stream = new FileInputStream(file)) {
                comets = Comets.ADAPTER.decode(stream).comets;
            } catch (Exception e) {
                AppLog.warnWithCause("Failed to load comets", e);
            }
        }
        instance.comets = comets;
        // Observers are notified on every call, even when nothing could be read.
        ObserverRegistry.notifyChanged(instance);
    }
}
