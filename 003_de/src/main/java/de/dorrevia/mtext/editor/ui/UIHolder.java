package de.dorrevia.mtext.editor.ui;

/**
 * Provides a singleton of interface {@link UI} that can be accessed by all editor parts.
 */
public abstract class UIHolder
{
  private static UI INSTANCE = null;

  //===========================================================================================
  public static UI getInstance()
  {
    // Creation happens under the class lock, so concurrent first calls create only one SwingUI.
    synchronized (UIHolder.class)
    {
      if(INSTANCE==null)
        INSTANCE = new SwingUI();
      return INSTANCE;
    }
  }
  
  //===========================================================================================
  public void release()
  {
    // Clears the holder only when this object is the held instance. The next getInstance call then
    // creates a new one.
    synchronized (UIHolder.class)
    {
      if(INSTANCE==this)
        INSTANCE = null;
    }
  }
  
}
