/*
 * Single-method contract: implementers provide prepareValues().
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

public interface ListItemsValuesDialog
{
  void prepareValues();
}
