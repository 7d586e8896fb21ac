/*
 * Plays a recorded command list onto any painter in recorded order, and can be replayed repeatedly
 * or onto different painters.
 */
package de.dorrevia.mtext.pclbox.paint.recorder;

import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;

import java.io.IOException;
import java.util.List;

public final class PCLPaintSequence
{
	private final List<PCLPaintCommand> mCommands;

	PCLPaintSequence(List<PCLPaintCommand> commands)
	{
		mCommands = commands;
	}

	public void play(PCLBoxPainter painter) throws IOException
	{
		for (PCLPaintCommand command : mCommands)
		{
			command.run(painter);
		}
	}
}
