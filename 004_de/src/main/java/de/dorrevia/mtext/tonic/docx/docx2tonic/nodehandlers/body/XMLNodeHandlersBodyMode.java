/*
 * Converts the body-level nodes of a DOCX part into Tonic content: makeRules maps the document,
 * header, footer and body elements to plain child traversal, paragraphs to PARAGRAPH, tables to
 * TABLE and section properties to the shared section handler. PARAGRAPH and TABLE each start a new
 * container first if the section properties require one. PARAGRAPH makes sure a Tonic paragraph
 * exists and hands the children to inline mode before finishing it. TABLE swaps in a fresh table
 * builder for table mode and restores the previous builder afterwards, so a table met while
 * another is being built leaves the outer builder in place.
 */
package de.dorrevia.mtext.tonic.docx.docx2tonic.nodehandlers.body;

import de.dorrevia.mtext.tonic.docx.docx2tonic.ConverterDocxToTonic;
import de.dorrevia.mtext.tonic.docx.docx2tonic.ConverterDocxToTonic.DocxConverterContext;
import de.dorrevia.mtext.tonic.docx.docx2tonic.nodehandlers.shared.XMLNodeHandlerSectionProperties;
import de.dorrevia.mtext.tonic.docx.docx2tonic.nodehandlers.shared.XMLNodeHandlersCommon;
import de.dorrevia.mtext.tonic.docx.docx2tonic.nodehandlers.table.DocxLikeTableBuilder;
import de.dorrevia.mtext.tonic.docx.docx2tonic.styles.PropertiesToStyleConverter;
import de.dorrevia.mtext.tonic.migration.utils.TonicDOMHelper;
import de.dorrevia.mtext.tonic.migration.utils.XMLManipulator;
import de.dorrevia.mtext.tonic.migration.utils.XMLProcessor;
import de.dorrevia.mtext.tonic.migration.utils.XMLUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public enum XMLNodeHandlersBodyMode implements XMLProcessor.XMLNodeHandler<ConverterDocxToTonic.DocxConverterContext>
{
    PARAGRAPH
    {
        @Override
        public void handle( XMLProcessor processor, Node node, DocxConverterContext context ) throws IOException
        {
            // The DOCX paragraph stays in the context while inline mode walks its children and is
            // reset to null once the paragraph is finished.
            context.mCurrentDocxParagraph = (Element)node;
            XMLNodeHandlerSectionProperties.startNewContainerIfRequired( context );

            context.mDOMHelper.needElement( TonicDOMHelper.PAR_ELEMENTS, context.mSearchRoot );
            context.mXMLProcessors.mInlineMode.processChildren( node, context );
            context.finishPar( false );
            context.mCurrentDocxParagraph = null;
        }
    },
    TABLE
    {
        @Override
        public void handle( XMLProcessor processor, Node node, DocxConverterContext context ) throws IOException
        {
            XMLNodeHandlerSectionProperties.startNewContainerIfRequired( context );

            Element tonicContainerElement = context.mDOMHelper.needElement( TonicDOMHelper.CONTAINER_ELEMENTS, context.mSearchRoot );
            DocxLikeTableBuilder backupTableBuilder = context.mTableBuilder;
            try
            {
                context.mTableBuilder = new DocxLikeTableBuilder( tonicContainerElement );
                context.mXMLProcessors.mTableMode.processChildren( node, context );
                context.mDOMHelper.mBlacklist.add( context.mTableBuilder.mTonicTable );
                // Puts a Style element first in the built table (adding one if none exists), then
                // fills it from the w:tbl element's inline properties.
                Element tonicStyle = new XMLManipulator( context.mTableBuilder.mTonicTable )
                                        .addElementIfMissing( "Style" )
                                        .makeItFirstChild()
                                        .enterIt()
                                        .getAs( Element.class );
                new PropertiesToStyleConverter.Table( (Element)node, tonicStyle, Collections.EMPTY_SET, context.mStyleContext ).convertInlineProperties();
                // Removes the Style again if no property produced any content, so the table
                // carries no empty Style element.
                XMLUtils.removeIfEmpty( tonicStyle );
            }
            finally
            {
                // Restoring in finally means an IOException from the table's children still leaves
                // the outer builder, or null, in the context.
                context.mTableBuilder = backupTableBuilder;
            }
        }
    };

    public static Map<String, XMLProcessor.XMLNodeHandler<DocxConverterContext>> makeRules()
    {
        // A LinkedHashMap keeps the rules in the order they are put, with the common rules last.
        Map<String, XMLProcessor.XMLNodeHandler<DocxConverterContext>> bodyRules = new LinkedHashMap<>();

        bodyRules.put( "//w:document", XMLProcessor.XMLNodeHandlers.PROCESS_CHILDREN );
        bodyRules.put( "//w:ftr", XMLProcessor.XMLNodeHandlers.PROCESS_CHILDREN );
        bodyRules.put( "//w:hdr", XMLProcessor.XMLNodeHandlers.PROCESS_CHILDREN );
        bodyRules.put( "//w:body", XMLProcessor.XMLNodeHandlers.PROCESS_CHILDREN );
        bodyRules.put( "//w:p", PARAGRAPH );
        bodyRules.put( "//w:tbl", TABLE );
        bodyRules.put( "//w:sectPr", XMLNodeHandlerSectionProperties.SECTION_PROPERTIES );

        // Any common rule with the same key as one above replaces it, since put overwrites
        // existing entries.
        XMLNodeHandlersCommon.addRulesTo( bodyRules );

        return bodyRules;
    }
}
