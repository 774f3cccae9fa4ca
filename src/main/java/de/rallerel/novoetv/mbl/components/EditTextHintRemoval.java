package de.rallerel.novoetv.mbl.components;

import android.view.View;
import android.widget.TextView;

/**
 * Clears a field's hint while it has the focus and puts the given hint back when it loses it.
 */
public class EditTextHintRemoval implements View.OnFocusChangeListener {
    private final int hintResId;

    public EditTextHintRemoval(int hintResId) {
        this.hintResId = hintResId;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        ((TextView) view).setHint(hasFocus ? "" : view.getContext().getString(hintResId));
    }
}
