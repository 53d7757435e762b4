package com.solsanor.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** Text view of the screens' bold headings, written from its callers (the layouts that hold it, setText). */
public class MavenProBold extends AppCompatTextView {

    public MavenProBold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
