/*
 * Provides the numeric helpers behind expression-based measurement math: unit labels for variable
 * names, exp4j expression building and validation, linear or logarithmic sweep arrays (optionally
 * snapped to LED current steps through Converter), finite-difference derivatives, and rounding and
 * formatting. An instance ties an expression to one Measurement: the constructor finds the
 * variable names in the text, fetches the matching array for each from src.getPart, and
 * evalAtPos/evalArray then evaluate the expression index by index. The nested UnitTests class
 * checks the derivative, variable-extraction and validation helpers and logs each result.
 */
package com.lanlenix.ipholab;

import android.util.Log;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.ValidationResult;

/**
 * Helper class for calculations on (a copy of) a Measurement object
 */
public class Calc {
    private static final String TAG = "Calc";


    //// === VARIABLES FOR EXPRESIONS === ////
    static final List<String> allowedVars = Arrays.asList("uC", "uT", "uL", "duC", "duT", "duL", "iL", "iH", "t");

    /**
     *
     * @param varName name of variable, starting with u, i, or d if derivative...
     * @Return String name of unit, with prefixes, e.g.: uC is "V", t is "s", ...
     */
    public static String getUnit(String varName) {
        // Decided by prefix and length, e.g. "t" gives "s", "iL" gives "mA", and "duC" recurses on
        // "uC" to give "V/s"; anything else, such as "dt", stays "?".
        String ret = "?";
        if (varName.equals("t")) {
            ret = "s";
        } else if (varName.indexOf('u') == 0 && varName.length() == 2) {
            ret = "V";
        } else if (varName.indexOf('i') == 0 && varName.length() == 2) {
            ret = "mA";
        } else if (varName.indexOf('d') == 0 && varName.length() == 3) {
            ret = getUnit(varName.substring(1)) + "/s";
        }
        return ret;
    }

    /**
     * A null expression from buildExpression counts as invalid; validate(false) checks syntax
     * without requiring variable values to be set.
     */
    static boolean isValid(String exprStr) {
        Expression exp;
        boolean ret = false;
        exp = buildExpression(exprStr);
        if (exp != null) {
            ValidationResult vRes = exp.validate(false);
            ret = vRes.isValid();
        }
        return ret;
    }



    //// === VARIABLES FOR DATA CALCULATIONS === ////
    static double[] getSweepArray(double start, double end, int steps, boolean logAxis) {
        return getSweepArray(start, end, steps, logAxis, false);
    }

    static double roundToLedCurrentBytes(double value) {
        return Converter.getLedCurrentAmps(Converter.getLedCurrentBytes(value));
    }

    /**
     * Endpoints are always exactly start and end; steps must be at least 2 or the array indexing
     * fails.
     */
    static double[] getSweepArray(double start, double end, int steps, boolean logAxis, boolean ledCurrent) {
        double[] ret = new double[steps];
        int startIndex;
        // insert first and last element
        ret[0] = start;
        ret[steps - 1] = end;
        if (logAxis) {
            // logarithmic spacing
            double factor;
            // A logarithmic sweep cannot grow from zero, so index 1 is seeded with 1e-5 and the
            // factor spans the remaining steps - 2 intervals from there.
            if(start == 0) {
                ret[1] = 1 * 10e-6;
                startIndex = 1;
                factor = Math.pow(end / ret[1], 1.0 / (steps - 2));
            } else {
                startIndex = 0;
                factor = Math.pow(end / start, 1.0 / (steps - 1));
            }
            // Each point is the previous times factor, e.g. start 1, end 100, steps 3 gives factor
            // 10 and ret[1] = 10.
            for (int i = startIndex + 1; i < steps - 1; i++) {
                ret[i] = ret[i - 1] * factor;
            }
        } else {
            // linear spacing
            for (int i = 1; i < steps - 1; i++) {
                // For start 0, end 1, steps 5 this gives 0.25, 0.5 and 0.75 between the fixed
                // endpoints.
                ret[i] = start + (end - start) * i / (steps - 1);
            }
        }
        // Round-trips every value, endpoints included, through Converter's byte encoding so the
        // sweep holds only representable LED currents.
        if(ledCurrent) {
            for(int i = 0; i < steps; i++) {
                ret[i] = roundToLedCurrentBytes(ret[i]);
            }
        }
        return ret;
    }

    //// === CALCULATIONS OVER TIME === ////

    public static Expression buildExpression(String expr) {
        // Variables are declared to exp4j from getVarNames, so names outside allowedVars cause the
        // build to fail.
        ArrayList<String> vars = Calc.getVarNames(expr);
        Expression exp = null;
        String v[] = new String[vars.size()];
        for (int i = 0; i < v.length; i++) v[i] = vars.get(i);
        try {
            exp = new ExpressionBuilder(expr).variables(v).build();
        } catch (Exception e) {
            // On a build failure the method returns null, which isValid reports as invalid.
            e.printStackTrace();
        }
        return exp;
    }

    private String exprStr;
    private Expression expr;
    private ArrayList<double[]> varArrays;
    private ArrayList<String> varNames;

    /**
     * Create an object to handle an expression using arrays
     *
     * @param exprStr expression to use
     * @param src A measurement from which the arrays will be taken
     * @Return Calc object ready to handle the given expression
     */
    public Calc(String exprStr, Measurement src) {
        // The expression must contain at least one variable, since evalArray sizes its output from
        // the first variable array.
        this.exprStr = exprStr;
        this.varNames = Calc.getVarNames(exprStr);
        this.expr = buildExpression(this.exprStr);
        this.varArrays = new ArrayList<double[]>();
        // make pairings between arrays of measurement array
        // and variable names in the expression
        double[] varArray;
        // varArrays stays index-aligned with varNames, which evalAtPos relies on when setting
        // variables.
        for (String v: this.varNames) {
            varArray = src.getPart(v);
            this.varArrays.add(varArray);
        }
    }

    /**
     * Three-point derivative for uneven spacing that is exact for quadratics; with equal spacing h
     * it reduces to (y[i+1] - y[i-1]) / (2h). Requires 1 <= i <= length - 2.
     */
    static double derivative_from_3_points(double[] y, double x[], int i) {
        double xplus, xminus;
        xplus = x[i + 1] - x[i];
        xminus = x[i] - x[i - 1];
        return ((y[i + 1] - y[i]) * xminus * xminus + (y[i] - y[i - 1]) * xplus * xplus) /
                (xplus * xminus * (xplus + xminus));
    }

    /**
     * return array of derivative of measurement
     */
    static double[] getDerivative(double[] measurement, double[] sweep) {
        // Interior points use the three-point formula, while the two ends fall back to one-sided
        // differences; needs at least two points.
        double[] ret = new double[measurement.length];
        ret[0] = (measurement[1] - measurement[0]) / (sweep[1] - sweep[0]);
        for (int i = 1; i < measurement.length - 1; i++) {
            ret[i] = derivative_from_3_points(measurement, sweep, i);
        }
        ret[measurement.length - 1] = (measurement[measurement.length - 1] -
                measurement[measurement.length - 2]) /
                (sweep[measurement.length - 1] -
                        sweep[measurement.length - 2]);
        return ret;
    }

    /**
     * return the derivative of the measurement on the i-th point
     * type 0: three points, type 1: two points backwards, otherwise two points forwards
     */
    static double getDerivativeLive(double[] measurement, double[] sweep, int i, int type) {
        // Type 1 needs i >= 1 and the forward case needs i + 1 inside the arrays.
        if(type == 0) {
            return derivative_from_3_points(measurement, sweep, i);
        } else if(type == 1){
            return (measurement[i] - measurement[i - 1]) /
                    (sweep[i] - sweep[i - 1]);
        } else {
            return (measurement[i + 1] - measurement[i]) /
                    (sweep[i + 1] - sweep[i]);
        }
    }

    /**
     * Each allowed name is added at most once, in allowedVars order; an occurrence preceded by 'd'
     * belongs to a derivative and is skipped. For "duC/(uC*uC+0.001)", "uC" at index 1 is skipped,
     * the one at 5 is added, then "duC" at 0, giving [uC, duC].
     */
    static ArrayList<String> getVarNames(String expr) {
        ArrayList<String> ret = new ArrayList<>();
        int index, newIndex;
        for(String name: allowedVars) {
            newIndex = expr.indexOf(name);
            while(newIndex != -1) {
                // check if is derivative
                if(newIndex == 0) {
                    ret.add(name);
                } else if(expr.charAt(newIndex - 1) == 'd') {
                    // check next occurence
                    index = newIndex + 1;
                    newIndex = expr.indexOf(name, index);
                    continue;
                } else {
                    ret.add(name);
                }
                // Ends the search for this name after its first standalone match.
                newIndex = -1;
            }
        }
        return ret;
    }


    //// === CALCULATING VALUES OVER TIME === ////
    double evalAtPos(int pos) {
        // 1e12 is the result used when evaluation throws ArithmeticException, such as exp4j
        // division by zero.
        double ret = 1e12;
        for (int i = 0; i < varNames.size(); i++) {
            String name = this.varNames.get(i);
            double varValue = this.varArrays.get(i)[pos];
            expr.setVariable(name, varValue);
        }
        try {
            ret = expr.evaluate();
        } catch (ArithmeticException e) {
            ret = 1e12;
        }
        return ret;
    }

    public double[] evalArray(int steps) {
        // Output length follows the first variable array; indices at or beyond steps stay 0.
        double[] ret = new double[this.varArrays.get(0).length];
        for (int i = 0; i < steps; i++) {
            ret[i] = evalAtPos(i);
        }
        return ret;
    }

    static double roundToDigits(double x, int num) {
        // E.g. 1.2345 with num 2 gives round(123.45) / 100 = 1.23.
        double scale = Math.pow(10, num);
        return Math.round(x * scale) / scale;
    }
    /**
     * format up to 'numDigits' digits, without trailing zeroes
     * useful for user display
     */
    static String formatToDigits(double x, int numDigits) {
        String patternPart = "";
        for(int i = 0; i < numDigits; i++) patternPart = patternPart + "#";
        DecimalFormat decimalFormat=new DecimalFormat("#." + patternPart);
        // HALF_UP rounds to the nearest: 1.231 with 2 digits gives "1.23", 1.235 gives "1.24".
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(x);
    }

    /**
     * format ALWAYS 'numDigits' decimal digits, no scientific notation
     * useful for text parsing
     */
    static String formatToDigitsParsable(double x, int numDigits) {
        // Builds a pattern like "%.3f" first, so 1.5 with 3 digits gives "1.500"; Locale.US keeps
        // '.' as separator.
        String formatString = String.format(Locale.US, "%%.%df", numDigits);
        return String.format(Locale.US, formatString, x);
    }

    /**
     * Comparisons are strict, so a range of exactly 10 gives 1 digit and 0.5 gives 2.
     */
    static int getNumPrecisionDigitsFromRange(double range) {
        if(range > 10) return 0;
        if(range > 1) return 1;
        if(range  > 0.1) return 2;
        if(range  > 0.01) return 3;
        if(range  > 0.001) return 4;
        if(range > 0.0001) return 5;
        if(range > 0.00001) return 6;
        return 7;
    }

    /**
     * E.g. value 3.14159 with range 0.5 keeps 2 digits, giving 3.14.
     */
    static double roundJustAbovePrecision(double value, double range) {
        return roundToDigits(value, getNumPrecisionDigitsFromRange(range));
    }

    /**
     * Unit test class. All functions should return true
     * run with: Calc.UnitTests.runAllUnitTests()
     */
    public static class UnitTests {

        // function under test: double f(x) = 10x^2
        private static double f(double x) { return 10 * x * x; }
        // derivation of function under test, i.e. f'(x) = 20x
        private static double dfdt(double t) { return 20 * t; }

        /**
         * Checks only interior points 1, 3 and 5, where the three-point formula is exact for
         * 10x^2, within a tolerance of 0.1.
         */
        private static boolean T_derivative() {
            boolean ret = true;
            double[] TS = { 0, 0.1, 0.2, 0.3, 0.4, 0.5, 0.6 };
            double[] F = new double[TS.length];
            double[] E = new double[TS.length];
            for(int i = 0; i < TS.length; i++) {
                F[i] = f(TS[i]);
                E[i] = dfdt(TS[i]);
            }
            double[] deriv = Calc.getDerivative(F, TS);
            Log.d(TAG, "T_derivative: " + ret);
            // Short-circuiting keeps ret false after the first mismatch.
            ret = ret && Utils.closeEnough(deriv[1], E[1], 0.1);
            Log.d(TAG, "T_derivative: " + deriv[1] + " " + E[1] + " " + ret);
            ret = ret && Utils.closeEnough(deriv[3], E[3], 0.1);
            Log.d(TAG, "T_derivative: " + deriv[3] + " " + E[3] + " " + ret);
            ret = ret && Utils.closeEnough(deriv[5], E[5], 0.1);
            Log.d(TAG, "T_derivative: " + deriv[5] + " " + E[5] + " " + ret);
            return ret;
        }

        private static boolean T_getVarNames() {
            boolean ret = true;
            ArrayList<String> expected;
            ArrayList<String> received;
            String exprString = "duC/(uC*uC+0.001)";
            Log.d(TAG, "T_getVarNames: testing " + exprString);
            expected = new ArrayList<>();
            expected.addAll(Arrays.asList(new String[] { "duC", "uC" }));
            // Both lists are sorted before comparison because getVarNames returns names in
            // allowedVars order, not expression order.
            Collections.sort(expected);
            received = Calc.getVarNames(exprString);
            Collections.sort(received);
            ret = Utils.arraysEqual(expected, received);
            Log.d(TAG, "T_getVarNames: ret=" + ret);

            exprString = "t/(duC*uC+uL/(iH+0.01)+0.001-exp(t*2-iL)";
            Log.d(TAG, "T_getVarNames: testing " + exprString);
            expected = new ArrayList<>();
            expected.addAll(Arrays.asList(new String[] { "duC", "uC", "uL", "iH", "t", "iL" }));
            Collections.sort(expected);
            received = Calc.getVarNames(exprString);
            Collections.sort(received);
            ret = ret && Utils.arraysEqual(expected, received);
            Log.d(TAG, "T_getVarNames: ret=" + ret);
            return ret;
        }

        private static boolean T_expressionsValidation() {
            // test various expressions for validity
            HashMap<String, Boolean> map = new HashMap<>();
            map.put("duC*duT + t/uL", true);
            map.put("duC/*duT + t/uL", false);
            map.put("d/duT + t/uL", false);
            map.put("exp(duC*duT + t/uL)", true);
            map.put("exp(duC*duT + t/uL", false);
            map.put("cos()", false);
            map.put("cos(1)", true);

            boolean allValid = true;
            // HashMap iteration order is unspecified, but every entry is checked and each mismatch
            // is logged.
            for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                String input = entry.getKey();
                boolean isValid = entry.getValue();
                boolean validationResult = Calc.isValid(input);
                allValid = allValid && (isValid == validationResult);
                System.out.println(entry.getKey() + " -> " + entry.getValue());
                if(isValid != validationResult) {
                    Log.d(TAG, String.format("Expected validity of %s is %b, got %b instead", input, isValid, validationResult));
                }
            }
            return allValid;
         }

        public static boolean runAllUnitTests() {
            boolean ret;
            ret = T_derivative();
            Log.d(TAG, "runAllUnitTests: ret=" + ret);
            // Later tests run only while all earlier ones passed.
            ret = ret && T_getVarNames();
            Log.d(TAG, "runAllUnitTests: ret=" + ret);
            ret = ret && T_expressionsValidation();
            Log.d(TAG, "runAllUnitTests: ret=" + ret);
            return ret;
        }
    }
}
