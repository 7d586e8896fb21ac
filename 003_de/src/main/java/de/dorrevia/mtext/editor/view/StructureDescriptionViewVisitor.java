/*
 * Builds an XML structure description of a laid-out document while its page view tree is walked.
 * Lines, model start and end marks, protection marks and page breaks become model and text blocks,
 * each with a bounding rectangle and document positions, grouped per page. A block that crosses a
 * page break is split into linked pieces. Text whose kind is still unknown at a break is held as
 * ambiguous until a later model end or text boundary settles it. At the document end each block
 * gets insert, delete and explain permissions from insertion points and protected sections, and
 * transformToXml writes pages, optional style classes, blocks and insertion points through the
 * serializer. The handlers must run in document order, because counters, the current block, the
 * pending text block and the ambiguous list are shared between calls.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.InsertionPoint;
import de.dorrevia.mtext.editor.model.InsertionPointStart;
import de.dorrevia.mtext.editor.model.LeafElement;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.ModelEndMark;
import de.dorrevia.mtext.editor.model.ModelStartMark;
import de.dorrevia.mtext.editor.model.ModelVisitor;
import de.dorrevia.mtext.editor.model.ModelVisitorException;
import de.dorrevia.mtext.editor.model.ModelVisitorResult;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ParagraphPropertiesMap;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.StyleDisplayInfo;
import de.dorrevia.mtext.editor.model.Table;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.model.TableRow;
import de.dorrevia.mtext.editor.model.Variable;
import de.dorrevia.mtext.format.util.UnitConvert;

import java.awt.Rectangle;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is visitor for StructureDescription.
 */
public class StructureDescriptionViewVisitor extends PageViewVisitor
        implements ViewVisitor {

    /** holds XML data */
    private StructureDescriptionXmlSerializer mXmlSerializer;

    /** document used for structure description */
    private BlockDocument mDocument;

    /** reference to actual page on structure description */
    private BlockPage mCurrentPage;

    /** reference to actual model on structure description */
    private Block mCurrentBlock;

    /** reference to actual text on structure description */
    private Block mTempBlock;

    /** model counter */
    private int mModelCounter = 0;

    /** text counter */
    private int mTextCounter = 10000;

    /** list of ambiguions blocks */
    private List<Block> mAmbiguousBlock;

    /** true while a header or note instance is visited */
    private boolean mIsHeaderInstance;

    /** true when start part of watermark part is visited */
    private boolean mIsWatermarkView;

    /** when true, styles, blocks and insertion points are exported too */
    private boolean mInternalExportStructure;

    /** when start (paragraph or image) of new text block is visited, variable set to true */
    private boolean mCreateNewText;

    /** set to true after an image or a protection mark was visited */
    private boolean mImageOrProtectionStartExists;

    /** start position of image visited since the last line or null */
    private Integer mImageStartPosition;
    /**
     *
     * @param internalExportStructure true to export styles, blocks and insertion points
     * @throws Exception throws exception
     */
    public StructureDescriptionViewVisitor(boolean internalExportStructure)
            throws Exception {
        // Sets up only the empty block document, the serializer and the ambiguous list. The first
        // page appears when handleDocumentStart runs, so no handler that touches mCurrentPage may
        // run before it.
        super();

        mInternalExportStructure = internalExportStructure;

        mXmlSerializer = new StructureDescriptionXmlSerializer();

        mDocument = new BlockDocument();

        mAmbiguousBlock = new ArrayList<Block>();
        mCreateNewText = false;

    }

    @Override
    public ViewVisitorResult handleDocumentStart(
            DocumentView element) throws ViewVisitorException {
        // Copies the model description and opens the first block page, numbered by
        // getPageCounter(). Every block found until the next page break is added to mCurrentPage.
        mDocument.setDescription(((Document) element.getElement()).getDescription());

        mCurrentPage = new BlockPage(getPageCounter());

        mDocument.getPages().add(mCurrentPage);

        return super.handleDocumentStart(element);
    }

    @Override
    public ViewVisitorResult handleDocumentEnd(DocumentView element,
            ViewVisitorResult currentResult) throws ViewVisitorException {
        // The base class finishes its own page handling first. Only after that is the last page's
        // pending text flushed and its size read from mPageStartSection.
        ViewVisitorResult viewVisitorResult =
                super.handleDocumentEnd(element, currentResult);

        // Ambiguous pieces still open at the end were never closed by a model end mark, so they
        // are settled as one text block sharing a single new id.
        if (mAmbiguousBlock != null && mAmbiguousBlock.size() > 0) {
            processAmbiguousBlocks(mAmbiguousBlock, mCurrentBlock,
                    BlockType.TEXT_BLOCK);

        } else if (mTempBlock != null) {
            // A pending text block that was never flushed becomes a real text block here. Unlike
            // checkAddTextBlock, it is added even when its rectangle is still empty.
            Block textBlock;
            // A temp block that already sits on a page is relabelled in place rather than copied,
            // so the page does not hold the same text twice.
            if (mTempBlock.isAddedToPage()) {
                textBlock = mTempBlock;
            } else {
                textBlock = new Block(mTempBlock);
            }
            textBlock.setId(Integer.toString(mTextCounter++));
            textBlock.setName(DescVistorConstants.TEXT_BLOCK_TEXT);
            textBlock.setBlockType(BlockType.TEXT_BLOCK);
            // The copy constructor starts with a fresh, empty rectangle, so the accumulated bounds
            // are merged in explicitly. The Position objects are shared and need no copy.
            textBlock.getBlockRectangle().processRectangle(
                    mTempBlock.getBlockRectangle().getRectangle());
            textBlock.setStartPosition(mTempBlock.getStartPosition());
            textBlock.setEndPosition(mTempBlock.getEndPosition());
            // When the text continues a piece from the previous page, that piece takes the same
            // id, type and name, so both pieces describe one logical block.
            if (mTempBlock.getBlockBefore() != null) {
                textBlock.setBlockBefore(mTempBlock.getBlockBefore());
                textBlock.getBlockBefore().setId(textBlock.getId());
                textBlock.getBlockBefore().setBlockType(textBlock.getBlockType());
                textBlock.getBlockBefore().setName(textBlock.getName());
            }
            mCurrentPage.getBlocks().add(textBlock);
            mTempBlock = null;
        }

        // Only the last page gets its size here. Earlier pages were sized in handlePageBreakEnd.
        mCurrentPage.setWidth(UnitConvert.viewLengthToArea(
            mPageStartSection.getPhysicalPageWidth()));
        mCurrentPage.setHeight(UnitConvert.viewLengthToArea(
            mPageStartSection.getPhysicalPageHeight()));

        Document document = (Document) element.getElement();

        // process insertion points;
        int insertAfterPosition = document.getLength();

        // Walks every block on every page, last to first. Each block's permission window is
        // bounded by its neighbours, which getPreviousBlock and getNextBlock find across page
        // boundaries.
        for (int i = mDocument.getPages().size() - 1; i >= 0; i--) {
            BlockPage page = mDocument.mPages.get(i);

            for (int blockIndex = page.getBlocks().size() - 1; blockIndex >= 0; blockIndex--) {
                Block currentBlock = page.getBlocks().get(blockIndex);

                // The neighbours can sit on another page, and they are null at the document edges.
                // There the search window opens to offset 0 or to Integer.MAX_VALUE.
                Block blockBefore = mDocument.getPreviousBlock(currentBlock);
                Block blockAfter = mDocument.getNextBlock(currentBlock);

                InsertionPoint ipBefore = null;
                InsertionPoint ipAfter = null;

                // Looks for the insertion point closest to the block's start that lies strictly
                // between the previous block's end and this block's start, searching from the back
                // of the list.
                if (blockBefore != null) {
                    ipBefore = getIP(document.getInsertionPoints(),
                            blockBefore.getEndPosition().getValue(),
                            currentBlock.getStartPosition().getValue(), true);
                } else {
                    ipBefore = getIP(document.getInsertionPoints(),
                            0, currentBlock.getStartPosition().getValue(), true);
                }

                // After the block, the search goes forward, so the first insertion point strictly
                // between this block's end and the next block's start is used.
                if (blockAfter != null) {
                    ipAfter = getIP(document.getInsertionPoints(),
                            currentBlock.getEndPosition().getValue(),
                            blockAfter.getStartPosition().getValue(), false);
                } else {
                    ipAfter = getIP(document.getInsertionPoints(),
                            currentBlock.getEndPosition().getValue(), Integer.MAX_VALUE, false);
                }

                // process protections
                BlockProtection protectionBefore = mDocument.getProtectionBefore(currentBlock);
                BlockProtection protectionAfter = mDocument.getProtectionAfter(currentBlock);

                // Without insertion points or protections, text is inserted exactly at the block's
                // start and end offsets.
                int insertBeforePosition = currentBlock.getStartPosition().getValue();
                insertAfterPosition = currentBlock.getEndPosition().getValue();

                // An insertion point start shifts the insert position one past its offset. A start
                // point at offset 40 gives 41, while an end point at 40 gives 40.
                if (ipBefore != null) {
                    if (ipBefore instanceof InsertionPointStart) {
                        insertBeforePosition = ipBefore.getDocumentOffset() + 1;
                    } else {
                        insertBeforePosition = ipBefore.getDocumentOffset();
                    }
                }

                if (ipAfter != null) {
                    if (ipAfter instanceof InsertionPointStart) {
                        insertAfterPosition = ipAfter.getDocumentOffset() + 1;
                    } else {
                        insertAfterPosition = ipAfter.getDocumentOffset();
                    }
                }

                // A protection start between the blocks pulls the before-position back onto it.
                // With an insertion point giving 41 and a protection start at 35, the result is
                // 35, so new content lands ahead of the protected range.
                if (protectionBefore != null) {
                    if (protectionBefore instanceof BlockProtectionStart) {
                        if (insertBeforePosition > protectionBefore.getPosition()) {
                            insertBeforePosition = protectionBefore.getPosition();
                        }
                    }
                }

                // A protection end after the block pushes the after-position past it. With a block
                // ending at 50 and a protection end at 60, the result is 61. Protection starts
                // found here are ignored.
                if (protectionAfter != null) {
                    if (protectionAfter instanceof BlockProtectionEnd) {
                        if (insertAfterPosition < protectionAfter.getPosition()) {
                            insertAfterPosition = protectionAfter.getPosition() + 1;
                        }
                    }
                }

                // Text and model insertion are checked against separate protection kinds (edit and
                // editModel), so a position can allow typing text but refuse a new model, or the
                // other way round.
                boolean insertTextBeforeAllowed =
                !document.isInsideProtectedSection(insertBeforePosition,
                        Document.ProtectionCheckType.edit);
                boolean insertTextAfterAllowed =
                !document.isInsideProtectedSection(insertAfterPosition,
                        Document.ProtectionCheckType.edit);
                boolean insertModelBeforeAllowed =
                !document.isInsideProtectedSection(insertBeforePosition,
                        Document.ProtectionCheckType.editModel);
                boolean insertModelAfterAllowed =
                !document.isInsideProtectedSection(insertAfterPosition,
                        Document.ProtectionCheckType.editModel);

                // if model block is in disabled protected section, generate/resolve button
                // got disabled
                boolean resolveDisabled = true;

                // Delete stays false for unknown blocks. resolveDisabled is stored only on a model
                // block whose start offset holds a ModelStartMark.
                boolean deleteAllowed = false;
                switch (currentBlock.getBlockType()) {
                case MODEL_BLOCK:
                    // A model block may be deleted only when its start is outside an
                    // editModel-protected section. Resolving is disabled exactly when deleting is
                    // refused there.
                    deleteAllowed =
                    !document.isInsideProtectedSection(currentBlock.getStartPosition().getValue(),
                            Document.ProtectionCheckType.editModel);
                    resolveDisabled = !deleteAllowed;
                    Element elem = document.getElementAt(
                            currentBlock.getStartPosition().getValue());
                    if (elem != null && elem instanceof ModelStartMark) {
                        ModelStartMark modelStartMark = (ModelStartMark) elem;

                        // The mark's own flags can only tighten the result. Delete is ANDed with
                        // not-delete-disabled, and resolve-disabled is ORed with the mark's flag.
                        deleteAllowed &= !modelStartMark.isDeleteDisabled();

                        resolveDisabled |= modelStartMark.isResolveDisabled();

                        currentBlock.setResolveDisabled(resolveDisabled);

                    }
                    break;
                case TEXT_BLOCK:
                    // A text block's delete right follows the plain edit protection at its start
                    // offset.
                    deleteAllowed =
                    !document.isInsideProtectedSection(currentBlock.getStartPosition().getValue(),
                            Document.ProtectionCheckType.edit);
                    break;
                default:
                    break;
                }

                // Explain is checked separately for every block type.
                boolean explainAllowed =
                !document.isInsideProtectedSection(currentBlock.getStartPosition().getValue(),
                        Document.ProtectionCheckType.explain);
                // The block receives a fresh Protection built from the six flags and the two
                // computed insert positions. transformToXml writes them as attributes.
                currentBlock.setProtection(new Protection(insertTextBeforeAllowed,
                        insertTextAfterAllowed, deleteAllowed, explainAllowed,
                        insertModelBeforeAllowed, insertModelAfterAllowed,
                        insertBeforePosition, insertAfterPosition));
            }
        }

        // Every model insertion point is mirrored in document order. Starts keep their
        // text-insertion rule, ends keep only the offset.
        for (InsertionPoint ip : document.getInsertionPoints()) {
            if (ip instanceof InsertionPointStart) {
                InsertionPointStart ips = (InsertionPointStart) ip;
                boolean textInsertionAllowed =
                ips.getRules().isTextInsertionAllowed();
                mDocument.getBlockInsertionPoints().add(
                        new BlockInsertionPointStart(ip.getDocumentOffset(), textInsertionAllowed));
            } else {
                mDocument.getBlockInsertionPoints().add(
                        new BlockInsertionPointEnd(ip.getDocumentOffset()));
            }
        }

        // Model visitor errors from the text extraction are wrapped, so callers of the view
        // visitor only see ViewVisitorException.
        try {
            transformToXml((Document) element.getElement());
        } catch (ModelVisitorException e) {
            throw new ViewVisitorException(e);
        }

        return viewVisitorResult;
    }

    /**
     * Find first insertion point or last (if reverse is true)
     * @param insertionPoints list of insertion points
     * @param startPosition minimal position of insertion point
     * @param endPosition maximal position of insertion point
     * @param reverse direcition of searching for insertion point
     * @return found insertion point
     */
    private InsertionPoint getIP(List<InsertionPoint> insertionPoints,
            int startPosition, int endPosition, boolean reverse) {

        // Backward search returns the last point in the open interval, forward search the first.
        // With points at 10, 20 and 30 and bounds 5 and 25, reverse gives 20 and forward gives 10.
        // The bounds themselves never match.
        if (reverse) {
            for (int index = insertionPoints.size() - 1; index >= 0; index--) {
                InsertionPoint insertionPoint = insertionPoints.get(index);
                if (insertionPoint.getDocumentOffset() > startPosition
                        && insertionPoint.getDocumentOffset() < endPosition) {
                    return insertionPoint;
                }
            }

            return null;
        } else {
            for (int index = 0; index < insertionPoints.size(); index++) {
                InsertionPoint insertionPoint = insertionPoints.get(index);
                if (insertionPoint.getDocumentOffset() > startPosition
                        && insertionPoint.getDocumentOffset() < endPosition) {
                    return insertionPoint;
                }
            }

            return null;
        }
    }

    /**
     * Process source as XML filled into report object
     *
     * @param document mText document
     * @throws ModelVisitorException model visitor exception
     */
    private void transformToXml(Document document)
            throws ModelVisitorException {

        // The root always gets the description and the signed flag. Whether styles, blocks and
        // insertion points follow depends on mInternalExportStructure.
        StructureDescriptionXmlSerializer.addAttribute(
                mXmlSerializer.getRootElement(), "description",
                mDocument.getDesctiption());

        StructureDescriptionXmlSerializer.addAttribute(
                mXmlSerializer.getRootElement(), "isSigned",
                Boolean.toString(document.isSigned()));

        if (mInternalExportStructure) {
            // process styles
            Iterator<ParagraphStyle> iterator = document.getStyles();
            while (iterator.hasNext()) {
                ParagraphStyle paragraphStyle = iterator.next();
                StyleDisplayInfo info = document.getStyleDisplayInfo(
                        paragraphStyle.getName());
                // A style is marked hidden when it has no display info or is built-in or
                // automatic. It is still written as a class.
                boolean isHidden =
                    info == null || paragraphStyle.isBuiltIn() || paragraphStyle.isAutomatic();

                cleanUpDuplictyAndWriteStyles(paragraphStyle.getName(), paragraphStyle,
                        document.getStyleDisplayInfo(paragraphStyle.getName()), isHidden);
            }
        }

        // process pages
        org.w3c.dom.Element xmlPages = mXmlSerializer.addTag(mXmlSerializer.getRootElement(), "pages");
        // Every page is written with width, height and number even in the reduced export. Only its
        // blocks are skipped there.
        for (BlockPage page : mDocument.mPages) {
            org.w3c.dom.Element xmlPage = mXmlSerializer.addTag(xmlPages, "page");

            StructureDescriptionXmlSerializer.addAttribute(
                    xmlPage, "width", String.valueOf(page.getWidth()));
            StructureDescriptionXmlSerializer.addAttribute(
                    xmlPage, "height", String.valueOf(page.getHeight()));
            StructureDescriptionXmlSerializer.addAttribute(
                    xmlPage, "page", String.valueOf(page.getPageNumber()));

            if (!mInternalExportStructure) {
                continue;
            }

            // process blocks
            for (Block block : page.getBlocks()) {
                org.w3c.dom.Element xmlBlock = mXmlSerializer.addTag(xmlPage, "block");

                StructureDescriptionXmlSerializer.addAttribute(
                        xmlBlock, "name", block.getName());
                StructureDescriptionXmlSerializer.addAttribute(
                        xmlBlock, "description", block.getDescription());
                StructureDescriptionXmlSerializer.addAttribute(
                        xmlBlock, "ModelHasContrtols", Boolean.toString(
                                block.getModelHasControls()));

                // A block counts as empty when no glyph of positive width was counted for it. Tab
                // views never add to the counter.
                StructureDescriptionXmlSerializer.addAttribute(
                        xmlBlock, "emptyContent", Boolean.toString(
                                block.getGlyphViewCounter() == 0));
                StructureDescriptionXmlSerializer.addAttribute(
                        xmlBlock, "isResolveDisabled", Boolean.toString(
                                block.isResolveDisabled()));
                // Icon, color and id attributes are written only when present. A block without
                // color gets none of the four color attributes.
                if (block.getIconName() != null
                        && block.getIconName().length() > 0) {
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "iconName", block.getIconName());
                }

                if (block.getColor() != null) {
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "colorRed",
                            Integer.toString(block.getColor().r()));
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "colorGreen",
                            Integer.toString(block.getColor().g()));
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "colorBlue",
                            Integer.toString(block.getColor().b()));
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "colorIdent",
                            Integer.toString(block.getColor().getIdent()));
                }

                if (block.getId() != null && block.getId().length() > 0) {
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "id", block.getId());
                }

                // When the block continues as a later piece, its id and positions are also written
                // from that piece, so the attributes name the linked block.
                if (block.getBlockAfter() != null
                        && isNotNullOrEmpty(block.getBlockAfter().getId())) {
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "id", block.getBlockAfter().getId());
                    if (block.getBlockAfter().getStartPosition().getValue()
                            != Integer.MIN_VALUE) {
                        StructureDescriptionXmlSerializer.addAttribute(
                                xmlBlock, "startposition",
                                Integer.toString(block.getBlockAfter().getStartPosition().getValue()));
                    }
                    if (block.getBlockAfter().getEndPosition().getValue()
                            != Integer.MIN_VALUE) {
                        StructureDescriptionXmlSerializer.addAttribute(
                                xmlBlock, "endposition",
                                Integer.toString(block.getBlockAfter().getEndPosition().getValue()));
                    }
                }

                // Only text blocks get a content child. Their HTML is rendered by extractModel
                // from their own start and end offsets.
                switch (block.getBlockType()) {
                case MODEL_BLOCK:
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "isModel", Boolean.TRUE.toString());
                    break;
                case TEXT_BLOCK:
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "isModel", Boolean.FALSE.toString());
                    // process text content
                    extractModel(document, block, xmlBlock);
                    break;
                default:
                    break;
                }

                // Integer.MIN_VALUE is the unset marker from the Block constructor, so a position
                // that was never set is left out.
                if (block.getStartPosition().getValue() != Integer.MIN_VALUE) {
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "startposition",
                            Integer.toString(block.getStartPosition().getValue()));
                }
                if (block.getEndPosition().getValue() != Integer.MIN_VALUE) {
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "endposition",
                            Integer.toString(block.getEndPosition().getValue()));
                }

                // Protection exists only after handleDocumentEnd has run. It is written as six
                // boolean flags plus the two insert positions.
                if (block.getProtection() != null) {
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "insertTextBeforeAllowed",
                            Boolean.toString(block.getProtection().isInsertTextBeforeAllowed()));
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "insertTextAfterAllowed",
                            Boolean.toString(block.getProtection().isInsertTextAfterAllowed()));
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "insertModelBeforeAllowed",
                            Boolean.toString(block.getProtection().isInsertModelBeforeAllowed()));
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "insertModelAfterAllowed",
                            Boolean.toString(block.getProtection().isInsertModelAfterAllowed()));
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "explainAllowed",
                            Boolean.toString(block.getProtection().isExplainAllowed()));
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "deleteAllowed",
                            Boolean.toString(block.getProtection().isDeleteAllowed()));
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "insertBeforePosition",
                            Integer.toString(block.getProtection().getInsertBeforePosition()));
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlBlock, "insertAfterPosition",
                            Integer.toString(block.getProtection().getInsertAfterPosition()));
                }

                // An errors element is written for every block, empty when there are no errors.
                // The variable attribute is skipped only when the variable is null.
                org.w3c.dom.Element xmlErrors = mXmlSerializer.addTag(xmlBlock, "errors");
                for (BlockError blockError : block.getErrors()) {
                    org.w3c.dom.Element xmlError = mXmlSerializer.addTag(xmlErrors, "error");
                    if (blockError.getVariable() != null) {
                        xmlError.setAttribute("variable", blockError.getVariable());
                    }
                    xmlError.setAttribute("message", blockError.getMessage());
                }

                // The rectangle goes out as two points: top-left corner, then bottom-right corner.
                // A rectangle that never grew writes the Integer.MAX_VALUE and Integer.MIN_VALUE
                // sentinels.
                org.w3c.dom.Element xmlPoints = mXmlSerializer.addTag(xmlBlock, "points");
                org.w3c.dom.Element xmlPoint = mXmlSerializer.addTag(xmlPoints, "point");
                xmlPoint.setAttribute("top", Integer.toString(block.getBlockRectangle().getLeftTopCornerTop()));
                xmlPoint.setAttribute("left", Integer.toString(block.getBlockRectangle().getLeftTopCornerLeft()));
                xmlPoint = mXmlSerializer.addTag(xmlPoints, "point");
                xmlPoint.setAttribute("top", Integer.toString(block.getBlockRectangle().getRightBottomCornerTop()));
                xmlPoint.setAttribute("left", Integer.toString(block.getBlockRectangle().getRightBottomCornerLeft()));
            }
        }

        if (mInternalExportStructure) {
            // process insertion points
            org.w3c.dom.Element xmlInsertionPoints = mXmlSerializer.addTag(mXmlSerializer.getRootElement(), "insertionPoints");
            // Insertion points are written in the order handleDocumentEnd collected them, typed
            // start or end by their class.
            for (BlockInsertionPoint ip : mDocument.getBlockInsertionPoints()) {
                org.w3c.dom.Element xmlInsertionPoint = mXmlSerializer.addTag(xmlInsertionPoints, "insertPoint");
                StructureDescriptionXmlSerializer.addAttribute(
                        xmlInsertionPoint, "type", ip.getInsertionPointType());
                StructureDescriptionXmlSerializer.addAttribute(
                        xmlInsertionPoint, "position", Integer.toString(ip.getPosition()));
                if (ip instanceof BlockInsertionPointStart) {
                    StructureDescriptionXmlSerializer.addAttribute(
                            xmlInsertionPoint, "textInsertionAllowed", Boolean.toString(
                                    ((BlockInsertionPointStart) ip).isTextInsertionAllowed()));
                }
            }
        }
    }

    /**
     * Visit interface of model
     * @param document
     * @param block
     * @param xmlBlock
     * @throws ModelVisitorException model visitor exception
     */
    private void extractModel(Document document, Block block, org.w3c.dom.Element xmlBlock) throws ModelVisitorException {

        // The whole document is visited, and ExtractModelVisitor itself drops paragraphs outside
        // the offset range.
        int from = block.getStartPosition().getValue();
        int to = block.getEndPosition().getValue();

        document.visit(new ExtractModelVisitor(from, to, xmlBlock));
    }

    @Override
    public ViewVisitorResult handleLineStart(LineView element)
            throws ViewVisitorException {

        // Lines inside header or note instances are passed through without creating blocks or
        // touching positions.
        if (mIsHeaderInstance) {
            return super.handleLineStart(element);
        }

        // One rectangle per line is used for all of its children, so blocks grow by whole lines
        // and never by single glyphs.
        Rectangle rectangle = calculateViewRec(element);
        if (element.getChildren().size() > 0) {
            // pos tracks the document offset of the current child. It starts at the line's first
            // offset and is reset to exact offsets at model marks.
            int pos = element.getDocumentStartOffset();

            boolean lineRectangleTaken = false;

            for (int index = 0; index < element.getChildCount(); index++) {
                View view = element.getChild(index);
                boolean exactPosition = false;
                // An insertion point ends any pending text, so text on each side of it forms
                // separate blocks.
                if (view.getElement() instanceof InsertionPoint) {
                    checkAddTextBlock(pos);
                } else if (view instanceof ModelStartView) {
                    // The model's own offset is more reliable than the running counter, so pos
                    // jumps to it and is later advanced by one for the mark.
                    pos = ((ModelStartView) view).getModel().getDocumentOffset();
                    exactPosition = true;
                    checkAddTextBlock(pos);

                    // A model block that is still open is reused, for example the continuation
                    // piece made at a page break. A closed one makes room for a new block.
                    if (mCurrentBlock == null
                            || (mCurrentBlock != null && mCurrentBlock.mClosed)) {
                        mCurrentBlock = new Block();
                        mCurrentPage.getBlocks().add(mCurrentBlock);
                    }
                    mCurrentBlock.setName(((ModelStartView) view).getModel().getResolvedModelName());
                    mCurrentBlock.setResolveDisabled(((ModelStartView) view).getModel().isResolveDisabled());
                    mCurrentBlock.setDescription(((ModelStartView) view).getModel().getDescription());
                    mCurrentBlock.setIconName(((ModelStartView) view).getModel().getIconName());
                    mCurrentBlock.setModelHasControls(((ModelStartView) view).getModel().getModelHasControls());
                    mCurrentBlock.setColor(((ModelStartView) view).getModel().getColor());
                    // Model ids count up from 0, while text ids count from 10000, which keeps the
                    // two kinds apart as long as there are fewer than 10000 models.
                    mCurrentBlock.setId(Integer.toString(mModelCounter++));
                    mCurrentBlock.setBlockType(BlockType.MODEL_BLOCK);
                    mCurrentBlock.getStartPosition().setValue(pos);

                    // Each model error becomes a block error. Errors tied to a target variable
                    // also carry the variable's name.
                    if (((ModelStartView) view).getModel().getErrorCount() > 0) {
                        for (int i = 0; i < ((ModelStartView) view).getModel().getErrorCount(); i++) {
                            if (((ModelStartView) view).getModel().getError(i).getTargetVariable() == null) {
                                mCurrentBlock.getErrors().add(new BlockError(
                                        ((ModelStartView) view).getModel().getError(i).getMessage()));
                            } else {
                                mCurrentBlock.getErrors().add(new BlockError(
                                        ((ModelStartView) view).getModel().getError(i).getTargetVariable().getName(),
                                        ((ModelStartView) view).getModel().getError(i).getMessage()));
                            }
                        }
                    }

                } else if (view instanceof GlyphView) {
                    // Once any model was seen, a glyph counts only when it has width, is the
                    // line's only child or is a tab. This drops zero-width marks.
                    if (mCurrentBlock != null) {
                        if (view.getWidth() > 0 || element.getChildren().size() == 1
                            || view instanceof TabView) {
                            // TAB view has allways zero width
                            if (mCurrentBlock.isClosed()) {
                                // After a closed model, glyphs collect into the pending text
                                // block. A boundary requested by a paragraph, image or protection
                                // mark first flushes the earlier text.
                                if (mCreateNewText) {
                                    // When an image started on this line, the flushed text ends
                                    // just before the image instead of before the current glyph.
                                    checkAddTextBlock(mImageStartPosition == null
                                        ? pos : mImageStartPosition);
                                    mCreateNewText = false;
                                }
                                if (mTempBlock == null) {
                                    mTempBlock = new Block();
                                    mTempBlock.getStartPosition().setValue(pos);
                                    mTempBlock.getEndPosition().setValue(pos);
                                } else {
                                    mTempBlock.getEndPosition().setValue(pos);
                                }

                                mTempBlock.getBlockRectangle().processRectangle(rectangle);

                                // do not count TAB views as glyph views
                                if (view.getWidth() > 0) {
                                    mTempBlock.incrementGlyphViewCounter();
                                }
                            } else {
                                // Inside an open model, only the first counted glyph of a line
                                // adds the line rectangle and bumps the glyph counter. Later
                                // glyphs on the same line change nothing.
                                if (!lineRectangleTaken) {
                                    mCurrentBlock.getBlockRectangle().processRectangle(rectangle);

                                    // do not count TAB views as glyph views
                                    if (view.getWidth() > 0) {
                                        mCurrentBlock.incrementGlyphViewCounter();
                                    }

                                    lineRectangleTaken = true;
                                }
                            }
                        }
                    } else {
                        // Before the first model, every glyph feeds the pending text block. A
                        // freshly created block clears any boundary request, since there is no
                        // earlier text to split from.
                        if (mTempBlock == null) {
                            mTempBlock = new Block();
                            mTempBlock.getStartPosition().setValue(pos);
                            mTempBlock.getEndPosition().setValue(pos);

                            mCreateNewText = false;
                        } else {
                            // checkAddTextBlock nulls mTempBlock, so the block is recreated right
                            // after and starts at the current glyph.
                            if (mCreateNewText) {
                                checkAddTextBlock(mImageStartPosition == null
                                        ? pos : mImageStartPosition);
                                mCreateNewText = false;
                            }
                            if (mTempBlock == null) {
                                mTempBlock = new Block();
                                mTempBlock.getStartPosition().setValue(pos);
                            }
                            mTempBlock.getEndPosition().setValue(pos);
                        }
                        // do not count TAB views as glyph views
                        if (view.getWidth() > 0) {
                            mTempBlock.incrementGlyphViewCounter();
                        }
                        mTempBlock.getBlockRectangle().processRectangle(rectangle);
                    }

                } else if (view instanceof ProtectionMarkView
                        && ((ProtectionMarkView) view).isModelEndMark()) {
                    ModelEndMark modelEndMark =
                        (ModelEndMark) ((ProtectionMarkView) view).getElement();

                    // Only the mark's last view closes the block, so a mark drawn in several views
                    // acts once.
                    if (modelEndMark.isLastView(view) && mCurrentBlock != null) {
                        if (mCurrentBlock.isClosed()) {
                            // A model end that arrives while the block is already closed extends
                            // the model to swallow the text gathered since. Any blocks strictly
                            // inside the widened range are removed.
                            if (mTempBlock != null) {
                                mCurrentBlock.getBlockRectangle().processRectangle(
                                        mTempBlock.getBlockRectangle().getRectangle());
                                mCurrentBlock.setEndPosition(mTempBlock.getEndPosition());
                                mDocument.removeBlocks(
                                        mCurrentBlock.getStartPosition().getValue(),
                                        mCurrentBlock.getEndPosition().getValue());
                                mTempBlock = null;
                            }
                            // Ambiguous pieces left by page breaks are now known to belong to this
                            // model, and they take its id and name.
                            processAmbiguousBlocks(mAmbiguousBlock, mCurrentBlock,
                                    BlockType.MODEL_BLOCK);
                        } else {
                            // A model block that got no glyph rectangle still receives the end
                            // mark's line rectangle, so it is not empty in the output.
                            if (mCurrentBlock.getBlockRectangle().getIgnoreBlock()) {
                                mCurrentBlock.getBlockRectangle().processRectangle(rectangle);
                            }
                            mCurrentBlock.getEndPosition().setValue(
                                    modelEndMark.getDocumentOffset());
                            mCurrentBlock.setClosed(true);
                        }
                        // The end mark's own offset resets pos, so the increment below moves past
                        // the mark.
                        pos = modelEndMark.getDocumentOffset();
                        exactPosition = true;
                    }
                } else if (view instanceof ProtectionMarkView
                        && (((ProtectionMarkView) view).isProtectionStartMark()
                        || ((ProtectionMarkView) view).isProtectionEndMark())) {
                    // Protection marks are kept with the offset where they were met.
                    // handleDocumentEnd later looks them up between neighbouring blocks to bound
                    // insert positions.
                    boolean protectionStart =
                        ((ProtectionMarkView) view).isProtectionStartMark();
                    mCreateNewText = true; // invoke processing text block on next paragraph or image
                    mImageOrProtectionStartExists = true; // exists some protection marks

                    mDocument.getBlockProtections().add(protectionStart
                            ? new BlockProtectionStart(pos)
                            : new BlockProtectionEnd(pos));
                }

                // pos advances on exact model marks or when the line's document position flag for
                // this child is set. Children without either, such as decoration views, take no
                // document offset.
                if (exactPosition || element.getDocumentPosition().get(index)){
                    pos++;
                }
            }
        }
        // The image position applies only to the line it was seen on.
        mImageStartPosition = null;
        return super.handleLineStart(element);
    }

    /**
     * Checks if current TextBlock should be added to the page
     * @param pos to set as endPosition of TextBlock
     */
    private void checkAddTextBlock(int pos) {
        // Pending ambiguous pieces take priority and are relabelled as one text block. Otherwise
        // the pending text is flushed only if it has a rectangle.
        if (mAmbiguousBlock.size() > 0) {
            processAmbiguousBlocks(mAmbiguousBlock, mCurrentBlock, BlockType.TEXT_BLOCK);
        } else if (mTempBlock != null) {
            if (!mTempBlock.getBlockRectangle().getIgnoreBlock()) {
                // The copy shares the temp block's Position objects, so changing the end value
                // below also changes the discarded temp block.
                Block textBlock = new Block(mTempBlock);
                textBlock.setId(Integer.toString(mTextCounter++));
                textBlock.setName(DescVistorConstants.TEXT_BLOCK_TEXT);
                textBlock.setBlockType(BlockType.TEXT_BLOCK);

                textBlock.getBlockRectangle().processRectangle(
                    mTempBlock.getBlockRectangle().getRectangle());
                // Unless a new text block was requested, the text ends just before the offset that
                // interrupted it. A model starting at 120 ends the text at 119.
                if (!mCreateNewText) {
                    textBlock.getEndPosition().setValue(pos - 1);
                }
                mCurrentPage.getBlocks().add(textBlock);
            }
            mTempBlock = null;
        }
    }

    private void processAmbiguousBlocks(List<Block> ambiguousBlocks,
            Block currentBlock, BlockType blockType ) {

        // joined records that the first ambiguous piece was merged into the current model. The
        // second piece then links back to that model.
        boolean joined = false;

        if (ambiguousBlocks != null && ambiguousBlocks.size() > 0) {
            switch (blockType) {

            case MODEL_BLOCK:
                int index = 0;
                Block blockToDelete = null;
                for (Block tempBlock : ambiguousBlocks) {
                    // Every piece takes the model's identity and flags, so pieces on several pages
                    // describe one model.
                    tempBlock.setId(currentBlock.getId());
                    tempBlock.setName(currentBlock.getName());
                    tempBlock.setResolveDisabled(currentBlock.isResolveDisabled());
                    tempBlock.setBlockType(BlockType.MODEL_BLOCK);
                    tempBlock.setModelHasControls(currentBlock.getModelHasControls());
                    // A first piece with no predecessor but a successor is the page-break stub on
                    // the model's own page. Its bounds go into the model, and the stub is removed
                    // from its page.
                    if (index == 0 && tempBlock.getBlockBefore() == null
                            && tempBlock.getBlockAfter() != null) {
                        mCurrentBlock.getBlockRectangle().processRectangle(
                                tempBlock.getBlockRectangle().getRectangle());
                        currentBlock.setBlockAfter(tempBlock.mBlockAfter);
                        blockToDelete = tempBlock;
                        joined = true;
                    }
                    if (joined && index == 1) {
                        tempBlock.setBlockBefore(mCurrentBlock);
                    }
                    index++;
                }
                if (blockToDelete != null) {
                    BlockPage page = mDocument.getPage(blockToDelete);
                    if (page != null) {
                        page.getBlocks().remove(blockToDelete);
                    }
                }
                // The last piece becomes the current block, so later lines extend the piece on the
                // newest page.
                mCurrentBlock =
                    ambiguousBlocks.get(ambiguousBlocks.size() - 1);

                break;

            case TEXT_BLOCK:
                // All pieces share a single new text id, consuming one counter value however many
                // pages they cover.
                String newTextBlockId = Integer.toString(mTextCounter++);
                for (Block tempBlock : ambiguousBlocks) {
                    tempBlock.setId(newTextBlockId);
                    tempBlock.setName(DescVistorConstants.TEXT_BLOCK_TEXT);
                    tempBlock.setBlockType(BlockType.TEXT_BLOCK);
                }

                break;

            default:
                break;
            }

            // Clearing the list and the temp block ensures the same pieces are never settled
            // twice.
            ambiguousBlocks.clear();
            mTempBlock = null;
        }
    }

    @Override
    public ViewVisitorResult handlePageBreakEnd(PageBreakView element,
            ViewVisitorResult currentResult) throws ViewVisitorException {

        // The old page is sized from the base class page values before a new page is opened.
        // Without any model or pending text, no new page is opened.
        ViewVisitorResult viewVisitorResult =
            super.handlePageBreakEnd(element, currentResult);
        mCurrentPage.setHeight(getCurrentPageHeight());
        mCurrentPage.setWidth(getCurrentPageWidth());
        if (mCurrentBlock != null) {

            BlockPage newPage =
                new BlockPage(getPageCounter());

            mDocument.getPages().add(newPage);

            // Text pending at a break after a model cannot yet be told apart as model or text, so
            // it is kept as UNKNOWN_BLOCK pieces in the ambiguous list.
            if (mTempBlock != null) {
                Block unknownBlock;
                // The first break creates the stub on the old page. Further breaks reuse the
                // newest piece, so the chain grows one piece per page.
                if (mAmbiguousBlock.size() == 0){
                    unknownBlock =
                        new Block(mTempBlock);
                    unknownBlock.setId("");
                    unknownBlock.setName("");
                    unknownBlock.setClosed(true);
                    unknownBlock.setBlockType(BlockType.UNKNOWN_BLOCK);
                    unknownBlock.getBlockRectangle().processRectangle(
                            mTempBlock.getBlockRectangle().getRectangle());

                    mCurrentPage.getBlocks().add(unknownBlock);
                    mAmbiguousBlock.add(unknownBlock);

                } else {
                    unknownBlock =
                        mAmbiguousBlock.get(mAmbiguousBlock.size() - 1);
                }
                // Each new piece links both ways with the previous one and goes onto the new page.
                // It becomes the pending text block with emptied bounds so it collects only the
                // new page's lines.
                Block unknownBlock2 = new Block(unknownBlock);

                unknownBlock.setBlockAfter(unknownBlock2);
                unknownBlock2.setBlockBefore(unknownBlock);

                unknownBlock2.setClosed(true);

                newPage.getBlocks().add(unknownBlock2);
                mAmbiguousBlock.add(unknownBlock2);

                mTempBlock = unknownBlock2;
                mTempBlock.getBlockRectangle().resetVariables();
            } else {
                // A model running over the break continues as a linked copy on the new page. The
                // copy shares positions and stays open, so the model end closes it.
                Block workingBlock = new Block(mCurrentBlock);
                mCurrentBlock.setBlockAfter(workingBlock);
                workingBlock.setBlockBefore(mCurrentBlock);

                newPage.getBlocks().add(workingBlock);

                // A model that had no rectangle on the old page is dropped there, and the link is
                // cut, so the first visible piece starts the chain. The old page is found by using
                // its number as the list index.
                if (mCurrentBlock.getBlockRectangle().getIgnoreBlock()) {
                        mDocument.getPages().get(
                                mCurrentPage.getPageNumber()).getBlocks().
                                remove(mCurrentBlock);
                    workingBlock.setBlockBefore(null);
                }

                mCurrentBlock = workingBlock;
            }
            mCurrentPage = newPage;
        } else if (mTempBlock != null) {
            BlockPage newPage =
                new BlockPage(getPageCounter());
            mDocument.getPages().add(newPage);

            Block textBlock = new Block(mTempBlock);
            // The piece keeps an existing id or takes the counter's current value without
            // incrementing it. With the counter at 10003, the piece gets "10003", and the flush
            // that follows also assigns "10003" before raising the counter to 10004.
            textBlock.setId(
                    isNull(new String[] {mTempBlock.getId()}, Integer.toString(mTextCounter)));
            textBlock.setName(DescVistorConstants.TEXT_BLOCK_TEXT);
            textBlock.setBlockType(BlockType.TEXT_BLOCK);
            textBlock.getBlockRectangle().processRectangle(
                    mTempBlock.getBlockRectangle().getRectangle());

            mCurrentPage.getBlocks().add(textBlock);
            // The piece on the first page never links back to an earlier piece.
            if (mCurrentPage.getPageNumber() == 0) {
                textBlock.setBlockBefore(null);
            } else {
                textBlock.setBlockBefore(mTempBlock.getBlockBefore());
            }

            mTempBlock = new Block(textBlock);

            textBlock.setBlockAfter(mTempBlock);
            mTempBlock.setBlockBefore(textBlock);

            mCurrentPage = newPage;
        }
        return viewVisitorResult;
    }

    @Override
    public ViewVisitorResult handleHeaderInstanceViewStart(HeaderInstanceView element)
        throws ViewVisitorException {
        // While this flag is set, handleLineStart ignores lines and processRectangle ignores
        // rectangles, so header content never enters a block.
        mIsHeaderInstance = true;

        return super.handleHeaderInstanceViewStart(element);
    }

    @Override
    public ViewVisitorResult handleHeaderInstanceViewEnd(HeaderInstanceView element,
        ViewVisitorResult currentResult) throws ViewVisitorException {
         mIsHeaderInstance = false;
         return super.handleHeaderInstanceViewEnd(element, currentResult);
    }

    @Override
    public ViewVisitorResult handleNoteInstanceViewStart(NoteInstanceView element)
        throws ViewVisitorException {
        // Notes are treated like headers: no blocks, and rectangles stay untouched.
        mIsHeaderInstance = true;
        return handleViewStart(element, GenericViewVisitor.ViewType.NOTE);
    }

    @Override
    public ViewVisitorResult handleNoteInstanceViewEnd(NoteInstanceView element,
        ViewVisitorResult currentResult) throws ViewVisitorException {
         mIsHeaderInstance = false;
         return handleViewEnd(element, GenericViewVisitor.ViewType.NOTE);
    }

    @Override
    public ViewVisitorResult handleWatermarkViewStart(WatermarkInstanceView element)
        throws ViewVisitorException {
         // Watermark rectangles are ignored by processRectangle while this flag is set. Lines are
         // still visited.
         mIsWatermarkView = true;
         return super.handleWatermarkViewStart(element);
    }

    @Override
    public ViewVisitorResult handleWatermarkViewEnd(WatermarkInstanceView element,
        ViewVisitorResult currentResult) throws ViewVisitorException {
         mIsWatermarkView = false;
         return super.handleWatermarkViewEnd(element, currentResult);
    }

    /**
     * Returns xml serializer
     * @return xml serializer
     */
    public StructureDescriptionXmlSerializer getXmlSerializer() {

         return mXmlSerializer;
    }

    /***
     * Transform all enums and other types to valid css string definition.
     * Ex: Bullet --> disc for html list-style css definition
     * @param key for transformation
     * @param from array of input strings to transform
     * @param to result array of transformed strings
     * @param defaultValue returned when key is not found
     * @return transformed string from keyword
     */
     private String translate(String key, String [] from, String [] to, String defaultValue) {

         // The two arrays are parallel, and the key is matched case-insensitively. "number" maps
         // to "decimal", and a key not found returns the default.
         if (from.length != to.length) {
             throw new IllegalArgumentException();
         }

         int index = 0;
         for (String candidate : from) {
             if (candidate.equalsIgnoreCase(key)) {
                 return to[index];
             }
             index++;
         }

         return defaultValue;
     }

     /***
      * Return true if string is not empty or null, false otherwise
      * @param string to check
      * @return true or false statement
      */
     private static boolean isNotNullOrEmpty(final String string) {
         // Only null and zero length count as empty. A string of spaces is not empty.
         if (string == null || string.length() <= 0) {
             return false;
         }
         return true;
     }

     /**
      * Return first value that is not null (and not empty for strings), or the default value
      * @param values to check if contains notNull value
      * @param defaultValue return value if no value is usable
      * @return found value or default value
     */
     private static <T> T isNull(T [] values, T defaultValue) {

         // Strings must be non-empty to count, other values only non-null. isNull(new Integer[]
         // {null}, 1) gives 1, and isNull(new String[] {"a"}, "b") gives "a".
         if (values == null || values.length <= 0) {
             return defaultValue;
         }

         for (T value : values) {

             if (value instanceof String) {
                 if (isNotNullOrEmpty((String) value)) {
                     return value;
                 }
             } else {
                 if (value != null) {
                     return value;
                 }
             }
         }

         return defaultValue;
     }

     /**
      * Write a new class, if its name is not in classes by paragraphStyle
     * @param styleName to look up
     * @param paragraphStyle paragraphStlye to use
     * @param styleDisplayInfo styleDisplayInfo to use
     * @param isHidden hidden or not hidden style information
      */
     private void cleanUpDuplictyAndWriteStyles(String styleName,
             ParagraphStyle paragraphStyle,
             StyleDisplayInfo styleDisplayInfo, boolean isHidden) {
         // if is unset, write new class tag, only at start
         if (mXmlSerializer.getRootElement().getElementsByTagName("classes").getLength() == 0) {
             mXmlSerializer.addTag(mXmlSerializer.getRootElement(), "classes");
         }

         // check if a class with this name already exists
         boolean existsClass = false;
         // Style names are compared case-insensitively against existing class tags, so "Body" and
         // "body" produce a single class.
         NodeList documentClasses = mXmlSerializer.getRootElement().getElementsByTagName("classes");
         // if is it allready set styleName attribute, don't add this style
         if (documentClasses.getLength() > 0) {
             NodeList classesList = ((org.w3c.dom.Element) documentClasses.item(0)).getChildNodes();
             for (int classIndex = 0; classIndex < classesList.getLength(); classIndex++) {
                 Node classNode = classesList.item(classIndex);
                 if (classNode.getNodeType() == Node.ELEMENT_NODE) {
                     org.w3c.dom.Element classElement = (org.w3c.dom.Element) classNode;
                     if (classElement.getAttribute("name").equalsIgnoreCase(styleName)) {
                         existsClass = true;
                         break;
                     }
                 }
             }
         }
         if (!existsClass) {
             // The properties fetched with true feed both the CSS text and the bullet decision.
             ParagraphPropertiesMap paragraphPropertiesMap = paragraphStyle.getProperties(true);
             org.w3c.dom.Element classTag = mXmlSerializer.addTag((org.w3c.dom.Element) mXmlSerializer.getRootElement().
                     getElementsByTagName("classes").item(0), "class");
             StructureDescriptionXmlSerializer.addAttribute(classTag, "name", styleName);
             if (styleDisplayInfo != null && styleDisplayInfo.getDisplayName().length() > 0) {
                 StructureDescriptionXmlSerializer.addAttribute(
                         classTag, "displayName", styleDisplayInfo.getDisplayName());
             } else {
                 StructureDescriptionXmlSerializer.addAttribute(
                         classTag, "displayName", "");
             }
             StructureDescriptionXmlSerializer.addAttribute(classTag, "isHidden", Boolean.toString(isHidden));

             Css css = generateStyleAttribute(paragraphStyle, paragraphPropertiesMap);
             // Graphic bullets become a list-style-image URL that carries bullet type, size and
             // color as encoded query parameters. Any exception while building it leaves the class
             // without an image and without an isBullet attribute.
             if (paragraphPropertiesMap.getBulletType() != null &&
                     paragraphPropertiesMap.getBulletType().getName().equalsIgnoreCase("Graphics")) {
                 try {
                     String urlParam = "?"
                             + DescVistorConstants.SERVLET_OPERATION_TYPE + "="
                             + "2" + "&" + DescVistorConstants.PARAM_BULLET_TYPE + "="
                             + URLEncoder.encode(paragraphPropertiesMap.getBulletGraphicsData().
                                     getType().getName(), DescVistorConstants.ENCODING_UTF_8)
                             + "&" + DescVistorConstants.PARAM_SIZE + "="
                             + URLEncoder.encode(Double.toString(paragraphPropertiesMap.
                                     getBulletGraphicsData().getSize())
                                     , DescVistorConstants.ENCODING_UTF_8) + "&"
                             + DescVistorConstants.PARAM_RED + "="
                             + URLEncoder.encode(Integer.toString(paragraphPropertiesMap.
                                     getBulletGraphicsData().getColor().r())
                                     , DescVistorConstants.ENCODING_UTF_8) + "&"
                             + DescVistorConstants.PARAM_GREEN + "="
                             + URLEncoder.encode(Integer.toString(paragraphPropertiesMap.
                                     getBulletGraphicsData().getColor().g())
                                     , DescVistorConstants.ENCODING_UTF_8) + "&"
                             + DescVistorConstants.PARAM_BLUE + "="
                             + URLEncoder.encode(Integer.toString(paragraphPropertiesMap.
                                     getBulletGraphicsData().getColor().b())
                                     , DescVistorConstants.ENCODING_UTF_8);
                     // The URL starts with the SERVLET_URL constant exactly as defined, followed
                     // by the query string.
                     css.add(new CssElement(CssWords.LIST_STYLE_IMAGE, "url('"
                             + DescVistorConstants.SERVLET_URL + urlParam + "')"));
                     StructureDescriptionXmlSerializer.addAttribute(classTag, "isBullet", "true");
                 } catch (Exception e) {
                     // do nothing
                 }
             } else if (paragraphPropertiesMap.getBulletType() != null &&
                     !paragraphPropertiesMap.getBulletType().getName().
                     equalsIgnoreCase(DescVistorConstants.NO_BULLET)){
                 // Other bullet types map to HTML list styles. An unmapped type falls back to
                 // circle.
                 String [] from = {DescVistorConstants.BULLET_MTEXT_TYPE_BULLET,
                         DescVistorConstants.BULLET_MTEXT_TYPE_LETTER,
                         DescVistorConstants.BULLET_MTEXT_TYPE_NUMBER,
                         DescVistorConstants.BULLET_MTEXT_TYPE_ROMAN };
                 String [] to = {DescVistorConstants.BULLET_HTML_TYPE_BULLET,
                         DescVistorConstants.BULLET_HTML_TYPE_LETTER,
                         DescVistorConstants.BULLET_HTML_TYPE_NUMBER,
                         DescVistorConstants.BULLET_HTML_TYPE_ROMAN };

                 css.add(new CssElement(CssWords.LIST_STYLE, translate(paragraphPropertiesMap.
                         getBulletType().getName(), from, to, DescVistorConstants.BULLET_HTML_TYPE_CIRCLE)));
                 StructureDescriptionXmlSerializer.addAttribute(classTag, "isBullet", "true");
             } else {
                 StructureDescriptionXmlSerializer.addAttribute(classTag, "isBullet", "false");
             }
             // The class content is the style's whole CSS text, including any list style added
             // above.
             StructureDescriptionXmlSerializer.addAttribute(classTag, "content", css.toString());
         }
     }

     /**
      * Return String of number as encoded font familty. Return null if is
      *  fontFaily null
      * @param fontFamily font family name
      * @return decimal number of the UTF-8 bytes of the name, or null
      */
     private static String encodeFontFamily(String fontFamily) {
         // The name's UTF-8 bytes are read as one signed big-endian number. "A" gives "65", and
         // "AB" gives 65 * 256 + 66 = "16706", so the CSS never holds the raw name.
         if (fontFamily != null) {
             // here is encoding to ensure, that output code will be correctly displayed
             byte[] bytes = fontFamily.getBytes(StandardCharsets.UTF_8);
             BigInteger bigInt = new BigInteger(bytes);
             return bigInt.toString();
         } else {
            return null;
         }
     }

     /***
      * Generate css attributes from ParagraphStyle
      * @param paragraphStyle
      * @param paragraphPropertiesMap
      * @return css of the style
      */
    private Css generateStyleAttribute(ParagraphStyle paragraphStyle,
            ParagraphPropertiesMap paragraphPropertiesMap) {

        // Paragraph-style CSS covers margins, default font, color, left indent and alignment. Each
        // part appears only when its property is set.
        Css result = new Css();

        // margins
        if (paragraphPropertiesMap.getSpaceAfter() != null ) {
            // Spacing is divided as an int before conversion, so 12500 gives "12.0" and then
            // "12.0pt". Values below 1000 give "0.0pt".
            result.add(new CssElement(CssWords.MARGIN_BOTTOM,
                    Double.toString(paragraphPropertiesMap.getSpaceAfter().intValue() / 1000), CssWords.PT
                            .toString()));
        }
        if (paragraphPropertiesMap.getSpaceBefore() != null) {
            result.add(new CssElement(CssWords.MARGIN_TOP,
                    Double.toString(paragraphPropertiesMap.getSpaceBefore().intValue() / 1000), CssWords.PT
                            .toString()));
        }

        // style fonts
        if (paragraphPropertiesMap.getDefaultFont() != null
            && paragraphPropertiesMap.getDefaultFont().getFontInformation() != null) {
            if (paragraphPropertiesMap.getDefaultFont().getFontInformation().getFontName() != null) {
                result.add(new CssElement(CssWords.FONT_FAMILY,
                        encodeFontFamily(paragraphPropertiesMap.getDefaultFont().getFontInformation().
                                getFontName())));
            }
            if (paragraphPropertiesMap.getDefaultFont().getFontInformation().getPointSize() > 0.0) {
                result.add(new CssElement(
                        CssWords.FONT_SIZE,
                        Double.toString(paragraphPropertiesMap.getDefaultFont().
                                getFontInformation().getPointSize()), CssWords.PT.toString()));
            }
            if (paragraphPropertiesMap.getDefaultFont().getFontInformation().isItalic()) {
                result.add(
                        new CssElement(CssWords.FONT_STYLE, CssWords.ITALIC.toString()));
            }
            if (paragraphPropertiesMap.getDefaultFont().getFontInformation().isBold()) {
                result.add(
                        new CssElement(CssWords.FONT_WEIGHT, CssWords.BOLD.toString()));
            }
            if (paragraphPropertiesMap.getDefaultFont().getFontInformation().isUnderlined()) {
                result.add(
                        new CssElement(CssWords.TEXT_DECORATION, CssWords.UNDERLINE.toString()));
            }
            if (paragraphPropertiesMap.getDefaultFont().getFontInformation().isStrikeout()) {
                result.add(new CssElement(CssWords.TEXT_DECORATION, CssWords.LINE_THROUGH
                        .toString()));
            }
        }

        // style default color
        if (paragraphPropertiesMap.getDefaultColor() != null) {
            Color color = paragraphPropertiesMap.getDefaultColor();
            result.add(new CssElement(CssWords.COLOR, DescVistorConstants.RGB
                    + "(" + Integer.toString(color.r()) + ","
                    + Integer.toString(color.g()) + ","
                    + Integer.toString(color.b()) + ")"));
        }

        // left indentation
        if (paragraphPropertiesMap.getLeftIndent() != null
                && paragraphPropertiesMap.getLeftIndent().intValue() > 0) {
            String ident = Integer.toString(DescVistorConstants.IDENT_CONSTANT1
                    * (paragraphPropertiesMap.getLeftIndent().intValue()
                            / DescVistorConstants.IDENT_CONSTANT2))
                    + CssWords.PT.toString();
            result.add(new CssElement(CssWords.MARGIN_LEFT, ident));
         }

         // The alignment text is mapped case-insensitively to a CSS keyword, with left as the
         // fallback.
         if (paragraphStyle.getAlign() != null) {
             String [] from = {DescVistorConstants.ALIGN_CENTER,
                     DescVistorConstants.ALIGN_RIGHT,
                     DescVistorConstants.ALIGN_LEFT,
                     DescVistorConstants.ALIGN_JUSTIFY };
             String [] to = {"center", "right", "left", "justify" };

             result.add(new CssElement(CssWords.TEXT_ALIGN,
                translate(paragraphStyle.getAlign().toMTextString(), from, to,
                        "left")));
         }

         return result;
    }

    @Override
    public ViewVisitorResult handleParagraphStart(ParagraphView element)
            throws ViewVisitorException {
        // A paragraph counts as editable only when it is outside any table and its text contains
        // no tab.
        boolean isCurrentParagraphEditable = isParagraphEditable(element.getParagraph());
        isCurrentParagraphEditable &= element.getAsText().indexOf('\t') <= -1;

        // Comparing with the previous paragraph's editability ensures a switch between editable
        // and non-editable text starts a new text block.
        ParagraphView previousParagrapsView =
            (ParagraphView) element.getPreviousParagraph(true);
        boolean isPreviousParagraphEditable = true;

        if (previousParagrapsView != null) {
            isPreviousParagraphEditable =
                isParagraphEditable(previousParagrapsView.getParagraph());
            isPreviousParagraphEditable &=
                previousParagrapsView.getAsText().indexOf('\t') <= -1;
        }

        // A new text block is requested when an image or protection mark came before, or when
        // editability changes. handleLineStart consumes the request.
        mCreateNewText = mImageOrProtectionStartExists ||
            isPreviousParagraphEditable != isCurrentParagraphEditable;

        // The image or protection flag applies only to the next paragraph start.
        mImageOrProtectionStartExists = false;

        return super.handleParagraphStart(element);
    }

    /**
     * Check if paragraph editable
     * @param paragraph to check
     * @return true or false, if paragraph is editable
     */
    private boolean isParagraphEditable(Paragraph paragraph) {
        // Only the direct parent is checked. A paragraph in a cell, row or table is non-editable.
        boolean value = (paragraph.getParent() instanceof TableCell)
            || (paragraph.getParent() instanceof Table)
            || (paragraph.getParent() instanceof TableRow);

        return !value;
    }

    @Override
    public ViewVisitorResult handleImageStart(ImageView element)
            throws ViewVisitorException {
        // handleLineStart uses this offset as the end of the preceding text, then clears it after
        // the line.
        mImageStartPosition = element.getDocumentStartOffset();
        return super.handleImageStart(element);
    }

    @Override
    public ViewVisitorResult handleImageEnd(ImageView element,
            ViewVisitorResult currentResult) throws ViewVisitorException {
        // An image forces the next paragraph into a new text block.
        mImageOrProtectionStartExists = true;
        return super.handleImageEnd(element, currentResult);
    }

    /***
     * Class represents steps of solve protection in structure tag
     *
     */
    static class Protection {
        private boolean mInsertTextBeforeAllowed;
        private boolean mInsertTextAfterAllowed;
        private boolean mInsertModelBeforeAllowed;
        private boolean mInsertModelAfterAllowed;
        private boolean mDeleteAllowed;
        private boolean mExplainAllowed;

        private int mInsertBeforePosition;
        private int mInsertAfterPosition;

        /**
         * A null source leaves every flag false and both positions 0. Block's copy constructor
         * relies on this copy so the copies do not share one Protection.
         */
        public Protection(Protection protection) {
            if (protection != null) {
                mInsertTextBeforeAllowed = protection.isInsertTextBeforeAllowed();
                mInsertTextAfterAllowed = protection.isInsertTextAfterAllowed();
                mDeleteAllowed = protection.isDeleteAllowed();
                mExplainAllowed = protection.isExplainAllowed();
                mInsertModelBeforeAllowed =
                    protection.isInsertModelBeforeAllowed();
                mInsertModelAfterAllowed =
                    protection.isInsertModelAfterAllowed();

                mInsertBeforePosition = protection.getInsertBeforePosition();
                mInsertAfterPosition = protection.getInsertAfterPosition();
            }
        }

        public Protection(boolean insertTextBeforeAllowed,
                        boolean insertTextAfterAllowed,
                        boolean deleteAllowed,
                        boolean explainAllowed,
                        boolean insertModelBeforeAllowed,
                        boolean insertModelAfterAllowed,
                        int insertBeforePosition,
                        int insertAfterPosition) {
            mInsertTextBeforeAllowed = insertTextBeforeAllowed;
            mInsertTextAfterAllowed = insertTextAfterAllowed;
            mDeleteAllowed = deleteAllowed;
            mExplainAllowed = explainAllowed;
            mInsertModelBeforeAllowed = insertModelBeforeAllowed;
            mInsertModelAfterAllowed = insertModelAfterAllowed;

            mInsertBeforePosition = insertBeforePosition;
            mInsertAfterPosition = insertAfterPosition;
        }

        public synchronized boolean isInsertTextBeforeAllowed() {
            return mInsertTextBeforeAllowed;
        }

        public synchronized void setInsertTextBeforeAllowed(
                boolean insertTextBeforeAllowed) {
            mInsertTextBeforeAllowed = insertTextBeforeAllowed;
        }

        public synchronized boolean isInsertTextAfterAllowed() {
            return mInsertTextAfterAllowed;
        }

        public synchronized void setInsertTextAfterAllowed(
                boolean insertTextAfterAllowed) {
            mInsertTextAfterAllowed = insertTextAfterAllowed;
        }

        public synchronized boolean isDeleteAllowed() {
            return mDeleteAllowed;
        }

        public synchronized void setDeleteAllowed(boolean deleteAllowed) {
            mDeleteAllowed = deleteAllowed;
        }

        public synchronized boolean isExplainAllowed() {
            return mExplainAllowed;
        }

        public synchronized void setExplainAllowed(boolean explainAllowed) {
            mExplainAllowed = explainAllowed;
        }

        public boolean isInsertModelBeforeAllowed() {
            return mInsertModelBeforeAllowed;
        }

        public void setInsertModelBeforeAllowed(
                boolean insertModelBeforeAllowed) {
            mInsertModelBeforeAllowed = insertModelBeforeAllowed;
        }

        public boolean isInsertModelAfterAllowed() {
            return mInsertModelAfterAllowed;
        }

        public void setInsertModelAfterAllowed(boolean insertModelAfterAllowed) {
            mInsertModelAfterAllowed = insertModelAfterAllowed;
        }

        public int getInsertBeforePosition() {
            return mInsertBeforePosition;
        }

        public void setInsertBeforePosition(int insertBeforePosition) {
            mInsertBeforePosition = insertBeforePosition;
        }

        public int getInsertAfterPosition() {
            return mInsertAfterPosition;
        }

        public void setInsertAfterPosition(int insertAfterPosition) {
            mInsertAfterPosition = insertAfterPosition;
        }
    }

    /** Wrapper for ProcessStyleAttributes method results **/
    static class ProcessStyleAttributesWrapper {
        private org.w3c.dom.Element mTemp;
        private org.w3c.dom.Element mSubRoot;

        /**
         * Carries both ends of a tag chain from processStyleAttributes: the innermost tag that
         * takes text and the outermost tag that must be attached.
         */
        public ProcessStyleAttributesWrapper(org.w3c.dom.Element temp, org.w3c.dom.Element subRoot) {
            mTemp = temp;
            mSubRoot = subRoot;
        }

        public org.w3c.dom.Element getTemp() {
            return mTemp;
        }

        public org.w3c.dom.Element getSubRoot() {
            return mSubRoot;
        }
    }

    /***
     * Position in the document
     *
     */
    static class Position {
       private int mValue;

        /**
         * Positions are mutable and shared between a block and its copies, so setting a value on
         * one copy moves the boundary for all of them.
         */
        public Position() {
            mValue = 0;
        }

        public Position(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public void setValue(int value) {
            mValue = value;
        }
    }

    /**
     * Names and encoding of used HTML tags
     *
     */
    enum HtmlTag {
        /**
         * toString yields the tag name written into the content XML, for example STRONG for bold.
         */
        BOLD("STRONG"),
        ITALIC("EM"),
        UNDERLINED("U"),
        STRIKEOUT("STRIKE"),
        ORDERED_LIST("OL"),
        UNORDERED_LIST("UL"),
        LIST_ITEM("LI"),
        SPAN("SPAN"),
        PARAGRAPH("P"),
        INPUT("INPUT");

        /**
         * Stores tag value
         */
        private String mTag;

        HtmlTag(String tag) {
            this.mTag = tag;
        }

        @Override
        public String toString() {
            return mTag;
        }
    }

    /**
     * Extract model part where content is resolved
     *
     */
    private class ExtractModelVisitor implements ModelVisitor {

        private int mFrom;
        private int mTo;
        private org.w3c.dom.Element mXmlBlock;
        private org.w3c.dom.Element mCurrentElement;
        private BulletWrapper mBulletWrapper;

        public ExtractModelVisitor(
                int from, int to, org.w3c.dom.Element xmlBlock) {
            // The content element is created under the block at once, so even a block whose
            // paragraphs all fall outside the range gets an empty content child.
            mBulletWrapper = new BulletWrapper();

            mFrom = from;
            mTo = to;
            mXmlBlock = xmlBlock;
            mCurrentElement =
                mXmlSerializer.addTag(mXmlBlock, "content");
        }

        @Override
        public ModelVisitorResult handleDocumentStart(Document element)
                throws ModelVisitorException {
            // Only paragraph starts produce output. Every other handler just continues the walk.
            return ModelVisitorResult.CONTINUE;
        }

        @Override
        public ModelVisitorResult handleDocumentEnd(Document element,
                ModelVisitorResult currentResult) throws ModelVisitorException {
            return ModelVisitorResult.CONTINUE;
        }

        @Override
        public ModelVisitorResult handleDocumentSectionStart(
                DocumentSection element) throws ModelVisitorException {
            return ModelVisitorResult.CONTINUE;
        }

        @Override
        public ModelVisitorResult handleDocumentSectionEnd(
                DocumentSection element, ModelVisitorResult currentResult)
                throws ModelVisitorException {
            return ModelVisitorResult.CONTINUE;
        }

        @Override
        public ModelVisitorResult handleImageStart(Image element)
                throws ModelVisitorException {
            return ModelVisitorResult.CONTINUE;
        }

        @Override
        public ModelVisitorResult handleImageEnd(Image element,
                ModelVisitorResult currentResult) throws ModelVisitorException {
            return ModelVisitorResult.CONTINUE;
        }

        @Override
        public ModelVisitorResult handleParagraphStart(Paragraph element)
                throws ModelVisitorException {
            // A paragraph is rendered when it overlaps the block's offsets, trimmed to child
            // indexes. A paragraph starting at 100 with 30 children and a block covering 110 to
            // 200 gives from 10 and to min(101, 30) = 30.
            if (element.getEndOffset() > mFrom && element.getStartOffset() <= mTo) {
                int from = Math.max(mFrom - element.getStartOffset(), 0);
                int to = Math.min(mTo - element.getStartOffset() + 1, element.getChildCount());

                // A bullet paragraph continues or nests the current list. A paragraph without
                // bullets resets the wrapper, so the next bullet starts a fresh top-level list.
                if (element.getBulletType() != null
                        && !element.getBulletType().getName().equalsIgnoreCase(
                                DescVistorConstants.NO_BULLET)) {
                    mBulletWrapper = solveBulletMark(mBulletWrapper, element);
                } else {
                    mBulletWrapper.reset();
                }

                // Each paragraph becomes a P element with its locale and an empty text node.
                // processText fills it before it is attached.
                org.w3c.dom.Element paragraph = mXmlSerializer.getDocument().createElement(HtmlTag.PARAGRAPH
                        .toString());
                paragraph.setAttribute("data-locale", element.getRealLocale().toString());
                paragraph.appendChild(mXmlSerializer.getDocument().createTextNode(
                        DescVistorConstants.EMPTY_STRING));

                processText(element, from, to, paragraph);

                // Outside a list, the paragraph carries its class. Without a named style the class
                // is "none".
                if (mBulletWrapper.getBulletElement() == null) {
                    mXmlSerializer.addTag(mCurrentElement, paragraph);
                    // place style name attribute to paragraph tag
                    if (element.getStyle(true) == null
                            || !isNotNullOrEmpty(element.getStyle(true).getName())) {
                        StructureDescriptionXmlSerializer.addAttribute(paragraph,
                                "class", "none");
                    } else {
                        StructureDescriptionXmlSerializer.addAttribute(paragraph,
                                "class", encodeCssStyleName(
                                        element.getStyle(true).getName()));
                    }
                } else {
                    // Inside a list, the paragraph is wrapped in an LI under the current list
                    // element, and the class goes on the LI instead.
                    org.w3c.dom.Element listItem =
                        mXmlSerializer.addTag(mBulletWrapper.
                                getBulletElement(), HtmlTag.LIST_ITEM.toString());
                    mXmlSerializer.addTag(listItem, paragraph);

                    String styleName =
                                encodeCssStyleName(element.getStyle(true) == null
                                        ? null : element.getStyle(true).getName());

                    if (isNotNullOrEmpty(styleName)) {
                        // place style name attribute to list item tag
                        StructureDescriptionXmlSerializer.addAttribute(listItem,
                                "class", styleName);
                    }
                }
            }
            return ModelVisitorResult.CONTINUE;
        }

        public String encodeCssStyleName(String name) {
            if (name == null) {
                return null;
            }
            // Spaces become three underscores behind a fixed prefix, so "Heading 1" becomes
            // "_WEB_PREF_Heading___1".
            return "_WEB_PREF_" +  name.replaceAll(" ", "___");
        }

        /***
         * Process text and put is to XML DOM document
         * @param paragraph mText object
         * @param from start position in mText
         * @param to erd position in mText
         * @param element DOM root element
         */
        private void processText(Paragraph paragraph, int from, int to, org.w3c.dom.Element element) {

            // The paragraph's own CSS goes on the P. Letter styles are written later only where
            // they differ.
            StructureDescriptionXmlSerializer.addAttribute(element, "style",
                    generateStyleAttribute(paragraph).toString());

            // from current paragraph getDefaultFont or from document getDefaultFont;
            FontData defaultFont = paragraph.getDefaultFont() != null
                    ? paragraph.getDefaultFont()
                    : paragraph.getDocument().getDefaultFont();

            // A space in the default font is the baseline, so a first letter that matches the
            // paragraph font opens no extra styled run.
            Letter previousLetter = paragraph.getDocument().getLetterCache().getLetter(
                    ' ', defaultFont);
            boolean onlyNBS = false; // flag is not any other mLetter except nbsp

            // The editable attribute lands on the block element, the parent of content. A tab
            // found below forces it to false.
            org.w3c.dom.Element textBlock = (org.w3c.dom.Element) mCurrentElement.getParentNode();
            setAttributeEditable(textBlock, isParagraphEditable(paragraph));

            // temp is the innermost element that receives text; subRoot is the outermost element
            // of the current run. A run built with createElement stays detached until
            // addTag(element, subRoot) attaches it. That happens on a style or attribute change,
            // before a variable and after the loop.
            org.w3c.dom.Element temp = null;
            org.w3c.dom.Element subRoot = null;

            // Letters are grouped into runs. A run continues while neither the font attributes nor
            // the letter CSS change, and each change closes it and opens a new one.
            for (int i = from; i < to; i++) {
                Element e = paragraph.getChild(i);
                if (e instanceof Letter) {
                    Letter letter = (Letter) e;
                    if (letter.getCharacter() == '\t') {
                        setAttributeEditable(textBlock, false);
                    }

                    // Attribute changes (bold, italic and the like) and CSS changes (family, size,
                    // color) are tracked apart, because they produce different tags.
                    boolean changeInAttributes =
                        previousLetter.getFontInformation().getAttributes()
                        != letter.getFontInformation().getAttributes();

                    boolean changeInLetterStyle =
                        !generateStyleAttribute(
                                previousLetter).isEqual(generateStyleAttribute(letter));

                    if (!changeInLetterStyle) {
                        // Same CSS but new attributes close the open run and start a SPAN holding
                        // the letter's attribute tags. subRoot stays that SPAN.
                        if (changeInAttributes) {
                            if (temp != null) {
                                mXmlSerializer.addTag(element, subRoot);
                            }
                            org.w3c.dom.Element dummy =
                                mXmlSerializer.addTag(element, HtmlTag.SPAN.toString());

                            temp = dummy;
                            subRoot = dummy;

                            ProcessStyleAttributesWrapper psaw =
                                processStyleAttributes(letter, temp, subRoot);
                            temp = psaw.getTemp();
                            subRoot = psaw.getSubRoot();
                        }

                        // The first letter of an unchanged run gets a plain SPAN.
                        if (temp == null) {
                            org.w3c.dom.Element dummy =
                                mXmlSerializer.addTag(element, HtmlTag.SPAN.toString());

                            // ignore lone nbsp added for empty paragraphs
                            if (to - from == 1 && letter.getCharacter() == '\uf020') {
                                onlyNBS = true;
                            }

                            temp = dummy;
                            subRoot = dummy;
                        }

                        createOrAppendText(temp, letter, onlyNBS);
                    } else {
                        // A CSS change always closes the open run first.
                        if (temp != null) {
                            mXmlSerializer.addTag(element, subRoot);
                            temp = null;
                        }

                        // The letter's CSS is tested as containing every declaration of the
                        // paragraph CSS. If it does, or the attributes changed, the run is built
                        // from attribute tags alone.
                        if (generateStyleAttribute(letter).isSubset(
                                generateStyleAttribute(paragraph)) || changeInAttributes) {

                            ProcessStyleAttributesWrapper psaw =
                                processStyleAttributes(letter, temp, subRoot);
                            temp = psaw.getTemp();
                            subRoot = psaw.getSubRoot();
                        } else {
                            // Otherwise the run starts with a detached SPAN that will carry the
                            // letter's CSS.
                            org.w3c.dom.Element dummy = mXmlSerializer.getDocument()
                                    .createElement(HtmlTag.SPAN.toString());

                            temp = dummy;
                            subRoot = dummy;
                        }

                        if (temp == null) {
                            org.w3c.dom.Element dummy =
                                mXmlSerializer.addTag(element, HtmlTag.SPAN.toString());

                            // ignore lone nbsp added for empty paragraphs
                            if (to - from == 1 && letter.getCharacter() == '\uf020') {
                                onlyNBS = true;
                            }

                            temp = dummy;
                            subRoot = dummy;
                        }

                        // The letter's CSS is written on the run's outer element when it holds a
                        // declaration missing from the paragraph CSS. A paragraph at 10pt with a
                        // letter at 12pt gets style on the run.
                        if (!generateStyleAttribute(paragraph).isSubset(
                                generateStyleAttribute(letter))) {
                            StructureDescriptionXmlSerializer.addAttribute(subRoot, "style",
                                    generateStyleAttribute(letter).toString());
                        }

                        createOrAppendText(temp, letter, onlyNBS);
                    }

                    previousLetter = letter;
                } else if (e instanceof Variable) {
                    // A variable ends the open run, so text never flows into the input element.
                    if (temp != null) {
                        mXmlSerializer.addTag(element, subRoot);
                            temp = null;
                    }
                    Variable variable = (Variable) e;
                    // Variables become read-only text inputs named by the variable. A null value
                    // gives an empty value, size 0 and width 0px.
                    org.w3c.dom.Element text = mXmlSerializer.addTag(element, HtmlTag.INPUT.toString());
                    text.setAttribute(DescVistorConstants.INPUT_ATTRIBUTE_TYPE, "text");
                    text.setAttribute(DescVistorConstants.INPUT_ATTRIBUTE_VALUE,
                            (variable.getValue() == null) ? "" : variable.getValue());
                    text.setAttribute(DescVistorConstants.INPUT_ATTRIBUTE_SIZE,
                            (variable.getValue() == null) ? "0"
                                    : Integer.toString(variable.getValue().length()));
                    text.setAttribute(DescVistorConstants.INPUT_ATTRIBUTE_READONLY,
                            DescVistorConstants.INPUT_ATTRIBUTE_READONLY);
                    text.setAttribute(DescVistorConstants.INPUT_ATTRIBUTE_STYLE,
                            "padding:0px;border:dotted 1px red;text-align:center;"
                                    + "width:"+Integer.toString(getLength(
                                            (variable.getValue() == null) ? "" : variable.getValue()))
                                    +"px;");
                    text.setAttribute(DescVistorConstants.INPUT_ATTRIBUTE_ID,
                            variable.getName().getName());

                    // Resetting to the baseline space ensures the letter after a variable is
                    // compared against the default font and not against the letter before the
                    // variable.
                    previousLetter = paragraph.getDocument().getLetterCache().getLetter(
                            ' ', defaultFont);
                }
            }
            // The run still open after the last child is attached here.
            if (temp != null) {
                mXmlSerializer.addTag(element, subRoot);
                temp = null;
            }
        }

        /**
         * Estimate display width of given string in pixels.
         * Capital characters count 11px, all other characters 7px.
         * @param text to measure
         * @return estimated width
         */
        private int getLength(String text) {
            // A rough pixel width for the input. "Ab" gives 11 + 7 = 18.
            int result = 0;
            for (int i = 0 ; i < text.length(); i++) {
                result += Character.isUpperCase(text.charAt(i)) ? 11 : 7;
            }
            return result;
        }

        /***
         * If root xml element does not have attribute containing in editable attribute, set this value
         * Editable attribute has basic value TRUE (editable paragraph), if is paragraph one not editable,
         * value is set to FALSE.
         * @param textBlock root xml element, that should have attribute editable
         * @param isEditable flag received from document
         */
        private void setAttributeEditable(org.w3c.dom.Element textBlock, boolean isEditable) {
            // Once a paragraph sets editable to false, later paragraphs cannot set it back to
            // true, because the value is overwritten only while it is true.
            if (textBlock.getAttributes() == null) {
                textBlock.setAttribute("editable", Boolean.toString(isEditable));
            } else if (textBlock.hasAttribute("editable")) {
                if (Boolean.parseBoolean(textBlock.getAttribute("editable"))) {
                    textBlock.setAttribute("editable", Boolean.toString(isEditable));
                }
            } else {
                textBlock.setAttribute("editable", Boolean.toString(isEditable));
            }
        }

        /***
         * Create or append text content of current textblock
         * @param temp subroot of current textblock
         * @param letter letter to append to current str. of textblock
         * @param onlyNBS flag that is set to true, when letter is nbs
         */
        private void createOrAppendText(org.w3c.dom.Element temp, Letter letter, boolean onlyNBS) {
            // An element without children first gets an empty text node, so the character always
            // has a text node to join.
            if (temp.getChildNodes() == null
                    || temp.getChildNodes().item(0) == null) {
                temp.appendChild(mXmlSerializer.getDocument().createTextNode(
                        DescVistorConstants.EMPTY_STRING));
            }
            char character = letter.getCharacter();
            // The 0xF020 character is dropped when it is a paragraph's only child, which keeps
            // empty paragraphs empty. Elsewhere it is shown as the open box character.
            if (character == '\uf020') {
                if (onlyNBS) {
                    return;
                }
                character = '\u2423'; // Open box character
            }

            // append the character to the last child node
            int lastIndex = temp.getChildNodes().getLength() - 1;
            // The character is appended to the last child's text content, so a run accumulates one
            // string instead of one node per letter.
            temp.getChildNodes().item(lastIndex).setTextContent(
                    temp.getChildNodes().item(lastIndex).getTextContent() + character);
        }

        /***
         * Solve font attributs as bold, italic, underlined and strikeout
         * @param letter a particular letter with actual attributes
         * @param temp subroot of process tree of all attributes bounded to this particular letter
         * @param subRoot temp root of process tree of all attributes
         * @return Wrapper object of temp and subroot
         */
        private ProcessStyleAttributesWrapper processStyleAttributes(
                Letter letter, org.w3c.dom.Element temp, org.w3c.dom.Element subRoot) {
            // Tags are nested in a fixed order: STRONG, EM, U, STRIKE. Starting from null with
            // bold and italic, subRoot is a detached STRONG and temp is an EM inside it.
            if (letter.getFontInformation().isBold()) {
                if (temp == null) {
                    org.w3c.dom.Element dummy =
                        mXmlSerializer.getDocument().createElement(HtmlTag.BOLD.toString());
                    temp = dummy;
                    subRoot = dummy;
                } else {
                    temp = mXmlSerializer.addTag(temp, HtmlTag.BOLD.toString());
                }
            }
            if (letter.getFontInformation().isItalic()) {
                if (temp == null) {
                    org.w3c.dom.Element dummy =
                        mXmlSerializer.getDocument().createElement(HtmlTag.ITALIC.toString());

                    temp = dummy;
                    subRoot = dummy;

                } else {
                    temp = mXmlSerializer.addTag(temp, HtmlTag.ITALIC.toString());
                }
            }
            if (letter.getFontInformation().isUnderlined()) {
                if (temp == null) {
                    org.w3c.dom.Element dummy =
                        mXmlSerializer.getDocument().createElement(HtmlTag.UNDERLINED.toString());

                    temp = dummy;
                    subRoot = dummy;
                } else {
                    temp = mXmlSerializer.addTag(temp, HtmlTag.UNDERLINED.toString());
                }
            }
            if (letter.getFontInformation().isStrikeout()) {
                if (temp == null) {
                    org.w3c.dom.Element dummy =
                        mXmlSerializer.getDocument().createElement(HtmlTag.STRIKEOUT.toString());

                    temp = dummy;
                    subRoot = dummy;
                } else {
                    temp = mXmlSerializer.addTag(temp, HtmlTag.STRIKEOUT.toString());
                }
            }
            return new ProcessStyleAttributesWrapper(temp, subRoot);
        }

       /**
        * Create Css instance from font of LeafElement, go through
        * fontFamily, pointSize and text color attributes of LeafElement.
        * @param letter leafElement iterated through paragraph
        * @return Css instace of LeafElement
        */
       private Css generateStyleAttribute(LeafElement letter) {

           // Letter CSS holds only family, size and color. It is compared with the baseline and
           // paragraph CSS to decide where runs break.
           Css result = new Css();
           // style fonts
           if (letter != null && letter.getFont() != null) {
               if (isNotNullOrEmpty(letter.getFont().getFontFamily())) {
                   // from letter getFont
                   result.add(new CssElement(CssWords.FONT_FAMILY,
                           encodeFontFamily(letter.getFont().getFontFamily()), null));
               }
               if (letter.getFont().getPointSize() > 0.0) {
                   // from letter getFont
                   result.add(new CssElement(CssWords.FONT_SIZE, Double.toString(
                       letter.getFont().getPointSize()), CssWords.PT.toString()));
               }
               // letter color
               if (letter.getFont().getColor() != null) {
                   Color color = letter.getFont().getColor();
                   result.add(new CssElement(CssWords.COLOR,
                           DescVistorConstants.RGB + "(" + Integer.toString(color.r()) + ","
                               + Integer.toString(color.g()) + "," + Integer.toString(color.b()) + ")"));
               }
           }
           return result;
       }

       /***
        * Creates Css instance from Paragraph instance. Test Align, SpaceAfter, SpaceBefore
        * FontFamily, PointSize, TextColor
        * @param paragraph where we look for Css properties
        * @return Css instance of given Paragraph
        */
       private Css generateStyleAttribute(Paragraph paragraph) {

           // Alignment is written only when the paragraph style has none, since a style's
           // alignment already sits in its class.
           Css result = new Css();

           // paragraph align
           if ((paragraph.getStyle(true) == null || paragraph.getStyle(true).getAlign() == null)
                   && paragraph.getAlign() != null) {
               result.add(new CssElement(CssWords.TEXT_ALIGN, translate(
                   paragraph.getAlign().toMTextString(),
                   new String[] {
                       DescVistorConstants.ALIGN_CENTER,
                       DescVistorConstants.ALIGN_RIGHT,
                       DescVistorConstants.ALIGN_LEFT,
                       DescVistorConstants.ALIGN_JUSTIFY },
                   new String[] {"center", "right", "left", "justify" },
                   "left")));
           }

           // margins
           if (paragraph.getSpaceAfter() != null ) {
               result.add(new CssElement(CssWords.MARGIN_BOTTOM,
                       Double.toString(paragraph.getSpaceAfter().intValue() / 1000), CssWords.PT
                           .toString()));
           }
           if (paragraph.getSpaceBefore() != null) {
               result.add(new CssElement(CssWords.MARGIN_TOP,
                       Double.toString(paragraph.getSpaceBefore().intValue() / 1000), CssWords.PT
                           .toString()));
           }

           // style fonts
           if (paragraph.getDefaultFont() != null
               && paragraph.getDefaultFont().getFontInformation() != null) {
               if (paragraph.getDefaultFont().getFontInformation().getFontName() != null) {
                   // from paragraph getFont
                   result.add(new CssElement(CssWords.FONT_FAMILY,
                           encodeFontFamily(paragraph.getDefaultFont().getFontInformation().
                                   getFontName())));
               }
               if (paragraph.getDefaultFont().getFontInformation().getPointSize() > 0.0) {
                   // from paragraph getFont
                   result.add(new CssElement(CssWords.FONT_SIZE, Double
                       .toString(paragraph.getDefaultFont().getFontInformation().getPointSize()),
                               CssWords.PT.toString()));
               }
               if (paragraph.getDefaultFont().getFontInformation().isItalic()) {
                   result.add(
                           new CssElement(CssWords.FONT_STYLE, CssWords.ITALIC.toString()));
               }
               if (paragraph.getDefaultFont().getFontInformation().isBold()) {
                   result.add(
                           new CssElement(CssWords.FONT_WEIGHT, CssWords.BOLD.toString()));
               }
               if (paragraph.getDefaultFont().getFontInformation().isUnderlined()) {
                   result.add(
                           new CssElement(CssWords.TEXT_DECORATION, CssWords.UNDERLINE.toString()));
               }
               if (paragraph.getDefaultFont().getFontInformation().isStrikeout()) {
                   result.add(new CssElement(CssWords.TEXT_DECORATION, CssWords.LINE_THROUGH
                       .toString()));
               }
           }

           // style default color
           if (paragraph.getDefaultColor() != null) {
               Color color = paragraph.getDefaultColor();
               result.add(new CssElement(CssWords.COLOR, DescVistorConstants.RGB +
                       "(" + Integer.toString(color.r()) + ","
                   + Integer.toString(color.g()) + "," + Integer.toString(color.b()) + ")"));
           }

           // Every paragraph CSS ends with a transparent background. Letter CSS never includes it.
           result.add(new CssElement(
                   CssWords.BACKGROUND_COLOR, "transparent"));

           return result;
       }

       /***
        * Generate BulletWrapper, which solves differents bullet types
        * @param bulletWrapper generated in handleParagraphStart
        * @param element particular paragraph element on processing
        * @return default or filled instance of bullet wrapper
        */
       private BulletWrapper solveBulletMark(
               BulletWrapper bulletWrapper, Paragraph element) {
           // The wrapper holds the open list element between paragraphs. Levels missing on either
           // side count as 1.
           BulletWrapper result = bulletWrapper;
           if (result.getBulletMark() == null) {
               // FIRST BULLET ITEM
               // create new bullet mark of current para element
               result.setBulletMark(new BulletMark(element));
               // The first bullet opens an OL or UL under content. A set bullet number becomes the
               // list's start attribute.
               result.setBulletElement(mXmlSerializer.addTag(mCurrentElement, result.getBulletMark()
                   .getHtmlTag().toString()));

               if (element.getBulletNumberValue() != null) {
                   StructureDescriptionXmlSerializer.addAttribute(result.getBulletElement(),
                           "start", element.getBulletNumberValue().toString());
               }

           } else {

                // At the same level, a list whose type name differs opens a sibling list under the
                // same parent. A null type name counts as "default", and a matching type keeps the
                // current list.
                if (isNull(new Integer[] {result.getBulletMark().getBulletLevel()}, 1).intValue()
                       == isNull(new Integer[] {element.getBulletLevel()}, 1).intValue()) {

                    // ON SAME LEVEL

                   // if types of bullet lists are eqaul, do nothing and change
                   // numbering attribute
                   if (!result.getBulletMark().getBulletTypeName().equalsIgnoreCase(
                           isNull(
                                   new String[] {element.getBulletType().getName()},
                                   DescVistorConstants.DEFAULT_MTEXT_BULLET_TYPE))) {
                       // else set change type of bullet list
                       result.setBulletMark(new BulletMark(element));
                       result.setBulletElement(mXmlSerializer.addTag(
                           (org.w3c.dom.Element) result.getBulletElement().getParentNode(),
                                result.getBulletMark().getHtmlTag().toString()));

                       if (element.getBulletNumberValue() != null) {
                           StructureDescriptionXmlSerializer.addAttribute(result.getBulletElement(),
                                   "start", element.getBulletNumberValue().toString());
                       }
                   }
               } else if (isNull(new Integer[] {result.getBulletMark().getBulletLevel()}, 1) >=
                isNull(new Integer[] {element.getStyle(true).getProperties().getBulletLevel()}, 1)) {

                    // TERMINATE SUBLIST
                    // if prevoius element was subelement
                    int loop = isNull(new Integer[] {result.getBulletMark().getBulletLevel()}, 1) -
                            isNull(new Integer[] {element.getStyle(true).getProperties().getBulletLevel()}, 1);

                    // A shallower level climbs one parent per level of difference. A mark at level
                    // 3 and a paragraph at level 1 climb twice, and the paragraph level comes from
                    // its style properties.
                    result.setBulletMark(new BulletMark(element));

                    for (int i = 0; i < loop; i++) {
                        result.setBulletElement((org.w3c.dom.Element) result.getBulletElement().getParentNode());
                    }
                    // A numbered paragraph closing a sublist opens a fresh sibling list that
                    // carries its start number.
                    if (element.getBulletNumberValue() != null) {
                        // when current element is number element
                        // TERMINATE SUBLIST and START CURRENT LIST
                        result.setBulletMark(new BulletMark(element));
                        result.setBulletElement(mXmlSerializer.addTag(
                            (org.w3c.dom.Element) result.getBulletElement().getParentNode(),
                                 result.getBulletMark().getHtmlTag().toString()));
                        StructureDescriptionXmlSerializer.addAttribute(result.getBulletElement(),
                                     "start", element.getBulletNumberValue().toString());
                    }
                    return result;
                } else {
                    // START SUBLIST
                    // create subelement ul in the main element
                    result.setBulletMark(new BulletMark(element));
                    // A deeper level nests the new list directly inside the current list element
                    // and makes it current.
                    result.setBulletElement(mXmlSerializer.addTag(
                        result.getBulletElement(), result.getBulletMark().getHtmlTag().toString()));
                    if (element.getBulletNumberValue() != null) {
                        StructureDescriptionXmlSerializer.addAttribute(result.getBulletElement(),
                                "start",
                                element.getBulletNumberValue().toString());
                    }
                }
           }

           return result;
       }

       @Override
       public ModelVisitorResult handleParagraphEnd(Paragraph element,
               ModelVisitorResult currentResult) throws ModelVisitorException {
           return ModelVisitorResult.CONTINUE;
       }

       @Override
       public ModelVisitorResult handleTableStart(Table element)
               throws ModelVisitorException {
           return ModelVisitorResult.CONTINUE;
       }

       @Override
       public ModelVisitorResult handleTableEnd(Table element,
               ModelVisitorResult currentResult) throws ModelVisitorException {
           return ModelVisitorResult.CONTINUE;
       }

       @Override
       public ModelVisitorResult handleTableRowStart(TableRow element)
               throws ModelVisitorException {
           return ModelVisitorResult.CONTINUE;
       }

       @Override
       public ModelVisitorResult handleTableRowEnd(TableRow element,
               ModelVisitorResult currentResult) throws ModelVisitorException {
           return ModelVisitorResult.CONTINUE;
       }

       @Override
       public ModelVisitorResult handleTableCellStart(TableCell element)
               throws ModelVisitorException {
           return ModelVisitorResult.CONTINUE;
       }

       @Override
       public ModelVisitorResult handleTableCellEnd(TableCell element,
               ModelVisitorResult currentResult) throws ModelVisitorException {
           return ModelVisitorResult.CONTINUE;
       }
    }

    /***
     * Contains constants used in StructureDescriptionView class
     *
     */
   static class DescVistorConstants {

       // general words
       private static final String EMPTY_STRING = "";
       /**
        * TEXT_BLOCK_TEXT is the name every text block gets, which is how the output tells text
        * blocks apart by name.
        */
       private static final String TEXT_BLOCK_TEXT = "text_block";
       private static final String COLON = ":";
       private static final String SEMICOLON = ";";
       private static final String RGB = "rgb";

       // list styles
       private static final String BULLET_MTEXT_TYPE_ROMAN = "Roman";
       private static final String BULLET_MTEXT_TYPE_NUMBER = "Number";
       private static final String BULLET_MTEXT_TYPE_LETTER = "Letter";
       private static final String BULLET_MTEXT_TYPE_BULLET = "Bullet";
       private static final String NO_BULLET = "None";

       // url attributes generation params
       private static final String PARAM_BULLET_TYPE = "bulletType";
       private static final String PARAM_SIZE = "size";
       private static final String PARAM_RED = "red";
       private static final String PARAM_GREEN = "green";
       private static final String PARAM_BLUE = "blue";
       private static final String SERVLET_OPERATION_TYPE = "operationType";
       private static final String SERVLET_URL = "#SERVLET_URL#";
       private static final String ENCODING_UTF_8 = "UTF-8";

       // html list style types
       private static final String DEFAULT_MTEXT_BULLET_TYPE = "default";
       private static final String BULLET_HTML_TYPE_ROMAN = "lower-roman";
       private static final String BULLET_HTML_TYPE_NUMBER = "decimal";
       private static final String BULLET_HTML_TYPE_LETTER = "lower-latin";
       private static final String BULLET_HTML_TYPE_BULLET = "disc";
       private static final String BULLET_HTML_TYPE_CIRCLE = "circle";

       // html attributes
       private static final String INPUT_ATTRIBUTE_ID = "id";
       private static final String INPUT_ATTRIBUTE_STYLE = "style";
       private static final String INPUT_ATTRIBUTE_READONLY = "readonly";
       private static final String INPUT_ATTRIBUTE_SIZE = "size";
       private static final String INPUT_ATTRIBUTE_VALUE = "value";
       private static final String INPUT_ATTRIBUTE_TYPE = "type";

       // paragraph alignt values
       private static final String ALIGN_JUSTIFY = "Justify";
       private static final String ALIGN_LEFT = "Left";
       private static final String ALIGN_RIGHT = "Right";
       private static final String ALIGN_CENTER = "Center";

       // constants for transformation of indetantion to css string
       private static final int IDENT_CONSTANT2 = 36000;
       private static final int IDENT_CONSTANT1 = 0;

   }

    /***
     * Contains strings used in structureDescriptionViewVisitor for writing css definition
     *
     */
    public enum CssWords {
       /**
        * toString gives the CSS property name or keyword written into the style text.
        */
       COLOR("color"),
       PT("pt"),
       ITALIC("italic"),
       BOLD("bold"),

       UNDERLINE("underline"),
       LINE_THROUGH("line-through"),

       TEXT_DECORATION("text-decoration"),

       FONT_WEIGHT("font-weight"),
       FONT_STYLE("font-style"),
       FONT_SIZE("font-size"),
       FONT_FAMILY("font-family"),

       MARGIN_TOP("margin-top"),
       MARGIN_BOTTOM("margin-bottom"),
       MARGIN_LEFT("margin-left"),

       LIST_STYLE("list-style"),
       LIST_STYLE_IMAGE("list-style-image"),

       TEXT_ALIGN("text-align"),
       BACKGROUND_COLOR("background-color");

       private String mAttributeName;

       CssWords(String attributeName) {
           mAttributeName = attributeName;
       }

       @Override
       public String toString() {
           return mAttributeName;
       }
    }

    /**
     * Css attribute representation. Inner class of Css attribute class
     * Css element consits of tree parts:
     * name, which is enum CssWords
     * value, string which represent color as rgb(x, y, z), string is returned directly as mValue
     * or as number, which should be followed by unit
     * unit, string, representing specify units
     */
    public static class CssElement {

        /** Name atribute representation of css element, TEXT_ALIGN, FONT_SIZE etc ... */
        private CssWords mName;

        /** Value of css element, can be directly numeric value or a text value */
        private String mValue;

        /** Some css elements contains also unit */
        private String mUnit;

        private CssElement() {

        }

        /**
         * The unit is null for keywords and colors and "pt" for sizes and margins, so only numeric
         * values get a suffix.
         */
        private CssElement(CssWords name, String value) {
            this(name, value, null);
        }

        private CssElement(CssWords name, String value, String unit) {
            this();

            mName = name;
            mValue = value;
            mUnit = unit;
        }

        public String getName() {
            return mName.toString();
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }

        public String getUnit() {
            return mUnit;
        }

        public void setUnit(String unit) {
            mUnit = unit;
        }

        @Override
        public String toString() {
            // Renders name, colon, value, optional unit and semicolon. FONT_SIZE with "12.0" and
            // "pt" gives "font-size:12.0pt;".
            return getName()
                + DescVistorConstants.COLON
                + mValue + (mUnit == null ? DescVistorConstants.EMPTY_STRING : mUnit)
                + DescVistorConstants.SEMICOLON;
        }
   }

    /**
     * Css attribute, written as group of elements in html sheet. Inner class of structure description class
     */
    public static class Css {

       /** List of css element, representing Css attribut */
       private List<CssElement> mElements = new ArrayList<CssElement>();

       public List<CssElement> getElements() {
           return mElements;
       }

       public void setElements(List<CssElement> elements) {
           mElements = elements;
       }

       public void add(CssElement element) {
           mElements.add(element);
       }

       @Override
       public String toString() {
           // The declarations are concatenated in insertion order with no separator beyond each
           // element's own semicolon.
           StringBuffer result = new StringBuffer(DescVistorConstants.EMPTY_STRING);

           for (CssElement element : mElements) {
                result.append(element.toString());
           }

           return result.toString();
       }

       // return true, when anotherCss is subset of this
       public boolean isSubset(Css anotherCss) {

           // The other CSS counts as contained when each of its declaration strings occurs
           // somewhere in this CSS's text. Order does not matter, and an empty other CSS always
           // counts as contained.
           boolean result = true;
           String thisCss = this.toString();
           for (CssElement element : anotherCss.getElements()) {
               result = result && thisCss.contains(element.toString());
           }

           return result;
       }

       /***
        * Return true if two css arguments are eqaul, false otherwise
        * @param anotherCss
        * @return true if both css are equal
        */
       public boolean isEqual(Css anotherCss) {
           // Equal means the same number of declarations, each found in the other's text. Order is
           // ignored.
           if (this.getElements().size() != anotherCss.getElements().size()) {
               return false;
           }

           if (this.isSubset(anotherCss) && anotherCss.isSubset(this)) {
               return true;
           }

           return false;
       }
    }

    /**
     * Helper class to generate bullet tree structure in XML tree structure
     */
    private static class BulletWrapper {

        /**
         * mBulletMark describes the list in use, and mBulletElement is the XML list element where
         * the next LI goes.
         */
        private BulletMark mBulletMark;
        private org.w3c.dom.Element mBulletElement;

        public BulletWrapper() {
        }

        public BulletMark getBulletMark() {
            return mBulletMark;
        }

        public void setBulletMark(BulletMark bulletMark) {
            mBulletMark = bulletMark;
        }

        public org.w3c.dom.Element getBulletElement() {
            return mBulletElement;
        }

        public void setBulletElement(org.w3c.dom.Element bulletElement) {
            mBulletElement = bulletElement;
        }

        /***
         * Set BulletMark and BulletElement equal to null
         */
        public void reset() {
            // After a reset the next bullet paragraph takes the first-bullet branch of
            // solveBulletMark.
            mBulletMark = null;
            mBulletElement = null;
        }
    }


    /***
     * Mark of mText bullet type, containing bullet type name, bullet level and html tag.
     *
     */
    private static class BulletMark {

        private String mBulletTypeName;
        private Integer mBulletLevel;
        private HtmlTag mHtmlTag;

        public BulletMark() {}

        /**
         * Letter, Number and Roman bullets open an OL, matched case-insensitively. Every other
         * type, including graphics, opens a UL.
         */
        private BulletMark(Paragraph element) {
            this();
            mBulletTypeName = element.getBulletType().getName();
            mBulletLevel = element.getBulletLevel();

            if (getBulletTypeName().equalsIgnoreCase(DescVistorConstants.BULLET_MTEXT_TYPE_LETTER)
                    || getBulletTypeName().equalsIgnoreCase(
                            DescVistorConstants.BULLET_MTEXT_TYPE_NUMBER)
                    || getBulletTypeName().equalsIgnoreCase(
                            DescVistorConstants.BULLET_MTEXT_TYPE_ROMAN)) {
                mHtmlTag = HtmlTag.ORDERED_LIST;
            } else {
                mHtmlTag = HtmlTag.UNORDERED_LIST;
            }
        }

        public String getBulletTypeName() {
            return mBulletTypeName;
        }

        public Integer getBulletLevel() {
            return mBulletLevel;
        }

        public HtmlTag getHtmlTag() {
            return mHtmlTag;
        }
    }

    /**
     * Type of block model block or text block representation inside extracted html structure, or undefined type
     *
     */
    enum BlockType {
        /**
         * UNKNOWN_BLOCK marks page-break pieces that processAmbiguousBlocks later relabels as
         * model or text.
         */
        MODEL_BLOCK,
        TEXT_BLOCK,
        UNKNOWN_BLOCK;
    }

    /** Block rectangle representation */
    class BlockRectangle {
        private int mLeftTopCornerTop;
        private int mLeftTopCornerLeft;
        private int mRightBottomCornerTop;
        private int mRightBottomCornerLeft;

        /**
         * Starts from the empty sentinels, so the first merged rectangle sets all four corners.
         */
        public BlockRectangle() {
            resetVariables();
        }

        public BlockRectangle(int leftTopCornerTop, int leftTopCornerLeft,
                int rightBottomCornerTop, int rightBottomCornerLeft) {
            mLeftTopCornerTop = leftTopCornerTop;
            mLeftTopCornerLeft = leftTopCornerLeft;
            mRightBottomCornerTop = rightBottomCornerTop;
            mRightBottomCornerLeft = rightBottomCornerLeft;
        }

        public int getLeftTopCornerTop() {
            return mLeftTopCornerTop;
        }

        public void setLeftTopCornerTop(int leftTopCornerTop) {
            mLeftTopCornerTop = leftTopCornerTop;
        }

        public int getLeftTopCornerLeft() {
            return mLeftTopCornerLeft;
        }

        public void setLeftTopCornerLeft(int leftTopCornerLeft) {
            mLeftTopCornerLeft = leftTopCornerLeft;
        }

        public int getRightBottomCornerTop() {
            return mRightBottomCornerTop;
        }

        public void setRightBottomCornerTop(int rightBottomCornerTop) {
            mRightBottomCornerTop = rightBottomCornerTop;
        }

        public int getRightBottomCornerLeft() {
            return mRightBottomCornerLeft;
        }

        public void setRightBottomCornerLeft(int rightBottomCornerLeft) {
            mRightBottomCornerLeft = rightBottomCornerLeft;
        }

        /**
         * Grows a bounding box and ignores null or header and watermark rectangles. Merging
         * (10,20,30x5) and then (0,25,10x10) gives top 20, left 0, bottom 35 and right 40.
         */
        private void processRectangle(Rectangle rectangle) {
            if(!mIsHeaderInstance && !mIsWatermarkView) {
                if (rectangle != null) {
                    mLeftTopCornerTop = (mLeftTopCornerTop < rectangle.y) ? mLeftTopCornerTop : rectangle.y;
                    mLeftTopCornerLeft = (mLeftTopCornerLeft < rectangle.x) ? mLeftTopCornerLeft : rectangle.x;
                    mRightBottomCornerTop = (mRightBottomCornerTop < rectangle.y + rectangle.height) ? rectangle.y + rectangle.height : mRightBottomCornerTop;
                    mRightBottomCornerLeft = (mRightBottomCornerLeft < rectangle.x + rectangle.width) ? rectangle.x + rectangle.width : mRightBottomCornerLeft;
                }
            }
        }

        public void resetVariables() {
            mLeftTopCornerTop = Integer.MAX_VALUE;
            mLeftTopCornerLeft = Integer.MAX_VALUE;
            mRightBottomCornerTop = Integer.MIN_VALUE;
            mRightBottomCornerLeft = Integer.MIN_VALUE;
        }

        /**
         * A block counts as ignored while any corner still holds its sentinel, meaning no
         * rectangle was ever merged.
         */
        private boolean getIgnoreBlock() {
            if (mLeftTopCornerTop != Integer.MAX_VALUE
                &&  mLeftTopCornerLeft != Integer.MAX_VALUE
                &&  mRightBottomCornerTop != Integer.MIN_VALUE
                &&  mRightBottomCornerLeft != Integer.MIN_VALUE) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Turns the corners back into x, y, width and height. The example above gives
         * (0,20,40,15). An empty box returns null, which processRectangle ignores.
         */
        public Rectangle getRectangle() {
            if (getIgnoreBlock()) {
                return null;
            } else {
                return new Rectangle(mLeftTopCornerLeft,
                        mLeftTopCornerTop,
                        mRightBottomCornerLeft - mLeftTopCornerLeft,
                        mRightBottomCornerTop - mLeftTopCornerTop);
            }
        }
    }

    /**
     * Recorded where a protection start mark was met. handleDocumentEnd pulls an insert-before
     * position back onto it.
     */
    class BlockProtectionStart extends BlockProtection {

        public BlockProtectionStart(int position) {
            super(position);
        }
    }

    /**
     * Recorded where a protection end mark was met. handleDocumentEnd pushes an insert-after
     * position one past it.
     */
    class BlockProtectionEnd extends BlockProtection {

        public BlockProtectionEnd(int position) {
            super(position);
        }
    }

    abstract class BlockProtection {
        private int mPosition;

        public BlockProtection(int position) {
            mPosition = position;
        }

        public int getPosition() {
            return mPosition;
        }

        public void setPosition(int position) {
            mPosition = position;
        }
    }

    static class BlockPage {
        private int mWidth;
        private int mHeight;
        private int mPageNumber;

        private List<Block> mBlocks;

        /**
         * Blocks are kept sorted by start offset. getPreviousBlock and getNextBlock depend on this
         * order.
         */
        public BlockPage(int pageNumber) {
            mPageNumber = pageNumber;

            // sort block by startPosition
            mBlocks = new ArrayList<Block>() {
                @Override
                public boolean add(Block block) {
                    // A block goes after every block with an equal or smaller start. With starts 5
                    // and 20, a new 20 lands third and a new 10 second.
                    int index = 0;
                    for (Block localblock : this) {
                        if (localblock.getStartPosition().getValue()
                                > block.getStartPosition().getValue()) {
                            break;
                        }
                        ++index;
                    }
                    add(index, block);
                    return true;
                }

                @Override
                public void add(int location, Block object) {
                    super.add(location, object);
                    // Every insertion, sorted or indexed, marks the block as placed, which lets
                    // handleDocumentEnd reuse a placed temp block.
                    object.setAddedToPage(true);
                }
            };
        }

        public int getWidth() {
            return mWidth;
        }

        public void setWidth(int width) {
            mWidth = width;
        }

        public int getHeight() {
            return mHeight;
        }

        public void setHeight(int height) {
            mHeight = height;
        }

        public int getPageNumber() {
            return mPageNumber;
        }

        public void setPageNumber(int pageNumber) {
            mPageNumber = pageNumber;
        }

        public List<Block> getBlocks() {
            return mBlocks;
        }

        public void setBlocks(List<Block> blocks) {
            mBlocks = blocks;
        }
    }

    class BlockInsertionPointStart extends BlockInsertionPoint {
        private boolean mTextInsertionAllowed;

        /**
         * Mirrors a model insertion point start together with its text-insertion rule. It is
         * written with type "start".
         */
        public BlockInsertionPointStart(int position, boolean textInsertionAllowed) {
            super(position);
            mTextInsertionAllowed = textInsertionAllowed;
        }

        public boolean isTextInsertionAllowed() {
            return mTextInsertionAllowed;
        }

        public void setTextInsertionAllowed(boolean textInsertionAllowed) {
            mTextInsertionAllowed = textInsertionAllowed;
        }

        @Override
        String getInsertionPointType() {
            return "start";
        }
    }

    class BlockInsertionPointEnd extends BlockInsertionPoint {

        public BlockInsertionPointEnd(int position) {
            super(position);
        }

        @Override
        String getInsertionPointType() {
            return "end";
        }
    }

    abstract class BlockInsertionPoint {
        /**
         * Holds the document offset written as the position attribute.
         */
        int mPosition;

        public BlockInsertionPoint(int position) {
            mPosition = position;
        }

        public int getPosition() {
            return mPosition;
        }

        public void setPosition(int position) {
            mPosition = position;
        }

        abstract String getInsertionPointType();
    }

    static class BlockError {
        private String mVariable;
        private String mMessage;

        /**
         * The variable names the model variable the error targets. The one-argument form supplies
         * an empty string instead.
         */
        public BlockError(String variable, String message) {
            mVariable = variable;
            mMessage = message;
        }

        public BlockError(String message) {
            this("", message);
        }

        public String getVariable() {
            return mVariable;
        }

        public void setVariable(String variable) {
            mVariable = variable;
        }

        public String getMessage() {
            return mMessage;
        }

        public void setMessage(String message) {
            mMessage = message;
        }
    }

    class BlockDocument {
        /**
         * Collects pages, insertion points and protection marks for the whole run. Pages keep the
         * order they were opened in.
         */
        private String mDescription;
        private List<BlockPage> mPages
                = new ArrayList<BlockPage>();
        private List<BlockInsertionPoint> mBlockInsertionPoints
            = new ArrayList<BlockInsertionPoint>();
        private List<BlockProtection> mBlockProtections
            = new ArrayList<BlockProtection>();

        public BlockDocument() {
            super();
        }

        /**
         * Returns the first recorded protection in the gap before the block: after the previous
         * block's end and up to this block's start. With no previous block, any protection before
         * the start qualifies.
         */
        public BlockProtection getProtectionBefore(Block currentBlock) {
            Block previous = mDocument.getPreviousBlock(currentBlock);
            for (BlockProtection blockProtection : mBlockProtections) {
                if (previous == null) {
                    if (blockProtection.getPosition() <
                            currentBlock.getStartPosition().getValue()) {
                        return blockProtection;
                    }
                } else {
                    if (blockProtection.getPosition() >
                        previous.getEndPosition().getValue()
                    && blockProtection.getPosition() <=
                        currentBlock.getStartPosition().getValue()) {
                        return blockProtection;
                    }
                }
            }
            return null;
        }

        /**
         * Mirror of getProtectionBefore. It returns the first recorded protection from this
         * block's end up to just before the next block's start, or any protection after the end
         * when the block is last.
         */
        public BlockProtection getProtectionAfter(Block currentBlock) {
            Block next = mDocument.getNextBlock(currentBlock);
            for (BlockProtection blockProtection : mBlockProtections) {
                if (next == null) {
                    if (blockProtection.getPosition() >
                    currentBlock.getEndPosition().getValue()) {
                        return blockProtection;
                    }
                } else {
                    if (blockProtection.getPosition() <
                        next.getStartPosition().getValue()
                    && blockProtection.getPosition() >=
                        currentBlock.getEndPosition().getValue()) {
                        return blockProtection;
                    }
                }
            }
            return null;
        }

        /**
         * Removes, from every page, blocks lying strictly inside the range. Blocks touching either
         * bound stay.
         */
        public void removeBlocks(int startPosition, int endPosition) {
            for (BlockPage blockPage : mPages) {
                List<Block> blockToDelete = new ArrayList<Block>();
                for (Block block : blockPage.getBlocks()) {
                    if (block.getStartPosition().getValue() > startPosition
                            && block.getEndPosition().getValue() < endPosition) {
                        blockToDelete.add(block);
                    }
                }
                for (Block block : blockToDelete) {
                    blockPage.getBlocks().remove(block);
                }
            }
        }

        /**
         * Walks pages and blocks in order, so the block before the first block of a page is the
         * last block of the previous page. It returns null for the first block or an unknown
         * block.
         */
        public Block getPreviousBlock(Block block) {
            Block result = null;

            for (int page = 0; page < mPages.size(); page++) {
                BlockPage blockPage = mPages.get(page);
                for (int index = 0; index < blockPage.getBlocks().size(); index++) {
                    if (blockPage.getBlocks().get(index).equals(block)) {
                        return result;
                    } else {
                        result = blockPage.getBlocks().get(index);
                    }
                }
            }

            return null;
        }

        /**
         * Mirror of getPreviousBlock from the end. Block does not override equals, so both methods
         * match the identical object.
         */
        public Block getNextBlock(Block block) {
            Block result = null;

            for (int page = mPages.size() - 1; page >= 0; page--) {
                BlockPage blockPage = mPages.get(page);
                for (int index = blockPage.getBlocks().size() - 1; index >= 0; index--) {
                    if (blockPage.getBlocks().get(index).equals(block)) {
                        return result;
                    } else {
                        result = blockPage.getBlocks().get(index);
                    }
                }
            }

            return null;
        }

        public String getDesctiption() {
            return mDescription;
        }

        public void setDescription(String description) {
            mDescription = description;
        }

        public List<BlockPage> getPages() {
            return mPages;
        }

        public void setPages(List<BlockPage> pages) {
            mPages = pages;
        }

        public List<BlockInsertionPoint> getBlockInsertionPoints() {
            return mBlockInsertionPoints;
        }

        public void setBlockInsertionPoints(
                List<BlockInsertionPoint> blockInsertionPoints) {
            mBlockInsertionPoints = blockInsertionPoints;
        }

        /**
         * Finds a page by identity. It returns null when the block was never added or has been
         * removed.
         */
        public BlockPage getPage(Block findBlock) {
            for (BlockPage blockPage : mPages) {
                for (Block block : blockPage.getBlocks()) {
                    if (block == findBlock) {
                        return blockPage;
                    }
                }
            }
            return null;
        }

        public List<BlockProtection> getBlockProtections() {
            return mBlockProtections;
        }

        public void setBlockProtections(List<BlockProtection> blockProtections) {
            mBlockProtections = blockProtections;
        }
    }

    /**
     * One rectangle-bounded region of document text, either a model or a text run, possibly one
     * piece of a chain linked through mBlockBefore and mBlockAfter across pages.
     */
    class Block {
        private String mId;
        private String mName;
        private BlockType mBlockType;
        private BlockRectangle mBlockRectangle;
        private List<BlockError> mErrors
                = new ArrayList<BlockError>();
        private boolean mClosed;
        private String mIconName;
        private Color mColor;

        private Block mBlockBefore;
        private Block mBlockAfter;

        private Position mEndPosition;
        private Position mStartPosition;

        private Protection mProtection;

        private String mDescription;

        private int mGlyphViewCounter;

        private boolean mModelHasControls;
        private boolean mAddedToPage;

        private boolean mResolveDisabled;

        /**
         * New blocks start open, with both positions at the Integer.MIN_VALUE marker that
         * transformToXml skips, and with an empty rectangle.
         */
        public Block() {
            mBlockRectangle = new BlockRectangle();
            mClosed = false;
            mStartPosition = new Position(Integer.MIN_VALUE);
            mEndPosition = new Position(Integer.MIN_VALUE);
            mGlyphViewCounter = 0;
            mModelHasControls = false;
            mAddedToPage = false;
            mResolveDisabled = false;
        }

        /**
         * The copy takes identity, flags, counter and a new Protection. Rectangle, color, errors,
         * links, placement and resolve flag start fresh.
         */
        public Block(Block block) {
            this();

            mId = block.getId();
            mName = block.getName();
            mDescription = block.getDescription();
            mIconName = block.getIconName();
            mBlockType = block.getBlockType();
            mClosed = block.isClosed();

            // The Position objects are shared, not copied, so a later change to one piece's end
            // value also changes the copy.
            mStartPosition = block.getStartPosition();
            mEndPosition = block.getEndPosition();

            if (block.getProtection() != null) {
                mProtection = new Protection(block.getProtection());
            }

            mGlyphViewCounter = block.getGlyphViewCounter();
            mModelHasControls = block.getModelHasControls();
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            mId = id;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public BlockType getBlockType() {
            return mBlockType;
        }

        public void setBlockType(BlockType blockType) {
            mBlockType = blockType;
        }

        public BlockRectangle getBlockRectangle() {
            return mBlockRectangle;
        }

        public void setBlockRectangle(BlockRectangle blockRectangle) {
            mBlockRectangle = blockRectangle;
        }

        public List<BlockError> getErrors() {
            return mErrors;
        }

        public void setErrors(List<BlockError> errors) {
            mErrors = errors;
        }

        public boolean isClosed() {
            return mClosed;
        }

        public void setClosed(boolean closed) {
            mClosed = closed;
        }

        public Block getBlockBefore() {
            return mBlockBefore;
        }

        public void setBlockBefore(Block blockBefore) {
            mBlockBefore = blockBefore;
        }

        public Block getBlockAfter() {
            return mBlockAfter;
        }

        public void setBlockAfter(Block blockAfter) {
            mBlockAfter = blockAfter;
        }

        public Position getEndPosition() {
            return mEndPosition;
        }

        public void setEndPosition(Position endPosition) {
            mEndPosition = endPosition;
        }

        public Position getStartPosition() {
            return mStartPosition;
        }

        public void setStartPosition(Position startPosition) {
            mStartPosition = startPosition;
        }

        public synchronized Protection getProtection() {
            return mProtection;
        }

        public synchronized void setProtection(Protection protection) {
            mProtection = protection;
        }

        public String getDescription() {
            return mDescription;
        }

        public void setDescription(String description) {
            mDescription = description;
        }

        public String getIconName() {
            return mIconName;
        }

        public void setIconName(String iconName) {
            mIconName = iconName;
        }

        public Color getColor() {
            return mColor;
        }

        public void setColor(Color color) {
            mColor = color;
        }

        public int getGlyphViewCounter() {
            return mGlyphViewCounter;
        }

        public void incrementGlyphViewCounter() {
            mGlyphViewCounter++;
        }

        public boolean getModelHasControls() {
            return mModelHasControls;
        }

        public void setModelHasControls(boolean modelHasControls) {
            mModelHasControls = modelHasControls;
        }

        public boolean isAddedToPage() {
            return mAddedToPage;
        }

        public void setAddedToPage(boolean addedToPage) {
            mAddedToPage = addedToPage;
        }

        public boolean isResolveDisabled() {
            return mResolveDisabled;
        }

        public void setResolveDisabled(boolean resolveDisabled) {
            mResolveDisabled = resolveDisabled;
        }
    }
}
