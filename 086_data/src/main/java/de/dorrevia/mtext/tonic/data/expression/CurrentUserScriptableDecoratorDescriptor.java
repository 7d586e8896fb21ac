package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.script.CurrentUserScriptableDecorator;
import de.dorrevia.mtext.tonic.data.script.DataNode;

/**
 * Maps the properties of the {@link CurrentUserScriptableDecorator} class to script.
 */
class CurrentUserScriptableDecoratorDescriptor extends ScriptableDescriptor<CurrentUserScriptableDecorator>
{

  /**
   * Descriptor for CurrentUserScriptableDecorator. Its declared parent is DataNode, and
   * initProperties adds no entries of its own.
   */
  public CurrentUserScriptableDecoratorDescriptor()
  {
  }

  @Override
  public String getClassName()
  {
    return "CurrentUserScriptableDecorator";
  }

  @Override
  public Class<? extends Scriptable> getParentClass()
  {
    // DataNode is named as the parent class rather than AbstractScriptable.
    return DataNode.class;
  }

  /**
   * Maps the properties to their implementation.
   */
  @SuppressWarnings("unused")
  protected void initProperties()
  {
  }

}
