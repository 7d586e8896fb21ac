package de.dorrevia.mtext.editor.ui;

/**
 * A checked exception that carries either a message or a wrapped cause.
 */
public class UIConfigurationException extends Exception
{

  public UIConfigurationException(String message)
    {
      super(message);
    }

  public UIConfigurationException(Throwable throwable)
    {
      super(throwable);
    }

}
