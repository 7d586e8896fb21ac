/*
 * Scores MText sources for the plain-model content type: a PLAIN model type adds 2 and a DSC
 * command adds 1. A source without a model type does not qualify.
 */
package de.dorrevia.mtext.workbench.plainmodel.editor;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceContentDescriber;

public class PlainModelContentTypeDescriber extends MTextSourceContentDescriber
{

    @Override protected int validateCommand(MTextCommand command, String line)
    {
        // Only DSC commands count in favour of this type; every other command gives 0.
        if (MTextCommand.DSC.equals(command))
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    @Override protected int validateModelType(MTextModelType modelType)
    {
        return MTextModelType.PLAIN.equals(modelType) ? 2 : 0;
    }
    
    @Override
    protected boolean isModelTypeRequired() {
        return true;
    }
}
