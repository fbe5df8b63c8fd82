package com.mivorio.dev455392.app972920;

import android.content.res.Resources;

/**
 * The tests serve the app's data on a free port: these read it with that port where the data
 * names the stand-in server's default one.
 */
final class LocalPort {
    private LocalPort() {
    }

    static String local(String text, int port) {
        return text.replace("localhost:8765", "localhost:" + port);
    }

    /** Resources whose string arrays (the pages' track arrays) name the port. */
    static Resources resources(Resources base, final int port) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] values = super.getStringArray(id);
                for (int i = 0; i < values.length; i++) {
                    values[i] = local(values[i], port);
                }
                return values;
            }
        };
    }
}
