/*
 * Stand-in: the document server's base class of formatters, which is not in the code base. It holds
 * the members that its subclasses here call; its formatting steps hand on to the project's classic
 * formatter factory (MTextFormatterFactory), which the factory provider gives.
 */
package de.dorrevia.mtext.server;

import de.dorrevia.mtext.clientserver.ExportStructureType;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.provider.IDocumentDatabaseProvider;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.format.MTextFormatterFactory;
import de.dorrevia.mtext.format.PrintJobContext;
import de.dorrevia.muser.api.Participant;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * Keeps the participant, the factory provider and the print job context of one formatter, the page
 * range and structure type asked for, and the output kept in memory.
 */
public abstract class AbstractJavaFormatter implements Formatter
{
	protected final Participant mParticipant;
	protected final IFormatterFactoryProvider mFactoryProvider;
	protected final PrintJobContext mJobContext;
	private PageRange mPageRange;
	private ExportStructureType mExportStructureType = ExportStructureType.NONE;
	private ByteArrayOutputStream mFormattedData;

	protected AbstractJavaFormatter(Participant participant, IFormatterFactoryProvider factoryProvider,
			PrintJobContext jobContext)
	{
		mParticipant = participant;
		mFactoryProvider = factoryProvider;
		mJobContext = jobContext;
	}

	/**
	 * The factory of the configuration valid at the resource timestamp (null: the current one). The
	 * stand-in server keeps no document database, so the database provider is not asked.
	 */
	protected MTextFormatterFactory getFormatterFactory(IDocumentDatabaseProvider databaseProvider,
			Date resourceTimestamp) throws ConfigurationException
	{
		return mFactoryProvider.getFormatterFactory(resourceTimestamp);
	}

	protected boolean checkDestinationExists(MTextFormatterFactory factory, String destinationName)
	{
		return factory.getConfiguration().tryGetDestination(destinationName) != null;
	}

	/**
	 * Makes the factory ready for the destination: its fonts and image settings are set up when the
	 * destination is first asked for (FOPFactoryHolder.getFopFactory).
	 */
	protected void configureFormatterFactory(MTextFormatterFactory factory, String destinationName)
			throws Exception
	{
		factory.getFopFactory(destinationName);
	}

	@Override
	public ByteArrayOutputStream getFormattedData()
	{
		return mFormattedData;
	}

	protected void setFormattedData(ByteArrayOutputStream formattedData)
	{
		mFormattedData = formattedData;
	}

	protected PageRange getPageRange()
	{
		return mPageRange;
	}

	@Override
	public void setPageRange(PageRange pageRange)
	{
		mPageRange = pageRange;
	}

	protected ExportStructureType getExportStructureType()
	{
		return mExportStructureType;
	}

	@Override
	public void setExportStructureType(ExportStructureType exportStructureType)
	{
		mExportStructureType = exportStructureType;
	}
}
