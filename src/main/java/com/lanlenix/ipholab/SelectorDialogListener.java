package com.lanlenix.ipholab;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

// listener interface for the SelectorDialog dialog events
interface SelectorDialogListener {

    /* When a selection is made from the list (options) in the SelectorDialog, the dialogFragment
     * (this instance) is returned, which you can use to "dismiss()" the SelectorDialog.
     * The other options are the list-options and the selected item and its position.
     */
    public void onSelect(DialogFragment dialogFragment, ArrayList<String> options, String selectedOption, int selectedPosition);

    /**
     * When "cancel" is selected on the dialog.
     */
    public void onCancel(DialogFragment dialogFragment);
}
