package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.script.DocumentScriptable;

/**
 * Maps the properties of the {@link DocumentScriptable} class to script.
 */
class DocumentScriptableDescriptor extends ScriptableDescriptor<DocumentScriptable>
{

  /**
   * Descriptor for DocumentScriptable. Its parent is AbstractScriptable, and initProperties
   * registers no entries.
   */
  public DocumentScriptableDescriptor()
  {
  }

  @Override
  public String getClassName()
  {
    // Script-side class name.
    return "DocumentScriptable";
  }

  @Override
  public Class<? extends Scriptable> getParentClass()
  {
    return AbstractScriptable.class;
  }

  /**
   * Maps the properties to their implementation.
   */
  @SuppressWarnings("unused")
  protected void initProperties()
  {
  }

}
