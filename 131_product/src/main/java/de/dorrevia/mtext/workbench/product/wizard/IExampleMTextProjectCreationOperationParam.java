package de.dorrevia.mtext.workbench.product.wizard;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The input of one example project: the name of the project to create and the
 * {@code projectsetup} element that describes its natures, references and imports.
 */
public interface IExampleMTextProjectCreationOperationParam
{
   String getProjectName();

   IConfigurationElement getExampleProjectSetupConfigurationElement();
}
