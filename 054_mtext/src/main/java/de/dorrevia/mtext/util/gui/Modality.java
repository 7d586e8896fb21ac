package de.dorrevia.mtext.util.gui;

import java.awt.Dialog;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public enum Modality {
  MODELESS,
  APPLICATION_MODAL,
  DOCUMENT_MODAL;

  /**
   * Applies the current modality to the specified dialog. If the modality is not MODELESS
   * the dialog is set to modal. The method then tries to set the ModalityType
   * of the dialog but does not change it if it fails. In that case the return value indicates
   * that the modality is only simulated.
   * @param dialog Dialog to apply the modality to.
   * @param modality Desired modality.
   * @return True if the modality has actually been set otherwise false if the modality is only
   *             simulated.
   */
  public static boolean applyModality(Dialog dialog, Modality modality) {
    // Do we have to set the modality at all?
    boolean modal = !Modality.MODELESS.equals(modality);
    // setModal is called only when the modal flag actually changes.
    if (dialog.isModal() != modal) {
      dialog.setModal(modal);
    }

    // Dialog.ModalityType is reached by reflection, so the enum constant names must match its
    // names exactly. After any failure JAVA16 is cleared, and later calls skip the attempt and
    // return false.
    if (JAVA16) {
      try {
        Class classModality = Class.forName("java.awt.Dialog$ModalityType");
        Method methodSetModality = Dialog.class.getDeclaredMethod("setModalityType", classModality);
        Field field = classModality.getField(modality.name());
        Object value = field.get(null);
        methodSetModality.invoke(dialog, value);
        return true;
      } catch (Exception e) {
        JAVA16 = false;
        return false;
      }
    }
    
    return false;
  }

  private static boolean JAVA16 = true;

}
