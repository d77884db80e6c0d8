package com.fenvivio.a54iocar.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

public class InputFilterUtils {

    /**
     * Name fields refuse spaces: typed or pasted text reaches the field with its spaces taken out.
     */
    public void setEditTextInhibitInputSpaceChar(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String typed = source.subSequence(start, end).toString();
                // null keeps the typed text as it is.
                return typed.contains(" ") ? typed.replace(" ", "") : null;
            }
        };
        editText.setFilters(new InputFilter[]{filter});
    }
}
