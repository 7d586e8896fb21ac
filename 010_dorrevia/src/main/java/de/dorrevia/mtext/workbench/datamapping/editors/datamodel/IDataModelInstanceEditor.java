/*
 * Data model editor that also reports node instance changes and whether definitions may be added.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

public interface IDataModelInstanceEditor extends IDataModelEditor
{
   
   void nodeInstanceChanged(boolean added);
   
   boolean isAddingDefinitionEnabled();
}
