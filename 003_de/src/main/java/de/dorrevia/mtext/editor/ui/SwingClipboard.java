package de.dorrevia.mtext.editor.ui;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;

/**
 * Class with several helper functions for management of the Clipboard
 * 
 *
 */
public class SwingClipboard {
    /**
     * true if user can access the operating system clipboard
     */
    private static Boolean ALLOW_SYSTEM_CLIPBOARD;
    
    /**
     * An internal java clipboard used, if the security is not allowing access to 
     * the shared system clipboard
     */
    private static Clipboard SANDBOX_CLIPBOARD;
    


   /**
    * Get the current Clipboard in a safe and robust way
    * @param c the component to get the clipboard for
    * @return the system clipboard or an internal one
    */
   static public Clipboard getClipboard(JComponent c) {

       // return the system clipboard if this is a headful environment,
       // otherwise return an app-internal clipboard
       if (canAccessSystemClipboard()) {
           try {
               return c.getToolkit().getSystemClipboard();
           } catch(SecurityException | HeadlessException e) {
               // Remembers the failure so later calls go straight to the internal clipboard
               // without retrying.
               ALLOW_SYSTEM_CLIPBOARD = Boolean.FALSE;
           }
       }
       // Created lazily once and shared by all components, so copy and paste inside the
       // application still work without the system clipboard.
       if (SANDBOX_CLIPBOARD == null) {
           SANDBOX_CLIPBOARD = new Clipboard("M/Text Editor Clipboard");
       }
       return SANDBOX_CLIPBOARD;
   }

    /**
     * Determine if the clipboard has know format and contents
     *
     * @param c the component to check for the clipboard
     * @param option how we may paste
     * @return true if pasting is possible
     */
    static public boolean hasKnownFormat(JComponent c, PasteOption option, boolean allowImages) {
        // do we have any contents
        Transferable contents = getClipboardContents(c);
        // No contents means nothing can be pasted.
        if (contents == null) {
            return false;
        }

        // if findBestFlavor returns non-null, we're ok.
        Object df = findBestFlavor(contents, option, allowImages);
        return (df != null);
    }

    /**
     * Return the contents in the clipboard in a safe way
     * 
     * @param c the component to get the clipboard for
     * @return the clipboard contents, may be null
     */
    static private Transferable getClipboardContents(JComponent c) {
        // System-specific code that will allow us to run in a headless
        // environment (such as a servlet) by returning a non-system clipboard

        Clipboard clipboard = getClipboard(c);
        if (clipboard == null) {
            return null;
        }

        // check for available flavors
        Transferable contents = clipboard.getContents(null);
        return contents;
    }

    /**
     *  Find the best handler for the transferable data, expect formated contents
     *
     * @param trans the transferable data to display
     * @param allowImages do we have images enabled
     * @return the data flavor
     */
    static public DataFlavor findBestFlavor(Transferable trans, boolean allowImages) {
        return findBestFlavor(trans, PasteOption.FORMATED, allowImages);
    }

    /**
     * Rate a text flavor, a lower rating is better.
     *
     * @param textFlavor the data flavor
     * @return rating from 0 up. 0 is highest ranked
     */
    private static int rateTextFlavor(DataFlavor textFlavor) {
        // An unset candidate rates worst, so the first real text flavor always replaces it.
        if (textFlavor == null) {
            return Integer.MAX_VALUE;
        }
        // Reader and CharBuffer flavors deliver decoded characters and rate 0. Flavors with an
        // explicit UTF-8 or UTF-16 charset rate 1, and all others rate 2. Example: a
        // text/plain;charset=UTF-8 stream flavor rates 1 and loses to a Reader flavor.
        if (textFlavor.isRepresentationClassReader()
                || textFlavor.isRepresentationClassCharBuffer()) {
            return 0;
        }
        String mime = textFlavor.getMimeType();
        if (mime.contains("charset=UTF-8")
                || mime.contains("charset=UTF-16")) {
            return 1;
        }
        return 2;
    }

    /**
     *  Find the best handler for the transferable data
     *
     * @param trans the transferable data to display
     * @param allowImages do we have images enabled
     * @return the data flavor
     */
    static public DataFlavor findBestFlavor(
            Transferable trans, PasteOption option,
            boolean allowImages) {

        // Priority: the JEDI XML flavor returns at once unless the option is PLAIN. After that
        // comes HTML (FORMATED only), then the best text flavor, then an image.
        DataFlavor[] flavours = trans.getTransferDataFlavors();
        DataFlavor html = null;
        DataFlavor text = null;
        DataFlavor image = null;

        for (int i = 0; i < flavours.length; i++) {
            if (!PasteOption.PLAIN.equals(option)
                    && SwingClipboardData.JEDI_XML_FLAVOR.match(flavours[i]))
            {
                // this format is really easy to paste: return it immediately
                return flavours[i];
            } else if (allowImages
                    && !PasteOption.PLAIN.equals(option)
                    && SwingClipboardData.IMAGE.match(flavours[i])) {
                image = flavours[i];
            } else if ("text".equals(flavours[i].getPrimaryType())
                    && "plain".equals(flavours[i].getSubType())) {
                // A strict comparison keeps the earlier flavor when ratings tie.
                if (rateTextFlavor(text) > rateTextFlavor(flavours[i])) {
                    text = flavours[i];
                }
            } else if ((text == null)
                    && "application".equals(flavours[i].getPrimaryType())) {
                if (DataFlavor.stringFlavor.equals(flavours[i])) {
                    // plain string beats unicode binary
                    if (rateTextFlavor(text) > rateTextFlavor(flavours[i])) {
                        text = flavours[i];
                    }
                }
            } else if (PasteOption.FORMATED.equals(option)
                    && SwingClipboardData.JEDI_PASTE_HTML_FLAVOR.match(flavours[i])) {
                // Unlike text, HTML and image candidates are not rated; the last matching flavor
                // wins.
                html = flavours[i];
            }
        }

        if (html != null) return html;

        if (text != null) return text;

        return image; // may be null
    }

    /**
     * Check if we are allowed to access the native system clipboard
     *  
     * @return true if the system clipboard may be used
     */
    private static boolean canAccessSystemClipboard() {
        // The headless check runs once and is cached. getClipboard may later turn it to FALSE
        // after an access failure.
        if (ALLOW_SYSTEM_CLIPBOARD == null) {
           if (GraphicsEnvironment.isHeadless()) {
               ALLOW_SYSTEM_CLIPBOARD = Boolean.FALSE;
           } else {
               ALLOW_SYSTEM_CLIPBOARD = Boolean.TRUE;
           }
            return ALLOW_SYSTEM_CLIPBOARD;
        } else {
            return ALLOW_SYSTEM_CLIPBOARD;
        }
    }
}
