package com.solsanor.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** Text view of the screens' regular text, written from its callers (the layouts that hold it, setText). */
public class MavenProRegular extends AppCompatTextView {

    public MavenProRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
