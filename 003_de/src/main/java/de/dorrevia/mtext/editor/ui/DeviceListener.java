package de.dorrevia.mtext.editor.ui;

/**
 * Interface for receiving events relating to certain changes in the state of a print device.
 *
 */
public interface DeviceListener {

   /**
    * Informs the listener that the print device's default document size has been changed.
    */
   void documentWidthChanged();
}
