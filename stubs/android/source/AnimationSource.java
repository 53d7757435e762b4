// Stand-in for the animation player's animation source (the renamed dotLottie player is not
// served by any registry), under the name app code uses: Resource names a raw resource.
package source;

public abstract class AnimationSource {

    private AnimationSource() {
    }

    public static final class Resource extends AnimationSource {
        public final int resourceId;

        public Resource(int resourceId) {
            this.resourceId = resourceId;
        }
    }
}
