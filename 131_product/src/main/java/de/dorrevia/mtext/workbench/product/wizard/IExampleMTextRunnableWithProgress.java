package de.dorrevia.mtext.workbench.product.wizard;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * An operation that creates example projects and names the resource to open once it has run.
 */
public interface IExampleMTextRunnableWithProgress extends IRunnableWithProgress
{
   /**
    * The resource to open after the run, or null if nothing is to be opened.
    */
   IResource getElementToOpen();
}
