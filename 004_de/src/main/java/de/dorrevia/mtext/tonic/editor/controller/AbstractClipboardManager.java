package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.TextSelectionContentVisitor;
import de.dorrevia.mtext.tonic.editor.favourite.FavouritesManager;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.indented.IndentedXMLStringOutput;
import de.dorrevia.mtext.tonic.ui.common.Settings;
import de.dorrevia.mtext.tonic.utils.shared.StringAppender;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.font.FontSet;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Abstract base implementation for a clipboard manager.
 */
public abstract class AbstractClipboardManager
        implements TextSelectionListener, ImageSelectionListener {
    public static final String MTEXT_TONIC_DOM_FRAGMENT = "mtext tonic DOM fragment";
    private Action mCutAction;
    protected Action mCopyAction;
    private Action mPasteAction;
    private TextSelection mSelection;
    private Document mDocument;
    protected AbstractImage mImage;
    protected final ClipboardDataResolver mResolver;
    private Settings mSettings;
    protected FavouritesManager mFavouritesManager;

    private static final Logger LOGGER = StaticLoggerFactory
            .getLogger(AbstractClipboardManager.class);

    /**
     * Data format for pasting or getting clipboard data.
     */
    public enum ClipboardFormat {
        /**
         * Tonic DOM string.
         */
        TONIC_DOM,

        /**
         * Html string.
         */
        HTML,

        /**
         * Text string.
         */
        TEXT
    }

    /**
     * Parameter for a paste action.
     */
    public static final class PasteActionParameter {
        private final Map<ClipboardFormat, Object> mData;
        private String mImageUri;
        private InsertAttachmentParameter mAttachmentParameter;

        /**
         * Constructor.
         */
        public PasteActionParameter(Map<ClipboardFormat, Object> data) {
            mData = data;

        }

        /**
         * Returns the clipboard data.
         * 
         * @return Data.
         */
        public Map<ClipboardFormat, Object> getData() {
            return mData;
        }

        /**
         * Sets the image uri.
         * 
         * @param imageUri Image uri.
         */
        public void setImageUri(String imageUri) {
            mImageUri = imageUri;
        }

        /**
         * Returns the image uri.
         * 
         * @return Image uri.
         */
        public String getImageUri() {
            return mImageUri;
        }

        /**
         * Sets the attachment data.
         * 
         * @param parameter Parameter.
         */
        public void setAttachmentParameter(InsertAttachmentParameter parameter) {
            mAttachmentParameter = parameter;
        }

        /**
         * Returns the attachment parameter.
         * 
         * @return Parameter.
         */
        public InsertAttachmentParameter getAttachmentParameter() {
            return mAttachmentParameter;
        }
    }

    /**
     * Constructor.
     */
    protected AbstractClipboardManager(ClipboardDataResolver resolver) {
        mResolver = resolver;
    }

    /**
     * Copies each listed property from attributes into map under its string key. A non-null
     * handler gets the attributes and the value's string form, or null, and its result replaces
     * the value. Null results are left out, and existing entries not overwritten stay. Returns the
     * same map.
     */
    protected Map<String, String> resolveProperties(Map<String, String> map,
            Function<Object, Object> attributes,
            Map<Object, BiFunction<Function<Object, Object>, String, String>> properties) {
        for (Map.Entry<Object, BiFunction<Function<Object, Object>, String, String>> e : properties
                .entrySet()) {
            Object property = e.getKey();
            Object value = attributes.apply(property);
            BiFunction<Function<Object, Object>, String, String> handler = e.getValue();
            if (handler != null) {
                value = handler.apply(attributes, value == null ? null : value.toString());
            }
            if (value != null) {
                map.put(property.toString(), value.toString());
            }
        }
        return map;
    }

    protected static final String HYPERLINK = "hyperlink";
    protected final static Map<Object, BiFunction<Function<Object, Object>, String, String>> //
            CUSTOM_PAR_PROPERTIES = new HashMap<>();

    static {
        // A null handler copies the attribute value unchanged.
        CUSTOM_PAR_PROPERTIES.put("data-num", null);
        CUSTOM_PAR_PROPERTIES.put("data-num-id", null);
        CUSTOM_PAR_PROPERTIES.put("data-num-level", null);
        CUSTOM_PAR_PROPERTIES.put("data-num-levels", null);
    }

    /**
     * Copy content of selection to the clipboard.
     */
    public void copy() {
        setClipboardData();
    }

    /**
     * Performs copy action.
     */
    public void performCopyAction() {
        mCopyAction.perform();
    }

    /**
     * Cuts selection and copies it to clipboard.
     */
    public void cut() {
        // The clipboard is filled before the cut action runs, because that action removes the
        // selected content.
        setClipboardData();
        mCutAction.perform();
    }

    /**
     * Pastes the clipboard content into the editor.
     */
    public void paste() {
        performPasteAction(new PasteActionParameter(getClipboardData()));
    }

    /**
     * Paste clipboard data as plain text only.
     */
    public void pasteOnlyText() {
        // The map holds only the TEXT entry, so the paste receives no HTML.
        performPasteAction(new PasteActionParameter(getClipboardData(ClipboardFormat.TEXT)));
    }

    /**
     * Performs a paste action for a pasting.
     * 
     * @param parameter Parameter.
     */
    protected void performPasteAction(PasteActionParameter parameter) {
        // The parameter is set on the shared paste action before every perform, so the action sees
        // the data of this paste.
        mPasteAction.setProperty(Action.PARAMETER, parameter);
        mPasteAction.perform();
    }

    /**
     * Returns content of the clipboard for paste action.
     * 
     * @return Clipboard content or null, if nothing could be obtained.
     */
    public Map<ClipboardFormat, Object> getClipboardData() {
        // The map always holds an entry for every format. A value is null where nothing could be
        // read.
        Map<ClipboardFormat, Object> data = new EnumMap<ClipboardFormat, Object>(
                ClipboardFormat.class);
        for (ClipboardFormat format : ClipboardFormat.values()) {
            data.put(format, getClipboardContent(format));
        }
        return data;
    }

    /**
     * Returns content of the clipboard for paste action for given clipboard format.
     * 
     * @param format Clipboard format.
     * @return Clipboard content or null, if nothing could be obtained.
     */
    public Map<ClipboardFormat, Object> getClipboardData(ClipboardFormat format) {
        Map<ClipboardFormat, Object> data = new EnumMap<ClipboardFormat, Object>(
                ClipboardFormat.class);
        data.put(format, getClipboardContent(format));
        return data;
    }

    /**
     * Returns the content from clipboard with given format.
     * 
     * @param format Clipboard format.
     * @return Content.
     */
    public Object getClipboardContent(ClipboardFormat format) {
        switch (format) {
            case HTML:
                // the setting may force plain text in place of html
                if (mSettings != null) {
                    return mSettings.getPasteUnformattedTextOnly() == null ? getHtmlData()
                            : (mSettings.getPasteUnformattedTextOnly()) ? getTextData()
                                    : getHtmlData();
                } else {
                    return getHtmlData();
                }
            case TEXT:
                return getTextData();
            // TONIC_DOM is never read here, so it always maps to null.
            default:
                return null;
        }
    }

    /**
     * Returns the text content from the clipboard for a paste.
     * 
     * @return Text.
     */
    public abstract String getTextData();

    /**
     * Returns the html content from the clipboard for a paste.
     * 
     * @return Html.
     */
    public abstract Object getHtmlData();

    /**
     * Sets clipboard data (copy or cut selection).
     */
    public void setClipboardData() {
        // get selected content
        Map<ClipboardFormat, Object> data = getSelectedContent();
        setContents(data);
    }

    /**
     * Sets given contents to clipboard.
     * 
     * @param content Contents.
     */
    public abstract void setContents(Map<ClipboardFormat, Object> content);

    /**
     * Returns selected content as html and text.
     * 
     * @return Content.
     */
    public Map<ClipboardFormat, Object> getSelectedContent() {
        // With neither a text selection nor a favourites manager, there is nothing to copy and
        // null is returned.
        if ((mSelection == null) && (mFavouritesManager == null)) {
            return null;
        }

        TextSelectionContentVisitor visitor = new TextSelectionContentVisitor();

        Map<ClipboardFormat, Object> data = new EnumMap<ClipboardFormat, Object>(
                ClipboardFormat.class);
        try {
            String selectedHtmlContent = "";
            String selectedTextContent = "";
            if (mSelection != null) {
                visitor.visitSelectedElements(mSelection, mDocument);
                selectedHtmlContent = visitor.getSelectedHtmlContent();
                selectedTextContent = visitor.getSelectedTextContent();
            }
            if (mFavouritesManager != null) {
                Element favoritesData = mFavouritesManager.extractFromSelection();
                if (favoritesData != null) {
                    StringAppender writer = new StringAppender();
                    Output output = new IndentedXMLStringOutput(writer);
                    try {
                        Writer w = new Writer();
                        w.write(favoritesData, output);
                        // The serialized favourites fragment is put in front of the HTML inside an
                        // HTML comment headed by MTEXT_TONIC_DOM_FRAGMENT. It travels with the
                        // HTML and can be recognized by that marker. If writing fails, only a
                        // warning is logged and the HTML is kept without it.
                        selectedHtmlContent = "<!-- " + MTEXT_TONIC_DOM_FRAGMENT + "\n"
                                + writer.toString() + "-->" + selectedHtmlContent;
                    } catch (SerializationException e) {
                        LOGGER.warn("Failed to write favourite data.", e);
                    }
                }
            }

            // Without a text selection, both entries stay empty strings rather than null.
            data.put(ClipboardFormat.TEXT, selectedTextContent);
            data.put(ClipboardFormat.HTML, selectedHtmlContent);
        } catch (DOMVisitorException e) {
            // A failed visit discards everything, including any favourites fragment, and null is
            // returned.
            LOGGER.warn(e.getMessage(), e);
            return null;
        }

        return data;
    }

    /**
     * Returns the text selection.
     * 
     * @return Text selection.
     */
    protected TextSelection getTextSelection() {
        return mSelection;
    }

    /**
     * Returns the document.
     * 
     * @return Document.
     */
    protected Document getDocument() {
        return mDocument;
    }

    /**
     * Returns the image currently selected.
     * 
     * @return Image.
     */
    public AbstractImage getImage() {
        // An image with a data URI set is handed out as a static-URI copy, not the selected
        // instance itself.
        if (needCopyImage()) {
            return mImage.getStaticUriCopy();
        }
        return mImage;
    }

    /**
     * Resolves the "content-root" from text selection that contains the com-
     * plete selected elements.
     * 
     * @return Root element or null if none found.
     */
    protected Element resolveRoot(TextSelection selection) {
        // A table selection resolves to the table holding the first selected cell. Otherwise the
        // root is the closest common parent of start and end, lifted from a span to its paragraph.
        Element root = null;
        if (selection != null) {
            if (selection.isTableSelection(getDocument())) {
                List<Element> cells = selection.getSelectedCells(getDocument());
                root = ElementFinder.getParentElement(cells.get(0), Table.class);
            } else {
                Span start = (Span)selection.getStartPosition().resolve(getDocument());
                TreePosition common = TreePosition.getClosestCommonParent(selection.getStartPosition(),
                        selection.getEndPosition());
                root = common.resolve(getDocument());
                if (root instanceof Span) {
                    root = ElementFinder.getParentElement(root, Par.class);
                }
                // A root that is not a container is returned as it is when the selection begins
                // inside a paragraph. No numbering definitions are searched for then.
                if (!(root instanceof ContainerElement) && !start.isOnParStart(selection.getStartPosition().getOffset())) {
                    return root;
                }
                // For each numbered paragraph, the parent of its numbering definition replaces the
                // root when it lies above the current root. The copied fragment then carries the
                // definitions its paragraphs refer to. Each step may widen the root further.
                List<Par> numberingPars = ElementFinder.getNumberingPars(root);
                for (Par par : numberingPars) {
                    Numbering numbering = ElementFinder.getNumberingFor(par.getParent(),
                            par.getNumberingRef().getNumberingId());
                    if (numbering != null) {
                        TreePosition numberingPos = new TreePosition(numbering.getParent());
                        if (numberingPos.isInParentTreeOf(new TreePosition(root))) {
                            root = numbering.getParent();
                        }
                    }

                }
            }
        }
        return root;
    }

    /**
     * Resolves the numbering string in the given property map into a tonic dom element.
     * 
     * @param propertyMap Property map.
     */
    protected void resolveNumbering(Map propertyMap) {
        // Replaces the "data-num" string with a parsed Numbering, or with null when it is empty or
        // cannot be read. A thrown SerializationException and problems reported to the collector
        // both fall back to building the numbering from "data-num-levels".
        String numberingStr = (String)propertyMap.get("data-num");
        if (!Utils.isEmpty(numberingStr)) {
            ContextExceptionCollector handler = new ContextExceptionCollector();
            // The collector is pushed only for this parse and popped in the finally block. This
            // keeps the registry balanced whether reading succeeds, throws or only reports
            // problems.
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, handler);
            try {
                Numbering numbering = readInput(numberingStr, Numbering.class);
                propertyMap.put("data-num", numbering);
            } catch (SerializationException e) {
                resolveNumberingLevels(propertyMap);
            } finally {
                // A parse that returns normally may still have reported problems. They are cleared
                // so the retry via the levels starts with an empty collector. Only problems from
                // that retry set "data-num" to null.
                if (handler.hasExceptions()) {
                    handler.clearExceptions();
                    resolveNumberingLevels(propertyMap);
                    if (handler.hasExceptions()) {
                        propertyMap.put("data-num", null);
                    }
                }
                ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            }
        } else {
            propertyMap.put("data-num", null);
        }
    }

    /**
     * Builds a Numbering from "data-num-id" and the serialized levels in "data-num-levels". When
     * levels are missing or cannot be read, "data-num" becomes null.
     */
    private void resolveNumberingLevels(Map propertyMap) {
        String levels = (String)propertyMap.get("data-num-levels");
        if (levels == null) {
            propertyMap.put("data-num", null);
        } else {
            try {
                Levels level = readInput(levels, Levels.class);
                Numbering.Builder builder = Numbering.builder(null)
                        .setId((String)propertyMap.get("data-num-id"));
                // The style is given the builder's instance before build, so the numbering style
                // refers to the same Numbering that ends up in the map.
                Style style = NumberingStyle.builder()
                        .setElement((Numbering)builder.getBuiltInstance()).setLevels(level).build();
                propertyMap.put("data-num", ((Numbering.Builder)builder.setStyle(style)).build());
            } catch (SerializationException e) {
                propertyMap.put("data-num", null);
            }
        }
    }

    /**
     * A thrown SerializationException is taken by the numbering code as unreadable input and leads
     * to a fallback or null.
     */
    protected abstract <T> T readInput(String input, Class<T> type) throws SerializationException;

    private boolean needCopyImage() {
        if (mImage != null && DataUri.hasUriSet(mImage.getDataUri())) {
            return true;
        }
        return false;
    }

    /**
     * Sets actions that can be performed by this manager.
     * 
     * @param cutAction Cut action.
     * @param copyAction Copy action.
     * @param pasteAction paste action.
     * @param fontAction Font action.
     */
    public void setActions(Action cutAction, Action copyAction, Action pasteAction, Action fontAction) {
        mCutAction = cutAction;
        mCopyAction = copyAction;
        mPasteAction = pasteAction;
        mResolver.setFontAction(fontAction);
        // Copy and cut stay disabled until a text or image selection is reported.
        setActionEnabled(mCopyAction, false);
        setActionEnabled(mCutAction, false);
    }

    /**
     * Sets the font set to use by this manager.
     * 
     * @param fonts Fonts available.
     */
    public void setFonts(FontSet fonts) {
        mResolver.setFonts(fonts);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void textSelected(TextSelection selection, Document document) {
        mSelection = selection;
        mDocument = document;
        // A text selection replaces any image selection.
        mImage = null;
        setActionEnabled(mCopyAction, true);
        setActionEnabled(mCutAction, true);

    }

    /**
     * Enables or disables an action.
     * 
     * @param action Action.
     * @param enable Enable or disable.
     */
    protected void setActionEnabled(Action action, boolean enable) {
        if (action != null) {
            action.setEnabled(enable);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void textSelectionRemoved() {
        mSelection = null;
        mDocument = null;
        mImage = null;
        setActionEnabled(mCutAction, false);
        setActionEnabled(mCopyAction, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void imageSelected(AbstractImage image) {
        // The text selection and document are left as they are.
        mImage = image;
        setActionEnabled(mCopyAction, true);
        setActionEnabled(mCutAction, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void imageSelectionRemoved() {
        mSelection = null;
        mDocument = null;
        mImage = null;
        setActionEnabled(mCopyAction, false);
        setActionEnabled(mCutAction, false);
    }

    /**
     * Returns if copying data is possible.
     * 
     * @return True, if possible.
     */
    public boolean canCopy() {
        // Either a text or an image selection makes copying possible.
        if (mSelection == null && mImage == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns whether the pasting is possible or whether a clipboard error occured.
     * 
     * @return True, if pasting is possible.
     */
    public abstract boolean canPaste();

    /**
     * @see #mSettings
     */
    public void setSettings(Settings settings) {
        mSettings = settings;
    }

    public void setFavouritesManager(FavouritesManager favouritesManager) {
        mFavouritesManager = favouritesManager;
    }

}
