/*
 * Named group of activation packages whose package list can be iterated and refreshed.
 */
package de.dorrevia.mtext.internalapi.activation;

import java.util.Iterator;

public interface ActivationPackageGroup
{
  String getName();

  Iterator<ActivationPackageInformation> getPackages();

  void refresh();
}
