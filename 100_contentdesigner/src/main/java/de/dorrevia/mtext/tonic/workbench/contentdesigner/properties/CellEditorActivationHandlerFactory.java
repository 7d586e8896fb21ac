/*
 * Maps each of the two modification-rights properties to its own
 * ModificationRightCellEditorActivationHandler, created once in the static initializer.
 * createFactory returns that shared stored instance rather than a new one, and returns null for
 * any other property.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.common.properties.CellEditorActivationHandler;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.HashMap;
import java.util.Map;

public class CellEditorActivationHandlerFactory {

  public static class ModificationRightCellEditorActivationHandler
      extends
      CellEditorActivationHandler<ModificationRightsPropertyCellEditor, ModificationRightCellEditorActivationHandler.ModificationRightCellEditorActivationHandlerData> {

    /**
     * Hands the handler data to the editor's dialog provider before simulating the button click,
     * so the opened dialog already sees the role and allowed flag; it expects createData to have
     * set the data.
     */
    public void handleActivatedCellEditor(ModificationRightsPropertyCellEditor cellEditor) {
      cellEditor.getModificationRightsDialogProvider()
          .setHandlerData((ModificationRightCellEditorActivationHandlerData) getData());
      cellEditor.fireDialogButtonClick();
    }

    public void createData() {
      setData(new ModificationRightCellEditorActivationHandlerData());
    }

    /**
     * Non-static inner class, so each data object belongs to the handler that created it.
     */
    public class ModificationRightCellEditorActivationHandlerData implements CellEditorActivationHandlerData {

      private String mRole = null;
      private boolean mAllowed = false;

      /**
       * Role and flag default to null and false until init is called.
       */
      public void init(String role, boolean isAlowed) {
        mRole = role;
        mAllowed = isAlowed;
      }

      public String getRole() {
        return mRole;
      }

      public boolean isAllowed() {
        return mAllowed;
      }
    }

  }


  static Map<Property, CellEditorActivationHandler> mActivationHandlerFactories =
      new HashMap<Property, CellEditorActivationHandler>();

  static {
    mActivationHandlerFactories.put(PropertyDescriptors.MODIFICATION_RIGHTS_ALLOWED,
        new ModificationRightCellEditorActivationHandler());
    mActivationHandlerFactories.put(PropertyDescriptors.MODIFICATION_RIGHTS_DENIED,
        new ModificationRightCellEditorActivationHandler());
  }

  public static CellEditorActivationHandler createFactory(Property property) {
    return mActivationHandlerFactories.get(property);
  }

}
