/*
 * Variant of the "visible if" factory whose property value is a VisibleIfMarker rather than a
 * plain string. The editor shows and edits only the marker's script. On read-back it wraps the
 * script in a marker that keeps the name reference, occurrence and scope of the part's current
 * marker, or uses defaults when the part has none, and the label shows the script.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrence;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarkerScope;
import de.dorrevia.mtext.tonic.dom.part.VisibleIfMarker;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectFilter;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectPropertyEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeSelectionDialogPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartExpressionsObject;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class VisibleIfMarkerDataNodePropertyDescriptorFactory extends VisibleIfDataNodePropertyDescriptorFactory
{
   /**
    * Set each time an editor is created and read only when that editor returns a value, so it
    * holds the part of the most recently created editor.
    */
   private AbstractPart mAbstractPart;

   public VisibleIfMarkerDataNodePropertyDescriptorFactory(DataNodeDialogObjectFilter filter,
         boolean replaceContent)
   {
      super(filter, replaceContent);
   }

   public IPropertyDescriptor createPropertyDescriptor(final Object model,
         final Property property, String displayName)
   {
      PropertyDescriptor propertyDescriptor = new PropertyDescriptor(property, displayName)
      {
         public CellEditor createPropertyEditor(Composite parent)
         {
            return createDataNodeDefPropertyEditor(model, parent, property);
         }
      };
      // Shows the marker's script instead of the marker object's default text; any other value
      // falls back to the standard label.
      propertyDescriptor.setLabelProvider(new LabelProvider()
      {
         @Override
         public String getText(Object element)
         {
            if (element instanceof VisibleIfMarker)
            {
               return ((VisibleIfMarker)element).getScript();
            }
            return super.getText(element);
         }
      });
      return propertyDescriptor;
   }

   /**
    * The model must be an AbstractPartExpressionsObject whose element is an AbstractPart, or the
    * casts throw. The container is sorted before the editor receives it. Unlike the parent
    * factory's createEditor, this constructor call omits the listener flag.
    */
   protected DataNodeDialogObjectPropertyEditor createDataNodeDefPropertyEditor(Object model,
         Composite parent, Property property)
   {
      DataNodeDialogObjectContainer container = findDataNodeDialogObjects(model);
      DataNodeDialogObjectUtils.sort(container);
      String elementId = getElementId(model);
      mAbstractPart = (AbstractPart) ((AbstractPartExpressionsObject) model).getElement();
      DataNodeSelectionDialogPage.ValueConverter valueConverter = getValueConverter();
      DataNodeDialogObjectPropertyEditor editor = new DataNodeDialogObjectPropertyEditor(parent,
            null, null, container, mFilter, elementId, property, mShowButton, valueConverter,
            getUriOwner(model))
      {
         @Override
         protected void doSetValue(Object value)
         {
            // Anything other than a marker, including null, clears the editor text.
            if (value instanceof VisibleIfMarker)
            {
               super.doSetValue(((VisibleIfMarker) value).getScript());
            }
            else
            {
               super.doSetValue(null);
            }
         }

         @Override
         protected Object doGetValue()
         {
            Object value = super.doGetValue();
            // Null or empty script text yields null, which removes the marker instead of storing
            // one with an empty script.
            if (value instanceof String && !Utils.isEmpty((String) value))
            {
               VisibleIfMarker visibleIfMarker = mAbstractPart.getVisibleIfMarker();
               if (visibleIfMarker == null)
               {
                  // With no existing marker, the new one has no name reference and applies to all
                  // occurrences across the whole document.
                  return
                     VisibleIfMarker.builder()
                        .setNameRef(null)
                        .setOccurrence(MarkerOccurrence.ALL)
                        .setScope(ForEachMarkerScope.DOCUMENT)
                        .setScript((String) value)
                        .build();
               }
               else
               {
                  // An existing marker keeps its name reference, occurrence and scope; only its
                  // script is replaced, and a new marker object is built for it.
                  return VisibleIfMarker
                        .builder()
                        .setNameRef(visibleIfMarker.getNameRef())
                        .setOccurrence(visibleIfMarker.getOccurrence())
                        .setScope(visibleIfMarker.getScope())
                        .setScript((String) value)
                        .build();
               }
            }
            return null;
         }
      };

      // Takes the inherited replace-content setting that was passed to the constructor.
      editor.getAutoCompleteTextHelper().setReplaceContent(mReplaceContent);
      return editor;
   }
}
