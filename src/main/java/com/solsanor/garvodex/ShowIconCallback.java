/*
 * Animation callback that makes LessoneActivity's static downloadStatusText view visible when
 * called. The stored activity reference is not used by call.
 */
package com.solsanor.garvodex;

import android.animation.Animator;
import android.view.View;

import com.daimajia.androidanimations.library.YoYo;

class ShowIconCallback implements YoYo.AnimatorCallback {

    final LessoneActivity lessonActivity;

    ShowIconCallback(LessoneActivity activity) {
        this.lessonActivity = activity;
    }

    @Override
    public void call(Animator animation) {
        LessoneActivity.downloadStatusText.setVisibility(View.VISIBLE);
    }
}
