/*
 * Thrown by OCL2ControlJob.documentEnded when the finished job has no real target; every
 * constructor passes straight to the base exception.
 */
package de.dorrevia.moms.client.ocl.converter;

public class NoTargetsControlJobException extends OCL2ControlJobException {
    private static final long serialVersionUID = 1L;
    
    public NoTargetsControlJobException(String message) {
        super(message);
    }

    public NoTargetsControlJobException(Throwable cause) {
        super(cause);
    }

    public NoTargetsControlJobException(String message, Throwable cause) {
        super(message, cause);
    }
}
