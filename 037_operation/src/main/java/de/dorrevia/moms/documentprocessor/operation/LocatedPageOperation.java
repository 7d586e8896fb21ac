/*
 * Page operation contract that exposes a replaceable location typed as PageOperationLocation or a
 * subclass.
 */
package de.dorrevia.moms.documentprocessor.operation;

import java.io.Serializable;

public interface LocatedPageOperation<T extends PageOperationLocation> extends PageOperation, Serializable {

	public void setLocation(T location);

	public T getLocation();

}
