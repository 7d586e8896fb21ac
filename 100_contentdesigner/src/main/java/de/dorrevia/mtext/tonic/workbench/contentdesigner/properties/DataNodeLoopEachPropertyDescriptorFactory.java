/*
 * Data node property descriptor factory for loop-each properties whose structure-tree lookup
 * ignores the for-each of the start element.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectFilter;

public class DataNodeLoopEachPropertyDescriptorFactory extends DataNodePropertyDescriptorFactory
{
  public DataNodeLoopEachPropertyDescriptorFactory(DataNodeDialogObjectFilter filter, boolean replaceContent)
  {
    super(filter, replaceContent);
  }

  @Override
  protected boolean isIgnoreForEachOfStartElement()
  {
    return true;
  }
}
