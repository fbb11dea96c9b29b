/*
 * Keeps the mail form in step with a checkbox. When it is checked, the attachment and copy options
 * appear and the recipient field is locked; unchecking hides the options and unlocks the field.
 */
package com.nornevia.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

class RecipientToggleListener implements CompoundButton.OnCheckedChangeListener {
    final WriteMailActivity activity;

    private final CheckBox attachmentBox;
    private final CheckBox copyBox;
    private final EditText recipientField;

    RecipientToggleListener(WriteMailActivity activity, CheckBox attachmentBox, CheckBox copyBox, EditText recipientField) {
        this.activity = activity;
        this.attachmentBox = attachmentBox;
        this.copyBox = copyBox;
        this.recipientField = recipientField;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            attachmentBox.setVisibility(View.VISIBLE);
            copyBox.setVisibility(View.VISIBLE);

            // Disabling alone would leave the field focusable, so both kinds of focus are also
            // turned off to keep the keyboard from reaching it.
            recipientField.setEnabled(false);
            recipientField.setFocusableInTouchMode(false);
            recipientField.setFocusable(false);
        }
        else {
            // INVISIBLE rather than GONE keeps the boxes' space in the layout, so the rest of the
            // form doesn't shift on each toggle.
            attachmentBox.setVisibility(View.INVISIBLE);
            copyBox.setVisibility(View.INVISIBLE);

            recipientField.setEnabled(true);
            recipientField.setFocusableInTouchMode(true);
            recipientField.setFocusable(true);
        }
    }
}
