/*
 * Specializes the renderer metadata keys dialog for the content designer. When a parent model
 * object is given, the data-node and name columns get data-node picker cell editors built from
 * that model. Without a parent, they fall back to a plain text editor and to the superclass name
 * editor. In the picker case, both editors are switched to handle traverse events themselves.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectFilter;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectPropertyEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeSelectionDialogPage;
import de.dorrevia.mtext.tonic.workbench.common.properties.RendererMetadataKeysDialog;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ContentDesignerRendererMetadataKeysDialog extends RendererMetadataKeysDialog {

  private AbstractObject mParentModel;

  public ContentDesignerRendererMetadataKeysDialog(Shell shell, List<Key> keys,
      AbstractObject parentObject) {
    super(shell, keys);
    mParentModel = parentObject;
  }


  /**
   * The caller's filter is passed to the factory; a null parent model ignores it and yields free
   * text entry.
   */
  protected CellEditor createDataNodeSelectionEditor(DataNodeDialogObjectFilter filter) {
    if (mParentModel != null)
    {
      DataNodePropertyDescriptorFactory factory = new DataNodePropertyDescriptorFactory(filter, false);
      DataNodeDialogObjectPropertyEditor dataNodePropertyCellEditor =
          factory.createDataNodeDefPropertyEditor(mParentModel, mTableViewer.getTable(), null);
      dataNodePropertyCellEditor.setHandleTraverseEvents(true);
      return dataNodePropertyCellEditor;
    } else
    {
      return new TextCellEditor(mTableViewer.getTable());
    }
  }

  @Override
  protected CellEditor createNameEditor() {
    if (mParentModel != null)
    {
      // Anonymous factory with a null filter whose createEditor returns an editor that
      // post-processes its value; the rest of factory creation is unchanged.
      DataNodePropertyDescriptorFactory factory = new DataNodePropertyDescriptorFactory(null, false) {
        @SuppressWarnings("rawtypes")
        protected DataNodeDialogObjectPropertyEditor createEditor(Composite parent, Property id,
            DataNodeDialogObjectContainer dataNodeDialogObjects, String valueAttributeName,
            DataNodeSelectionDialogPage.ValueConverter valueConverter, String uriOwner) {
          // Reuses the factory's own mFilter and mShowButton fields, so this editor is configured
          // like the factory's regular ones.
          return new DataNodeDialogObjectPropertyEditor(parent, null, null, dataNodeDialogObjects,
              mFilter, valueAttributeName, id, mShowButton, valueConverter, uriOwner) {

            @Override
            protected Object doGetValue() {
              Object value = super.doGetValue();
              // The raw picked value goes through the inherited quoteEditedValue before the table
              // stores it.
              return quoteEditedValue(value);
            }

          };
        }
      };

      DataNodeDialogObjectPropertyEditor dataNodePropertyCellEditor =
          factory.createDataNodeDefPropertyEditor(mParentModel, mTableViewer.getTable(), null);

      dataNodePropertyCellEditor.setHandleTraverseEvents(true);
      return dataNodePropertyCellEditor;
    } else
    {
      // Without a parent model there is no data-node tree to pick from.
      return super.createNameEditor();
    }
  }


}
