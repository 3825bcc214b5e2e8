/*
 * Provides a screen for composing equation text with on-screen keys for variables, functions,
 * operators and numbers, each inserted at the cursor, plus forward-delete and backspace keys.
 * Three buttons manage the equations saved through Database. Add trims and validates the text with
 * Calc.isValid before saving it. Delete removes the exact text from the saved list. Select opens a
 * StringSelectorDialog over the saved equations. The dialog answers through onSelect, which the
 * HANDLE_BY value "EQUATION_EDITOR_SELECTION" routes back into the editor. All editing goes
 * through insertString and the cursor helpers, which rebuild the text and then place the cursor.
 */
package com.lanlenix.ipholab;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class EquationEditorActivity extends AppCompatActivity implements SelectorDialogListener {

    private static final String TAG = "EquationEditorActivity";

    private ConstraintLayout varsContainer, functionsContainer, operatorsContainer, numbersContainer;
    private TextView bracketsStr, deleteChar, backspaceChar;
    private final ArrayList<String> varsList = new ArrayList<>(Calc.allowedVars);
    private EditText editTextEq;
    private Database db;
    private Button equationEditorSelector;
    private ImageButton editSelectEquationBtn, delEq, addEq;
    private ArrayList<String> equationsList;


    /**
     * Appends eq to equationsList only if absent, then saves the whole list through Database.
     */
    public void addEquation(String eq){
        if (!equationsList.contains(eq))
            equationsList.add(eq);
        db.saveEquationsStrings(equationsList);
    }

    /**
     * Removes the first matching entry if present and saves the list whether or not anything
     * changed.
     */
    public void removeEquation(String eq){
        if (equationsList.contains(eq))
            equationsList.remove(eq);
        db.saveEquationsStrings(equationsList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equation_editor);

        // initialize all eq chars
        // var buttons pressed

        varsContainer = (ConstraintLayout) findViewById(R.id.varsContainer);
        // Every child of each key container is cast to TextView, so the containers must hold only
        // TextView children. A click inserts the key's own label at the cursor.
        for (int i = 0; i < varsContainer.getChildCount(); i++){
            Log.d(TAG, "onCreate: "+i);
            ((TextView)varsContainer.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView btv = (TextView)v;
                            insertString(btv.getText().toString());
                        }
                    });
        }

        functionsContainer = (ConstraintLayout) findViewById(R.id.functionsContainer);
        for (int i = 0; i < functionsContainer.getChildCount(); i++){
            Log.d(TAG, "onCreate: "+i);
            ((TextView)functionsContainer.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView btv = (TextView)v;
                    insertString(btv.getText().toString());
                    insertString("()");
                    // Example: with "2*" and the cursor at 2, tapping sin gives "2*sin", then
                    // "2*sin()" with the cursor at 7, and arrow(-1) leaves it at 6, between the
                    // brackets.
                    arrow(-1);
                }
            });
        }

        operatorsContainer = (ConstraintLayout) findViewById(R.id.operatorsContainer);
        for (int i = 0; i < operatorsContainer.getChildCount(); i++){
            Log.d(TAG, "onCreate: "+i);
            ((TextView)operatorsContainer.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView btv = (TextView)v;
                    String s = btv.getText().toString();
                    // A key labelled x inserts the * operator rather than the letter.
                    if (s.equals("x"))
                        s = "*";
                    insertString(s);
                }
            });
        }

        numbersContainer = (ConstraintLayout) findViewById(R.id.numbersContainer);
        for (int i = 0; i < numbersContainer.getChildCount(); i++){
            Log.d(TAG, "onCreate: "+i);
            ((TextView)numbersContainer.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView btv = (TextView)v;
                    insertString(btv.getText().toString());
                }
            });
        }

        bracketsStr = (TextView) findViewById(R.id.brackets_str);
        deleteChar = (TextView) findViewById(R.id.del_char);
        backspaceChar = (TextView) findViewById(R.id.backspace_char);
        bracketsStr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertString(bracketsStr.getText().toString());
                // Steps back one character after inserting the bracket label, so the cursor lands
                // before the label's last character.
                arrow(-1);
            }
        });
        deleteChar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                deleteChar();
            }
        });
        backspaceChar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                backspaceChar();
            }
        });


        db = new Database(getApplicationContext());
        editSelectEquationBtn = (ImageButton) findViewById(R.id.editSelectEquationBtn);
        delEq = (ImageButton) findViewById(R.id.delEq);
        addEq = (ImageButton) findViewById(R.id.addEq);
        editTextEq = (EditText) findViewById(R.id.editTextEq);
        // The watcher only logs; it changes neither the text nor the cursor.
        editTextEq.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "before");
                Log.d(TAG,s + " " + String.valueOf(start) + " " +String.valueOf(count) + " " +String.valueOf(after));
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "on");
                Log.d(TAG,s + " " + String.valueOf(start) + " " +String.valueOf(before) + " " +String.valueOf(count));

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG,s.toString() + " " +getCurrEquationStr() + " " +getCursorPos());
            }
        });
        editSelectEquationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved list is read fresh from Database on each click, not taken from
                // equationsList.
                ArrayList <String> equationsStringsList = db.loadEquationsStrings();
                String currEq = getCurrEquationStr();
                ArrayList <String> selectedStringsList = new ArrayList<>();

                // Preselects the editor's text if it is a saved equation, otherwise the first
                // saved one. With nothing saved, a toast is shown and no dialog opens, so the
                // dialog never gets an empty list.
                if (!equationsStringsList.contains(currEq))
                    if (equationsStringsList.size()>0)
                        currEq = equationsStringsList.get(0);
                    else {
                        popUpText("No equation created!");
                        return;
                    }
                selectedStringsList.add(currEq);

                    Bundle bundle = new Bundle();
                    // Keys match those StringSelectorDialog reads; HANDLE_BY comes back as the
                    // caller argument of onSelect.
                    bundle.putBoolean("SELECT_MULTIPLE", false);
                    bundle.putStringArrayList("SELECTABLE_STRINGS", equationsStringsList);
                    bundle.putStringArrayList("SELECTED_STRINGS", selectedStringsList);
                    bundle.putInt("SENDER_ID", R.id.editSelectEquationBtn);
                    bundle.putString("HANDLE_BY", "EQUATION_EDITOR_SELECTION");

                    DialogFragment selector = new Dialogues.StringSelectorDialog();
                    selector.setArguments(bundle);
                    selector.show(getSupportFragmentManager(), "EQUATION_EDITOR_SELECTION");

            }
        });

        delEq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList <String> equationsStringsList = db.loadEquationsStrings();
                String currEq = editTextEq.getText().toString();
                // Matching uses the editor text exactly as typed, surrounding spaces included.
                if (!equationsStringsList.contains(currEq)){

                    popUpText("No such equation to remove.");
                    return;
                }
                equationsStringsList.remove(currEq);
                db.saveEquationsStrings(equationsStringsList);
                // The editor is cleared only after the shortened list has been saved.
                editTextEq.getText().clear();
            }
        });

        addEq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList <String> equationsStringsList = db.loadEquationsStrings();
                String currEq = editTextEq.getText().toString().trim();

                if (currEq.equals("")){
                    popUpText("Empty equation.");
                    return;
                }
                // Validity is checked on the trimmed text; on failure the field is marked invalid
                // and nothing is saved.
                if (!Calc.isValid(currEq)){
                    popUpText("Equation is invalid!");
                    Utils.markValidation(editTextEq, false);
                    return;
                }
                Utils.markValidation(editTextEq, true);
                // An equation already stored is not added twice.
                if (!equationsStringsList.contains(currEq))
                    equationsStringsList.add(currEq);
                // The list is saved and the toast shown even when the equation was already stored.
                db.saveEquationsStrings(equationsStringsList);
                popUpText("Saved equation "+currEq);
            }
        });

    }



    /**
     * Only the selection start is used, so a selected range is kept and the string goes in at its
     * start. For example, "a+b" with the cursor at 2 and s "c" gives "a+cb" with the cursor at 3.
     */
    private void insertString(String s){
        int cursorPos = getCursorPos();
        String leftPart = "" + getCurrEquationStr().substring(0, cursorPos);
        leftPart += s;
        setCurrEquationStr(leftPart + getCurrEquationStr().substring(cursorPos));
        // The cursor is placed explicitly after the text is replaced, just past the inserted
        // string.
        setCursorPos(cursorPos + s.length());
    }

    private void setCurrEquationStr(String str){
        editTextEq.setText(str);
    }
    private String getCurrEquationStr(){
        return editTextEq.getText().toString();
    }

    private void arrow(int steps){
        int cursorPos = getCursorPos();
        cursorPos += steps;
        setCursorPos(cursorPos);
    }
    private int getCursorPos(){
        return editTextEq.getSelectionStart();
    }
    /**
     * Clamps the position to 0..length, so arrow and backspace never push the cursor off the text;
     * for example, with length 5 a request of 7 gives 5.
     */
    private void setCursorPos(int cursorPos){
        if (cursorPos < 0)
            cursorPos = 0;
        if (cursorPos > getCurrEquationStr().length())
            cursorPos = getCurrEquationStr().length();
        editTextEq.setSelection(cursorPos);
    }
    /**
     * Deletes the character right of the cursor and keeps the cursor in place; at the end of the
     * text nothing happens.
     */
    private void deleteChar(){
        int cursorPos = getCursorPos();
        if (cursorPos ==getCurrEquationStr().length())
            return;
        String leftPart = ""+ getCurrEquationStr().substring(0,cursorPos);
        setCurrEquationStr(leftPart+ getCurrEquationStr().substring(cursorPos+1));
        setCursorPos(cursorPos);
    }
    /**
     * Moves left one step and then forward-deletes, so the character before the cursor goes and
     * the cursor ends one step left; at position 0 nothing happens.
     */
    private void backspaceChar(){
        int cursorPos = getCursorPos();
        if (cursorPos == 0)
            return;
        setCursorPos(cursorPos-1);
        deleteChar();
    }
    /**
     * Moves the cursor to the start of the text.
     */
    private void resetCursor(){
        setCursorPos(0);
    }



    @Override
    public void onSelect(DialogFragment dialog, ArrayList<String> selectedStrings, String caller, int positionInAdapter) {

        // The dialog passes the list it keeps editing, so a copy is read here. Only the first
        // entry is used, and callers other than the equation selector are ignored.
        ArrayList <String> selStrCopy = new ArrayList<>(selectedStrings);
        switch (caller){
            case "EQUATION_EDITOR_SELECTION":
                setCurrEquationStr(selStrCopy.get(0));
                break;
            default:
                break;
        }
    }
    @Override
    public void onCancel(DialogFragment dialog) {
        popUpText("Selection cancelled.");
    }

    private void popUpText(final String text, final boolean larger){
        // Posting to the UI thread lets any thread call this; larger selects the long toast
        // duration.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, larger?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
            }
        });

    }
    private void popUpText(final String text){
        popUpText(text, false);
    }
    /**
     * Formats the pattern with the arguments and shows the result with the long duration.
     */
    private void popUpTextF(final String textPattern, Object ...strings){
        popUpText(String.format(textPattern, strings), true);
    }

    protected void onResume(){
        super.onResume();
    }

}
