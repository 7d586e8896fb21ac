/*
 * Provides the property descriptor for data URI elements: the label and the editor show just the
 * URI text of a DataUri value.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUriAware;
import de.dorrevia.mtext.tonic.dom.part.ref.IfNotExist;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectFilter;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectPropertyEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeSelectionDialogPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class DataUriPropertyDescriptorFactory extends DataNodePropertyDescriptorFactory
{
  // The editor works on the URI text of a data URI element; values read back from the editor are
  // turned into a DataUri that keeps the other settings of the element's current data URI.

  DataUriAware mDataUriElement;

  public DataUriPropertyDescriptorFactory(DataNodeDialogObjectFilter filter, boolean replaceContent)
  {
    super(filter, replaceContent);
  }

  /**
   * Replaces the inherited descriptor so its cell editor comes from
   * createDataNodeDefPropertyEditor below, and non-DataUri values fall back to the default label
   * text.
   */
  @Override
  public IPropertyDescriptor createPropertyDescriptor(final Object model, final Property property, String displayName)
  {
    PropertyDescriptor propertyDescriptor = new PropertyDescriptor(property, displayName)
    {
      @Override
      public CellEditor createPropertyEditor(Composite parent)
      {
        return createDataNodeDefPropertyEditor(model, parent, property);
      }
    };

    propertyDescriptor.setLabelProvider(new LabelProvider()
    {
      @Override
      public String getText(Object element)
      {
        if (element instanceof DataUri)
        {
          return ((DataUri)element).getUri();
        }
        return super.getText(element);
      }
    });
    return propertyDescriptor;
  }

  /**
   * Builds the editor directly instead of calling the superclass, so the node tree is sorted and
   * the replace-content flag is set here.
   */
  @Override
  protected DataNodeDialogObjectPropertyEditor createDataNodeDefPropertyEditor(Object model, Composite parent,
      Property property)
  {
    DataNodeDialogObjectContainer container = findDataNodeDialogObjects(model);
    DataNodeDialogObjectUtils.sort(container);
    String elementId = getElementId(model);
    // The cast requires an element object whose element implements DataUriAware; the field is
    // overwritten each time an editor is created and is read later by doGetValue.
    mDataUriElement = (DataUriAware)((AbstractElementObject)model).getElement();
    DataNodeSelectionDialogPage.ValueConverter valueConverter = getValueConverter();
    DataNodeDialogObjectPropertyEditor editor = new DataNodeDialogObjectPropertyEditor(parent, null, null, container,
      mFilter, elementId, property, mShowButton, valueConverter, getUriOwner(model))
    {
      @Override
      protected void doSetValue(Object value)
      {
        // A DataUri is reduced to its URI string before the editor shows it; other values pass
        // through unchanged.
        if (value != null && value instanceof DataUri)
        {
          super.doSetValue(((DataUri)value).getUri());
        }
        else
        {
          super.doSetValue(value);
        }
      }

      @Override
      protected Object doGetValue()
      {
        Object value = super.doGetValue();
        // Null, non-string and empty text all give null. If the element has no data URI yet, the
        // new one defaults to IfNotExist.ERROR; otherwise its if-not-exist setting and alternative
        // URI are copied, so editing the text of an element that has an alternative URI keeps that
        // alternative.
        if (value instanceof String && !Utils.isEmpty((String)value))
        {
          DataUri dataUri = mDataUriElement.getDataUri();
          if (dataUri == null)
          {
            return DataUri.builder()
              .setUri((String)value)
              .setIfNotExist(IfNotExist.ERROR)
              .build();
          }
          return DataUri.builder()
            .setUri((String)value)
            .setIfNotExist(dataUri.getIfNotExist()) 
            .setAlternativeUri(dataUri.getAlternativeUri())
            .build();
        }
        
        return null;
      }
    };
    editor.getAutoCompleteTextHelper().setReplaceContent(mReplaceContent);
    return editor;
  }
}
