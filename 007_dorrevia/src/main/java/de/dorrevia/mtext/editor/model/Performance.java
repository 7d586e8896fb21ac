/*
 * Collects wall-clock timing statistics in milliseconds under a "class#method" key, in a static
 * map that all callers share. enterMethod creates or reuses the entry for the key and stamps the
 * start time. leaveMethod adds the elapsed time to that entry's count, sum, minimum and maximum.
 * report prints two lines per key.
 */
package de.dorrevia.mtext.editor.model;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Performance
{
    private static final HashMap PERF_DATA = new HashMap();

    static final class PerfData
    {
        /**
         * Only one start time is kept per key, so a nested enterMethod for the same key replaces
         * the outer start.
         */
        private long mStartTime;
        private long mMinValue = Long.MAX_VALUE;
        private long mMaxValue = Long.MIN_VALUE;
        private double mSum;
        private long mCount;

        void start(long startTime) { mStartTime = startTime; }
        void end(long endTime)
        {
            long time = endTime - mStartTime;
            mCount++;
            mSum += time;
            if (time < mMinValue) mMinValue = time;
            if (time > mMaxValue) mMaxValue = time;
        }
    }

    private Performance()
    {
        // hidden, only this class
    }

    private static String signature(Class clazz, String name)
    {
        StringBuffer result = new StringBuffer(clazz.getName());
        result.append('#');
        result.append(name);
        return result.toString();
    }

    public static void enterMethod(Class clazz, String name)
    {
        String signature = signature(clazz, name);
        PerfData data = (PerfData) PERF_DATA.get(signature);
        if (data == null)
        {
            data = new PerfData();
            PERF_DATA.put(signature, data);
        }
        data.start(System.currentTimeMillis());
    }

    public static void leaveMethod(Class clazz, String name)
    {
        long now = System.currentTimeMillis();
        String signature = signature(clazz, name);
        PerfData data = (PerfData) PERF_DATA.get(signature);
        // A leaveMethod without an earlier enterMethod for the key is ignored.
        if (data != null)
        {
            data.end(now);
        }
    }

    public static void report(PrintStream dest)
    {
        Iterator it = PERF_DATA.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            String signature = (String) entry.getKey();
            PerfData data = (PerfData) entry.getValue();

            dest.println("= " + signature);
            // A key that was entered but never left has a count of 0, so avg prints as NaN and the
            // minimum and maximum print as the Long extremes.
            double avg = data.mSum / data.mCount;
            dest.println("=" + data.mCount + " ~" + avg + " >" + data.mMinValue + " <" + data.mMaxValue);
        }
    }
}
