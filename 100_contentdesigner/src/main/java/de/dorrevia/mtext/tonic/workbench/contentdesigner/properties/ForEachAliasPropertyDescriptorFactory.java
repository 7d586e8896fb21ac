/*
 * Builds a ForEachAliasPropertyDescriptor for a model by pulling the ForEach from its DOM element.
 * The ForEach comes either from an AbstractPartObject whose element is an AbstractPart or from a
 * TargetObject's Target. For any other model the ForEach stays null, so the descriptor shows a
 * blank label and offers no editor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TargetObject;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class ForEachAliasPropertyDescriptorFactory implements IPropertyDescriptorFactory
  {
    @Override
    public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String label)
      {
        ForEach forEach = null;

        if (model != null && model instanceof AbstractPartObject)
          {
            AbstractElement element = ((AbstractPartObject) model).getElement();
            if (element instanceof AbstractPart)
              {
                forEach = ((AbstractPart) element).getForEach();
              }
          }
        // The TargetObject check runs independently of the part check above.
        if (model != null && model instanceof TargetObject)
          {
            Target element = ((TargetObject) model).getElement();
            forEach = element.getForEach();
          }
        return new ForEachAliasPropertyDescriptor(forEach, id, label);
      }
  }
