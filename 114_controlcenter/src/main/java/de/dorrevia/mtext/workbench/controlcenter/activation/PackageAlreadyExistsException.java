/*
 * A CoreException subtype that only wraps the given IStatus, so callers can catch this case
 * separately.
 */
package de.dorrevia.mtext.workbench.controlcenter.activation;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class PackageAlreadyExistsException extends CoreException {

  public PackageAlreadyExistsException(IStatus status) {
    super(status);
  }

}
