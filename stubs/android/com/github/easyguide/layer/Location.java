// Stand-in for the easy-guide library's Location (not served by any registry): where a guide
// layer puts its extra view relative to the highlighted target.
package com.github.easyguide.layer;

public enum Location {
    TO_TOP, TO_BOTTOM, ALIGN_LEFT
}
