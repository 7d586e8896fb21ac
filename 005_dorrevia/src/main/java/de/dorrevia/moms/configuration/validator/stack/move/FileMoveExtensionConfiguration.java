/*
 * Holds the settings of one move or copy step: the source and target parameter names plus a
 * copy-only flag, added to the inherited single-event settings, through plain getters and setters.
 */
package de.dorrevia.moms.configuration.validator.stack.move;

import de.dorrevia.moms.configuration.extension.stack.SingleEventConfiguration;

import java.io.Serializable;

/**
 * The configuration of a file move or copy extension.
 *
 */
public class FileMoveExtensionConfiguration extends SingleEventConfiguration implements Serializable {
  private static final long serialVersionUID = 1L;

  private String sourceParameter = null;

  private String targetParameter = null;

  /**
   * When false, which is the default, the step moves the file instead of copying it.
   */
  private boolean copyOnly = false;

  public void setSourceParameter(final String source) {
    this.sourceParameter = source;
  }

  public void setTargetParameter(final String target) {
    this.targetParameter = target;
  }

  public String getSourceParameter() {
    return sourceParameter;
  }

  public String getTargetParameter() {
    return targetParameter;
  }

  public boolean isCopyOnly() {
    return copyOnly;
  }

  public void setCopyOnly(final boolean copyOnly) {
    this.copyOnly = copyOnly;
  }
}
