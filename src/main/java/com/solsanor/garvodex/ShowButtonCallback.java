/*
 * Animation callback that makes LessoneActivity's static downloadStatusTextAlt view visible when
 * called. The stored activity reference is not used by call.
 */
package com.solsanor.garvodex;

import android.animation.Animator;
import android.view.View;

import com.daimajia.androidanimations.library.YoYo;

class ShowButtonCallback implements YoYo.AnimatorCallback {

    final LessoneActivity lessonActivity;

    ShowButtonCallback(LessoneActivity activity) {
        this.lessonActivity = activity;
    }

    @Override
    public void call(Animator animation) {
        LessoneActivity.downloadStatusTextAlt.setVisibility(View.VISIBLE);
    }
}
