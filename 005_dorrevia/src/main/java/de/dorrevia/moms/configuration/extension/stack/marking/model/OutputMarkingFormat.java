/*
 * A marking format that also carries output marking metadata, which toString appends after the
 * superclass's text.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.model;

import de.dorrevia.moms.documentprocessor.operation.outputmarking.OutputMarkingMetadata;

import java.io.Serializable;

public class OutputMarkingFormat extends MarkingFormat implements Serializable {
    public static final long serialVersionUID = 1;

    /**
     * Package-private, so other classes in this package can read and set it without the accessors.
     */
    OutputMarkingMetadata outputMarkingMetadata;
    
    
    public OutputMarkingMetadata getOutputMarkingMetadata() {
        return outputMarkingMetadata;
    }

    public void setOutputMarkingMetadata(OutputMarkingMetadata outputMarkingMetadata) {
        this.outputMarkingMetadata = outputMarkingMetadata;
    }

    
    @Override
    public String toString() {
        return getClass().getSimpleName() + super.toString() +
                ", outputMarkingMetadata" + ": " + outputMarkingMetadata;
    }
}
