package de.dorrevia.mtext.api;

import java.util.Iterator;

/**
 * Interface to be used by the template folder and the root of the template hierarchy
 */
public interface DocumentTemplateRoot
{
  /**
   * Gets the name of the project this root item belongs to
   */
  String getProjectName();

  /**
   * Gets a string representation for this object.
   */
  String toString();

  /**
   *  Gets an iterator over all stored template folders
   */
  Iterator<DocumentTemplateFolder> getTemplateFolders();
  
  /**
   *  Gets an iterator over all stored document templates items
   */
  Iterator<DocumentTemplate> getTemplates();

  /**
   *  Gets an iterator over all stored data binding items
   */
  Iterator<DataBindingTemplate> getDataBindings();
}
