/*
 * An EditText that reports cut, copy and paste from its text context menu to one optional
 * listener. The platform action runs first and the matching callback fires afterwards, so a paste
 * callback already sees the changed text. Other menu ids pass through untouched.
 */
package com.solsanor.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CutCopyPasteEditText extends AppCompatEditText {

    public interface CutCopyPasteListener {
        void onCut();
        void onCopy();
        void onPaste();
    }

    private CutCopyPasteListener listener;

    public CutCopyPasteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The perform methods only notify the listener and do no clipboard work, so calling them
     * directly does not cut, copy or paste anything.
     */
    public void performCopy(){
        if(listener != null) listener.onCopy();
    }

    public void performCut(){
        if(listener != null) listener.onCut();
    }

    public void performPaste(){
        if(listener != null) listener.onPaste();
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id){
            case android.R.id.cut:
                performCut();
                break;

            case android.R.id.copy:
                performCopy();
                break;

            case android.R.id.paste:
                performPaste();
                break;
        }
        return consumed;
    }

    public void setOnCutCopyPasteListener(CutCopyPasteListener listener){
        this.listener = listener;
    }
}
