/*
 * Callback interface that GuidelineHandler notifies after it attaches or detaches a designer
 * object to or from guidelines, passing those guidelines and the object.
 */
package de.dorrevia.mtext.workbench.forms.editors;

import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.Guideline;

/**
 * Defines a listener interface for guidelines.
 */
public interface GuidelineHandlerListener
{
   void guideLinesDetached(Guideline[] guidelines, DesignerObject model);

   void guideLinesAttached(Guideline[] guidelines, DesignerObject model);
}
