package de.dorrevia.mtext.tonic.data.script.model;

/**
 * A node of a condition tree that renders itself as JavaScript through toString. Simple and
 * complex implementations nest, and unwind removes single-child wrappers.
 */
public interface Condition {

    /**
     * Checks if this condition is simple which means containing only one operand, a comparison
     * operator and one another operand.
     *
     * @return <code>true</code> if this condition is simple otherwise <code>false</code>.
     */
    boolean isSimple();

    /**
     * Checks if this condition is valid or not. A valid condition is simple or complex and has
     * all operands set which are mandatory.
     *
     * @return <code>true</code> if all conditions are set otherwise <code>false</code>.
     */
    boolean isValid();

    /**
     * Gets the single condition (simple or complex) containing the condition information. This
     * resolves recursively the condition if inner condition has no operators and returns the
     * inner element.
     *
     * @return The simple or complex condition or <code>null</code> in case it is empty.
     */
    Condition unwind();
}
