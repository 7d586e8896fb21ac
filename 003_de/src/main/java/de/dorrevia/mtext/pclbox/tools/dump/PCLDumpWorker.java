/*
 * Parses the input with macro expansion disabled. Commands go to a dump handler and problems go to
 * a listener, both writing to one writer, and statistics are written at the end.
 */
package de.dorrevia.mtext.pclbox.tools.dump;

import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.raw.PCLRawParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

/**
 * Dumps PCL commands.
 */
public final class PCLDumpWorker
{
	private final InputStream mIn;
	private final Writer mWriter;


	public PCLDumpWorker(InputStream in, Writer writer)
	{
		mIn = in;
		mWriter = writer;
	}


	public void run() throws IOException
	{
		PCLRawHandlerDump dumpHandler = new PCLRawHandlerDump(mWriter);

		PCLRawParser.PCLRawParserConfig parserConfig = PCLRawParser.PCLRawParserConfig.defaultWithMacroExpandingDisabled();

		try
		{
			try (PCLRawParser parser = new PCLRawParser(mIn, dumpHandler, parserConfig))
			{
				parser.setProblemListener(new PCLProblemListenerDump(mWriter));
				parser.parseAll();

				dumpHandler.writeStatistics();
			}
		}
		catch (PCLException ex)
		{
			// On a PCL error the message is written to the dump, and the statistics cover what was
			// parsed before the failure. The exception is still rethrown to the caller.
			mWriter.write('\n');
			mWriter.write(ex.getMessage());
			mWriter.write('\n');

			dumpHandler.writeStatistics();

			throw ex;
		}
	}
}
