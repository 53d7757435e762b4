/*
 * Lists the four sides, top, bottom, left and right, that a position can take.
 */
package com.solsanor.ui;

public enum DrawableClickListener$DrawablePosition {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT
}
