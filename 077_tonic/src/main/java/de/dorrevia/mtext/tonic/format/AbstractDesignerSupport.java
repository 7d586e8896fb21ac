/*
 * Formats Tonic content with a formatter built from the server's formatter configuration, either
 * writing straight into a caller's stream for a named destination or capturing the output in
 * memory and passing those bytes to a subclass's OMS export. Both public exports go through
 * tonicFormat. It layers embedded resources over the subclass's resource provider, applies an
 * optional page range and treats a zero-page result as an error. Subclasses supply the resource
 * provider, the configuration, the user information and the byte-level OMS export. FOP, extension
 * and configuration failures are rewrapped as MTextException with the document name and the
 * cause's message.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.api.DocumentPrintException;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.ResourceNotFoundException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingErrorType;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjectsResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningException;
import de.dorrevia.mtext.tonic.misc.DesignerSupport;
import de.dorrevia.mtext.tonic.oms.OMSPostProcessor;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.fop.apps.FOPException;
import org.apache.fop.render.intermediate.IFException;
import org.w3c.dom.Element;

public abstract class AbstractDesignerSupport implements DesignerSupport
{
	/**
	 * Returns the subclass provider as is, without the embedded-object layer that tonicFormat puts
	 * in front of it.
	 */
	public de.dorrevia.mtext.docstore.provider.IResourceProvider getSearchTreeResourceProvider(MTextServer mtext) {
		return getResourceProvider(mtext);
	}

	/**
	 * Resolves the destination by name from the configuration and formats into resultContent, with
	 * no post processor; declared exceptions other than the caught library and configuration ones
	 * propagate unchanged.
	 */
	@Override
	public final void exportToPrintFormat(MTextServer mtext, DocumentName documentName, String pageRange, String destination,
	                                      ByteArrayInputOutputStream resultContent, Content content)
			throws JobExecutionException, SerializationException, IOException, XMLStreamException, MTextException {
		try {
			FormatterConfiguration config = getFormatterConfiguration(mtext);
			tonicFormat(
					mtext,
					content,
					pageRange,
					config.getDestination(destination),
					documentName,
					null,
					resultContent
			);
		} catch (FOPException | FactoryConfigurationError | IFException | ExtensionException | ConfigurationException e) {
			throw new MTextException("Error exporting " + documentName + ": " + e.getMessage(), e);
		}
	}

	@Override
	public final Map<String, Object> exportToOMS(MTextServer mtext, DocumentName documentName, String pageRange, Content tonicContent)
			throws SerializationException, IOException, XMLStreamException, MTextException {
		// Captures the formatter output in an in-memory buffer, so it can be handed to the
		// abstract export as a byte array instead of being written to a caller's stream.
		SendToOMSPostProcessor postProcessor = new SendToOMSPostProcessor();

		try {
			FormatterConfiguration config = getFormatterConfiguration(mtext);

			// The output stream passed here is null; the rendered bytes are read afterwards from
			// the post processor's buffer.
			int pages = tonicFormat(
					mtext,
					tonicContent,
					pageRange,
					config.getDestination("OMS"),
					documentName,
					postProcessor,
					null
			);

			byte[] mfd = postProcessor.getMFD().toByteArray();
			// Extension context user data, or an empty map if the formatter never called
			// setContext.
			Map extensionContextUserData = postProcessor.getUserData();
			try {
				Map<String, Object> exportResult = exportToOMS(mtext, documentName, mfd, extensionContextUserData);

				// Copying into a HashMap lets the page count be added even if the subclass returns
				// an unmodifiable map; a 3-page document yields its export entries plus
				// numberOfPages=3.
				Map<String, Object> result = new HashMap<>(exportResult);
				result.put("numberOfPages", pages);
				return result;
			}
			catch (OperationFailedException e) {
				// A failure inside the subclass export is reported as a print failure that carries
				// the localized message and the document's full name.
				throw new DocumentPrintException(e.getLocalizedMessage(), null, documentName.getFullName(), null);
			}
		} catch (ConfigurationException|FOPException|FactoryConfigurationError|IFException|ExtensionException e) {
			throw new MTextException("Error sending " + documentName + " to OMS: " + e.getMessage(), e);
		}
	}


	/**
	 * Shared formatting path; it returns the number of pages produced. A null postProcessor or a
	 * null outputStream is passed through to the formatter unchanged.
	 */
	protected int tonicFormat(MTextServer mtext, Content content, String pageRange, Destination destination, DocumentName documentName, PostProcessor postProcessor, OutputStream outputStream) throws FOPException, IOException, IFException, ExtensionException, MTextFormatException, ConfigurationException {
		// The configuration is fetched again here rather than taken from the caller, so the
		// destination and the global settings come from two separate lookups.
		FormatterConfiguration formatterConfiguration = getFormatterConfiguration(mtext);
		IResourceProvider resourceProvider = getResourceProvider(mtext);
		// resources embedded in the content are resolved first,
		// everything else is taken from the underlying resource provider
		EmbeddedObjects embedded = new EmbeddedObjects();
		// Embedded objects are loaded with the undecorated provider, before it is wrapped.
		embedded.loadFromContent(content, resourceProvider);
		EmbeddedObjectsResourceProvider embeddedProvider = new EmbeddedObjectsResourceProvider(embedded);
		resourceProvider = ResourceProviderDecorator.decorate(embeddedProvider,
			resourceProvider, ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);

		// create the formatter
		MTextFormatterFactoryTonic factory = new MTextFormatterFactoryTonic(formatterConfiguration, resourceProvider, getUserInformationProvider(mtext));
		// The configured default locale is turned into a Language through its toString form, for
		// example "de_DE".
		Locale defaultLocale = formatterConfiguration.getGlobal().getDefaultLocale();
		Language defaultLanguage = Language.fromString(defaultLocale.toString());
		MTextFormatterTonic formatter = factory.createFormatter(
				destination,
				destination.getRendererMimeType(),
				postProcessor,
				defaultLanguage
		);

		// A null range leaves the formatter's page selection untouched. A string that PageRange
		// rejects becomes a ConfigurationException naming both the range and the document.
		if (pageRange != null) {
			PageRange desiredPages;
			try {
				desiredPages = new PageRange(pageRange);
			} catch (IllegalArgumentException e) {
				throw new ConfigurationException(
						"Invalid page range requested " + pageRange + " when formatting the document \"" + documentName.getName() + "\"", e
				);
			}
			formatter.setPages(desiredPages);
		}
		DocumentMetadata metadata = new DocumentMetadata(documentName);
		int pages = formatter.format(metadata, content, outputStream, null);
		// Zero pages counts as a failure. It builds an English message and a localized one from
		// the bundle key, both naming the document, under the POSTPROCESSOR_ERROR type.
		if (pages == 0) {
			String message = MessageFormat.format(
					"Formatting the document \"{0}\" did not produce any pages.",
					documentName.getName()
			);
			MessageFormat messageFormat = new MessageFormat(Messages.getString("TemplateTesting.ErrorEmptyDocument")); //$NON-NLS-1$
			String localizedMessage = messageFormat.format(
					new Object[] {documentName.getName()}
			);
			throw new MTextFormatException(
					MTextFormattingErrorType.POSTPROCESSOR_ERROR,
					message,
					localizedMessage
			);
		}
		return pages;
	}

	/**
	 * Sends the rendered MFD bytes and the extension user data; the returned map becomes the base
	 * of exportToOMS's result.
	 */
	protected abstract Map<String, Object> exportToOMS(MTextServer mtext, DocumentName documentName, byte[] mfd, Map userData)
			throws OperationFailedException;

	protected abstract IResourceProvider getResourceProvider(MTextServer mtext);

	protected abstract FormatterConfiguration getFormatterConfiguration(MTextServer mtext) throws ConfigurationException;

	public abstract DocumentUserInformationProvider getUserInformationProvider(MTextServer mtext);

	/**
	 * Collects formatter output for exportToOMS. It keeps the extension context for its user data,
	 * ignores configuration and does nothing after processing. It reports that a control job is
	 * needed but no OMS input descriptor.
	 */
	private static class SendToOMSPostProcessor implements PostProcessor,
		de.dorrevia.mtext.tonic.oms.OMSPostProcessor {
		private ExtensionContext mContext;
		private ByteArrayOutputStream mMFD;

		public void setContext(ExtensionContext context) throws ExtensionException {
			mContext = context;
		}

		public Map getUserData() {
			return mContext == null ? Collections.EMPTY_MAP : mContext.getUserData();
		}

		public void configure(Element configuration) throws ExtensionException {
		}

		public OutputStream prepareOutputStream() throws ExtensionException {
			// Each call replaces the buffer, so getMFD returns only the most recently prepared
			// stream, or null if none was prepared.
			mMFD = new ByteArrayOutputStream();
			return mMFD;
		}

		public void postProcess() throws ExtensionException {
		}

		public boolean needOMSInputDescriptor() {
			return false;
		}

		public boolean needControlJob() {
			return true;
		}

		public ByteArrayOutputStream getMFD() {
			return mMFD;
		}
	}


	/**
	 * Returns null without reading any argument.
	 */
	public byte[] executeDataProvisioning(String name, String project, Map<String, String> params, String dataMapping, Map<String, String> dataMappingParameters)
			throws DataProvisioningException {
		return null;
	}

	/**
	 * Returns false without changing the binding or the missing data source list.
	 */
	public boolean setupDatabinding(MTextServer mtext, DocumentDataBinding databinding, String testCase, List<String> missingDataSources)
			throws ResourceNotFoundException {
		return false;
	}
}
