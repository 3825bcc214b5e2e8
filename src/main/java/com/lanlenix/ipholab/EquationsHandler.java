/*
 * Builds the list of axes from the fixed variable names in Calc.allowedVars followed by the
 * equations saved in Database, and tracks which axes are selected. refresh reloads the equations,
 * rebuilds the axes and then drops selected axes that no longer exist. That order matters because
 * the last step checks the rebuilt list. Getters return the internal lists themselves, so callers
 * share and can change this state.
 */
package com.lanlenix.ipholab;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EquationsHandler {

    private static final String TAG = "EquationsHandler";
    private Database db;
    private Context ctx;
    private ArrayList<String> equationsList;
    private ArrayList<String> axesList;
    private final ArrayList<String> varsList = new ArrayList<>(Calc.allowedVars);
    private ArrayList<String> selectedAxes;

    public EquationsHandler(Context ctx){
        db = new Database(ctx);
        this.ctx = ctx;
        equationsList = new ArrayList<>();
        axesList = new ArrayList<>();
        selectedAxes = new ArrayList<>();
        refresh();
    }

    public void refresh(){
        loadEquations();
        setAxes();
        unSelectRemovedAxes();

    }

    private void unSelectRemovedAxes() {
        // Stale entries are gathered first and removed afterwards, because removing while
        // iterating selectedAxes would throw ConcurrentModificationException.
        ArrayList<String> staleAxes = new ArrayList<>();
        for (String a : selectedAxes)
            if (!axesList.contains(a))
                staleAxes.add(a);
        for (String a : staleAxes)
            selectedAxes.remove(a);
    }

    private void loadEquations(){
        equationsList = db.loadEquationsStrings();
    }

    public ArrayList<String> getEquations(){
        return equationsList;
    }

    public ArrayList<String> getEquations(boolean alsoRefresh){
        // Reloads only the equations; axesList stays as built until setAxes runs.
        if (alsoRefresh)
            loadEquations();
        return equationsList;
    }

    public ArrayList<String> getAxes(String labName){
        return LabInfo.filterAxesForLab(axesList, labName);
    }

    public ArrayList<String> getAxes(){
        return axesList;
    }

    public ArrayList<String> getAxes(boolean alsoRefresh){
        // Rebuilds from the equations already loaded, without reading Database.
        if (alsoRefresh)
            setAxes();
        return axesList;
    }

    public void setSelectedAxes(String... axes){
        setSelectedAxes(Arrays.asList(axes));
    }

    public void setSelectedAxes(List<String> axes){
        selectedAxes.clear();
        // Replaces the selection without checking that each axis exists or is unique, unlike
        // selectAxis, which skips duplicates.
        selectedAxes.addAll(axes);
    }

    public void selectAxis(String axis){
        if (!selectedAxes.contains(axis))
            selectedAxes.add(axis);
    }

    public ArrayList<String> getSelectedAxes(){
        return selectedAxes;
    }

    private void setAxes(){
        // Variables come first, then equations; an equation equal to a variable name appears
        // twice.
        axesList.clear();
        axesList.addAll(varsList);
        axesList.addAll(equationsList);
    }

    public boolean axisExists(String data){
        // Checks the two sources rather than axesList, so it reflects loaded equations even before
        // the axes are rebuilt.
        return equationsList.contains(data) || varsList.contains(data);
    }

}
