package de.dorrevia.fop.render;

import org.apache.fop.render.intermediate.IFException;

/**
 * A value that the output device doesn't support, e.g. a paper source or output tray name that
 * no mapping knows, or a font size out of the device's range.
 */
public class UnsupportedValueException extends IFException {

    private static final long serialVersionUID = 1L;

    public UnsupportedValueException(String message) {
        super(message, null);
    }
}
