/*
 * Supplies the checks that the inherited MTextSourceContentDescriber uses to recognize a watermark
 * source. The command must be DSC and the model type must be present and equal to WATERMARK. Each
 * check returns a score, and zero means no match.
 */
package de.dorrevia.mtext.workbench.watermark.editor;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceContentDescriber;

//------------------------------------------------------------------------------

public class WatermarkContentTypeDescriber extends MTextSourceContentDescriber
{
	protected int validateCommand (MTextCommand command, String firstLine)
	{
		return MTextCommand.DSC.equals(command) ? 1 : 0;		
	}

	//--------------------------------------------------------------------------

	protected int validateModelType (MTextModelType modelType)
	{
		return MTextModelType.WATERMARK.equals(modelType) ? 2 : 0;		
	}

	//--------------------------------------------------------------------------

	protected boolean isModelTypeRequired ()
	{
		return true;
	}

	//--------------------------------------------------------------------------

}
