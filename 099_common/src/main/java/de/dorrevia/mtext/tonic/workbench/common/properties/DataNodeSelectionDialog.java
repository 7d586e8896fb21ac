/*
 * Wraps one DataNodeSelectionDialogPage in a status dialog and forwards value setup and result
 * reading to it. The shorter constructors fill in null for the definition and the value converter.
 * The page is built and set in the constructor, so getResultList and initValue can be used as soon
 * as the dialog exists.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.workbench.common.dialogs.SimpleSelectionStatusDialogAdapter;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

public class DataNodeSelectionDialog extends SimpleSelectionStatusDialogAdapter<DataNodeSelectionDialogPage> {

   public DataNodeSelectionDialog(Shell parent, DataNodeDialogObjectContainer nodeContainer,
         DataNodeDialogObjectFilter filter, boolean multiSelect) {
      this(parent, nodeContainer, filter, multiSelect, null);
   }

   public DataNodeSelectionDialog(Shell parent, DataNodeDialogObjectContainer nodeContainer,
         DataNodeDialogObjectFilter filter, boolean multiSelect,
         DataNodeSelectionDialogPage.ValueConverter valueConverter) {
      this(parent, null, nodeContainer, filter, multiSelect, valueConverter);
   }

   public DataNodeSelectionDialog(Shell parent, AbstractDataNodeDef definition,
         DataNodeDialogObjectContainer nodeContainer, DataNodeDialogObjectFilter filter, boolean multiSelect,
         DataNodeSelectionDialogPage.ValueConverter valueConverter) {
      super(parent);
      DataNodeSelectionDialogPage page = new DataNodeSelectionDialogPage(this, definition, nodeContainer, filter,
            multiSelect, valueConverter);
      setPage(page);
   }

   public List<String> getResultList() {
      return getPage().getResultList();
   }

   public void initValue(Object value) {
      // Passes the starting value to the page, as the property editor does with the cell's current
      // value before handing out the dialog.
      getPage().initValue(value);
   }
}
