// Stand-in for the animation player's loader of a raw resource (the renamed dotLottie player is not
// served by any registry), under the renamed name d_2 that app code uses: it only keeps what
// to load.
package com.tordelia.welverio.core.loader;

import android.content.Context;

public class d_2 {

    private final Context context;
    private final int resourceId;

    public d_2(Context context, int resourceId) {
        this.context = context;
        this.resourceId = resourceId;
    }
}
