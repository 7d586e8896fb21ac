package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.ui.Localizator;

/** Internal interface defining common methods for dialog panels. */
interface DialogPanel
{
   /** Closes this panel. */
   boolean closePanel();
   
   /** Localizes this panel */
   void localize(final Localizator pLocalizator);
   
   /** Sets the dialog configuration which may be used by subclasses. */
   void setDialogConfiguration(final DialogConfiguration pDialogConfiguration);
}
