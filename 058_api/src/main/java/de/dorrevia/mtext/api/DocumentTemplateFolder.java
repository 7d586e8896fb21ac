package de.dorrevia.mtext.api;

/**
 * Interface for a document template folder that can be stored in other
 * template folders.
 */
public interface DocumentTemplateFolder extends DocumentTemplateRoot
{
  /**
   * Gets the folder name.
   */
  String getName();
  
  /**
   * Gets the folder description.
   */
  String getDescription();
  
  /**
   * Gets the icon file name that is used in the folder view.
   */
  String getIcon();
  
  /**
   * Gets the image file name that may be used when the folder is expanded.
   */
  String getImage();
}
