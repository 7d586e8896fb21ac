/*
 * Registers two delegates with the AbstractMultipageEditorContributor base when it is constructed:
 * first a TranslatableValuesEditorContributor, then an AbstractGraphicalEditorContributor.
 */
package de.dorrevia.mtext.workbench.watermark.editor;

import de.dorrevia.mtext.workbench.common.editor.AbstractGraphicalEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.TranslatableValuesEditorContributor;

//------------------------------------------------------------------------------

public class WatermarkEditorContributor extends AbstractMultipageEditorContributor
{
    public WatermarkEditorContributor ()
    {
        super();
        
        //add the contributor delegate
        addContributorDelegate(new TranslatableValuesEditorContributor());
        addContributorDelegate(new AbstractGraphicalEditorContributor());
    }

    //--------------------------------------------------------------------------

}
