package de.dorrevia.mtext.workbench.common.resource;

import org.eclipse.core.resources.IFile;

/**
 * Service for validation of configurations
 *
 */
public interface IConfigurationValidationService
{
  /**
   * Result of validation
   */
  public enum ValidationResult {
    /**
     * Declaration order fixes ordinal() and compareTo, from unknown up to error.
     */
    unknown, valid, warning, error
  };

  /**
   * Validate specified resource given by file resource
   * 
   * @param resource
   *          file resource
   * @return result of validation
   */
  public ValidationResult validateResource(IFile resource);
}
