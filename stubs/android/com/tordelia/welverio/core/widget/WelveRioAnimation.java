// Stand-in for the animation player's view (the renamed dotLottie player is not served by any
// registry): a plain view that keeps the configuration it is given and renders nothing.
package com.tordelia.welverio.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import player.AnimationConfig;

public class WelveRioAnimation extends View {

    private AnimationConfig config;

    public WelveRioAnimation(Context context) {
        super(context);
    }

    public WelveRioAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WelveRioAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void load(AnimationConfig config) {
        this.config = config;
    }
}
