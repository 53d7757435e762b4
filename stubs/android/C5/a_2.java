// Stand-in for the animation player's loaded animation (the renamed dotLottie player is not
// served by any registry), under the renamed name C5.a_2 that app code uses.
package C5;

public class a_2 {
}
