// Stand-in for the animation player's loader of a URL (the renamed dotLottie player is not
// served by any registry), under the renamed name c_2 that app code uses: it only keeps what
// to load.
package com.tordelia.welverio.core.loader;

import android.content.Context;

public class c_2 {

    private final Context context;
    private final String url;

    public c_2(Context context, String url) {
        this.context = context;
        this.url = url;
    }
}
