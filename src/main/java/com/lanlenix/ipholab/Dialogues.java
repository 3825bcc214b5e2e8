/*
 * Provides a centered long toast, a settings screen filled from the preferences XML, and
 * StringSelectorDialog, a single- or multi-choice list dialog configured entirely through its
 * argument Bundle. The dialog reads the choices, any preselected strings, the mode, an optional
 * title and two routing values from the Bundle. While the user clicks, it keeps the current
 * selection in a list. The positive button passes that list, plus the HANDLE_BY and SENDER_ID
 * values, to the host activity's onSelect; the negative button calls onCancel instead. The host
 * activity must implement SelectorDialogListener.
 */
package com.lanlenix.ipholab;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.List;

public class Dialogues {

    public static void showNotification(String text, Context context){
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }

    public static class StringSelectorDialog extends DialogFragment {

        SelectorDialogListener mListener;
        /**
         * Checked state per choice in multi-select mode; it is allocated once and reused if the
         * dialog is built again.
         */
        boolean [] mSelected;
        /**
         * Index of the checked item in single-select mode, used both as the initial check and to
         * detect a change of choice.
         */
        int selected;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The cast throws ClassCastException if the host activity does not implement
            // SelectorDialogListener.
            mListener = (SelectorDialogListener) activity;
        }

        public void onResume() {
            super.onResume();
            Window window = getDialog().getWindow();
            // Width and height are given in pixels and are applied again each time the dialog
            // resumes.
            window.setLayout(900, 730);
            window.setGravity(Gravity.CENTER);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final Bundle passedData = getArguments();

            final ArrayList <String> selectableList = passedData.getStringArrayList("SELECTABLE_STRINGS");
            final ArrayList <String> selectedStrings = new ArrayList<>();
            List <String> selectedStringsPassedToDialog = passedData.getStringArrayList("SELECTED_STRINGS");
            // checkMulti is true only for single-select with no SELECTED_STRINGS, and then the
            // first choice is preselected.
            boolean selectMultiple = passedData.getBoolean("SELECT_MULTIPLE"),
                    checkMulti = !selectMultiple && selectedStringsPassedToDialog == null;


            // Outside that case SELECTED_STRINGS is iterated, so it must be present, and any
            // string that is no longer a choice is dropped.
            if (checkMulti)
                selectedStrings.add(selectableList.get(0));
            else{

                // keep only the passed selections that can still be selected
                for(String s : selectedStringsPassedToDialog) {
                    if(selectableList.contains(s)) {
                        selectedStrings.add(s);
                    }
                }

                // A single-select dialog starts with exactly one checked item: if none of the
                // passed strings survive filtering, the first choice is used, so
                // SELECTABLE_STRINGS must not be empty.
                if (!selectMultiple && selectedStrings.size()==0)
                    selectedStrings.add(selectableList.get(0));
            }


            final String[] choices = selectableList.toArray(new String[selectableList.size()]);
            String title = passedData.getString("SELECT_TITLE");
            if (selectMultiple) {
                if (mSelected == null)
                    mSelected = new boolean[choices.length];
                // Checks are rebuilt from the filtered selection on every build, so a reused array
                // never keeps stale checks.
                for (int i = 0; i < mSelected.length; i++)
                    this.mSelected[i] = selectedStrings.contains(choices[i]);
            }
            else {
                // Finds the index of the single selected string; it is found because that string
                // was itself taken from selectableList.
                for (int i = 0; i < selectableList.size(); i++) {
                    if (selectableList.get(i).equals(selectedStrings.get(0))) {
                        selected = i;
                        break;
                    }
                }
            }

            if (title != null && !title.equals(""))
                builder.setTitle(title);

            builder.setPositiveButton(R.string.select_dialog_choice,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The live selectedStrings list is handed over, not a copy. HANDLE_BY
                            // and SENDER_ID are echoed back so the listener can tell which request
                            // this answers.
                            mListener.onSelect(StringSelectorDialog.this, selectedStrings, passedData.getString("HANDLE_BY"), passedData.getInt("SENDER_ID"));
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mListener.onCancel(StringSelectorDialog.this);
                        }// exit without save
                    });


            if (selectMultiple)
                // check the items from start and update the selection on click
                builder.setMultiChoiceItems(choices, mSelected,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                // Keeps selectedStrings and mSelected in step; remove takes out
                                // only the first equal string.
                                if (isChecked)
                                    selectedStrings.add(choices[which]);
                                else
                                    selectedStrings.remove(choices[which]);
                                mSelected[which] = isChecked;
                            }
                        });
            else {
                builder.setSingleChoiceItems(choices, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int selected){

                        // Re-clicking the checked item leaves the list alone, while picking
                        // another replaces it. For example, choices [a, b, c] with 0 checked and
                        // index 2 clicked give [c] and selected 2.
                        if (selected != StringSelectorDialog.this.selected) {
                            selectedStrings.clear();
                            selectedStrings.add(choices[selected]);
                        }
                        StringSelectorDialog.this.selected = selected;
                    }
                });

            }

            return builder.create();
        }
    }

}
