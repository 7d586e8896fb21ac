/*
 * Checked exception for failures while converting OCL commands into a control job, carrying a
 * message, a cause, or both.
 */
package de.dorrevia.moms.client.ocl.converter;

public class OCL2ControlJobException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public OCL2ControlJobException(String message) {
        super(message);
    }

    public OCL2ControlJobException(Throwable cause) {
        super(cause);
    }

    public OCL2ControlJobException(String message, Throwable cause) {
        super(message, cause);
    }
}
