/*
 * Creates an editable combo descriptor for choosing a part's for-each marker, offering marker
 * names gathered by searching the document from its root. Each call stores the part-expressions
 * model as the current part and listens for its disposal, so the reference is dropped once that
 * model is disposed. The nested descriptor converts between ForEachMarker objects in the model and
 * name strings in the editor. Its conversion reads the factory's current part, so every descriptor
 * from one factory uses whichever model was passed last.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarker;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarkerScope;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartExpressionsObject;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.EditableComboBoxCellEditor;
import de.dorrevia.mtext.workbench.common.property.IPropertyValueConverter;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.ComboBoxLabelProvider;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class ForEachMarkerPropertyDescriptorFactory extends MarkerNamePropertyDescriptorFactory
  {
    /**
     * Part model from the latest createPropertyDescriptor call. It is null before the first call
     * and after that model is disposed.
     */
    private AbstractPartExpressionsObject mPartExpressionsObject;

    private AbstractObject.IDisposeListener mPartExpressionsObjectDisposeListener = (composite) ->
      {
        // Ignores disposal of any object but the tracked one, then unregisters itself so the
        // disposed model keeps no reference back to this factory.
        if (mPartExpressionsObject != null && mPartExpressionsObject.equals(composite))
          {
            mPartExpressionsObject.removeDisposeListener(this.mPartExpressionsObjectDisposeListener);
            mPartExpressionsObject = null;
          }
      };

    @Override
    public IPropertyDescriptor createPropertyDescriptor( Object model, Property id, String label )
      {
        if (model instanceof AbstractPartExpressionsObject)
          {
            setAbstractPart((AbstractPartExpressionsObject) model);
            Root root = getAbstractPart().getRoot();
            // The search starts at the root, so it covers the whole document, not just this part.
            MarkerSearch search = new MarkerSearch(null, true);

            try
              {
                // If the visit throws DOMVisitorException, the descriptor is still built from
                // whatever the search had gathered.
                root.accept(search, null);
              }
            catch (DOMVisitorException e)
              {
              }

            return new ForEachMarkerNamePropertyDescriptor(id, label, search.getResult());
          }
        // Models that are not part-expressions objects get no descriptor.
        return null;
      }

    private void setAbstractPart(AbstractPartExpressionsObject model)
      {
        // listen on dispose
        if (mPartExpressionsObject != null)
          {
            mPartExpressionsObject.removeDisposeListener(mPartExpressionsObjectDisposeListener);
          }

        mPartExpressionsObject = model;

        if (mPartExpressionsObject != null)
          {
            mPartExpressionsObject.addDisposeListener(mPartExpressionsObjectDisposeListener);
          }
      }

    private class ForEachMarkerNamePropertyDescriptor extends de.dorrevia.mtext.workbench.common.property.EditableComboBoxPropertyDescriptor
        implements IPropertyValueConverter
      {
        public ForEachMarkerNamePropertyDescriptor(Object id, String displayName, String[] values)
          {
            super(id, displayName, values);
          }

        @Override
        public CellEditor createPropertyEditor( Composite parent )
          {
            // Conversions run inside the cell editor, so the combo only ever holds name strings
            // while the property value is a ForEachMarker or null.
            CellEditor editor = new EditableComboBoxCellEditor(parent, 0, mValues)
              {
                @Override
                protected Object doGetValue()
                  {
                    Object newValue = super.doGetValue();
                    return editorToProperty(null, newValue);
                  }

                @Override
                protected void doSetValue( Object value )
                  {
                    value = propertyToEditor(null, value);
                    super.doSetValue(value);
                  }
              };

            if (getValidator() != null)
              editor.setValidator(getValidator());
            return editor;
          }

        @Override
        public ILabelProvider getLabelProvider()
          {
            return new ComboBoxLabelProvider(mValues.values())
              {
                @Override
                public String getText( Object element )
                  {
                    // Integers are combo indexes resolved by the base provider. Markers show their
                    // name reference, and null shows as empty text.
                    if (element instanceof Integer)
                      {
                        return super.getText(element);
                      }
                    else if (element instanceof ForEachMarker)
                      {
                        String nameRef = ((ForEachMarker) element).getNameRef();
                        return nameRef != null ? nameRef : "";
                      }
                    return element == null ? "" : element.toString();
                  }
              };
          }

        @Override
        public Object propertyToEditor( ISyntaxElement syntaxElement, Object value )
          {
            // Anything that is not a ForEachMarker, including null, shows as an empty name.
            if (value != null && value instanceof ForEachMarker)
              {
                String nameRef = ((ForEachMarker) value).getNameRef();
                return nameRef != null ? nameRef : "";
              }
            return "";
          }

        @Override
        public Object editorToProperty( ISyntaxElement syntaxElement, Object value )
          {
            // Clearing the name removes the marker, because empty text maps to null.
            if (value == null || value.equals(""))
              {
                return null;
              }
            else
              {
                // A renamed marker keeps the scope of the part's current marker, and a part
                // without one gets LOGICALDOCUMENT scope. For example, typing "m1" while the
                // part's marker has scope S yields a marker named m1 with scope S.
                ForEachMarker forEachMarker = getAbstractPart().getForEachMarker();
                if (forEachMarker != null)
                  return ForEachMarker.builder().setNameRef((String) value).setScope(forEachMarker.getScope()).build();
                else
                  return ForEachMarker.builder().setNameRef((String) value).setScope(ForEachMarkerScope.LOGICALDOCUMENT).build();
              }
          }
      }

    private AbstractPart getAbstractPart()
      {
        // Returns null before any model is set and once the tracked model has been disposed.
        if (mPartExpressionsObject != null)
          {
            return (AbstractPart) mPartExpressionsObject.getElement();
          }
        else
          return null;
      }
  }
