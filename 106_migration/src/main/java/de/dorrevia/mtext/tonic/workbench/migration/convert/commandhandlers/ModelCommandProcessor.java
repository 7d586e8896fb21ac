/*
 * Turns the command callbacks of a legacy text-model parser into segment objects, then builds them
 * into one ContainerPart. Paragraph, style, font, table, note, data-provider and base commands
 * each update shared state: the paragraph being filled, the sticky base and referenced styles, the
 * stack of open notes and tables, and the lists and maps of finished segments. A closed paragraph
 * goes into the innermost open note or table, or else into the root list. Only after all commands
 * have been handled does build() turn styles, notes, numberings, root segments and data
 * definitions into the result, in that order.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.commandhandlers;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.FontCommandOption;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextModelSingletonType;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.model.NoteType;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.editor.model.WithAlias;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleRefResolver;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.workbench.migration.convert.BadModelException;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Context;
import de.dorrevia.mtext.tonic.workbench.migration.convert.DatamodelResourceLoader;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Messages;
import de.dorrevia.mtext.tonic.workbench.migration.convert.propertyconverters.FontConverter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.propertyconverters.PropertyConverter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.propertyconverters.TableStyleConverter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.DataModelHandler;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.ModelHandler;
import de.dorrevia.mtext.tonic.workbench.migration.convert.report.ConversionReport;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.DataProviderSegment;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.NoteSegment;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.ParContainer;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.ParSegment;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.RootSegment;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.StyleSegment;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.numbering.NumberingCollectionBuilder;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.numbering.NumberingState;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.tables.CellSegment;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.tables.RowSegment;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.tables.TableSegment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

/**
 * Gets each parsed command through the overridden handler methods; the parser calls appendLine,
 * startNewParSegmentIfSomeAlreadyStarted and processModelReference directly.
 */
public class ModelCommandProcessor extends AbstractMTextDocumentSyntaxHandler {

    /**
     * Handles inline commands within paragraph text; it gets this processor and the data model
     * handler, and it holds the font table and the note map.
     */
    private final InlineCommandProcessor mInlineCommandProcessor;
    /**
     * Paragraph being filled: created by handlePar or lazily by appendLine, and closed and cleared
     * by startNewParSegmentIfSomeAlreadyStarted.
     */
    private ParSegment mParSegment;
    private NoteSegment mNoteSegment;
    private TableSegment mTableSegment;
    /**
     * Sticky: a style named by one PAR stays in force for later PARs until another PAR names a
     * style, or until a table or cell start resets it to null.
     */
    private String mReferencedStyleSegmentName;
    /**
     * Formatting converted from the last PAR that had any. It is the base for the next PAR's
     * conversion, so PAR formatting builds up until a PAR names a style, which resets it.
     */
    private StyleSegment mBaseStyleSegment;

    /**
     * Used as a stack: peek and poll see the most recently opened note or table, so a paragraph
     * closed inside a nested container goes into the innermost one.
     */
    private final Queue<ParContainer> mParentQueue = Collections.asLifoQueue(new LinkedList<>());
    /**
     * Finished top-level segments in document order; build() builds them in this order.
     */
    private final List<RootSegment> mRootSegments = new ArrayList<>();
    /**
     * Keyed by note id, so a second note with the same id replaces the first but keeps the first
     * one's position in iteration.
     */
    private final Map<String, NoteSegment> mNoteSegments = new LinkedHashMap<>();
    //order matters as styles must be in the same order as in the old file
    private final Map<String, StyleSegment> mStyleSegments = new LinkedHashMap<>();
 
    private MTextModelType mDetectedModel;
    private static final Log LOG = LogFactory.getLog(ModelCommandProcessor.class);

    /**
     * Model types the converter accepts; handleModel rejects any other non-null type.
     */
    private final List<MTextModelType> mAllowedModels;
    
    private final ConversionReport mReport;

    /**
     * Created on first use by getStyleReferenceResolver and then reused, so all style lookups read
     * the same mStyleSegments map.
     */
    private StyleRefResolver mStyleReferenceResolver = null;
    /**
     * Language from the most recent PAR or STYLE conversion, including null when that conversion
     * found none; handlePar passes it on as the starting language.
     */
    protected Language mLanguage;
    private DatamodelResourceLoader mDataModelResourceLoader;

    private final DataModelHandler mDataModelHandler;
    private final ModelHandler mModelHandler;
    protected final Context mContext;

    /**
     * Fixed, unmodifiable-size list of the commands this processor understands, exposed through
     * getSupportedCommands.
     */
    private static final List<MTextCommand> SUPPORTED_COMMANDS = Arrays
            .asList(new MTextCommand[] { MTextCommand.MODEL, MTextCommand.PAR, MTextCommand.STYLE,
                    MTextCommand.FON, MTextCommand.EOJ, MTextCommand.NOTE, MTextCommand.TABLE,
                    MTextCommand.TABLEHEADER, MTextCommand.TABLEFOOTER, MTextCommand.ROW,
                    MTextCommand.CELL, MTextCommand.USES});

    public ModelCommandProcessor(List<MTextModelType> allowedModels, ConversionReport report, DatamodelResourceLoader dataModelResourceLoader,
                                 DataModelHandler dataModelHandler,
                                 ModelHandler modelHandler,
                                 Context context) {
        
        this.mModelHandler = modelHandler;
        this.mContext = context;
        Objects.requireNonNull(report);
        this.mReport = report;
        this.mDataModelResourceLoader = dataModelResourceLoader;
        Objects.requireNonNull(dataModelHandler);
        this.mDataModelHandler = dataModelHandler;
        // The data model handler must be assigned before this line because the inline processor is
        // given it here, together with a back reference to this processor.
        this.mInlineCommandProcessor = new InlineCommandProcessor(mReport, this, mDataModelHandler);
        Objects.requireNonNull(report);
        this.mAllowedModels = allowedModels;
    }

    /**
     * True only when the type is in the allowed list given to the constructor.
     */
    public boolean isModelAllowed(MTextModelType model) {
        return mAllowedModels.contains(model);
    }

    @Override
    public void handleNoteStart(NoteType type, String identification, String id) {
        // The note becomes the current note; handleNoteEnd stores it only when the note closes.
        mNoteSegment = new NoteSegment(NoteSegment.convertNoteType(type), identification, id);
        // Hands the shared note map to the inline processor, so it sees every note closed so far.
        mInlineCommandProcessor.setNotes(mNoteSegments);
        // Pushed so that paragraphs closed while the note is open go into the note instead of the
        // root list.
        mParentQueue.add(mNoteSegment);
    }

    @Override
    public void handleNoteEnd() {
        // Requires a matching handleNoteStart; the note is recorded under its id only now, after
        // its paragraphs were collected.
        mNoteSegments.put(mNoteSegment.getId(), mNoteSegment);

        // Pops the note, so later paragraphs go back to the enclosing table or to the root list.
        mParentQueue.poll();
    }

    @Override
    public void handleModel(MTextModelType modelType, MTextModelSingletonType singletonType, String id, boolean autoscale) {
        // A null model type is stored but skips both checks below.
        mDetectedModel = modelType;
        if(mDetectedModel != null) {
            // A disallowed model aborts the conversion with BadModelException instead of a
            // warning.
            if (!mAllowedModels.contains(mDetectedModel)) {
                throw new BadModelException(Messages.getString("PlainModelConverter.MODEL_ERROR_BAD"));
            }
            // A NORMAL model is converted, but the report notes that only supported commands are
            // carried over.
            if(mDetectedModel ==MTextModelType.NORMAL){
                mReport.warn(Messages.getString("PlainModelConverter.ONLY_SUPPORTED_COMMANDS_CONVERTED"));
            }
        }
    }

    @Override
    public void handleFon(String name, double size, FontCommandOption style, int horizontalScaling,
            int verticalScaling, int fontNr) throws MTextFormatException {
        // Builds a FontInformation from the name, used for all three name slots, and the size,
        // with black text and no background color, and converts it to FontData.
        FontData font = FontConverter.convertToFontData(new FontInformation(name, name, name,
                size, Color.BLACK, Color.NONE, 0, 0, 0, null, null, false));

        // Registers the font under its number, so the inline processor can look it up by fontNr.
        this.mInlineCommandProcessor.setDefinedFont(fontNr, font);
    }

    @Override
    public void handlePar(String styleNameReference, ParagraphAlign pAlign, List<TabStop> tabStops,
            Map<String, Object> formattingProperties) throws MTextFormatException {
        // Replaces any paragraph still in mParSegment, so an open one must be closed with
        // startNewParSegmentIfSomeAlreadyStarted before this or its text is not kept.
        mParSegment = new ParSegment(mInlineCommandProcessor);

        // An explicit style reference drops the accumulated PAR formatting and becomes the new
        // sticky referenced style.
        if (styleNameReference !=null) {//should override the style from model
            mBaseStyleSegment = null;
            mReferencedStyleSegmentName = styleNameReference;
        }

        ParStyle.Builder baseParStyleBuilder = null;
        SpanStyle.Builder baseSpanStyleBuilder = null;
        // Builders of the accumulated formatting, if any, are the base the new properties are
        // converted onto.
        if (this.mBaseStyleSegment != null) {
            baseParStyleBuilder = mBaseStyleSegment.getParStyleBuilder();
            baseSpanStyleBuilder = mBaseStyleSegment.getSpanStyleBuilder();
        }

        // Set even when this PAR names no style, so the sticky reference from an earlier PAR still
        // applies.
        if (mReferencedStyleSegmentName != null) {
            mParSegment.setStyleNameReference(mReferencedStyleSegmentName);
        }

        // Numbering comes from the style segment registered under the referenced name; an unknown
        // name gives null.
        NumberingState numberingStateFromReferencedStyle = mReferencedStyleSegmentName != null ? getNumberingStateFromReferencedStyle(mReferencedStyleSegmentName) : null;
        // The bullet is kept only when this PAR itself names the referenced style, compared
        // ignoring case; for example a PAR naming "List" keeps its bullet, while a following PAR
        // without a style reference, or with a null one since equalsIgnoreCase(null) is false,
        // gets a copy without the bullet. Copying keeps the state stored in mStyleSegments
        // unchanged.
        if(numberingStateFromReferencedStyle != null && numberingStateFromReferencedStyle.mBulletValue != null && !mReferencedStyleSegmentName.equalsIgnoreCase(styleNameReference)){
            numberingStateFromReferencedStyle = new NumberingState(numberingStateFromReferencedStyle);
            numberingStateFromReferencedStyle.mBulletValue =null;
       }

        // Numbering carried over from the accumulated PAR formatting.
        NumberingState numberingStateFromInheritedStyle = mBaseStyleSegment != null ? mBaseStyleSegment.getNumberingState() : null;
        if(numberingStateFromInheritedStyle != null
                && numberingStateFromInheritedStyle.mBulletValue != null){
            // Clears the bullet on the state object held by mBaseStyleSegment itself, not on a
            // copy, so later reads of that segment's numbering also see no bullet.
            numberingStateFromInheritedStyle.mBulletValue =null;
        }
        //merge the numbering state from the referenced and the inherited style into the base
        NumberingState baseNumberingState = NumberingState.merge(numberingStateFromReferencedStyle, numberingStateFromInheritedStyle);


        // Conversion starts from the accumulated builders, the merged numbering and the last
        // language, so new properties are added on top of them.
        PropertyConverter propertyConverter = new PropertyConverter(baseParStyleBuilder, baseSpanStyleBuilder, baseNumberingState, mLanguage, mReport);

        // The converter reports its result through this callback; the fields changed here are what
        // later PAR, text and build calls see.
        propertyConverter.convert(formattingProperties, tabStops, pAlign, new PropertyConverter.PropertyConversionHandler() {
            @Override
            public void processConverted(ParStyle.Builder parStyleBuilder, SpanStyle.Builder spanStyleBuilder, FontData fontData, NumberingState numberingState, Language language) {
                //if something in style info from PAR is available
                if (parStyleBuilder != null || spanStyleBuilder != null || numberingState != null || language != null) {
                    // The result becomes the new base for the next PAR, and the paragraph gets its
                    // own copy, so later changes to the base do not reach this paragraph.
                    mBaseStyleSegment = new StyleSegment(parStyleBuilder, spanStyleBuilder, numberingState, language);
                     //this default span style should be used for text added after so it will fall back to it
                    mParSegment.setStyle(new StyleSegment(mBaseStyleSegment));
                }
                // Assigned even when null, so a PAR with no language clears the language passed to
                // the next conversion.
                mLanguage = language;
                if (numberingState != null) {
                    mParSegment.setNumberingState(new NumberingState(numberingState));

                }
                if (fontData != null) {
                    // Stores the PAR's font under number 10 in the same table handleFon fills,
                    // replacing any font defined there before.
                    mInlineCommandProcessor.setDefinedFont(10, fontData);
                }
            }
        });


    }

    /**
     * Returns null both when no style has that name and when the style has no numbering; the name
     * must match the map key exactly.
     */
    private NumberingState getNumberingStateFromReferencedStyle(String referencedStyleName) {
        StyleSegment  parentStyleSegment  = this.mStyleSegments.get(referencedStyleName) ;
       return parentStyleSegment !=null?parentStyleSegment.getNumberingState():null;
    }

    @Override
    public void handleStyle(final String name, final String base, ParagraphAlign pAlign, List<TabStop> tabStops,
            HashMap<String, Object> formattingProperties) throws MTextFormatException {
        // Styles are converted without any base, so a STYLE command never takes on formatting from
        // earlier PARs.
        PropertyConverter propertyConverter = new PropertyConverter(null, null, null, null, mReport);

        // The resolver is pushed for the length of the conversion so that references to styles met
        // earlier can be resolved from mStyleSegments; the finally block pops it even when
        // conversion throws.
        ContextRegistry.getInstance().push(StyleRefResolver.class, getStyleReferenceResolver());
        try {
            propertyConverter.convert(formattingProperties, tabStops, pAlign, new PropertyConverter.PropertyConversionHandler() {


                @Override
                public void processConverted(ParStyle.Builder parStyleBuilder, SpanStyle.Builder spanStyleBuilder, FontData fontData, NumberingState numberingState, Language language) {
                 //push the font into the spanstyle
                    if(fontData !=null ){
                       // Font data needs a span style to go into, so an empty one is created when
                       // the converter produced none.
                       if(spanStyleBuilder ==null){
                          spanStyleBuilder = SpanStyle.builder();
                       }
                     new FontConverter(mReport).convertFont(spanStyleBuilder,fontData);
                     }

                    StyleSegment styleSegment = new StyleSegment(parStyleBuilder, spanStyleBuilder, numberingState, language);
                    mLanguage = language;

                     // resolve other properties
                    if(name !=null){
                       // Name and parent name go onto the paragraph style, which is created if
                       // missing; the parent name is what the style resolver looks up later.
                       styleSegment.getNewOrExistingParStyle().setName(name);
                    }
                    if(base !=null){
                       styleSegment.getNewOrExistingParStyle().setParentName(base);
                    }

                    //need to use a new object here to FIX the stylesegment(s) .build objects
                    //as later on we may build a style segment with the same name again
                    //and this would modify the objects with new modifications
                    StyleSegment newStyleSegment = new StyleSegment(styleSegment);
                    LOG.trace("Processing> Closing " + styleSegment.toString().replaceAll(System.lineSeparator(), ""));
                    // A repeated name replaces the stored segment but keeps the first one's place
                    // in the LinkedHashMap, so the style order of the source is kept.
                    mStyleSegments.put(name, newStyleSegment);

                }
            });
        } finally {
            // Pops exactly the resolver pushed above, keeping the registry stack balanced.
            ContextRegistry.getInstance().pop(StyleRefResolver.class);
        }
    }

    public void handleTableStart(TableBorderStyle tableStyle, final int indentLeft,
            final int indentBefore, final int indentAfter,
            final int columns, final int rows, final int[] colWidthsTwips,
            final Color backgroundColor, Color[] columnColors, final String parStyleRefAll,
            String[] parStyleRefColumn, final Boolean keepWithPrevious,
            final Boolean keepWithNext, VerticalAlignment vAlign, int minSpace,
            ElementRoleType role, String id, Boolean keepTogether, Integer widows, Integer orphans)
            throws MTextFormatException {
        // The table becomes current and is pushed on the container stack, so paragraphs closed
        // inside cells go to it.
        mTableSegment = new TableSegment();
        mParentQueue.add(mTableSegment);

        // A style referenced before the table does not carry into the table's paragraphs.
        mReferencedStyleSegmentName = null;
        if (parStyleRefAll != null) {
            mTableSegment.setDefaultParStyleReference(parStyleRefAll);
        }

        if (backgroundColor != null) {
            mTableSegment.getNewOrExistingTableStyle().setBackgroundColor(
                    PropertyConverter.convertColor(backgroundColor));
        }

        if (keepWithNext != null) {
            mTableSegment.getNewOrExistingTableStyle().setKeepWithNext(keepWithNext);
        }

        if (keepWithPrevious != null) {
            mTableSegment.getNewOrExistingTableStyle().setKeepWithPrevious(keepWithPrevious);
        }

        if (keepTogether != null) {
            mTableSegment.getNewOrExistingTableStyle().setKeepTogether(keepTogether);
        }

        // Zero or negative orphan and widow counts are treated as unset.
        if (orphans != null && orphans > 0) {
            mTableSegment.getNewOrExistingTableStyle().setOrphans(orphans);
        }

        if (widows != null && widows > 0) {
            mTableSegment.getNewOrExistingTableStyle().setWidows(widows);
        }

        // A margin is set only when at least one indent is positive; the remaining side is left
        // null, and each value is taken as is in MPT units.
        if (indentBefore > 0 || indentAfter > 0 || indentLeft > 0) {
            mTableSegment.getNewOrExistingTableStyle().setMargin(
                    new Indents(
                            UnitValue.valueOf(indentLeft, UnitValue.Unit.MPT), //margin
                            UnitValue.valueOf(indentBefore, UnitValue.Unit.MPT), //margin before
                            null, //leave unset
                            UnitValue.valueOf(indentAfter, UnitValue.Unit.MPT) //margin after
                            )
            );

        }

        if (columnColors != null) {
            mTableSegment.setColumnColors(columnColors);
        }

        if (colWidthsTwips != null) {
            mTableSegment.setColumnWidths(colWidthsTwips);
        }

        if (parStyleRefColumn != null) {
            mTableSegment.setDefaultColumnParStyles(parStyleRefColumn);
        }

        // Zero or negative counts leave the minimum column and row counts unset.
        if (columns > 0) {
            mTableSegment.setMinColumnsInTable(columns);
        }

        if (rows > 0) {
            mTableSegment.setMinRowsInTable(rows);
        }

        if (tableStyle != null) {
            mTableSegment.setTableBorderStyle(tableStyle);
        }

        // Properties the converter cannot map produce warnings in the report, and the table is
        // still converted.
        if (role != null) {
            mReport.warn(Messages
                    .notImplemented("PlainModelConverter.Properties.Table.ROLE_PROPERTY"));
        }

        if (id != null) {
            mReport.warn(Messages
                    .notImplemented("PlainModelConverter.Properties.Table.ID_PROPERTY"));
        }

        if (vAlign != null) {
            mReport.warn(Messages
                    .notImplemented("PlainModelConverter.Properties.Table.VERTICAL_ALIGNMENT_PROPERTY"));
        }

        if (minSpace > 0) {
            mReport.warn(Messages
                    .notSupported("PlainModelConverter.Properties.Table.MINIMUM_SPACE_PROPERTY"));
        }
    }

    @Override
    public void handleTableEnd() throws MTextFormatException {
        // The finished table is added to the root list whether or not a note was open around it.
        if (mTableSegment != null) {
            mRootSegments.add(mTableSegment);
             mTableSegment = null;
        }
        // Pops the top of the container stack even when there was no current table.
        this.mParentQueue.poll();
    }

    @Override
    public void handleTableRowStart(TableBorderStyle rowStyle, int columns, Color backgroundColor,
            String parStyleRef, Boolean keepWithPrevious, Boolean keepWithNext,
            VerticalAlignment vAlign, ElementRoleType role, String id)
            throws MTextFormatException {

        // A row without a table in this same document cannot be placed, so conversion stops with
        // IllegalStateException.
        if (mTableSegment == null) {
            LOG.error("Cannot add row to non-existent table, cases where table is started in parent template/model are not supported by converter");
            throw new IllegalStateException("Cannot add row to non-existent table");
        }
        // Any row still open is flushed before the row segment for this command is obtained.
        mTableSegment.flushExistingRowSegment();
        RowSegment rowSegment = mTableSegment.getNewOrExistingRowSegment();

        // Row-level settings are applied only when given; null and non-positive values keep what
        // the table defines.
        if (parStyleRef != null) {
            rowSegment.setDefaultParStyleReference(parStyleRef);
        }

        if (columns > 0) {
            rowSegment.setMinColumnsInRow(columns);
        }

        if (backgroundColor != null) {
            rowSegment.getNewOrExistingRowStyle().setBackgroundColor(
                    PropertyConverter.convertColor(backgroundColor));
        }

        if (keepWithPrevious != null) {
            rowSegment.getNewOrExistingRowStyle().setKeepWithPrevious(keepWithPrevious);
        }

        if (keepWithNext != null) {
            rowSegment.getNewOrExistingRowStyle().setKeepWithNext(keepWithNext);
        }

        if (rowStyle != null) {
            rowSegment.setRowBorderStyle(rowStyle);
        }

        if (vAlign != null) {
            mReport.warn(Messages
                    .notImplemented("PlainModelConverter.Properties.Table.VERTICAL_ALIGNMENT_PROPERTY"));
        }

        if (role != null) {
            mReport.warn(Messages
                    .notImplemented("PlainModelConverter.Properties.Table.ROLE_PROPERTY"));
        }

        if (id != null) {
            mReport.warn(Messages
                    .notImplemented("PlainModelConverter.Properties.Table.ID_PROPERTY"));
        }

    }

    @Override
    public void handleTableRowEnd() throws MTextFormatException {
        // Requires a current table; closes its open row.
        mTableSegment.flushExistingRowSegment();
    }

    @Override
    public void handleTableCellStart(TableBorderStyle cellBorderStyle, int outerWidth,
            Border leftBorder, Border topBorder, Border rightBorder, Border bottomBorder,
            Color backgroundColor, String parStyleRef, VerticalAlignment vAlign, Integer colSpan,
            ElementRoleType role, String id) throws MTextFormatException {
        // A style referenced before the cell does not carry into the cell's paragraphs.
        mReferencedStyleSegmentName = null;

        // Flushes any cell still open in the current row before getting the segment for this cell;
        // this requires an open table.
        mTableSegment.getNewOrExistingRowSegment().flushExistingCellSegment();

        CellSegment cellSegment = mTableSegment.getNewOrExistingRowSegment()
                .getNewOrExistingCellSegment();

        // An explicit cell width cannot be kept on the cell, so it is reported and may be used
        // only as a column width instead.
        if (outerWidth > 0) {
            mReport.warn(Messages.notSupported("PlainModelConverter.Properties.Table.CELL_WIDTH"));
            // Only single-column cells give a width, since a spanning cell's width does not belong
            // to one column.
            if (colSpan == null || colSpan == 1) {
                int[] columnWidths = mTableSegment.getColumnWidths();
                // Index of this cell's column plus one; for example, if the row so far counts 2
                // cells including spans, cells is 3 and slot 2 is the one to fill.
                int cells = mTableSegment.getNewOrExistingRowSegment()
                        .getCellCountInRowSegmentIncludingSpans()+1;
                // The width array is created or lengthened with zeros so that the slot exists; for
                // example, widths {1000} with cells 3 become {1000, 0, 0}.
                if (columnWidths == null) {
                    columnWidths = new int[cells];
                } else if (columnWidths.length < cells) {
                    columnWidths = Arrays.copyOf(columnWidths, cells);
                }
                // A width already set for the column, from the TABLE command or an earlier row,
                // wins; only an empty slot takes this cell's width.
                if (columnWidths[cells - 1] == 0) {
                    columnWidths[cells - 1] = outerWidth;
                    mTableSegment.setColumnWidths(columnWidths);
                }
            }
        }

        if (parStyleRef != null) {
            cellSegment.setDefaultParStyleReference(parStyleRef);
        }

        if (colSpan != null) {
            cellSegment.setColSpan(colSpan);
        }

        if (backgroundColor != null) {
            cellSegment.getNewOrExistingCellStyleBuilder().setBackgroundColor(
                    PropertyConverter.convertColor(backgroundColor));
        }

        // Padding and borders are worked out only when a border or a border style is given;
        // otherwise the cell keeps its style builder unchanged.
        if (leftBorder != null || topBorder != null || rightBorder != null
                || bottomBorder != null || cellBorderStyle != null) {

            //local indents
            Indents explicitIndents = TableStyleConverter.convertToIndents(leftBorder, topBorder, rightBorder,
                    bottomBorder);
            //inherited indents
            Indents baseIndents = extractIndents(cellBorderStyle);

            //merge inherited and explicit indents
            Indents mergedIndents = TableStyleConverter.mergeIndets(baseIndents, explicitIndents);
            // The merge may give null, in which case no padding is set.
            if(mergedIndents !=null){
                cellSegment.getNewOrExistingCellStyleBuilder().setPadding(mergedIndents);
                LOG.debug(String.format("CellStyle.Builder after setting indents %s", cellSegment.getNewOrExistingCellStyleBuilder().getBuiltInstance()));
            }


            //now the borders
            Borders explicitBorders = TableStyleConverter.convertToBorders(leftBorder, topBorder, rightBorder,
                    bottomBorder);
            Borders baseBorders = extractBorders(cellBorderStyle);
            //merge inherited and explicit borders

            Borders mergedBorders = TableStyleConverter.mergeBorders(baseBorders, explicitBorders);
            if(mergedBorders !=null){
                cellSegment.getNewOrExistingCellStyleBuilder().setBorder(mergedBorders);
                LOG.debug(String.format("CellStyle.Builder after setting borders %s", cellSegment.getNewOrExistingCellStyleBuilder().getBuiltInstance()));
            }


        }

        if (vAlign != null) {
            mReport.warn(Messages
                    .notImplemented("PlainModelConverter.Properties.Table.VERTICAL_ALIGNMENT_PROPERTY"));
        }
        if (role != null) {
            mReport.warn(Messages
                    .notImplemented("PlainModelConverter.Properties.Table.ROLE_PROPERTY"));
        }

        if (id != null) {
            mReport.warn(Messages
                    .notImplemented("PlainModelConverter.Properties.Table.ID_PROPERTY"));
        }
    }

    /**
     * Null when there is no style or the style has no borders; the same guard is used in
     * extractBorders.
     */
    private static Indents extractIndents(TableBorderStyle cellBorderStyle) {
        return cellBorderStyle != null && cellBorderStyle.getBorders()!=null ?TableStyleConverter.convertToIndents(
                cellBorderStyle.getBorders()):null;
    }
    private static Borders extractBorders(TableBorderStyle cellBorderStyle) {
          return cellBorderStyle != null &&  cellBorderStyle.getBorders()!=null ?TableStyleConverter.convertToBorders(
                cellBorderStyle.getBorders()):null;
    }

    @Override
    public void handleTableCellEnd() throws MTextFormatException {
        // Requires a current table; closes the open cell of its current row.
        mTableSegment.getNewOrExistingRowSegment().flushExistingCellSegment();
    }

    /**
     * Ignored when no table is open; the negation of repeat is what startHeader and startFooter
     * get.
     */
    public void handleTableHeaderFooterStart(boolean header, boolean repeat) throws MTextFormatException {
       if (mTableSegment !=null) {
          if (header) {
             mTableSegment.startHeader(!repeat);
          } else {
             mTableSegment.startFooter(!repeat);
          }
       }
    }

    /**
     * Ignored when no table is open; isHeaderEnd picks whether the header or the footer is closed.
     */
    public void handleTableHeaderFooterEnd(boolean isHeaderEnd) throws MTextFormatException {
        if (mTableSegment != null) {
           if (isHeaderEnd) {
              mTableSegment.endHeader();
           } else {
              mTableSegment.endFooter();

           }
        }
    }

    @Override
    public void handleUses(String provider, String parentNode, VariableName variableName,
            UsesInstance usesType, List<WithAlias> withAliases) {
             // The provider is stored under its Tonic parameter definition name; a later USES with
             // the same name takes its place in the handler.
             DataProviderSegment providerSegment= new DataProviderSegment(variableName, provider, parentNode, false);
            mDataModelHandler.put(providerSegment.getTonicParamDefName(),providerSegment);
             if(withAliases !=null) {
                  for (WithAlias withAlias : withAliases) {
                      //if the parent node is defined the alias node is prefixed with it
                      String nodeFromAlias = DataProviderSegment.getProviderNodeFromLegacyReference(withAlias.getProvider().getOriginalName());


                      // An alias points at the same provider; when a parent node is given, the
                      // alias node is put under it, so parent "a" and alias node "b" give "a.b".
                      DataProviderSegment aliasDps = new DataProviderSegment(variableName, provider, parentNode != null ? parentNode + "."  + nodeFromAlias : nodeFromAlias, true);
                      // Aliases are stored under their alias name without the leading "$" and are
                      // marked as aliases, so build() creates no data definition for them.
                      mDataModelHandler.put(DataProviderSegment.removeLeading(withAlias.getAlias().getOriginalName(), "$"), aliasDps);
                  }
              }
    }

    @Override
    public void handleBase(final FolderName base) throws MTextFormatException {
        // Base folders are pushed on the shared conversion context, not kept in this processor.
        mContext.pushBase(base);
    }

    public MTextModelType getDetectedModel() {
        return mDetectedModel;
    }

    /**
     * Empty lines are dropped; otherwise text goes into the open paragraph, which is created if
     * there is none yet.
     */
    public void appendLine(String s) {
        if (!s.isEmpty()) {
            if (mParSegment == null) {
                mParSegment = new ParSegment(this.mInlineCommandProcessor);
            }

            mParSegment.appendText(s);
        }
    }

    /**
     * Must run after every command was handled, because it reads all collected styles, notes, root
     * segments and data providers.
     */
    public ContainerPart build(ContainerElement containerElement) throws SerializationException {
        LOG.trace("Build     > Building ContainerPart");
        ContainerPart.Builder containerPartBuilder = ContainerPart.builder(containerElement);

        // The resolver stays pushed for the whole build, since building styles and segments may
        // look up parent styles by name; the outer finally pops it.
        ContextRegistry.getInstance().push(StyleRefResolver.class, getStyleReferenceResolver());
        try {

            // Without any STYLE commands no style collection is set at all.
            if (this.mStyleSegments.size() > 0) {
                LOG.trace("Build     >     Building StyleSegments");
                List<Style> styleCol = new ArrayList<>();

                    for (StyleSegment styleSegment : this.mStyleSegments.values()) {
                        // Segments that isWorthBuilding rejects are left out of the collection,
                        // while still resolvable by name through the resolver.
                        if(styleSegment.isWorthBuilding()){
                            final ParStyle parStyle = styleSegment.build(null);
                            styleCol.add(parStyle);
                        }
                        }
                StyleCollection styles = new StyleCollection(styleCol);
                containerPartBuilder.setStyle(styles);
            }

            // The part is built before notes and segments, because their build methods add content
            // to the built part.
            ContainerPart containerPart = containerPartBuilder.build();

           // Note bodies are built in the order the notes were first stored.
           for (NoteSegment note : this.mNoteSegments.values()) {
                note.buildBody(containerPart);
            }

            // One builder collects all numberings, so paragraphs with equal states may share a
            // numbering reference.
            NumberingCollectionBuilder numberingCollectionBuilder= new NumberingCollectionBuilder(mReport);
            LOG.trace("Build     >     Building RootSegments");
            for (RootSegment rootSegment : mRootSegments) {
                //numberings are built before the segments themselves are processed
                if(rootSegment instanceof ParSegment){
                   ParSegment parSegment = (ParSegment) rootSegment;
                   NumberingState mergedNumberingState = parSegment.getMergedNumberingState();
                   LOG.trace("Build     >         Buliding NumberingSegment" + mergedNumberingState);
                   // Only ParSegments held directly in the root list get a numbering reference
                   // here, and only when their merged state is not null.
                   if(mergedNumberingState!=null){
                        NumberingRef numberingReference = numberingCollectionBuilder.buildNumbering(mergedNumberingState);
                        if(numberingReference !=null){
                            LOG.trace("Build     >              Adding numbering reference to ParSegment " + numberingReference);
                           parSegment.setNumberingReference(numberingReference);
                        }
                    }
                }
            }
            // Numberings are added to the part after every reference was handed out and before any
            // root segment is built.
            numberingCollectionBuilder.build(containerPart);

             // Root segments are built in the order they were closed or added.
             for (RootSegment rootSegment : mRootSegments) {
                LOG.trace("Build     >         Building " + rootSegment.toString().replaceAll(System.lineSeparator(), ""));
                rootSegment.build(containerPart);
            }

            // Data definitions are processed only when at least one USES command was handled.
            if (!mDataModelHandler.getDefinitions().isEmpty()) {
                LOG.trace("Build     >     Processing ParamDef");
                DatamodelResourceLoader resourceLoader = getDatamodelResourceLoader();

                if(resourceLoader != null) {
                    LOG.trace("Build     >         Pushing resource loader " + resourceLoader);
                    // The loader is pushed so that code run while building parameter definitions
                    // can find datamodels; the finally block pops it.
                    ContextRegistry.getInstance().push(ResourceLoaderContext.class, resourceLoader);
                }
                try
                {
                    for (DataProviderSegment dps : mDataModelHandler.getDefinitions().values()) {
                        LOG.trace("Build     >         Processing " + dps);
                        // Aliases map to another provider and get no definition of their own.
                        if (!dps.isAlias()) {
                            LOG.trace("Build     >         Bulilding " + dps);
                            String datamodelRef = dps.getTonicParamDefRef();
                            boolean popNullLoader = false;
                            if (resourceLoader != null) {
                                // Each reference is resolved against the loader; when no loader
                                // exists, neither the file check nor the null push happens.
                                Path resolvedDatamodel = resourceLoader.resolveDatamodel(datamodelRef);
                                //if the resolved datamodel does not exist, push a null resource loader so the original one is not used for it
                                if (!Files.exists(resolvedDatamodel)) {
                                    LOG.trace("Build     >              Resolved datamodel path " + resolvedDatamodel);
                                    mReport.warn(Messages.format(
                                            "PlainModelConverter.REFERENCED_DATAMODEL_MISSING", dps.getTonicParamDefName(), resolvedDatamodel.toAbsolutePath().toString()));
                                    // A null loader is pushed on top so that the missing datamodel
                                    // is not loaded through the outer one; it is popped in the
                                    // inner finally.
                                    ContextRegistry.getInstance().push(ResourceLoaderContext.class, null);
                                    popNullLoader = true;
                                }
                            }
                            try {
                                ParamDef.Builder paramDefBuilder = ParamDef.builder().setName(dps.getTonicParamDefName()).setRef(datamodelRef);

                                if (dps.getMapping() != null) {
                                    paramDefBuilder.setDataMappingRef(dps.getMapping());
                                }
                                ParamDef paramDef = paramDefBuilder.build();

                                // The warning is given when there is no loader or when the loader
                                // does not find the datamodel in the destination.
                                if (resourceLoader == null || !resourceLoader.isDatamodelPresentInDestination(datamodelRef)) {
                                    mReport.warn(Messages.format("PlainModelConverter.WARN_ABOUT_DATAMODEL_PRESENCE", datamodelRef));
                                }
                                containerPartBuilder.addDataDefinition(paramDef);
                            }finally {
                                if (popNullLoader) {
                                    ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
                                }
                            }
                        }
                    }
                } finally {
                    //if a resource loader has been pushed pop it
                    if(resourceLoader != null) {
                        ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
                    }
                }
            }

            LOG.trace("Build     > Finished building ContainerPart");
            return containerPart;
        } finally {
            // Pops the resolver pushed at the start, even when building throws.
            ContextRegistry.getInstance().pop(StyleRefResolver.class);
        }
    }

    /**
     * Closes the open paragraph, if any: its text is processed, and it goes into the current cell
     * of the innermost open note or table, or else into the root list. Afterwards mParSegment is
     * null, so the next text or PAR starts a new paragraph.
     */
    public void startNewParSegmentIfSomeAlreadyStarted() {
        if (mParSegment != null) {
            // Text must be processed before the paragraph is handed to its container.
            mParSegment.processText();

            LOG.trace(String.format("Processing> Closing %s, starting new empty ParSegment", mParSegment.toString().replaceAll(System.lineSeparator(), "")));

            if (mParentQueue.peek() != null) {
                mParentQueue.peek().addParSegmentToCurrentCell(mParSegment);
            } else {
                mRootSegments.add(mParSegment);
            }
            mParSegment = null;
        }
    }

    /**
     * Returns the line unchanged; subclasses can override this to replace variables in a command
     * line.
     */
    public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
        return line;
    }
    
    /**
     * Created once and reused for all pushes onto the context registry.
     */
    protected StyleRefResolver getStyleReferenceResolver(){
       if(mStyleReferenceResolver ==null){
          mStyleReferenceResolver = new CommandProcessorStyleReferenceResolver();
       }
       return mStyleReferenceResolver;
    }

    public static List<MTextCommand> getSupportedCommands() {
        return SUPPORTED_COMMANDS;
    }

    /**
     * A model reference becomes its own root segment at the current position among the root
     * segments.
     */
    public void processModelReference(String using) {
        try {
            RootSegment modelRefSegment = mModelHandler.handleModelReference(using);
            mRootSegments.add(modelRefSegment);
        } catch (Exception e) {
            LOG.error(String.format(
                    "Error converting referenced model \"%s\", model reference append as text",
                    using), e);
            // Any failure is reported as an error and the reference text is put into the current
            // paragraph instead, so the conversion goes on.
            mReport.error(Messages.format("PlainModelConverter.MODEL_REFERENCE_TO_TEXT", using));
            //writes original command as text to the output file
            appendLine(using);
        }
    }

    public DatamodelResourceLoader getDatamodelResourceLoader() {
        return this.mDataModelResourceLoader;
    }

    /**
     * Resolves style names against the styles collected so far; handleStyle and build push it on
     * the context registry.
     */
    private class CommandProcessorStyleReferenceResolver implements StyleRefResolver {
        @Override
        public <E extends ContentElement> Style<E> resolveStyleReference(final String name,
                final Class styleType ) {
            // Lookup is by exact name, the key handleStyle stored.
            StyleSegment styleSegment = mStyleSegments.get(name);
           
            if (styleSegment != null) {
                  // Builds the ParStyle anew from the stored segment on each lookup.
                  final ParStyle parentStyle = styleSegment.build(null);
                  return (Style<E>) parentStyle;
            }

            // A missing style is reported at most once per line.
            mReport.warnOncePerLine(Messages.format("PlainModelConverter.MISSING_STYLE", name));

            // A missing paragraph style is replaced by an empty ParStyle that has only the name,
            // so the reference still resolves; other style types give null.
            if (styleType.equals(ParStyle.class)) {
               return (Style<E>) ParStyle.builder().setName(name).build();
            } else {
                return null;
            }
        }
    }
}
