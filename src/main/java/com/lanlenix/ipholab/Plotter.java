/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanlenix.ipholab;

public class Plotter {
}
