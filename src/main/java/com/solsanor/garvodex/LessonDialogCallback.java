/*
 * Handles the buttons of a lesson dialog shown by a LessoneActivity. Confirm hands the stored
 * activity and lesson to the static LessoneActivity.confirmDownload, support opens
 * SupportTicketActivity, and close does nothing.
 */
package com.solsanor.garvodex;

import android.content.Intent;

import com.garvodex.base.model.Lesson;
import com.garvodex.support.activities.SupportTicketActivity;

import listeners.DialogCallback;

class LessonDialogCallback implements DialogCallback {

    final LessoneActivity lessonActivity;
    final Lesson lesson;

    LessonDialogCallback(LessoneActivity activity, Lesson lesson) {
        this.lessonActivity = activity;
        this.lesson = lesson;
    }

    @Override
    public void onClose() {
        // No action
    }

    @Override
    public void onConfirm() {
        LessoneActivity.confirmDownload(lessonActivity, lesson);
    }

    @Override
    public void onSupport() {
        lessonActivity.startActivity(
                new Intent(lessonActivity, SupportTicketActivity.class)
        );
    }
}
