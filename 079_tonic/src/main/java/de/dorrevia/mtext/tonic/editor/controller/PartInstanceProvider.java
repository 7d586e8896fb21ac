/*
 * Looks up, for a given view, its part instance and its Controller.ElementInfo.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.view.ParentedView;

public interface PartInstanceProvider {

	AbstractPartInstance getPartInstance(ParentedView pView);

	Controller.ElementInfo getElementInfo(ParentedView pView);

}
