package com.lanlenix.ipholab;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class Utils {
    private final static String TAG = "Utils";
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        // each byte as two hex digits followed by a space, ending with a newline
        char[] hexChars = new char[bytes.length * 3 + 1];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        hexChars[bytes.length * 3] = '\n';
        return new String(hexChars);
    }

    /**
     * Joins the elements with `symbol` after each of them
     *
     * @param symbol   the string appended after each element
     * @param sequence the elements to join
     * @return the joined string
     */
    public static String joinStr(String symbol, Iterable<String> sequence) {
        String joinedString = "";
        Iterator<String> iterator = sequence.iterator();
        while (iterator.hasNext()) {
            joinedString += iterator.next() + symbol;
        }
        return joinedString;
    }

    public static boolean closeEnough(double d1, double d2) {
        return closeEnough(d1, d2, 0.001);
    }

    public static boolean closeEnough(double d1, double d2, double eps) {
        return Math.abs(d1 - d2) < eps;
    }

    /**
     * Assumes byte arrays of equal length.
     *
     * @return true if the byte arrays are equal.
     */
    public static boolean arraysEqual(byte[] b1, byte[] b2) {
        boolean arraysEqual = b1.length == b2.length;
        for (int i = 0; i < b1.length; i++) {
            arraysEqual = arraysEqual && (b1[i] == b2[i]);
        }
        return arraysEqual;
    }

    /**
     * Assumes double arrays of equal length.
     *
     * @return true if the arrays are equal in their values. If both values are NaN,
     * they are considered equal.
     */
    public static boolean arraysEqual(double[] d1, double[] d2) {
        boolean arraysEqual = d1.length == d2.length;
        for (int i = 0; i < d1.length; i++) {
            if (Double.isNaN(d1[i]) && Double.isNaN(d2[i]))
                continue;
            arraysEqual = arraysEqual && (d1[i] == d2[i]);
        }
        return arraysEqual;
    }

    public static boolean arraysEqual(ArrayList<String> arr1, ArrayList<String> arr2) {
        if (arr1.size() != arr2.size())
            return false;
        for (int i = 0; i < arr1.size(); i++)
            if (!arr1.get(i).equals(arr2.get(i)))
                return false;
        return true;
    }

    public static Activity getActivity(View view) {
        // Return the activity the view belongs to (useful for accessing resources or starting an activity)
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static void logBooleanArray(String tag, boolean[] arr) {
        // make up to desired number of bits
        char[] bitChars = new char[8];
        for (int i = 0; i < 8 - arr.length; i++)
            bitChars[i] = '0';
        for (int i = 8 - arr.length; i < 8; i++)
            bitChars[i] = (arr[i - (8 - arr.length)]) ? '1' : '0';
        Log.d(tag, String.valueOf(bitChars));
    }

    public static void logByteArray(String tag, byte[] arr) {
        logByteArray(tag, arr, 0, arr.length);
    }

    public static void logByteArray(String tag, byte[] arr, int start, int end) {
        String stringToLog = "";
        for (int i = start; i < end; i++) {
            stringToLog += String.format("",
                    i,
                    arr[i]
            );
        }
        Log.i(tag, stringToLog);
    }

    public static void logByteArray(byte[] arr, int start, int end) {
        logByteArray(TAG, arr, start, end);
    }

    public static void logArray(String tag, double[] arr) {
        String stringToLog = "";
        for (int i = 0; i < arr.length; i++) {
            stringToLog += String.format("",
                    i,
                    arr[i]
            );
        }
        Log.i(tag, stringToLog);
    }

    public static void markValidation(EditText editText, boolean isValid) {
        if (isValid)
            editText.getBackground().clearColorFilter();
        else
            editText.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Converts a string that uses "_" for subscript or "^" for superscript to a html friendly string
     * and sets it on the textView.
     *
     * @param textView the textView to convert the string notation for
     */
    public static void setSupSubScript(TextView textView) {
        String text = textView.getText().toString();
        if (!(text.contains("_") || text.contains("^")))
            return;
        else if (text.contains("_") && text.contains("^")) {
            Log.w("Utils", "Not intended to use on strings with both superscript and subscript.");
            return;
        } else {
            String htmlStr;
            if (text.contains("_")) {
                String[] textParts = text.split("_");
                htmlStr = String.format("%s<sub>%s</sub>", textParts[0], textParts[1]);
            } else if (text.contains("^")) {
                String[] textParts = text.split("\\^");
                htmlStr = String.format("%s<sup>%s</sup>", textParts[0], textParts[1]);
            } else
                htmlStr = "";

            textView.setText(Html.fromHtml(htmlStr));
        }
    }

    // LSB first
    public static boolean[] byteToBits(byte b) {
        return new boolean[]{
                (b & 0x01) != 0,
                (b & 0x02) != 0,
                (b & 0x04) != 0,
                (b & 0x08) != 0,
                (b & 0x10) != 0,
                (b & 0x20) != 0,
                (b & 0x40) != 0,
                (b & 0x80) != 0
        };
    }

    public class DummySeries extends Measurement {

        /**
         * Appends a new UC value with its time and updates the calculated values.
         *
         * @param newUCValue   the UC value
         * @param epochTimeMsL Time in units of milliseconds, stored in seconds
         */
        public void addUpdateUC(double newUCValue, long epochTimeMsL) {
            t[measurementsTotal] = (epochTimeMsL) / 1000.0;
            uC[measurementsTotal] = newUCValue;

            measurementsTotal += 1;

            this.updateCalculatedValues();
        }
    }
}
