// Stand-in for the autoimageslider library's SliderAnimations (not served by any registry):
// the page transforms a SliderView can use; only the one the app picks.
package com.smarteist.autoimageslider;

public enum SliderAnimations {
    SIMPLETRANSFORMATION
}
