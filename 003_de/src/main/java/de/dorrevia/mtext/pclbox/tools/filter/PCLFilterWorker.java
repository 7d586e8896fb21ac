/*
 * Copies PCL from input to output with macro expansion disabled. Parsed commands pass through a
 * filter handler that drops the selected PCL and HP-GL commands and forwards the rest to a write
 * handler. The number of removed commands is recorded after each run, even when parsing fails.
 */
package de.dorrevia.mtext.pclbox.tools.filter;

import de.dorrevia.mtext.pclbox.raw.PCLRawParser;
import de.dorrevia.mtext.pclbox.raw.handlers.PCLRawHandlerWrite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * Filters PCL commands.
 */
public final class PCLFilterWorker
{
	private final InputStream mIn;
	private final OutputStream mOut;
	private final Set<PCLFilterCommand> mPCLCommands;
	private final Set<String> mHPGLCommands;
	private int mRemovedCommands;


	public PCLFilterWorker(InputStream in, OutputStream out, Set<PCLFilterCommand> pclCommandsToRemove, Set<String> hpglCommandsToRemove)
	{
		mIn = in;
		mOut = out;
		mPCLCommands = pclCommandsToRemove;
		mHPGLCommands = hpglCommandsToRemove;
	}


	public void run() throws IOException
	{
		PCLRawHandlerWrite writeHandler = new PCLRawHandlerWrite(mOut);
		PCLRawHandlerFilter filterHandler = new PCLRawHandlerFilter(writeHandler, mPCLCommands, mHPGLCommands);

		PCLRawParser.PCLRawParserConfig parserConfig = PCLRawParser.PCLRawParserConfig.defaultWithMacroExpandingDisabled();

		try (PCLRawParser parser = new PCLRawParser(mIn, filterHandler, parserConfig))
		{
			parser.parseAll();
		}
		finally
		{
			// This runs in finally, so the count also includes commands removed before a failure.
			mRemovedCommands = filterHandler.getRemovedCommands();
		}
	}


	public int getRemovedCommandsCount()
	{
		// Returns zero until run has been called.
		return mRemovedCommands;
	}
}
