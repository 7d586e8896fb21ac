/*
 * Renders a TONIC document tree as plain text through a Freemarker template. Section indexes that
 * arrive as SectionIndexExtension objects are collected first; later, produce pushes a resource
 * loader, a user information (a dummy one if none is registered), the document base folder and a
 * metadata definition provider onto the shared ContextRegistry. It then walks the tree with
 * CollectDataVisitor to fill a DataCollector, and feeds that data to the template, writing UTF-8
 * text with unified line endings to the output stream. The pushed contexts are popped in a finally
 * block, and failures are rethrown as IFException naming the document.
 */
package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;
import de.dorrevia.mtext.format.FOPFactoryHolder;
import de.dorrevia.mtext.format.extensions.docinfo.DocInfoObj;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.MetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.ResourceProviderMetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.expression.DummyUserInformation;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.dom.AbstractSection;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.intermediate.SectionIndexExtension;
import de.dorrevia.mtext.tonic.render.html.ftl.DataCollector;
import de.dorrevia.mtext.tonic.render.html.ftl.FreemarkerOptions;
import de.dorrevia.mtext.tonic.render.html.ftl.FreemarkerProcessor;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFException;

public class TonicScriptableDocumentHandler extends AbstractTonicDocumentHandler {

    public TonicScriptableDocumentHandler() {
        super();
        // Output is produced as plain text, not markup.
        mFreemarkerOptions = new FreemarkerOptions(true, FreemarkerOptions.ProducedFormat.PLAINTEXT);
    }

    public IFDocumentHandlerConfigurator getConfigurator() {
        return new TonicScriptableDocumentHandlerConfigurator(getUserAgent());
    }

    @Override
    public String getMimeType() {
        return "application/X-tonic-scriptable";
    }

    @Override
    public void handleExtensionObject(final Object extension) throws IFException {
        // The superclass sees every extension first; only SectionIndexExtension objects are
        // recorded here.
        super.handleExtensionObject(extension);
        if (extension instanceof SectionIndexExtension) {
            final SectionIndexExtension se = (SectionIndexExtension) extension;
            // Created lazily, so the list stays null until the first index arrives; a null list
            // means every section is collected.
            if (mSectionIndexes == null) {
                mSectionIndexes = new ArrayList<>();
            }
            mSectionIndexes.add(Integer.valueOf(se.getSectionIndex()));
        }
    }

    @Override
    protected void produce(final Root root, final DocInfoObj docInfoObj) throws IFException {
        // The cast runs before the try block below, so a factory whose image context is not a
        // FormatterImageContext fails with an unwrapped ClassCastException.
        final FOPFactoryHolder.FormatterImageContext formatterImageContext = (FOPFactoryHolder.FormatterImageContext) getUserAgent()
                .getFactory().getImageContext();
        final IResourceProvider resourceProvider = formatterImageContext.getFopFactoryHolder()
                .getResourceProvider();

        // Popped again in the finally block of the try below.
        ContextRegistry.getInstance().push(ResourceLoaderContext.class,
                new ResourceProviderResourceLoader(resourceProvider));

        // Records whether this method pushed the UserInformation itself, so that the finally block
        // pops only its own dummy and leaves one registered by a caller in place.
        boolean dummyUser = false;
        if (ContextRegistry.getInstance()
                .get(UserInformation.class) == null) {
            dummyUser = true;
            ContextRegistry.getInstance().push(UserInformation.class,
                    new DummyUserInformation());
        }

        // Copied to a final local so that the anonymous BaseContext can return it.
        final FolderName base = root.getBase();
        ContextRegistry.getInstance().push(BaseContext.class, new BaseContext() {
            @Override
            protected FolderName getBase() {
                return base;
            }
        });

        ContextRegistry.getInstance().push(MetadataDefinitionProvider.class,
                new ResourceProviderMetadataDefinitionProvider(resourceProvider));

        try {
            // Characters are encoded as UTF-8, buffered, and have their line endings rewritten to
            // the configured new-line style; the writer is only flushed here, never closed.
            final Writer writer = new NewLineUnificationWriter(
                    new BufferedWriter(
                            new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)),
                    getNewLineStyle());

            try {
                // Without a template nothing is written, though the writer is still flushed.
                if (mFreemarkerTemplate != null) {
                    final FreemarkerProcessor fmProc = new FreemarkerProcessor();

                    // The document language comes from root metadata in the current
                    // LanguageContext; if it is missing, Language.DEFAULT is used to build the
                    // template locale.
                    Language language = root.getMetadata(Metadata.DOCUMENT_LANGUAGE,
                            LanguageContext.get());
                    if (language == null) {
                        language = Language.DEFAULT;
                    }

                    final DataCollector dataCollector = new DataCollector();
                    final CollectDataVisitor visitor = new CollectDataVisitor(mSectionIndexes,
                            dataCollector);
                    // The contexts that root declares are active only while the visitor runs; they
                    // are popped in the finally block even if the visit throws, so template
                    // processing below runs without them.
                    final List<Class<? extends Context>> contexts = ContextRegistry.getInstance()
                            .pushContexts(root);
                    try {
                        root.accept(visitor, null);
                    } finally {
                        ContextRegistry.getInstance().popContexts(contexts);
                    }

                    fmProc.process(
                            new ResourceProviderURIResolver(resourceProvider),
                            base,
                            mFreemarkerTemplate,
                            new Locale(language.getLanguage(), language.getCountry(),
                                    language.getVariant()),
                            dataCollector,
                            null,
                            mFreemarkerOptions,
                            writer);
                }
            } finally {
                // Flushing in finally pushes buffered text to the stream even when processing
                // failed; an IOException from the flush is caught below like any other.
                writer.flush();
            }

        } catch (final DOMVisitorException e) {
            // Each message names the document when docInfoObj is present, followed by a line break
            // and the cause's message.
            String message = "TONIC Scriptable Renderer caught a DOMVisitor exception while processing ";
            if (docInfoObj != null) {
                message += docInfoObj.getDocumentName();
            }
            message += "\n";
            message += e.getMessage();

            throw new IFException(message, e);
        } catch (final IOException e) {
            String message = "TONIC Scriptable Renderer caught an IO exception while processing ";
            if (docInfoObj != null) {
                message += docInfoObj.getDocumentName();
            }
            message += "\n";
            message += e.getMessage();

            throw new IFException(message, e);
        } catch (final RuntimeException e) {
            // Runtime exceptions also carry the exception class name and are reported through
            // Debug before being wrapped.
            String message = "TONIC Scriptable Renderer caught a runtime exception while processing ";
            if (docInfoObj != null) {
                message += docInfoObj.getDocumentName();
            }
            message += "\n";
            message += e.getClass().getName() + ": " + e.getMessage();

            Debug.reportException(message, e);

            throw new IFException(message, e);
        } finally {

            // Undoes the pushes made above; UserInformation is popped only if this method pushed
            // the dummy.
            ContextRegistry.getInstance().pop(MetadataDefinitionProvider.class);
            if (dummyUser) {
                ContextRegistry.getInstance().pop(UserInformation.class);
            }
            ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
            ContextRegistry.getInstance().pop(BaseContext.class);
        }
    }

    /**
     * Zero-based indexes of the sections to collect, in the order the extensions arrived; null
     * until the first SectionIndexExtension is handled.
     */
    private ArrayList<Integer> mSectionIndexes;

    /**
     * Walks the section tree in document order, numbering each section it visits and passing the
     * accepted ones to the DataCollector.
     */
    private static class CollectDataVisitor extends DOMVisitorAdapter {

        public CollectDataVisitor(final List<Integer> produceSections,
                final DataCollector dataCollector) {
            mProduceSections = produceSections;
            mDataCollector = dataCollector;
        }

        @Override
        public DOMVisitorResult visitSectionStart(final Section element, final Map userData)
                throws DOMVisitorException {
            final PageLayouts pageLayouts = element.getStyle().getPageLayouts();

            final ResponsiveLayoutRef responsiveLayoutRef = element.getStyle()
                    .getResponsiveLayoutRef();
            ResponsiveLayouts responsiveLayouts = null;
            if (responsiveLayoutRef != null) {
                responsiveLayouts = responsiveLayoutRef.getReferencedResponsiveLayouts();
            }

            // A rejected section gets no data collected, and its children are skipped.
            if (!startSection(element, pageLayouts, responsiveLayouts)) {
                return DOMVisitorResult.SKIP_CHILDREN;
            }

            if (mDataCollector != null) {
                // Data is keyed by the visitor's current instance path; a null collector makes the
                // visit collect nothing.
                mDataCollector.collect(getCurrentInstancePath(), element);
            }

            return DOMVisitorResult.CONTINUE;
        }

        private boolean startSection(final AbstractSection element, final PageLayouts pageLayouts,
                final ResponsiveLayouts responsiveLayouts) throws DOMVisitorException {

            // The counter is incremented before the check, so it becomes 1-based, while the stored
            // indexes are zero-based; the third section visited brings the counter to 3 and is
            // looked up as index 2.
            ++mSectionCounter;

            // With a null list, every section passes this check.
            if (mProduceSections != null
                    && !mProduceSections.contains(Integer.valueOf(mSectionCounter - 1))) {
                return false;
            }

            PageLayout pageLayout = null;
            if (pageLayouts != null) {
                pageLayout = pageLayouts.getFirst();
                if (pageLayout == null) {
                    pageLayout = pageLayouts.getFront();
                }
                if (pageLayout == null) {
                    pageLayout = pageLayouts.getDefault();
                }
            }

            if (pageLayout == null) {
                pageLayout = PageLayout.getDefaultInstance();
            }

            mSectionStarted = true;
            return true;
        }

        @Override
        public DOMVisitorResult visitSectionEnd(final Section element,
                final DOMVisitorResult currentResult) throws DOMVisitorException {
            endSection();

            return DOMVisitorResult.CONTINUE;
        }

        private void endSection() throws DOMVisitorException {
            if (!mSectionStarted) {
                return;
            }

            mSectionStarted = false;
        }

        /**
         * Counts every section visited so far, including those that were rejected.
         */
        private int mSectionCounter;
        private boolean mSectionStarted;
        private DataCollector mDataCollector;
        private List<Integer> mProduceSections;

    }
}
