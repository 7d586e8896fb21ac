package de.dorrevia.mtext.tonic.data.expression;

/**
 * Maps the properties of the {@link AbstractScriptable} class to script.
 */
class AbstractScriptableDescriptor extends ScriptableDescriptor<AbstractScriptable>
{

  public AbstractScriptableDescriptor()
  {
  }

  /**
   * Script-side name of the class. This descriptor declares no parent class and initProperties
   * adds nothing to mProperties.
   */
  @Override
  public String getClassName()
  {
    return "AbstractScriptable";
  }

  /**
   * Maps the properties to their implementation.
   */
  @SuppressWarnings("unused")
  protected void initProperties()
  {
  }

}
