/*
 * EditText that keeps the keyboard's editor action key available. It lets the parent build the
 * input connection, then clears one flag in the returned editor attributes.
 */
package io.privora.android.models;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class ActionEditText extends EditText {

    public ActionEditText(Context context) {
        super(context);
    }

    public ActionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        // Multi-line fields get IME_FLAG_NO_ENTER_ACTION from the platform, which puts a plain
        // Enter key in place of the configured action; clearing it here restores the action key.
        outAttrs.imeOptions &= ~(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        return ic;
    }
}
