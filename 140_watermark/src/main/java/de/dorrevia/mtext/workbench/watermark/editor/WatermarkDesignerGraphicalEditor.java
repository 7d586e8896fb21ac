/*
 * Gives the watermark designer the palette created by
 * FormsDesignerEditorPaletteFactory.createPalette(true).
 */
package de.dorrevia.mtext.workbench.watermark.editor;

import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerEditorPaletteFactory;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;

import org.eclipse.gef.palette.PaletteRoot;

//------------------------------------------------------------------------------

public class WatermarkDesignerGraphicalEditor extends FormsDesignerGraphicalEditor
{
    private static PaletteRoot PALETTE_MODEL;

    //--------------------------------------------------------------------------

    @Override
    protected PaletteRoot getPaletteRoot ()
    {
        // The palette is kept in a static field, so it is created once and every instance of this
        // editor shares the same PaletteRoot.
        if (PALETTE_MODEL == null)
        {
            PALETTE_MODEL = FormsDesignerEditorPaletteFactory.createPalette(true);
        }
        return PALETTE_MODEL;
    }

    //--------------------------------------------------------------------------

}
