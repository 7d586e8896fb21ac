/*
 * Adds the interactive client's configuration and result factory methods on top of
 * ConfigurationFactoryImpl. Each call builds a new object, and several kinds of call share one
 * class. The template selection panel, template selection dialog and document list UI all get a
 * DocumentWindowConfiguration. Local document print, MFD local print and version comparison print
 * get PrintLocalTransportableDocumentConfiguration. Document preview and version comparison
 * preview get ShowDocumentPreviewConfiguration.
 */
package de.dorrevia.mtext.client.impl.client;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.client.ClientConfigurationFactory;
import de.dorrevia.mtext.api.client.EditDocumentResult;
import de.dorrevia.mtext.api.client.PreviewResult;
import de.dorrevia.mtext.client.EditDocumentResultImpl;
import de.dorrevia.mtext.client.PreviewResultImpl;
import de.dorrevia.mtext.client.impl.server.ConfigurationFactoryImpl;
import de.dorrevia.mtext.client.impl.server.DocumentWindowConfiguration;
import de.dorrevia.mtext.client.impl.server.EditDocumentConfiguration;
import de.dorrevia.mtext.client.impl.server.ExplainDocumentConfiguration;
import de.dorrevia.mtext.client.impl.server.PrintLocalTransportableDocumentConfiguration;
import de.dorrevia.mtext.client.impl.server.ShowDocumentPreviewConfiguration;

/**
 * The configurations of the interactive calls, from the configuration classes that the
 * transportable documents already use.
 */
public class ClientConfigurationFactoryImpl extends ConfigurationFactoryImpl implements ClientConfigurationFactory
{
	public Configuration newExplainDocumentConfiguration()
	{
		return new ExplainDocumentConfiguration();
	}

	public Configuration newPrintDocumentOnLocalPrinterConfiguration()
	{
		// ClientJobImpl's print reads the local print keys from this configuration: printer
		// dialog, progress info and job name.
		return new PrintLocalTransportableDocumentConfiguration();
	}

	public Configuration newEditDocumentConfiguration()
	{
		return new EditDocumentConfiguration();
	}

	public Configuration newShowDocumentPreviewConfiguration()
	{
		return new ShowDocumentPreviewConfiguration();
	}

	/**
	 * A new result is made on each call; ClientJobImpl rejects a result object that already served
	 * an earlier call.
	 */
	public PreviewResult newPreviewResult()
	{
		return new PreviewResultImpl();
	}

	public EditDocumentResult newEditDocumentResult()
	{
		return new EditDocumentResultImpl();
	}

	public Configuration newTemplateSelectionPanelConfiguration()
	{
		// The three window-based calls return the same class, so the object alone does not show
		// which call made it.
		return new DocumentWindowConfiguration();
	}

	public Configuration newTemplateSelectionDialogConfiguration()
	{
		return new DocumentWindowConfiguration();
	}

	public Configuration newShowDocumentListUIConfiguration()
	{
		return new DocumentWindowConfiguration();
	}

	public Configuration newPrintLocalMomsMfdDocumentConfiguration()
	{
		// MFD printing uses the same configuration class as document printing, so the same local
		// print keys apply.
		return new PrintLocalTransportableDocumentConfiguration();
	}

	public Configuration newShowVersionComparisonPreviewConfiguration()
	{
		// This is the same configuration class as newShowDocumentPreviewConfiguration.
		return new ShowDocumentPreviewConfiguration();
	}

	public Configuration newPrintVersionComparisonOnLocalPrinterConfiguration()
	{
		return new PrintLocalTransportableDocumentConfiguration();
	}
}
