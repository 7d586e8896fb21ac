package de.dorrevia.mtext.editor.device;

import java.util.Locale;

/**
 * Represents a date field. The value is stored and accessed with a specified
 * date format.
 */
public interface IDateField extends IEditField
{
    /**
     * The default date format.
     */
    String DEFAULT_DATE_FORMAT = "dd.MM.yy";
    
    /**
     * Changes the date and time format to use with this date field.
     * 
     * @param dateFormat The date/time format in specific to
     * <code>java.text.SimpleDateFormat</code> class
     * 
     * @throws IllegalArgumentException If the given format is invalid.
     */
    void setDateFormat(String dateFormat) throws IllegalArgumentException;
    
    /**
     * Returns the date format used by the date field.
     * 
     * @return The date/time format
     * 
     * @see #DEFAULT_DATE_FORMAT
     */
    String getDateFormat();
    
    /**
     * Returns the error message set for this date field.
     * 
     * @return The invalid value message
     */
    String getInvalidValueMessage();
    
    /**
     * Sets the error message for this date field.
     * 
     * @param message A message to be displayed to the user if he enters an
     * invalid value.
     * 
     * @param locale Locale of the specified message.
     */
    void setInvalidValueMessage(String message, Locale locale);
}
