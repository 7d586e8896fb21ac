package de.dorrevia.mtext.api;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * The Environment interface provides access to environment settings such as
 * separators, formats and the default locale.
 */
public interface Environment
{

  /**
   * Returns all available Environment properties associated with this environment instance.
   * @return The properties associated with this object
   * @throws MTextInstanceClosedException  if this instance was closed or the underlying session was logged out
   */
  Properties getProperties()
      throws MTextInstanceClosedException;
  
  /**
   * Gets the model name token. This is the character which follows model name
   * commands.
   * 
   * @throws MTextInstanceClosedException  if this instance was closed or the underlying session was logged out
   */
  char getModelNameToken()
    throws MTextInstanceClosedException;
  
  /**
   * Gets the decimal separator.
   * 
   * @return the decimal separator
   * @throws MTextInstanceClosedException  if this instance was closed or the underlying session was logged out
   */
  char getDecimalSeparator()
      throws MTextInstanceClosedException;

  /**
   * Gets the thousands separator.
   * 
   * @return the thousands separator
   * @throws MTextInstanceClosedException  if this instance was closed or the underlying session was logged out
   */
  char getThousandsSeparator()
      throws MTextInstanceClosedException;

  /**
   * Gets the protected blank character. This is the character that is used for
   * protected blanks in order to prevent the document processor from interpreting
   * blanks as white space.
   * 
   * @return the protected blank
   * @throws MTextInstanceClosedException  if this instance was closed or the underlying session was logged out
   */
  char getProtectedBlank()
      throws MTextInstanceClosedException;

  /**
   * Gets the tabulator character. This is the character used for different tabulator
   * columns.
   * 
   * @return the tabulator character
   * @throws MTextInstanceClosedException  if this instance was closed or the underlying session was logged out
   */
  char getTabulator()
      throws MTextInstanceClosedException;
  
  /**
   * Gets a reference to the date format used for generating date strings. The return
   * type is <code>java.text.DateFormat</code>, see the class documentation of
   * that type.
   * 
   * @throws MTextInstanceClosedException  if this instance was closed or the underlying session was logged out
   */
  DateFormat getDateFormat()
      throws MTextInstanceClosedException;
  
  /**
   * Gets a reference to the decimal format used for generating number strings. The return
   * type is <code>java.text.DecimalFormat</code>, see the class documentation of
   * that type.
   * 
   * @throws MTextInstanceClosedException  if this instance was closed or the underlying session was logged out
   */
  DecimalFormat getDecimalFormat()
      throws MTextInstanceClosedException;

  /**
   * Gets the default locale of M-Text for this session
   * @return The default locale
   * @throws MTextInstanceClosedException  if this instance was closed or the underlying session was logged out
   */
  Locale getDefaultLocale()
      throws MTextInstanceClosedException;
  
  /**
   * Gets if passwords are checked for digital signatures
   * 
   * @throws MTextInstanceClosedException  if this instance was closed or the underlying session was logged out
   */
  boolean isSignPasswordChecked()
      throws MTextInstanceClosedException;
}
