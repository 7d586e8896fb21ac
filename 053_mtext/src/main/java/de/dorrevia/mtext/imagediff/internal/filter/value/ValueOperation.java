package de.dorrevia.mtext.imagediff.internal.filter.value;

import de.dorrevia.mtext.imagediff.internal.ByteMatrix;

import java.util.function.IntBinaryOperator;
import java.util.function.IntUnaryOperator;

/**
 * Groups several methods used to build byte matrix filters.
 *
 * @exclude
 */
public class ValueOperation {

    private ValueOperation() {
    }

    /**
     * For inputs 0..255 the result stays in 0..255, so 0 and 255 swap.
     */
    final public static IntUnaryOperator INVERT = i -> 255 - i;

    final public static IntBinaryOperator DIFFERENCE_ABS = (a, b) -> Math.abs(a - b);

    /**
     * Equal values give 255 and the largest difference gives 0.
     */
    final public static IntBinaryOperator DIFFERENCE_ABS_INVERSE = (a, b) -> 255 - Math.abs(a - b);

    /**
     * Equal values map to 128, so the sign of the difference survives. The raw range is -127..383,
     * and the clamp in the apply methods cuts it: a=10, b=200 gives -62, stored as 0.
     */
    final public static IntBinaryOperator DIFFERENCE_OFFSET = (a, b) -> 128 + a - b;

    /**
     * Applies an unary value operation to each value of a byte matrix.
     * The operation uses the <em>result</em> byte matrix dimension and stores the result to it.
     * Values outside of the source matrix are treated as 0; results are clamped to 0..255.
     *
     * @param result The result byte matrix using the dimension of the -- comparison of -- all other byte matrices.
     * @param a   The image containing the values for at least the previous dimension.
     * @param operation  The operating modifying the values.
     */
    public static void unary(ByteMatrix result, ByteMatrix a, IntUnaryOperator operation) {
        for (int y = 0; y < result.mHeight; y++) {
            for (int x = 0; x < result.mWidth; x++) {
                // The source may be smaller than the result. Cells outside it read as 0, so INVERT
                // turns them into 255.
                final int valueA = x < a.mWidth && y < a.mHeight ? a.get(x, y) : 0;

                final int resultValue = Math.max(0, Math.min(255, operation.applyAsInt(valueA)));
                result.set(x, y, resultValue);
            }
        }
    }

    /**
     * Applies a binary value operation to each value of two byte matrices.
     * The operation uses the <em>result</em> byte matrix dimension and stores the result to it.
     *
     * @param result The result byte matrix using the dimension of the -- comparison of -- all other byte matrices.
     * @param a   The image containing the first part to operate on at least the previous dimension.
     * @param b   The image containing the second part to operate on at least the previous dimension.
     * @param operation  The operating modifying the values.
     */
    public static void binary(ByteMatrix result, ByteMatrix a, ByteMatrix b,
                              IntBinaryOperator operation) {
        for (int y = 0; y < result.mHeight; y++) {
            for (int x = 0; x < result.mWidth; x++) {
                final int valueA = x < a.mWidth && y < a.mHeight ? a.get(x, y) : 0;
                final int valueB = x < b.mWidth && y < b.mHeight ? b.get(x, y) : 0;

                // The clamp is required because operations may leave 0..255, such as
                // DIFFERENCE_OFFSET. Values are clamped, not wrapped, so 300 becomes 255.
                final int resultValue = Math.max(0, Math.min(255, operation.applyAsInt(valueA, valueB)));
                result.set(x, y, resultValue);
            }
        }
    }

    /**
     * Applies a ternary value operation to each value of three byte matrices.
     * The operation uses the <em>result</em> byte matrix dimension and stores the result to it.
     *
     * @param result The result byte matrix using the dimension of the -- comparison of -- all other byte matrices.
     * @param a   The image containing the first part to operate on at least the previous dimension.
     * @param b   The image containing the second part to operate on at least the previous dimension.
     * @param c   The image containing the third part to operate on at least the previous dimension.
     * @param operation  The operating modifying the values.
     */
    public static void ternary(ByteMatrix result, ByteMatrix a, ByteMatrix b, ByteMatrix c,
                               IntTernaryOperator operation) {
        for (int y = 0; y < result.mHeight; y++) {
            for (int x = 0; x < result.mWidth; x++) {
                final int valueA = x < a.mWidth && y < a.mHeight ? a.get(x, y) : 0;
                final int valueB = x < b.mWidth && y < b.mHeight ? b.get(x, y) : 0;
                final int valueC = x < c.mWidth && y < c.mHeight ? c.get(x, y) : 0;

                // Each source is bounds-checked on its own, so sources of different sizes can be
                // mixed. The values are passed in a, b, c order.
                final int resultValue = Math.max(0, Math.min(255, operation.applyAsInt(valueA, valueB, valueC)));
                result.set(x, y, resultValue);
            }
        }
    }

    /**
     * Represents a function that accepts three int-valued arguments and produces an int-valued result.
     * This is the three-arity primitive type specialization of Function.
     */
    @FunctionalInterface
    public interface IntTernaryOperator {

        /**
         * The first argument receives the value from matrix a, the second from b and the third
         * from c.
         */
        int applyAsInt(int value, int a, int b);
    }
}
