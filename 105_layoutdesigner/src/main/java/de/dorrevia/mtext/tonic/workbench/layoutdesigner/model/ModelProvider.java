/*
 * Declares one method that returns a root BasicModel for a given ModelPageTypeProvider.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;

public interface ModelProvider {
    public BasicModel getRoot(ModelPageTypeProvider modelPageTypeProvider);
}
