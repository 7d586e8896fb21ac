package de.dorrevia.mtext.api.databinding;

import de.dorrevia.mtext.api.MTextException;

import java.util.Collection;
import java.util.Iterator;

/**
 * The exception thrown if any of the relevant templates cannot be instantiated.
 */
public class TemplateInstantiationException extends MTextException
{
    /**
     * The reasons are handed unchanged to MTextException, as a collection or as an iterator.
     */
    public TemplateInstantiationException( String message, Collection reasons )
    {
        super( message, reasons );
    }

    public TemplateInstantiationException( String message, Iterator reasons )
    {
        super( message, reasons );
    }
}
