// Stand-in for the animation player's loader of an asset file (the renamed dotLottie player is not
// served by any registry), under the renamed name a_2 that app code uses: it only keeps what
// to load.
package com.tordelia.welverio.core.loader;

import android.content.Context;

public class a_2 {

    private final Context context;
    private final String assetPath;

    public a_2(Context context, String assetPath) {
        this.context = context;
        this.assetPath = assetPath;
    }
}
