/*
 * EditText whose onCheckIsTextEditor returns false, so the input method does not open a soft
 * keyboard for it.
 */
package com.valsania.free_security.models;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class NoImeEditText extends EditText {


    public NoImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return false;
    }
}
