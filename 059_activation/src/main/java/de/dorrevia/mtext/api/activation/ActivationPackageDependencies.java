/*
 * Exposes a package's dependencies only as an iterator over dependency entries.
 */
package de.dorrevia.mtext.api.activation;

import java.util.Iterator;

public interface ActivationPackageDependencies
{
    Iterator<ActivationPackageDependency> iterator();
}
