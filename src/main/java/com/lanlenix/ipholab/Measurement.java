/*
 * Records a series of fixed-length device response frames into preallocated arrays and derives
 * per-sample values from them. Each frame passes through pushUpdate and add, where Stm32Answer
 * slices the bytes and Stm32Status turns them into a time in seconds and physical readings.
 * Accepted samples fill the raw arrays and, unless the series was loaded, a 17-byte slice per
 * sample goes to dumpBytes. updateCalculatedValues then fills the derivative arrays and every
 * registered expression result one position at a time, trailing the newest sample by one until
 * stopMeasurement computes the last. dump and load store and restore a series as a four-line
 * property string plus the raw byte slices, which are replayed through add.
 */
package com.lanlenix.ipholab;

import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class Measurement {
    private static final String TAG = "Measurement";
    private static final String UNSAVED_SERIES_NAME = "NEW";
    /**
     * Every device frame is exactly this long; parse ignores frames of any other length, and
     * parseDumpBytes rebuilds frames of this size.
     */
    private static final int bytesResponseLength = 30;
    private static final int maxMeasurementsLengthMinutes = 30;
    private static final int maxMeasurementsPerSecond = (int) (1.0 / Device.Constraints.Time.minResolution);
    /**
     * Time in seconds since the start time, including any counter-restart offset. The arrays below
     * hold the matching readings, their derivatives (duC, duT, duL) and currents, all indexed by
     * sample position.
     */
    public double[] t;
    public double[] uC;
    public double[] uT;
    public double[] uL;
    public double[] duC;
    public double[] duT;
    public double[] duL;
    public double[] iH;
    public double[] iL;
    /**
     * Raw sensor slices of accepted frames stored back to back, one bytesPerDumpedSample block per
     * sample index, so dump can save them and parseDumpBytes can rebuild frames.
     */
    public byte[] dumpBytes;

    /**
     * Distinct chart handlers taken from seriesMaps, rebuilt by each startMeasurement.
     */
    public ArrayList<ChartHandler> updatableCharts;

    /**
     * Number of accepted samples; the next accepted frame is written at this index.
     */
    public int measurementsTotal;
    public int measurementsTotalInFile;  // how much do we have when data is loaded
    /**
     * Number of positions whose derivatives and expression results are filled. While measuring it
     * stays one behind measurementsTotal, so the position being computed always has a following
     * sample.
     */
    public int calculatedTotal;
    /**
     * Fixed capacity of every per-sample array: samples per second at the finest time resolution,
     * times 60, times 30 minutes. add() refuses frames once measurementsTotal reaches it.
     */
    public int maxMeasurements = maxMeasurementsPerSecond * 60 * maxMeasurementsLengthMinutes;

    public boolean measurementInProgress = false;
    public boolean dataIsLoaded = false;
    /**
     * expressionsStrings, calcs and evalResults are parallel lists: index i of each belongs to the
     * same expression, and addExpression and removeExpression keep them aligned.
     */
    public ArrayList<String> expressionsStrings;
    public ArrayList<Calc> calcs;
    public ArrayList<double[]> evalResults;
    public ArrayList<Measurement2SeriesMap> seriesMaps;
    /**
     * boundTextViews, textViewsParts and textViewsExpressions are parallel lists with one entry
     * per binding; the same expression may be bound more than once.
     */
    public ArrayList<TextView> boundTextViews;
    public ArrayList<double[]> textViewsParts;
    public ArrayList<String> textViewsExpressions;
    /**
     * Array objects chosen by setupAxes. reset() and load() allocate new raw arrays, so a
     * raw-array reference taken before them still points at the replaced array.
     */
    public double[] xArrayReference;
    public double[] yArrayReference;

    public String seriesName;
    /**
     * Sum of the Stm32Answer field sizes, 4+3+2+2+2+2+2 = 17, which matches frame bytes 6 to 22
     * exactly.
     */
    private final int bytesPerDumpedSample;
    private Stm32Answer _lastAnswer;
    private Stm32Status _lastStatus;
    private double measurementResolution = Device.Constraints.Time.experimentResolution;
    /**
     * -1 means not yet known. Stm32Status takes the first accepted timestamp as the start, while
     * load restores the saved value so replayed times match those recorded.
     */
    private long measurementStartTime = -1;
    /**
     * Position flag passed to Calc.getDerivativeLive: -1 for position 0, 1 for the newest sample,
     * 0 in between.
     */
    private int edge;
    private byte[] _lastResponseBytes = new byte[bytesResponseLength];

    /**
     * bytesPerDumpedSample must be set before reset(), which sizes dumpBytes from it. It reads the
     * byte arrays of the freshly made Stm32Answer. The expression lists are created after reset(),
     * which does not touch them.
     */
    public Measurement(String seriesName, ArrayList<String> exprs) {
        _lastAnswer = new Stm32Answer();
        _lastStatus = new Stm32Status();
        bytesPerDumpedSample = _lastAnswer.adcTime.length + _lastAnswer.uC.length + _lastAnswer.uTemp.length + _lastAnswer.uLed.length + _lastAnswer.iHeater.length + _lastAnswer.iLed.length + _lastAnswer.iHeaterSet.length;
        reset();
        this.seriesName = seriesName;

        expressionsStrings = new ArrayList<>();
        calcs = new ArrayList<>();
        evalResults = new ArrayList<>();
        for (int i = 0; i < exprs.size(); i++) {
            addExpressions(exprs.get(i));
        }

        seriesMaps = new ArrayList<>();
        boundTextViews = new ArrayList<>();
        textViewsParts = new ArrayList<>();
        textViewsExpressions = new ArrayList<>();
    }

    public Measurement() {
        this(UNSAVED_SERIES_NAME, new ArrayList<String>());
    }

    public Measurement(String seriesName) {
        this(seriesName, new ArrayList<String>());
    }

    public Measurement(ArrayList<String> exprs) {
        this(UNSAVED_SERIES_NAME, exprs);
    }

    /**
     * load fills only the raw arrays, so calcAll is needed before derivatives or expression
     * results of a loaded series are read.
     */
    public Measurement(String seriesName, Database db) {
        this(seriesName);
        load(db, seriesName);
    }

    /**
     * Allocates fresh zeroed arrays instead of clearing the old ones, so array references handed
     * out earlier keep the old data. evalResults arrays are not reallocated here.
     */
    public void reset() {
        t = new double[maxMeasurements];
        uC = new double[maxMeasurements];
        uT = new double[maxMeasurements];
        uL = new double[maxMeasurements];
        duC = new double[maxMeasurements];
        duT = new double[maxMeasurements];
        duL = new double[maxMeasurements];
        iL = new double[maxMeasurements];
        iH = new double[maxMeasurements];

        dumpBytes = new byte[maxMeasurements * bytesPerDumpedSample];
        measurementsTotal = 0;
        calculatedTotal = 0;

        measurementInProgress = false;
        measurementStartTime = -1;
        dataIsLoaded = false;

        // A new series starts without the last time, interval and restart offset of the previous one.
        _lastStatus = new Stm32Status();
    }

    /**
     * Rejects null, duplicates and names in Calc.allowedVars, since raw variables are served
     * straight from getPart. Only composite expressions get a Calc and a full-capacity result
     * array. A Calc added after samples exist has no results until calcAll runs.
     */
    public Boolean addExpression(String s) {
        if ((s == null) || expressionsStrings.contains(s)) {
            return false;
        }

        if (Calc.allowedVars.contains(s)) {
            return false;
        }

        expressionsStrings.add(s);
        calcs.add(new Calc(s, this));
        evalResults.add(new double[maxMeasurements]);

        return true;
    }

    /**
     * Returns how many strings were accepted; for example, addExpressions("a", "a") returns 1
     * because the second is a duplicate.
     */
    public int addExpressions(String... args) {
        int nSuccess = 0;
        for (String s : args) {
            if (addExpression(s)) {
                nSuccess++;
            }
        }
        return nSuccess;
    }

    /**
     * Removes the entry at the same index from all three parallel lists. Text view bindings and
     * axis references to its result array are not touched.
     */
    public boolean removeExpression(String s) {
        if (!expressionsStrings.contains(s)) {
            return false;
        }
        int idx = expressionsStrings.indexOf(s);
        expressionsStrings.remove(idx);
        calcs.remove(idx);
        evalResults.remove(idx);
        return true;
    }

    public void mapChart(Measurement m, String exprX, String exprY, ChartHandler chart) {
        mapChart(new Measurement2SeriesMap(m, exprX, exprY, chart));
    }

    public void mapChart(Measurement m, ChartHandler chart) {
        mapChart(new Measurement2SeriesMap(m, chart));
    }

    /**
     * Maps are only collected here. startMeasurement derives updatableCharts from them, so a map
     * added during a measurement is missing from that list until the next start.
     */
    public void mapChart(Measurement2SeriesMap m2sm) {
        seriesMaps.add(m2sm);
    }

    /**
     * The result of addExpression is ignored, so a raw name or an expression already present still
     * binds. textViewsParts stores the array object from getPart, which is null if s is neither a
     * raw name nor an accepted expression. The unit label is set on the UI thread of the activity
     * that owns forUnits.
     */
    public void bindExpressionToTextView(final TextView tv, final TextView forUnits, final String s) {
        addExpression(s);
        boundTextViews.add(tv);
        textViewsParts.add(getPart(s));
        textViewsExpressions.add(s);
        Utils.getActivity(forUnits).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                forUnits.setText("");
                forUnits.setText(Calc.getUnit(s));
            }
        });
    }

    /**
     * Removes the first binding of s, and the expression itself stays registered. s must be bound:
     * otherwise indexOf gives -1 and ArrayList.remove(-1) throws IndexOutOfBoundsException.
     */
    public void unbindExpressionFromTextView(String s) {
        int idx = textViewsExpressions.indexOf(s);
        boundTextViews.remove(idx);
        textViewsParts.remove(idx);
        textViewsExpressions.remove(idx);
    }

    public void unbindAllTextViews() {
        boundTextViews.clear();
        textViewsParts.clear();
        textViewsExpressions.clear();
    }

    public void renameSeries(String newSeriesName) {
        seriesName = newSeriesName;
    }

    /**
     * Raw names are rejected by addExpressions but still resolve through getPart;
     * getLastCalculatedXY reads from the two arrays kept here.
     */
    public void setupAxes(String exprX, String exprY) {
        addExpressions(exprX, exprY);
        xArrayReference = getPart(exprX);
        yArrayReference = getPart(exprY);
    }

    /**
     * Recomputes every derived position from scratch, one position per call. With 3 samples the
     * edges run -1, 0, 1 for positions 0, 1, 2; with fewer than two samples nothing is computed.
     */
    public void calcAll() {
        calculatedTotal = 0;
        for (int i = 0; i < measurementsTotal; i++) {
            updateCalculatedValues();
        }
    }

    /**
     * Clears the counts and the start time but keeps the arrays and _lastStatus. New samples
     * overwrite old positions, and the previous last timestamp still catches repeats.
     */
    public void startMeasurement() {
        measurementStartTime = -1;
        measurementInProgress = true;
        measurementsTotal = 0;
        calculatedTotal = 0;
        getUpdatableCharts();
    }

    private void getUpdatableCharts() {
        updatableCharts = new ArrayList<>();
        for (Measurement2SeriesMap m : seriesMaps) {
            // contains uses equals, so a chart shared by several maps is listed once.
            if (!updatableCharts.contains(m.chartHandler)) {
                updatableCharts.add(m.chartHandler);
            }
        }
    }

    public void stopMeasurement() {
        // During a measurement the newest sample is never computed. This call fills it with edge
        // 1, making calculatedTotal equal measurementsTotal; with fewer than two samples it does
        // nothing.
        updateCalculatedValues();  // do a last counting
        measurementInProgress = false;
        measurementStartTime = -1;
        // Fresh parser and status objects drop the counter-restart offset and the last timestamp
        // before the next run.
        _lastAnswer = new Stm32Answer();
        _lastStatus = new Stm32Status();
    }

    public void updateBoundCharts() {
        // Each map plots on its own, so a chart shared by several maps is asked once per map.
        for (Measurement2SeriesMap m : seriesMaps) {
            m.plotNewPoints();
        }
    }

    /**
     * Raw names are resolved first, then registered expressions, and any other string gives null.
     * The array object itself is returned, so later writes show through.
     */
    public double[] getPart(String part) {
        switch (part) {
            case "uC":
                return uC;
            case "uT":
                return uT;
            case "uL":
                return uL;
            case "duC":
                return duC;
            case "duT":
                return duT;
            case "duL":
                return duL;
            case "iH":
                return iH;
            case "iL":
                return iL;
            case "t":
                return t;
        }
        int idx = expressionsStrings.indexOf(part);
        if (idx == -1) {
            return null;
        }
        return evalResults.get(idx);
    }

    /**
     * Frames with a nonzero device error code, or a timestamp equal to the previous one, or
     * arriving when the arrays are full, are dropped and return false; measurementsTotal advances
     * only on success. The CRC result from parse() is not looked at here. Only raw arrays are
     * filled.
     */
    public boolean add(byte[] b) {
        _lastResponseBytes = b;
        if (measurementsTotal == maxMeasurements) {
            return false;
        }

        _lastAnswer.parse(b);
        if (!_lastAnswer.noErr) {
            Utils.logBooleanArray(TAG, Utils.byteToBits(_lastAnswer.errCode));
            Log.d(TAG, UsbProtocol.getErrorType(_lastAnswer.errCode));
            return false;
        }
        if (!dataIsLoaded) {  // loaded data is not dumped again
            // The slice is copied before the status check. A frame dropped by Stm32Status still
            // leaves its bytes in that slot until the next accepted frame at the same index
            // overwrites them.
            System.arraycopy(b, 6, dumpBytes, measurementsTotal * bytesPerDumpedSample, bytesPerDumpedSample);
        }

        _lastStatus.calculate(_lastAnswer);
        if (!_lastStatus.noErr) {
            Log.d(TAG, "_lastStatus: error");
            return false;
        }

        t[measurementsTotal] = _lastStatus.t;
        uC[measurementsTotal] = _lastStatus.capacitorVoltage;
        uT[measurementsTotal] = _lastStatus.tempVoltage;
        uL[measurementsTotal] = _lastStatus.ledVoltage;
        iL[measurementsTotal] = _lastStatus.ledCurrent;
        iH[measurementsTotal] = _lastStatus.heaterCurrent;

        measurementsTotal++;
        return true;
    }

    /**
     * Overwrites frame bytes 15 and 16, the iLed field, with the encoding of ledCurrent before the
     * frame is added. The stored current and the dumped bytes then carry the given value, and the
     * caller's array is changed.
     */
    public void pushUpdate(byte[] b, double ledCurrent) {
        byte[] t = Converter.getLedCurrentBytes(ledCurrent);
        b[15] = t[0];
        b[16] = t[1];
        pushUpdate(b);
    }

    /**
     * Only accepted frames trigger a derived-value step, so a rejected frame leaves
     * calculatedTotal unchanged.
     */
    public void pushUpdate(byte[] b) {
        boolean res = add(b);
        if (res) {
            updateCalculatedValues();
        } else {
            Log.d(TAG, "not adding bytes");
        }
    }

    /**
     * Computes exactly one position, calculatedTotal. Live trace: the first sample returns early;
     * the second computes position 0 with edge -1; the third computes position 1 with edge 0,
     * since 1 < 3 - 1. The newest sample gets edge 1 only when calculatedTotal reaches
     * measurementsTotal - 1, as in stopMeasurement or the last step of calcAll.
     */
    protected void updateCalculatedValues() {
        if (measurementsTotal < 2) {
            return;
        }
        // Keeps a call from writing past the samples, for example a second stopMeasurement.
        if (calculatedTotal == measurementsTotal) {
            Log.w(TAG, "updateCalculatedValues: calculatedTotal = measurementsTotal, but call arrived!");
            return;
        }
        if (calculatedTotal == 0) {
            edge = -1;
        } else {
            if (calculatedTotal < measurementsTotal - 1) {
                edge = 0;
            } else {
                edge = 1;
            }
        }
        duC[calculatedTotal] = Calc.getDerivativeLive(uC, t, calculatedTotal, edge);
        duT[calculatedTotal] = Calc.getDerivativeLive(uT, t, calculatedTotal, edge);
        duL[calculatedTotal] = Calc.getDerivativeLive(uL, t, calculatedTotal, edge);
        // Expression results are evaluated after the derivatives of the same position, which
        // expressions such as those using duC read.
        for (int i = 0; i < calcs.size(); i++) {
            double calculatedValue = calcs.get(i).evalAtPos(calculatedTotal);
            evalResults.get(i)[calculatedTotal] = calculatedValue;
        }
        calculatedTotal++;
    }

    public double[] getXarray() {
        return xArrayReference;
    }

    public double[] getYarray() {
        return yArrayReference;
    }

    /**
     * Returns NaN when no position is computed yet or part is null; otherwise returns the value at
     * the last computed position.
     */
    public double getLastCalculatedPartValue(double[] part) {
        if ((calculatedTotal == 0) || (part == null)) {
            return Double.NaN;
        }
        return part[calculatedTotal - 1];
    }

    /**
     * Returns null for a loaded series, before any position is computed, once every sample is
     * computed (after stopMeasurement), or without axes. Otherwise returns the axis values at the
     * last computed position, one behind the newest sample.
     */
    public double[] getLastCalculatedXY() {
        if (dataIsLoaded) {
            return null;
        }
        if (calculatedTotal == 0) {
            return null;
        }
        if (calculatedTotal >= measurementsTotal) {
            Log.w(TAG, "getLastCalculatedXY: calculatedTotal>measurementsTotal");
            return null;
        }
        if ((xArrayReference == null) || (yArrayReference == null)) {
            return null;
        }
        return new double[]{xArrayReference[calculatedTotal - 1], yArrayReference[calculatedTotal - 1]};
    }

    /**
     * Returns duC, duT and duL at the last computed position, or null before the first one.
     */
    public double[] getLastCalculatedDerivatives() {
        if (calculatedTotal == 0) {
            return null;
        }
        return new double[]{duC[(calculatedTotal - 1)], duT[(calculatedTotal - 1)], duL[(calculatedTotal - 1)]};
    }

    /**
     * Keys are built from seriesName, so a series named S uses S_props and S_data. Only
     * measurementsTotal times 17 bytes are saved, not the whole buffer; for example, 100 samples
     * write 1700 bytes.
     */
    public void dump(Database db) {
        String propsKey = String.format("%s_props", seriesName);
        String dataKey = String.format("%s_data", seriesName);
        db.addMeasurementsTitles(seriesName);
        db.save(propsKey, props2str());
        db.saveAsBytes(dataKey, Arrays.copyOf(dumpBytes, measurementsTotal * bytesPerDumpedSample));  // save amount measured
    }

    public void dump(Database db, String newSeriesName) {
        // Renaming first makes the keys use the new name.
        renameSeries(newSeriesName);
        dump(db);
    }

    /**
     * Four newline-separated fields in the order loadPropsFromStr reads them: name, resolution,
     * sample count, start time. A name containing a newline would shift the fields.
     */
    private String props2str() {
        return String.format("%s\n%s\n%d\n%d", seriesName, Double.valueOf(measurementResolution).toString(), measurementsTotal, measurementStartTime);
    }

    /**
     * reset() clears dataIsLoaded and the start time, so dataIsLoaded is set after it to keep add
     * from copying into dumpBytes. Properties are read before the data because they supply the
     * frame count and the start time used for t.
     */
    public void load(Database db, String loadSeriesName) {
        reset();
        dataIsLoaded = true;
        measurementsTotalInFile = 0;
        String propsKey = String.format("%s_props", loadSeriesName);
        String dataKey = String.format("%s_data", loadSeriesName);
        loadPropsFromStr(db.load(propsKey));
        parseDumpBytes(db.readAsBytes(dataKey));
    }

    private void loadPropsFromStr(String propString) {
        String[] parts = propString.split("\n");
        renameSeries(parts[0]);
        measurementResolution = Double.parseDouble(parts[1]);
        measurementsTotalInFile = Integer.parseInt(parts[2]);
        measurementStartTime = Long.parseLong(parts[3]);
    }

    /**
     * Rebuilds a 30-byte frame per sample with the saved slice at offset 6, where parse reads it.
     * The other bytes stay zero, so errCode is 0 and the frame passes the error check. The same
     * buffer is reused for each sample. measurementsTotal ends below measurementsTotalInFile if
     * add drops a frame.
     */
    private void parseDumpBytes(byte[] dumpBytes) {
        byte[] dummy = new byte[bytesResponseLength];
        for (int i = 0; i < measurementsTotalInFile; i++) {
            System.arraycopy(dumpBytes, i * bytesPerDumpedSample, dummy, 6, bytesPerDumpedSample);
            add(dummy);
        }
    }

    public String exportToDelimitedFile(String sep, ArrayList<String> expr) {  // todo: finish
        String forReturn = "";
        ArrayList<double[]> r = new ArrayList<>();
        for (String e : expr) {
            r.add(getPart(e));
        }
        for (int i = 0; i < measurementsTotal; i++) {
            for (double[] arr : r) {
            }
        }
        return forReturn;
    }

    /**
     * Returns the live status object, which the next add() changes and stopMeasurement or reset()
     * replaces.
     */
    public Stm32Status getLastStatus() {
        return _lastStatus;
    }

    /**
     * Self-checks that log and return a pass flag instead of throwing.
     */
    public static class UnitTests {
        private static boolean T_constructor() {
            ArrayList<String> e = new ArrayList<>();
            e.add("3*sin(30*t)");
            Measurement m = new Measurement("testSeries", e);
            m.setupAxes("t", "3*sin(30*t)");

            boolean tRes = true;
            tRes = tRes && (m.expressionsStrings.size() == 1);  // raw "t" is served by getPart, not stored
            tRes = tRes && (m.expressionsStrings.indexOf("t") == -1);
            tRes = tRes && (m.expressionsStrings.indexOf("3*sin(30*t)") > -1);

            return tRes;
        }

        /**
         * Pushes 50 zero-filled frames 10 ms apart. The first push must give no point, since only
         * one sample exists, and every later push a point within 4 ms whose y equals 3*sin(30*x).
         */
        private static boolean T_timingTest() {
            ArrayList<String> e = new ArrayList<>();
            e.add("3*sin(30*t)");
            Measurement m = new Measurement("testSeries", e);
            m.setupAxes("t", "3*sin(30*t)");
            m.startMeasurement();

            byte[] dummyBytes = new byte[bytesResponseLength];
            boolean res = true;
            Log.d(TAG, "T_timingTest: " + ((res) ? ("true") : ("false")));
            for (int i = 0; i < 50; i++) {
                try {
                    Thread.sleep(10);
                    long t1 = System.currentTimeMillis();
                    m.pushUpdate(dummyBytes);
                    double[] tMeasured = m.getLastCalculatedXY();
                    if (tMeasured == null) {
                        if (i > 0) {
                            Log.d(TAG, "T_timingTest: fail type 1");
                            res = false;
                        }
                    } else {
                        if (i == 0) {
                            Log.d(TAG, "T_timingTest: fail type 2");
                            res = false;
                        }
                        double tx = tMeasured[0];
                        double ty = tMeasured[1];
                        long t2 = System.currentTimeMillis();
                        res = res && ((t2 - t1) <= 4);
                        res = res && Utils.closeEnough(ty, 3 * Math.sin(30 * tx));
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }

            m.stopMeasurement();

            Log.d(TAG, "T_timingTest: " + ((res) ? ("true") : ("false")));
            return res;
        }

        /**
         * The point and the derivatives come from the same position, so both must be null
         * together. The axis values must equal the formulas recomputed from the raw arrays at
         * calculatedTotal - 1.
         */
        private static boolean T_complexFunctions() {
            byte[] dummyBytes = new byte[bytesResponseLength];
            Measurement m = new Measurement("testSeries2");
            m.setupAxes("3*sin(30*t)+uC*duC-exp(0.1*t+2*iL)", "2*cos(20*t)+uL*duT-exp(0.1*t+2*iH)");
            m.startMeasurement();

            boolean res = true;
            Log.d(TAG, "T_complexFunctions: " + String.valueOf(true));
            for (int i = 0; i < 50; i++) {
                try {
                    Thread.sleep(10);
                    m.pushUpdate(dummyBytes);
                    double[] tMeasured = m.getLastCalculatedXY();
                    double[] tCalculatedDerivatives = m.getLastCalculatedDerivatives();
                    res = res && ((tMeasured == null) == (tCalculatedDerivatives == null));
                    if (tMeasured != null) {
                        double cU = m.uC[m.calculatedTotal - 1];
                        double tU = m.uT[m.calculatedTotal - 1];
                        double lU = m.uL[m.calculatedTotal - 1];
                        double lI = m.iL[m.calculatedTotal - 1];
                        double hI = m.iH[m.calculatedTotal - 1];
                        double t = m.t[m.calculatedTotal - 1];

                        double ttx = tMeasured[0];
                        double tty = tMeasured[1];

                        double calculatedTX = 3 * Math.sin(30 * t) + cU * tCalculatedDerivatives[0] - Math.exp(0.1 * t + 2 * lI);
                        double calculatedTY = 2 * Math.cos(20 * t) + lU * tCalculatedDerivatives[1] - Math.exp(0.1 * t + 2 * hI);
                        res = res && Utils.closeEnough(ttx, calculatedTX);
                        res = res && Utils.closeEnough(tty, calculatedTY);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            m.stopMeasurement();

            Log.d(TAG, "T_complexFunctions: " + String.valueOf(res));
            return res;
        }

        private static boolean T_derivative() {
            Utils.DummySeries d = new Utils().new DummySeries();
            d.setupAxes("duC", "uC");

            long[] dummyTs = {10L, 20L, 30L, 40L};
            double[] dummyUs = {0.1, 0.4, 0.9, 1.6};
            // expected derivative: 60

            for (int i = 0; i < dummyTs.length; i++) {
                d.addUpdateUC(dummyUs[i], dummyTs[i]);
            }
            double[] tCalculatedDerivatives = d.getLastCalculatedDerivatives();
            double[] actualPoint = d.getLastCalculatedXY();

            Log.d(TAG, "T_derivative: " + tCalculatedDerivatives[0] + " " + actualPoint[0]);

            boolean res = true;
            boolean tempRes;

            // Both checks on the last duC use a tolerance of 1.0: one against the X axis value and
            // one against 60.
            tempRes = Utils.closeEnough(tCalculatedDerivatives[0], actualPoint[0], 1.0);
            res = res && tempRes;
            Log.d(TAG, "T_derivative: " + tempRes);

            res = res && Utils.closeEnough(tCalculatedDerivatives[0], 60.0, 1.0);
            Log.d(TAG, "T_derivative: " + res);

            return res;
        }

        /**
         * && short-circuits, so a failure in T_constructor skips T_derivative.
         */
        public static boolean runAllUnitTests() {
            boolean ok = true;
            ok = ok && T_constructor();
            ok = ok && T_derivative();
            return ok;
        }
    }

    /**
     * Frame layout read by parse: byte 2 command code, 3 command number, 6 to 22 the measured
     * fields, 25 error code, 26 to 29 CRC. All fields keep the values of the last frame parsed.
     */
    public class Stm32Answer {
        private static final String TAG = "Stm32Answer";
        private boolean incomingCrcErr;
        private byte cmdCode;
        private byte cmdNr;
        private byte errCode;
        private byte[] uTemp = new byte[2];
        private byte[] uLed = new byte[2];
        private byte[] uC = new byte[3];
        private byte[] iHeaterSet = new byte[2];
        private byte[] iHeater = new byte[2];
        private byte[] iLed = new byte[2];
        private byte[] adcTime = new byte[4];
        private byte[] crc32 = new byte[4];
        private boolean noErr = true;

        Stm32Answer() {
        }

        /**
         * Copies all but the last four bytes, lets UsbProtocol.addCrc32 fill the copy from that
         * offset, then compares the four trailing bytes; any mismatch makes the result false.
         */
        public boolean validate(byte[] b) {
            int lenTotal = b.length;
            int lenCrc32 = lenTotal - 4;

            byte[] temp = new byte[lenTotal];
            for (int i = 0; i < lenCrc32; i++) {
                temp[i] = b[i];
            }
            UsbProtocol.addCrc32(temp, lenCrc32);

            boolean res = true;
            for (int i = lenCrc32; i < lenTotal; i++) {
                res = res && ((b[i] == temp[i]));
            }
            return res;
        }

        public void parse(byte[] b, boolean verbose) {
            int packetLength = bytesResponseLength;
            // A frame of another length returns at once, leaving every field, noErr included, from
            // the previous frame.
            if (b.length != packetLength) {
                if (verbose) {
                    Log.w(TAG, String.format("parse: buffer length != .", packetLength));
                }
                return;
            }

            cmdCode = b[2];
            cmdNr = b[3];

            uTemp[0] = b[6];
            uTemp[1] = b[7];
            uLed[0] = b[8];
            uLed[1] = b[9];
            uC[0] = b[10];
            uC[1] = b[11];
            uC[2] = b[12];
            iHeaterSet[0] = b[13];
            iHeaterSet[1] = b[14];
            iLed[0] = b[15];
            iLed[1] = b[16];
            iHeater[0] = b[17];
            iHeater[1] = b[18];
            adcTime[0] = b[19];
            adcTime[1] = b[20];
            adcTime[2] = b[21];
            adcTime[3] = b[22];

            errCode = b[25];
            if (errCode == 0) {
                noErr = true;
            } else {
                if (verbose) {
                    Log.w(TAG, String.format("parse: err = %02X", errCode & 0xFF));
                }
                noErr = false;
            }

            crc32[0] = b[26];
            crc32[1] = b[27];
            crc32[2] = b[28];
            crc32[3] = b[29];
            boolean valid = validate(b);
            if (valid) {
                incomingCrcErr = false;
            } else {
                if (verbose) {
                    Log.w(TAG, String.format("parse: crc32 err"));
                }
                incomingCrcErr = true;
            }
        }

        public void parse(byte[] b) {
            parse(b, false);
        }
    }

    /**
     * Converts a parsed frame into seconds and physical readings. It keeps the last timestamp and
     * interval between calls to detect repeats and counter restarts.
     */
    public class Stm32Status {
        public long counterResetTime = 0;
        public long timestamp;
        public double t;
        public double capacitorVoltage;
        public double ledVoltage;
        public double tempVoltage;
        public double heaterCurrent;
        public double ledCurrent;
        private long newTimeStamp;
        private long lastTimeStamp = 0;
        private long lastTimeInterval = 0;
        private boolean noErr;

        Stm32Status() {
        }

        public void calculate(Stm32Answer a) {
            noErr = true;

            newTimeStamp = Converter.getAdcTimeMillis(a.adcTime);
            // lastTimeStamp starts at 0, so a first frame whose time converts to 0 counts as a
            // repeat and is dropped.
            if (newTimeStamp == lastTimeStamp) {
                Log.d(TAG, String.format("??? got same incoming timestamp %d", timestamp));
                noErr = false;
            }
            if (!noErr) {
                return;
            }
            timestamp = newTimeStamp;
            // A smaller time than before means the device counter restarted, and the offset
            // assumes one normal interval passed. For example, last 5000, interval 10 and new 3
            // add 5007 to counterResetTime, so t continues from 5010 minus the start time, and a
            // later restart adds to it again.
            if (timestamp < lastTimeStamp) {
                Log.d(TAG, String.format("got counter reset: was %d (with increase %d), became %d", lastTimeStamp, lastTimeInterval, timestamp));
                counterResetTime += lastTimeStamp + lastTimeInterval - timestamp;
                Log.d(TAG, String.format("estimated counter reset time %d", counterResetTime));
            }
            // Example: start 1000, timestamp 1250 and no restart offset give t = 0.25 s.
            if (measurementStartTime == -1) {
                measurementStartTime = timestamp;
            }
            t = (timestamp - measurementStartTime + counterResetTime) / 1000.0;

            capacitorVoltage = Converter.getCapacitorVoltage(a.uC);
            ledVoltage = Converter.getLedVoltage(a.uLed);
            tempVoltage = Converter.getTemperatureVoltage(a.uTemp);
            heaterCurrent = Calc.roundToDigits(Converter.getMeasuredHeaterCurrentMilliAmps(a.iHeater), -1);
            ledCurrent = Converter.getLedCurrentMilliAmps(a.iLed);

            // The first frame leaves the interval at 0. For example, 1000 then 1010 sets it to 10,
            // the interval a later restart assumes.
            if (lastTimeStamp != 0) {
                lastTimeInterval = timestamp - lastTimeStamp;
            }
            lastTimeStamp = timestamp;
        }
    }
}
