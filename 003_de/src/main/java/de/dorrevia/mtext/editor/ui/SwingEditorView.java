package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.view.EditorView;
import de.dorrevia.mtext.editor.view.InteractiveFieldEditorCallback;

import java.util.Locale;

/**
 * Editor view for the Swing user interface
 * 
 *
 */
public class SwingEditorView extends EditorView {
    
    /**
     * CTOR - generate this editor view
     * 
     * @param device
     * @param locale
     * @param editorCallback
     */
    public SwingEditorView(Device device, Locale locale,
            InteractiveFieldEditorCallback editorCallback)
    {
        // Adds nothing; the device, locale and callback go unchanged to EditorView.
        super(device, locale, editorCallback);
    }
}
