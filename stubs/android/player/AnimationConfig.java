// Stand-in for the animation player's configuration (the renamed dotLottie player is not
// served by any registry), under the name app code uses: how WelveRioAnimation plays what.
package player;

import com.welverio.dlplayer.Mode;

import source.AnimationSource;

public final class AnimationConfig {

    public final boolean autoplay;
    public final float speed;
    public final boolean loop;
    public final AnimationSource source;
    public final Mode playMode;
    public final boolean useFrameInterpolation;

    private AnimationConfig(Builder builder) {
        autoplay = builder.autoplay;
        speed = builder.speed;
        loop = builder.loop;
        source = builder.source;
        playMode = builder.playMode;
        useFrameInterpolation = builder.useFrameInterpolation;
    }

    public static final class Builder {
        private boolean autoplay;
        private float speed = 1f;
        private boolean loop;
        private AnimationSource source;
        private Mode playMode = Mode.FORWARD;
        private boolean useFrameInterpolation;

        public Builder autoplay(boolean autoplay) {
            this.autoplay = autoplay;
            return this;
        }

        public Builder speed(float speed) {
            this.speed = speed;
            return this;
        }

        public Builder loop(boolean loop) {
            this.loop = loop;
            return this;
        }

        public Builder source(AnimationSource source) {
            this.source = source;
            return this;
        }

        public Builder playMode(Mode playMode) {
            this.playMode = playMode;
            return this;
        }

        public Builder useFrameInterpolation(boolean use) {
            this.useFrameInterpolation = use;
            return this;
        }

        public AnimationConfig build() {
            return new AnimationConfig(this);
        }
    }
}
