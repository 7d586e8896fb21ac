package de.dorrevia.mtext.tonic.data.script.model;

/**
 * One side of a SimpleCondition. Its toString is what gets printed into the script.
 */
public interface Operand {

    /**
     * Gets the value of the operand.
     *
     * @return The value of the operand.
     */
    String getValue();

    /**
     * Gets the information if this operand is converted to lower case characters.
     *
     * @return <code>true</code> if this operand is lower case otherwise <code>false</code>.
     */
    boolean isLowerCase();
}
