/*
 * Lists what each numeric preference supplies: parsing, range checking, ordering, display
 * formatting and keyboard input type.
 */
package com.lanlenix.ipholabui;

interface NumericPreferenceComparable {

    Number parse(String str);

    Boolean inRange(Number input);

    Boolean less(Number number, Number input);

    String formatted(String str);

    Integer getInputType();

}
