/*
 * Returns a copy of an axes list with the quantities a named lab leaves out removed; the input
 * list is not changed.
 */
package com.lanlenix.ipholab;

import java.util.ArrayList;

public class LabInfo {

    public static ArrayList<String> filterAxesForLab(ArrayList<String> axes, String labName){
        // drop the quantities that the given lab does not use
        ArrayList<String> filteredAxes = new ArrayList<>(axes);
        // An unknown lab name returns an unchanged copy, and remove drops only the first
        // occurrence of each name.
        switch (labName){
            case "LAB 1":
                filteredAxes.remove("uL");
                filteredAxes.remove("duL");
                filteredAxes.remove("iL");
                break;
            case "LAB 2":
                filteredAxes.remove("uC");
                filteredAxes.remove("duC");
                break;
            default:
                break;
        }
        return filteredAxes;
    }

}
