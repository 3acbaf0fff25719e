// Stand-in for the Fabric SDK (io.fabric.sdk.android, not served): collects the kits to start and
// keeps the first instance passed to with(), logging which kits it started. Nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private final Context context;
    private final Kit[] kits;
    private final boolean debuggable;

    private Fabric(Context context, Kit[] kits, boolean debuggable) {
        this.context = context;
        this.kits = kits;
        this.debuggable = debuggable;
    }

    /**
     * Starts the kits of the first instance given; later calls keep that one, as the SDK does.
     */
    public static synchronized Fabric with(Fabric fabric) {
        if (singleton == null) {
            singleton = fabric;
            StringBuilder names = new StringBuilder();
            for (Kit kit : fabric.kits) {
                names.append(' ').append(kit.getClass().getSimpleName());
            }
            Log.i(TAG, "Initializing Fabric for " + fabric.context.getPackageName() + (fabric.debuggable ? " (debuggable)" : "") + " with kits:" + names);
        }
        return singleton;
    }

    public static class Builder {
        private final Context context;
        private Kit[] kits = new Kit[0];
        private boolean debuggable;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context;
        }

        public Builder kits(Kit... kits) {
            this.kits = kits == null ? new Kit[0] : kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(context, kits, debuggable);
        }
    }
}
