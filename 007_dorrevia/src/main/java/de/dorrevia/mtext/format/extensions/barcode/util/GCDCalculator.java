package de.dorrevia.mtext.format.extensions.barcode.util;

/**
 * Finds the greatest common divisor of real numbers up to a tolerance, for example the module
 * width that all bar positions of a barcode are multiples of.
 */
public class GCDCalculator
{
    private final double mTolerance;
    private double mResult = 0.0;

    /**
     * @param tolerance values and remainders below it count as zero
     */
    public GCDCalculator(double tolerance)
    {
        mTolerance = tolerance;
    }

    /**
     * Folds a value into the result; the sign is ignored and values below the tolerance carry no
     * information.
     */
    public void addInput(double value)
    {
        double v = Math.abs(value);
        if (v < mTolerance)
        {
            return;
        }
        mResult = mResult == 0.0 ? v : gcd(mResult, v);
    }

    /**
     * Returns the common divisor found so far, 0 if no value was added.
     */
    public double getResult()
    {
        return mResult;
    }

    private double gcd(double a, double b)
    {
        if (a < b)
        {
            double t = a;
            a = b;
            b = t;
        }
        while (b >= mTolerance)
        {
            double r = a % b;
            // a remainder just below b is a whole multiple as well
            if (b - r < mTolerance)
            {
                r = 0.0;
            }
            a = b;
            b = r;
        }
        return a;
    }
}
