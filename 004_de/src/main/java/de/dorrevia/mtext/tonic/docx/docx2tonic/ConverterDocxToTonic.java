/*
 * Converts a DOCX file into Tonic XML documents held in a DocxOutputResources and then writes them
 * out. run loads the package with Apache POI, converts the style sheet, walks the main document
 * body with rule-based XMLProcessors that write into a skeleton RootPart document, merges adjacent
 * spans and texts, optionally optimizes styles, and finally calls writeXMLs. DocxConverterContext
 * carries per-package-part state during the walk, such as the pending paragraph, table builder and
 * hyperlink, and finishPar turns the pending paragraph into its final Tonic form. Contexts read
 * the converter's fields when built, so the document must be loaded and the style sheet converted
 * first.
 */
package de.dorrevia.mtext.tonic.docx.docx2tonic;

import de.dorrevia.mtext.tonic.docx.docx2tonic.nodehandlers.body.XMLNodeHandlersBodyMode;
import de.dorrevia.mtext.tonic.docx.docx2tonic.nodehandlers.inline.XMLNodeHandlersInlineMode;
import de.dorrevia.mtext.tonic.docx.docx2tonic.nodehandlers.shared.XMLNodeHandlersCommon;
import de.dorrevia.mtext.tonic.docx.docx2tonic.nodehandlers.table.DocxLikeTableBuilder;
import de.dorrevia.mtext.tonic.docx.docx2tonic.nodehandlers.table.XMLNodeHandlersTableMode;
import de.dorrevia.mtext.tonic.docx.docx2tonic.postprocess.TonicJoinOptimizer;
import de.dorrevia.mtext.tonic.docx.docx2tonic.postprocess.TonicStyleOptimizer;
import de.dorrevia.mtext.tonic.docx.docx2tonic.styles.DocxStyleContext;
import de.dorrevia.mtext.tonic.docx.docx2tonic.styles.NumberingConverterDocxToTonic;
import de.dorrevia.mtext.tonic.docx.docx2tonic.styles.PropertiesToStyleConverter;
import de.dorrevia.mtext.tonic.docx.docx2tonic.styles.StyleSheetConverterDocxToTonic;
import de.dorrevia.mtext.tonic.docx.utils.DocxNamespaceContext;
import de.dorrevia.mtext.tonic.docx.utils.OpenXMLUtils;
import de.dorrevia.mtext.tonic.migration.exceptions.TonicMigrationException;
import de.dorrevia.mtext.tonic.migration.utils.MigrationFilenameUtils;
import de.dorrevia.mtext.tonic.migration.utils.OutputStreamFactory;
import de.dorrevia.mtext.tonic.migration.utils.TonicDOMHelper;
import de.dorrevia.mtext.tonic.migration.utils.TonicSlugUtil;
import de.dorrevia.mtext.tonic.migration.utils.XMLManipulator;
import de.dorrevia.mtext.tonic.migration.utils.XMLProcessor;
import de.dorrevia.mtext.tonic.migration.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;

import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConverterDocxToTonic {
    /**
     * Bit flags combined with OR and passed on unchanged to the style sheet converter and to every
     * context; FLAGS_DEFAULT enables only style optimization.
     */
    public static final int FLAG_OPTIMIZE_STYLES = 1;
    public static final int FLAG_IGNORE_UNSUPPORTED = 2;

    public static final int FLAGS_DEFAULT = FLAG_OPTIMIZE_STYLES;

    private File mInputDocx;
    private String mOutputFilename;
    private DocxOutputResources mOutputResources;
    private int mFlags;

    /**
     * Null until run loads the input; every DocxConverterContext copies it at construction.
     */
    private XWPFDocument mXWPFDocument;
    private PackagePart mMainDocumentPackagePart;
    private DocxConverterContext mRootContext;
    /**
     * Set by convertStyleSheet; its style context is copied into each context, and finishPar uses
     * its numbering converter.
     */
    private StyleSheetConverterDocxToTonic mStyleSheetConverter;
    private String mStyleSheetModelFilename;

    public ConverterDocxToTonic(final File inputDocxFile, final String outputFilename,
                                final DocxOutputResources outputResources, final int flags) {
        mInputDocx = inputDocxFile;
        mOutputFilename = outputFilename;
        mOutputResources = outputResources;
        mFlags = flags;
    }

    /**
     * The call order is required: convertDocument builds a context that reads
     * mStyleSheetConverter, so the style sheet must be converted first to avoid a
     * NullPointerException, and the optimizers run only after the documents have been registered.
     */
    public void run() throws IOException {
        try (InputStream in = new FileInputStream(mInputDocx)) {
            mXWPFDocument = new XWPFDocument(in);
        }
        mMainDocumentPackagePart = mXWPFDocument.getPackagePart();
        convertStyleSheet();
        convertDocument();
        optimizeSpans();
        // Style optimization runs only when bit 1 is set; for flags 3, 3 & 1 = 1 and it runs,
        // while for flags 2 it is skipped.
        if((mFlags & FLAG_OPTIMIZE_STYLES) != 0)
            optimizeStyles();
        mOutputResources.writeXMLs();
    }

    private void convertStyleSheet() throws IOException {
        // The style sheet file name derives from the output prefix, so prefix "letter" gives
        // "letter.stylesheet.model"; the document skeleton below references it by this name.
        mStyleSheetModelFilename = mOutputResources.mDependencyPrefix + ".stylesheet.model";
        mStyleSheetConverter = new StyleSheetConverterDocxToTonic(mXWPFDocument, mOutputResources,
        		mStyleSheetModelFilename, mFlags);
        mStyleSheetConverter.run();
    }

    private void convertDocument() throws IOException {
        final Document outputDocument = XMLUtils.makeEmptyTonicDocument("RootPart");

        // skeleton document structure referencing the converted style sheet
        new XMLManipulator(outputDocument.getDocumentElement())
            .addElement("Document").enterIt()
                .addElement("DocumentPartRef").enterIt()
                    .setAttribute("uri", mStyleSheetModelFilename)
                .addElement("Extensions").enterIt()
                    .addElement("DocumentExtension").enterIt()
                        .setAttribute("id", "document");

        // The root context searches for paragraphs under the output document's root element, and
        // the body-mode processor walks the main part's XML starting from its root element.
        mRootContext = new DocxConverterContext(mMainDocumentPackagePart, outputDocument.getDocumentElement());
        mRootContext.mXMLProcessors.mBodyMode.processTree(
                mRootContext.mPackagePartAsXML.getDocumentElement(), mRootContext);

        // Registering the result under the output name makes it visible to both optimizers and to
        // writeXMLs.
        mOutputResources.mDocumentXMLs.put(mOutputFilename, outputDocument);
    }

    private void optimizeSpans() throws IOException {
        // Covers every document registered in mDocumentXMLs, not only the main one.
        Collection<Document> documents = mOutputResources.mDocumentXMLs.values();

        // The span pass runs before the text pass, so texts are merged within the already joined
        // spans.
        for (Document document : documents) {
            // merge consecutive span elements
            new TonicJoinOptimizer(document, "//Span").run();
            // merge consecutive texts in the same span
            new TonicJoinOptimizer(document, "//Span/Text").run();
        }
    }

    private void optimizeStyles() throws IOException {
        Collection<Document> documents = mOutputResources.mDocumentXMLs.values();
        new TonicStyleOptimizer(documents, mStyleSheetConverter).run();
    }

    public static DocxOutputResources makeDefaultOutputResources(File outputTemplate, OutputStreamFactory outputStreamFactory) {
        // The output directory is created if needed and its name becomes the project name; the
        // prefix is the template's file name passed through removeAllExtensions and slugify. For a
        // template in directory "proj" the project name is "proj".
        final File outputDir = outputTemplate.getAbsoluteFile().getParentFile();
        outputDir.mkdirs();
        final String projectName = outputDir.getName();

        final String prefix = TonicSlugUtil.slugify(MigrationFilenameUtils.removeAllExtensions(outputTemplate.getName()));

        DocxOutputResources outputResources = new DocxOutputResources(projectName, prefix, outputStreamFactory);
        return outputResources;
    }

    public static final class XMLProcessors {
        /**
         * Three processors over the same DOCX DOM and namespace context, differing only in their
         * rule sets, so a node can be handled in body, table or inline mode.
         */
        public final XMLProcessor<DocxConverterContext> mBodyMode;
        public final XMLProcessor<DocxConverterContext> mTableMode;
        public final XMLProcessor<DocxConverterContext> mInlineMode;

        public XMLProcessors(Document docxDocument, DocxNamespaceContext namespaceContext) {
            mBodyMode = new XMLProcessor<>(docxDocument, namespaceContext,
                    XMLNodeHandlersBodyMode.makeRules(), XMLNodeHandlersCommon.NOT_IMPLEMENTED_YET);
            mInlineMode = new XMLProcessor<>(docxDocument, namespaceContext,
                    XMLNodeHandlersInlineMode.makeRules(), XMLNodeHandlersCommon.NOT_IMPLEMENTED_YET);
            mTableMode = new XMLProcessor<>(docxDocument, namespaceContext,
                    XMLNodeHandlersTableMode.makeRules(), XMLNodeHandlersCommon.NOT_IMPLEMENTED_YET);
        }

        /**
         * Maps a Tonic part tag to its processor; any other tag throws IllegalStateException, and
         * a null tag throws NullPointerException from the String switch.
         */
        public XMLProcessor<DocxConverterContext> getByPartTag(String partTag) {
            switch (partTag) {
                case "ContainerPart": return mBodyMode;
                case "ParPart": return mInlineMode;
                case "TablePart": return mTableMode;
            }

            throw new IllegalStateException("This shouldn't happen");
        }
    }

    /**
     * Inner class: it needs the enclosing converter and copies that converter's document,
     * resources, flags and style context when constructed.
     */
    public final class DocxConverterContext {
        public final XWPFDocument mXWPFDocument;
        public final PackagePart mPackagePart;
        public final Document mPackagePartAsXML;
        public final DocxOutputResources mOutputResources;
        public final int mFlags;
        public final DocxStyleContext mStyleContext;
        public final TonicDOMHelper mDOMHelper;
        public final XMLProcessors mXMLProcessors;

        /**
         * DOCX paragraph whose properties finishPar converts into the Tonic paragraph style; null
         * until a handler sets it.
         */
        public Element mCurrentDocxParagraph = null;
        // root element in which the pending paragraph is searched
        public Element mSearchRoot;

        // set when the paragraph holds only a break; such a paragraph is kept even if empty
        public boolean mIsTonicParBreakOnly = false;
        // when set, empty paragraphs are removed by finishPar
        public boolean mIsTonicContainerEnding = false;
        // not null while a table is being built
        public DocxLikeTableBuilder mTableBuilder = null;
        // URI of the hyperlink currently being processed
        public URI mCurrentHyperlinkURI = null;

        public DocxConverterContext(final PackagePart packagePart,
                                    final Element searchRoot) throws IOException {
            mXWPFDocument = ConverterDocxToTonic.this.mXWPFDocument;
            mPackagePart = packagePart;
            // Each context parses its package part into its own DOM, and the processors built
            // below are bound to that DOM.
            mPackagePartAsXML = OpenXMLUtils.parseDOM(packagePart);
            mOutputResources = ConverterDocxToTonic.this.mOutputResources;
            mFlags = ConverterDocxToTonic.this.mFlags;
            mStyleContext = ConverterDocxToTonic.this.mStyleSheetConverter.mStyleContext;
            // A fresh TonicDOMHelper gives each context its own blacklist.
            mDOMHelper = new TonicDOMHelper();
            mSearchRoot = searchRoot;
            mXMLProcessors = new XMLProcessors(mPackagePartAsXML, DocxNamespaceContext.INSTANCE);
        }

        public DocxConverterContext makeChildContext(final PackagePart packagePart) throws IOException {
            // A child context keeps this context's search root, so its finishPar searches the same
            // Tonic subtree, but it starts with a new DOM helper and default paragraph, table and
            // hyperlink state.
            return new DocxConverterContext(packagePart, mSearchRoot);
        }

        /**
         * Finish any pending par, so if needed new par could be started.
         * @param hintRemoveIfEmpty when true, an empty paragraph is removed,
         *                          unless {@link #mIsTonicParBreakOnly} is set
         */
        public void finishPar(boolean hintRemoveIfEmpty) throws IOException {
            // Nothing happens when no paragraph element is found under the search root.
            Element tonicPar = mDOMHelper.findElement(TonicDOMHelper.PAR_ELEMENTS, mSearchRoot);
            if (tonicPar == null)
                return;

            // Removal requires an empty paragraph that is not break-only, plus either the
            // container-ending flag or the hint. For example, an empty paragraph with hint false
            // and no ending flag is kept and receives an empty Span and Text below.
            if(TonicDOMHelper.isParagraphContentEmpty(tonicPar)
                    && !mIsTonicParBreakOnly
                    && (mIsTonicContainerEnding || hintRemoveIfEmpty)) {
                tonicPar.getParentNode().removeChild(tonicPar);
                return;
            }

            // Trailing empty Text and Span elements are trimmed before the span check, so a
            // paragraph left without spans gets exactly one empty Span holding an empty Text.
            cleanupPar(tonicPar);

            if (!mIsTonicParBreakOnly) {
                // The finished paragraph goes into the blacklist of the same helper used for the
                // lookup above; a break-only paragraph is neither added nor given a placeholder
                // span.
                mDOMHelper.mBlacklist.add(tonicPar);
                if(mDOMHelper.findElement(TonicDOMHelper.SPAN_ELEMENTS, tonicPar) == null) {
                    new XMLManipulator(tonicPar)
                            .addElementIfMissing("Span").enterIt()
                            .addElementIfMissing("Text").enterIt()
                            .addRawText("");
                }
            }
            // The break-only marker applies to one paragraph only and is cleared once it has been
            // used.
            mIsTonicParBreakOnly = false;
            // Style is created if missing and moved to the first child position before the inline
            // properties are written into it.
            Element tonicParStyle = new XMLManipulator(tonicPar)
                    .addElementIfMissing("Style")
                        .makeItFirstChild()
                        .enterIt()
                    .getAs(Element.class);
            PropertiesToStyleConverter.Par parPropertiesConverter =
                    new PropertiesToStyleConverter.Par(mCurrentDocxParagraph, tonicParStyle, mStyleContext);
            parPropertiesConverter.convertInlineProperties();

            PropertiesToStyleConverter.Par.ParAuxProperties parAuxProperties =
                    parPropertiesConverter.calculateAuxProperties();
            // Aux properties are calculated before an empty Style element is removed; their
            // numbering id and level drive the numbering conversion that follows.
            XMLUtils.removeIfEmpty(tonicParStyle);

            NumberingConverterDocxToTonic.LevelAuxProperties levelAuxProperties = mStyleSheetConverter.mNumberingConverter
                    .convertNumberingAndReference(tonicPar, parAuxProperties.mDocxNumberingId,
                            parAuxProperties.mDocxNumberingLevel);
            parPropertiesConverter.fixProblemsWithNumbering(parAuxProperties, levelAuxProperties);

            // fix style for table
            if (mTableBuilder != null) {
                parPropertiesConverter.adjustInsideTable();
            }
        }

        /**
         * Looks only at the last Span and, within it, only at its last Text: an empty Text is
         * removed, then the Span itself if it is left with no children. Par > Span > Text with no
         * content loses both the Text and the Span.
         */
        private void cleanupPar(Element tonicPar) throws TonicMigrationException {
            // remove last text if empty
            if (new XMLManipulator(tonicPar).hasChild("Span")) {
                Element tonicLastSpan = new XMLManipulator(tonicPar).enterLast("Span").getAs(Element.class);
                if (new XMLManipulator(tonicLastSpan).hasChild("Text")) {
                    Element tonicLastText = new XMLManipulator(tonicLastSpan).enterLast("Text").getAs(Element.class);
                    if (tonicLastText.getChildNodes().getLength() == 0)
                        tonicLastSpan.removeChild(tonicLastText);
                }

                // remove last span if it is empty
                if (tonicLastSpan.getChildNodes().getLength() == 0)
                    tonicPar.removeChild(tonicLastSpan);
            }
        }
    }
}
