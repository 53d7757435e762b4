/*
 * Builds CipherHelper corner descriptions, each from four corner sizes. Every factory ends in the
 * four-argument CipherHelper constructor, either with one CornerDimension repeated for all corners
 * or with one value per corner converted by PlayerHolder. A shared default of size 50 is built
 * once when the class loads and returned by getDefaultShape.
 */
package app.graphics;

import units.DpValues;

public abstract class CornerShapes {
    private static final CipherHelper defaultShape = ofDp(50);

    public static final CipherHelper ofDp(int size) {
        // Wraps the int through PlayerHolder.ofInt, then repeats it on all four corners via
        // uniform.
        return uniform(PlayerHolder.ofInt(size));
    }

    public static final CipherHelper uniform(CornerDimension cornerSize) {
        return new CipherHelper(cornerSize, cornerSize, cornerSize, cornerSize);
    }

    public static final CipherHelper uniformDp(float size) {
        return uniform(PlayerHolder.ofFloat(size));
    }

    /**
     * Arguments go to the constructor in the order top start, top end, bottom end, bottom start.
     */
    public static final CipherHelper individual(float topStart, float topEnd, float bottomEnd, float bottomStart) {
        return new CipherHelper(PlayerHolder.ofFloat(topStart),PlayerHolder.ofFloat(topEnd),PlayerHolder.ofFloat(bottomEnd),PlayerHolder.ofFloat(bottomStart));
    }

    // Each set bit in the mask replaces the matching corner with zero.
    public static CipherHelper individualWithDefaults(float topStart, float topEnd, float bottomEnd, float bottomStart, int defaultTopEnd, Object defaultTopStart) {
        // Example: a mask of 5 has bits 1 and 4 set, so topStart and bottomEnd become zero and
        // topEnd and bottomStart keep their given values.
        return individual((defaultTopEnd & 1) != 0 ? DpValues.toDp(0) : topStart, (defaultTopEnd & 2) != 0 ? DpValues.toDp(0) : topEnd, (defaultTopEnd & 4) != 0 ? DpValues.toDp(0) : bottomEnd, (defaultTopEnd & 8) != 0 ? DpValues.toDp(0) : bottomStart);
    }

    public static final CipherHelper  getDefaultShape() {
        return defaultShape;
    }
}
