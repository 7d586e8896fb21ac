/*
 * Builds a Tonic style sheet from the styles part of a DOCX document. run first indexes the DOCX
 * defaults and all w:style elements by ID into the shared DocxStyleContext, then lets the
 * numbering converter write into the Style wrapper, then converts the defaults and every indexed
 * style. Further variants are produced on demand through styleInvocationFound, which the style
 * context receives as a callback; it converts a style under a flag-specific name unless an element
 * with that name already sits in the wrapper. The resulting DOM is put into the output resources
 * at construction, keyed by the model file name.
 */
package de.dorrevia.mtext.tonic.docx.docx2tonic.styles;

import de.dorrevia.mtext.tonic.docx.docx2tonic.DocxOutputResources;
import de.dorrevia.mtext.tonic.docx.utils.DocxNamespaceContext;
import de.dorrevia.mtext.tonic.docx.utils.OpenXMLUtils;
import de.dorrevia.mtext.tonic.docx.utils.TonicNamespaceContext;
import de.dorrevia.mtext.tonic.migration.exceptions.TonicMigrationException;
import de.dorrevia.mtext.tonic.migration.utils.XMLManipulator;
import de.dorrevia.mtext.tonic.migration.utils.XMLUtils;
import de.dorrevia.mtext.tonic.migration.utils.XPathHelper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class StyleSheetConverterDocxToTonic {

    private final XWPFDocument mXWPFDocument;

    private final DocxOutputResources mOutputResources;

    private final String mStyleSheetModelFilename;

    /**
     * Shared with the numbering converter and with every property converter created here; holds
     * the ID-to-style and type-to-default maps that initStyleContext fills.
     */
    public final DocxStyleContext mStyleContext;

    public final NumberingConverterDocxToTonic mNumberingConverter;

    public final Document mTonicStyleSheet;

    public StyleSheetConverterDocxToTonic(XWPFDocument xwpfDocument, DocxOutputResources outputResources, String styleSheetModelFilename, int flags)
            throws IOException {
        mXWPFDocument = xwpfDocument;
        mOutputResources = outputResources;
        mStyleSheetModelFilename = styleSheetModelFilename;
        // styleInvocationFound looks styles up in the ID map, so invocations are only meaningful
        // after initStyleContext has filled it.
        mStyleContext = new DocxStyleContext(flags, this::styleInvocationFound);
        mNumberingConverter = new NumberingConverterDocxToTonic(mXWPFDocument, mStyleContext);
        mTonicStyleSheet = XMLUtils.makeEmptyTonicDocument("DocumentPart");
        mOutputResources.mOtherXMLs.put(mStyleSheetModelFilename, mTonicStyleSheet);
    }

    /**
     * initStyleContext must run first because convertStyleSheetLazy reads the maps it fills; the
     * numbering converter was built with the same context.
     */
    public void run() throws IOException {
        initStyleContext();
        mNumberingConverter.convertAbstractNumberings(needStyleWrapper());
        convertStyleSheetLazy();
    }

    private void initStyleContext() throws IOException {
        final Document docxStyleSheet = OpenXMLUtils.parseDOM(mXWPFDocument.getStyles().getPackagePart());
        final XPathHelper xPathHelper = new XPathHelper(docxStyleSheet, DocxNamespaceContext.INSTANCE);

        // pPrDefault and rPrDefault are stored under the same keys that w:type uses, so defaults
        // can be looked up by style type.
        final Element docxParDefault = xPathHelper.evaluateElement("//w:docDefaults/w:pPrDefault");
        mStyleContext.mMapTypeToDocxDefault.put("paragraph", docxParDefault);
        final Element docxRunDefault = xPathHelper.evaluateElement("//w:docDefaults/w:rPrDefault");
        mStyleContext.mMapTypeToDocxDefault.put("character", docxRunDefault);

        // Every w:style anywhere in the styles part is indexed by its w:styleId attribute;
        // convertStyleSheetLazy later iterates over these values.
        final List<Element> styles = xPathHelper.evaluateListOfElements("//w:style");
        for (final Element style : styles) {
            final String styleID = style.getAttribute("w:styleId");
            mStyleContext.mMapIDToStyle.put(styleID, style);
        }
    }

    /**
     * Converts the defaults and then each indexed style with no invocation flags; variants needing
     * flags are made through styleInvocationFound instead. Finally a DocumentExtensionDef with id
     * 'document' is added under the root.
     */
    private void convertStyleSheetLazy() throws IOException {
        convertDefaults();
        for (final Element docxStyle : mStyleContext.mMapIDToStyle.values()) {
            convertStyleWithNoInvocationFlags(docxStyle);
        }
        new XMLManipulator(mTonicStyleSheet.getDocumentElement()) //
                .addElement("DocumentExtensionDef") //
                .enterIt() //
                .setAttribute("id", "document");
    }

    private void convertDefaults() throws IOException {
        final Element tonicStyleWrapper = needStyleWrapper();

        // The table default has no DOCX source element; it gets only the built-in DOCX defaults
        // and is dropped again if that leaves it empty.
        final Element tonicTableStyle = new XMLManipulator(tonicStyleWrapper)
                .addElement("TableStyle")
                .enterIt()
                .getAs(Element.class);
        PropertiesToStyleConverter.Table.addDocxDefaults(tonicTableStyle);
        XMLUtils.removeIfEmpty(tonicTableStyle);

        // Paragraph and character defaults first take the properties of pPrDefault and rPrDefault,
        // then the built-in DOCX defaults; each unnamed element is removed if nothing was written
        // into it.
        final Element docxParDefault = mStyleContext.mMapTypeToDocxDefault.get("paragraph");
        final Element tonicParStyle = new XMLManipulator(tonicStyleWrapper)
                .addElement("ParStyle")
                .enterIt()
                .getAs(Element.class);
        new PropertiesToStyleConverter.Par(docxParDefault, tonicParStyle, mStyleContext).convertProperties();
        PropertiesToStyleConverter.Par.addDocxDefaults(tonicParStyle);
        XMLUtils.removeIfEmpty(tonicParStyle);

        final Element docxRunDefault = mStyleContext.mMapTypeToDocxDefault.get("character");
        final Element tonicSpanStyle = new XMLManipulator(tonicStyleWrapper)
                .addElement("SpanStyle")
                .enterIt()
                .getAs(Element.class);
        new PropertiesToStyleConverter.Span(docxRunDefault, tonicSpanStyle, mStyleContext).convertProperties();
        PropertiesToStyleConverter.Span.addDocxDefaults(tonicSpanStyle);
        XMLUtils.removeIfEmpty(tonicSpanStyle);
    }

    private void convertStyleWithNoInvocationFlags(final Element docxStyle) throws IOException {
        final XPathHelper xPathHelper = new XPathHelper(docxStyle, DocxNamespaceContext.INSTANCE);
        final String id = xPathHelper.evaluateString("@w:styleId");
        // A style flagged w:default becomes the default style ID of its type, e.g. a paragraph
        // style with w:default='1' and ID 'Normal' maps 'paragraph' to 'Normal'.
        final boolean isDefault = OpenXMLUtils.parseBoolean(xPathHelper.evaluateString("@w:default"));
        if (isDefault) {
            final String type = determineStyleType(docxStyle);
            mStyleContext.mMapTypeToDefaultStyleID.put(type, id);
        }
        // The raw style ID is the Tonic name here, while invoked variants get their name from
        // makeTonicStyleName.
        convertStyle(docxStyle, id, Collections.EMPTY_SET);
    }

    /**
     * Converts a variant the first time a given ID and flag set is invoked; a later invocation
     * that yields the same Tonic name finds the element by its name attribute among the wrapper's
     * children and returns without writing a duplicate.
     */
    private void styleInvocationFound(final String styleID, final Set<String> invocationFlags) throws IOException {
        final String tonicName = DocxStyleContext.makeTonicStyleName(styleID, invocationFlags);
        final Element tonicStyleWrapper = needStyleWrapper();
        final XPathHelper xPathHelper = new XPathHelper(tonicStyleWrapper, TonicNamespaceContext.INSTANCE);
        final Element existingTonicStyle = xPathHelper.evaluateElement(String.format(Locale.ROOT, "*[@name='%s']", tonicName));
        if (existingTonicStyle != null) {
            return;
        }

        final Element docxStyle = mStyleContext.mMapIDToStyle.get(styleID);
        convertStyle(docxStyle, tonicName, invocationFlags);
    }

    private void convertStyle(final Element docxStyle, final String tonicName, final Set<String> invocationFlags) throws IOException {
        final Element tonicStyleWrapper = needStyleWrapper();

        // Only table styles receive the invocation flags; paragraph and character styles are
        // converted from the DOCX style alone.
        final String type = determineStyleType(docxStyle);
        switch (type) {
            // Numbering styles produce no style element and return early; at most a comment is
            // written.
            case "numbering":
                if ((mStyleContext.mFlags & 2) == 0) {
                    // flag 2 suppresses the placeholder comment
                    new XMLManipulator(tonicStyleWrapper).addComment(String.format("Style type '%s' not implemented yet.", type));
                }
                return;
            case "paragraph":
                final Element tonicParStyle = makeNamedElement(tonicStyleWrapper, "ParStyle", tonicName);
                new PropertiesToStyleConverter.Par(docxStyle, tonicParStyle, mStyleContext).convertStyleDefinition();
                return;
            case "character":
                final Element tonicSpanStyle = makeNamedElement(tonicStyleWrapper, "SpanStyle", tonicName);
                new PropertiesToStyleConverter.Span(docxStyle, tonicSpanStyle, mStyleContext).convertStyleDefinition();
                return;
            case "table":
                final Element tonicTableStyle = makeNamedElement(tonicStyleWrapper, "TableStyle", tonicName);
                new PropertiesToStyleConverter.Table(docxStyle, tonicTableStyle, invocationFlags, mStyleContext).convertStyleDefinition();
                return;
            // Any other w:type value stops the conversion with an exception.
            default:
                throw new TonicMigrationException(String.format("Style type '%s' not supported.", type));
        }
    }

    /**
     * Uses w:type when present; otherwise tests tblPr before pPr before rPr, so a typeless style
     * holding both w:tblPr and w:pPr counts as 'table', one with only w:rPr as 'character', and
     * one with none of them throws.
     */
    private String determineStyleType(final Element docxStyle) throws TonicMigrationException {
        final XPathHelper xPathHelper = new XPathHelper(docxStyle, DocxNamespaceContext.INSTANCE);
        String type = xPathHelper.evaluateString("@w:type");
        if (type == null || type.isEmpty()) {
            if (xPathHelper.evaluateElement("w:tblPr") != null) {
                type = "table";
            } else if (xPathHelper.evaluateElement("w:pPr") != null) {
                type = "paragraph";
            } else if (xPathHelper.evaluateElement("w:rPr") != null) {
                type = "character";
            } else {
                throw new TonicMigrationException(String.format("Style type missing and cannot be detected.", type));
            }
        }
        return type;
    }

    /**
     * Returns the Style element under the stylesheet root, adding it if missing and placing it as
     * first child; all style and numbering output of this class goes into it, and callers fetch it
     * anew each time rather than keeping a reference.
     */
    public Element needStyleWrapper() throws TonicMigrationException {
        return new XMLManipulator(mTonicStyleSheet.getDocumentElement()) //
                .addElementIfMissing("Style") //
                .makeItFirstChild()
                .enterIt()
                .getAs(Element.class);
    }

    /**
     * Appends a child with the given tag to parent, sets its name attribute and returns the new
     * element.
     */
    private static Element makeNamedElement(final Element parent, final String tag, final String name) throws TonicMigrationException {
        return new XMLManipulator(parent) //
                .addElement(tag) //
                .enterIt() //
                .setAttribute("name", name) //
                .getAs(Element.class);
    }

}
