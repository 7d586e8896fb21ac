/*
 * Formats a document's content with the Tonic formatter and either writes the rendered result for
 * a named destination or captures serialized MFD bytes and hands them to a subclass for OMS
 * export. Both public export methods fetch the formatter configuration, resolve a destination and
 * call tonicFormat. tonicFormat layers the content's embedded objects over the subclass resource
 * provider, builds a formatter, applies an optional page range and rejects output without pages.
 * Subclasses supply the resource provider, formatter configuration, user information provider and
 * the OMS hand-off. The export methods wrap checked formatting failures in MTextException with the
 * document name in the message.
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

public abstract class AbstractDesignerSupport implements DesignerSupport {

    /*
     * @see de.dorrevia.mtext.tonic.misc.DesignerSupport#getSearchTreeResourceProvider(de.dorrevia.mtext.api.server.MTextServer)
     */
    @Override
    public IResourceProvider getSearchTreeResourceProvider(MTextServer mtext) {

        // The search tree gets the same provider the formatter gets, so whatever a subclass
        // returns from getResourceProvider is also what searches see.
        return getResourceProvider(mtext);
    }

    /**
     * Final, so subclasses change behaviour only through the abstract hooks. The destination is
     * looked up by its name in the configuration. No post processor is passed, so the formatter
     * writes directly into resultContent.
     */
    @Override
    public final void exportToPrintFormat(
        MTextServer mtext, DocumentName documentName, String pageRange, String destination,
        ByteArrayInputOutputStream resultContent, Content content) throws JobExecutionException, SerializationException,
        IOException, XMLStreamException, MTextException {
        try {
            // The configuration is fetched here only to resolve the destination; tonicFormat calls
            // the subclass hook again for its own copy.
            FormatterConfiguration config = getFormatterConfiguration(mtext);
            tonicFormat(mtext, content, pageRange, config.getDestination(destination), documentName, null, resultContent);

        } catch (FOPException e) {
            // Every branch below wraps its exception the same way, as "Error exporting <name>:
            // <cause message>", and keeps the cause. A ConfigurationException raised by an invalid
            // page range inside tonicFormat also ends up here. An MTextFormatException for empty
            // output is not caught by these branches.
            throw new MTextException("Error exporting " + documentName + ": " + e.getMessage(), e);

        } catch (FactoryConfigurationError e) {
            throw new MTextException("Error exporting " + documentName + ": " + e.getMessage(), e);

        } catch (IFException e) {
            throw new MTextException("Error exporting " + documentName + ": " + e.getMessage(), e);

        } catch (ExtensionException e) {
            throw new MTextException("Error exporting " + documentName + ": " + e.getMessage(), e);

        } catch (ConfigurationException e) {
            throw new MTextException("Error exporting " + documentName + ": " + e.getMessage(), e);
        }
    }

    @Override
    public final Map<String, Object> exportToOMS(
        MTextServer mtext, DocumentName documentName, String pageRange,
        Content tonicContent) throws SerializationException, IOException, XMLStreamException, MTextException {

        // The post processor replaces the output stream: tonicFormat gets null for outputStream,
        // and the formatter writes the MFD into the buffer that prepareOutputStream creates. The
        // extension context's user data is collected too.
        SendToOMSPostProcessor postProcessor = new SendToOMSPostProcessor();
        try {
            FormatterConfiguration config = getFormatterConfiguration(mtext);
            // The destination is always the configuration entry named "OMS", whatever the caller
            // wants.
            int pages =
                tonicFormat(mtext, tonicContent, pageRange, config.getDestination("OMS"), documentName, postProcessor, null);

            // getMFD stays null until prepareOutputStream has run, so this step relies on the
            // formatter having prepared the post processor's stream during format.
            byte[] mfd = postProcessor.getMFD().toByteArray();
            // Falls back to an empty immutable map when the formatter never set an extension
            // context on the post processor.
            Map extensionContextUserData = postProcessor.getUserData();

            Map<String, Object> result;
            try {
                // Calls the abstract overload. Its result is copied into a new HashMap so that
                // "numberOfPages" can be added without touching the subclass's map. For example, a
                // one-entry map returned for a 3-page document yields two entries, the second
                // being numberOfPages=3.
                Map<String, Object> exportResult =
                    exportToOMS(mtext, documentName, mfd, extensionContextUserData);
                result = new HashMap<>(exportResult);
                result.put("numberOfPages", pages);
                return result;

            } catch (OperationFailedException e) {
                // A subclass failure becomes a DocumentPrintException that carries the localized
                // message and the full document name; the original exception is not attached.
                throw new DocumentPrintException(e.getLocalizedMessage(), null, documentName.getFullName(), null);
            }

        } catch (ConfigurationException e) {
            // Same wrapping as the print export, but with the message "Error sending <name> to
            // OMS: <cause message>".
            throw new MTextException("Error sending " + documentName + " to OMS: " + e.getMessage(), e);

        } catch (FOPException e) {
            throw new MTextException("Error sending " + documentName + " to OMS: " + e.getMessage(), e);

        } catch (FactoryConfigurationError e) {
            throw new MTextException("Error sending " + documentName + " to OMS: " + e.getMessage(), e);

        } catch (IFException e) {
            throw new MTextException("Error sending " + documentName + " to OMS: " + e.getMessage(), e);

        } catch (ExtensionException e) {
            throw new MTextException("Error sending " + documentName + " to OMS: " + e.getMessage(), e);
        }
    }

    // formats the document and writes the result to the output stream
    protected int tonicFormat(
        MTextServer mtext, Content content, String pageRange, Destination destination, DocumentName documentName,
        PostProcessor postProcessor, OutputStream outputStream) throws FOPException, IOException,
        IFException, ExtensionException, MTextFormatException, ConfigurationException {

        // The result is the number of pages formatted. A result of zero never returns, because
        // that case is thrown below.
        FormatterConfiguration formatterConfiguration = getFormatterConfiguration(mtext);

        IResourceProvider resourceProvider = getResourceProvider(mtext);

        // load the embedded objects of the document content
        EmbeddedObjects embedded = new EmbeddedObjects();
        // The embedded objects are loaded through the undecorated subclass provider, before that
        // provider is wrapped.
        embedded.loadFromContent(content, resourceProvider);
        // The next step places this provider in front of the base provider, and the decorated
        // result replaces resourceProvider for everything that follows.
        EmbeddedObjectsResourceProvider embeddedProvider = new EmbeddedObjectsResourceProvider(embedded);

        // inject the embedded objects into the resource hierarchy
        resourceProvider = ResourceProviderDecorator.decorate(embeddedProvider, resourceProvider, ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);

        // The factory receives the decorated provider, so the formatter can resolve objects
        // embedded in the content as well as ordinary resources.
        MTextFormatterFactoryTonic factory =
            new MTextFormatterFactoryTonic(formatterConfiguration, resourceProvider, getUserInformationProvider(mtext));

        // The language comes from the default locale's string form. For example, Locale.GERMANY
        // gives "de_DE", which is passed to Language.fromString.
        Locale defaultLocale = formatterConfiguration.getGlobal().getDefaultLocale();
        Language defaultLanguage = Language.fromString(defaultLocale.toString());

        // The renderer MIME type always comes from the destination. postProcessor is null on the
        // print path and set on the OMS path.
        MTextFormatterTonic formatter = factory.createFormatter(
            destination, destination.getRendererMimeType(), postProcessor, defaultLanguage);

        PageRange desiredPages;

        // A null range leaves the formatter without any page restriction.
        if (pageRange != null) {

            try {
                // If parsing throws IllegalArgumentException, it is rethrown as a
                // ConfigurationException that names the range and the document's short name; the
                // parse exception itself is dropped.
                desiredPages = new PageRange(pageRange);

            } catch (IllegalArgumentException e) {
                throw new ConfigurationException(MessageFormat.format("Invalid page range requested {0}" +
                    " when formatting the document \"{1}\"", pageRange, documentName.getName()));
            }

            formatter.setPages(desiredPages);
        }

        DocumentMetadata metadata = new DocumentMetadata(documentName);

        // format reports how many pages it produced. The last argument is passed as null.
        int pages = formatter.format(metadata, content, outputStream, null);
        // Zero pages counts as a failure. It is thrown with type POSTPROCESSOR_ERROR, a plain
        // message and a localized message from the TemplateTesting.ErrorEmptyDocument resource
        // key.
        if (pages == 0) {
            String message =
                MessageFormat.format("Formatting the document \"{0}\" did not produce any pages.", documentName.getName());

            String localizedMessage =
                MessageFormat.format(Messages.getString("TemplateTesting.ErrorEmptyDocument"), documentName.getName());

            throw new MTextFormatException(MTextFormattingErrorType.POSTPROCESSOR_ERROR, message, localizedMessage);
        }

        return pages;
    }

    /**
     * Exports the document specified by <code>documentName</code>. <code>mfd</code>
     * contains the MFD data serialized to a byte array, and <code>userDataMap</code> is the user data that was used
     * during MFD serialization
     * 
     * @param mtext
     *            the mtext server
     * @param documentName
     *            the document name
     * @param mfd
     *            the mfd serialization as a byte array
     * @param userDataMap
     *            the user data Map used during MFD serialization by the OMS post processor
     * @return a map containing information about the export process - should never be <code>null</code>
     * @throws OperationFailedException
     */
    protected abstract Map<String, Object> exportToOMS(
        MTextServer mtext, DocumentName documentName, byte[] mfd, Map userDataMap) throws OperationFailedException;

    /**
     * Returns the resource provider to be used by the formatter
     * 
     * @param mtext
     *            the mtext server
     * @return an <code>IResourceProvider</code>
     */
    protected abstract IResourceProvider getResourceProvider(MTextServer mtext);

    /**
     * Returns the formatter configuration to be used by the formatter
     * 
     * @param mtext
     *            the mtext server
     * @return a <code>FormatterConfiguration</code>
     * @throws ConfigurationException
     */
    protected abstract FormatterConfiguration getFormatterConfiguration(MTextServer mtext) throws ConfigurationException;

    /**
     * Re-declared as public abstract, so every concrete subclass must provide it; tonicFormat
     * hands its result to the formatter factory.
     */
    @Override
    public abstract DocumentUserInformationProvider getUserInformationProvider(MTextServer mtext);

    // stores the MFD and the user data map after serialization has completed
    private static class SendToOMSPostProcessor implements PostProcessor, OMSPostProcessor {

        /**
         * Stays null until setContext is called; getUserData relies on that null check.
         */
        private ExtensionContext mContext;

        /**
         * Created fresh on each prepareOutputStream call, and null before the first call.
         */
        private ByteArrayOutputStream mMFD;

        @Override
        public void setContext(ExtensionContext context) throws ExtensionException {
            mContext = context;
        }

        @SuppressWarnings("unchecked")
        public Map getUserData() {
            // Collections.EMPTY_MAP is immutable, so callers must not write into the map returned
            // when no context was set.
            return mContext == null ? Collections.EMPTY_MAP : mContext.getUserData();
        }

        /**
         * The configuration element is ignored; this post processor needs no settings.
         */
        public void configure(Element configuration) throws ExtensionException {}

        /**
         * @see de.dorrevia.mtext.ext.PostProcessor#prepareOutputStream()
         */
        @Override
        public OutputStream prepareOutputStream() throws ExtensionException {
            // Each call replaces the buffer, so getMFD only returns what was written to the stream
            // prepared last.
            mMFD = new ByteArrayOutputStream();
            return mMFD;
        }

        /**
         * @see de.dorrevia.mtext.ext.PostProcessor#postProcess()
         */
        @Override
        public void postProcess() throws ExtensionException {}

        /**
         * @see de.dorrevia.mtext.tonic.oms.OMSPostProcessor#needOMSInputDescriptor()
         */
        @Override
        public boolean needOMSInputDescriptor() {
            return false;
        }

        /**
         * @see de.dorrevia.mtext.tonic.oms.OMSPostProcessor#needControlJob()
         */
        @Override
        public boolean needControlJob() {
            return true;
        }

        public ByteArrayOutputStream getMFD() {
            return mMFD;
        }
    }

    @Override
    public byte[] executeDataProvisioning(
        String name, String project, Map<String, String> params,
        String dataMapping, Map<String, String> dataMappingParameters) throws DataProvisioningException {

        // Always returns null and ignores every argument; subclasses that support data
        // provisioning must override it.
        return null;
    }

    @Override
    public boolean setupDatabinding(
        MTextServer mtext, DocumentDataBinding databinding,
        String testCase, List<String> missingDataSources) throws ResourceNotFoundException {

        // Always returns false without touching the databinding or missingDataSources.
        return false;
    }
}
