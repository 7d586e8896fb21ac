package de.dorrevia.mtext.workbench.datamapping.editors;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.wst.sse.ui.StructuredTextEditor;

/**
 * Source-Editor für Stylesheet.
 * 
 */
public class StylesheetSourcePage extends Composite {
    /** Editor dieser Seite */
    StructuredTextEditor mEditor;

    /**
     * Erzeugt eine neue {@link StylesheetSourcePage}.
     * 
     * @param parent das übergeordnete Composite
     * @param SWTStyle SWT-Style
     */
    public StylesheetSourcePage(Composite parent, int SWTStyle) {
        super(parent, SWTStyle);

        // Creating the StructuredTextEditor builds no widgets; it has no site and no input at this
        // point.
        this.mEditor = new StructuredTextEditor();

    }
}
