/*
 * Holds the lower and upper bounds of a count sequence as two ints. Both are 0 until set.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import java.io.Serializable;

public class SequenceConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * These setters do not compare the two bounds with each other.
     */
    private int countSequenceFrom;
    private int countSequenceTo;

    public int getCountSequenceFrom() {
        return countSequenceFrom;
    }

    public void setCountSequenceFrom(int countSequenceFrom) {
        this.countSequenceFrom = countSequenceFrom;
    }

    public int getCountSequenceTo() {
        return countSequenceTo;
    }

    public void setCountSequenceTo(int countSequenceTo) {
        this.countSequenceTo = countSequenceTo;
    }

}
