/*
 * Marks tree objects that can return the UI contribution model they represent.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;

public interface UIContributionAwareObject
{
    UIContributionModel getUIContributionModel();
}
