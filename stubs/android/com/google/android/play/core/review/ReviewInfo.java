// Stand-in for Play in-app review's ReviewInfo (the Play Store can't be reached here): the
// ticket for one review flow.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
