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
 * Holds the latest text or image selection reported by the editor, builds clipboard content from
 * it, and keeps the cut and copy actions enabled only while something is selected.
 */
@SuppressWarnings("unused")
public abstract class AbstractClipboardManager implements TextSelectionListener, ImageSelectionListener {

    /** begin markup string mtext tonic DOM fragment. */
    public static final String MTEXT_TONIC_DOM_FRAGMENT = "mtext tonic DOM fragment";
    /** Window action to cut text. **/
    private Action mCutAction;
    /** Window action to copy text. **/
    protected Action mCopyAction;
    /** Window action to paste text. **/
    private Action mPasteAction;

    /**
     * Here we store the selection from last selection event that comes from
     * the editor window.
     **/
    private TextSelection mSelection;

    /**
     * Supporting the document from last selection event that comes from the
     * editor window.
     **/
    private Document mDocument;
    /** Image resolved from selection. **/
    protected AbstractImage mImage;
    /** Object to resolve the clipboard data by using platform specific features. */
    protected final ClipboardDataResolver mResolver;

    private static final Logger LOGGER = StaticLoggerFactory.getLogger(AbstractClipboardManager.class);
    /** The hyperlink. */
    protected static final String HYPERLINK = "hyperlink";
    /**
     * Properties, that should be served from the clipboard during paste,
     * map to an editable property object if necessary.
     */
    protected static final Map<Object, BiFunction<Function<Object, Object>, String, String>> CUSTOM_PAR_PROPERTIES =
            new HashMap<>();
    static {
        // A null handler means resolveProperties copies the raw attribute value unchanged.
        CUSTOM_PAR_PROPERTIES.put("data-num", null);
        CUSTOM_PAR_PROPERTIES.put("data-num-id", null);
        CUSTOM_PAR_PROPERTIES.put("data-num-level", null);
        CUSTOM_PAR_PROPERTIES.put("data-num-levels", null);
    }

    private Settings mSettings;

    protected FavouritesManager mFavouritesManager;

    /**
     * Create new instance.
     * @param resolver object to resolve clipboard
     */
    protected AbstractClipboardManager(ClipboardDataResolver resolver) {
        mResolver = resolver;
    }

    /**
     * Resolve the property values from the clipboard representation.
     * @param map a map to put the resolved properties to
     * @param attributes input map
     * @param properties properties to resolve with an interpreting function if necessary
     * @return param {@code map}
     */
    protected Map<String, String> resolveProperties(Map<String, String> map, Function<Object, Object> attributes,
            Map<Object, BiFunction<Function<Object, Object>, String, String>> properties) {
        // Each key is looked up through attributes. A handler, if present, gets the attribute
        // function and the value as a string, or null when absent. Keys whose result is null are
        // skipped, so entries already in map are kept.
        for (Map.Entry<Object, BiFunction<Function<Object, Object>, String, String>> e : properties.entrySet()) {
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

    /**
     * Copy current selection into clipboard.
     */
    public void copy() {
        // Set contents given by textSelectable
        setClipboardData();
    }

    /**
     * Copy previously stored selection into clipboard.
     */
    public void performCopyAction() {
        mCopyAction.perform();
    }

    /**
     * Cut selection into clipboard and remove text.
     */
    public void cut() {
        setClipboardData();
        // The clipboard is filled before the cut action runs, so the content is captured while the
        // selection still exists.
        mCutAction.perform();
    }

    /**
     * Paste clipboard content.
     */
    public void paste() {
        // Every format is offered, so the paste action can choose the richest one available.
        performPasteAction(new PasteActionParameter(getClipboardData()));
    }

    /**
     * Paste only plain clipboard data.
     */
    public void pasteOnlyText() {
        performPasteAction(new PasteActionParameter(getClipboardData(ClipboardFormat.TEXT)));
    }

    /**
     * Perform the paste action, using given data.
     * @param parameters clipboard data
     */
    protected void performPasteAction(PasteActionParameter parameters) {
        mPasteAction.setProperty(Action.PARAMETER, parameters);
        mPasteAction.perform();
    }

    /**
     * Get the clipboard data Map with clipboard format as key. If it can not
     * be rendered into a specific format the value is null.
     * @return content map
     */
    public Map<ClipboardFormat, Object> getClipboardData() {
        // EnumMap keeps formats in declaration order. Every format gets a key, even when its value
        // is null.
        final Map<ClipboardFormat, Object> data = new EnumMap<>(ClipboardFormat.class);
        for (ClipboardFormat format : ClipboardFormat.values()) {
            data.put(format, getClipboardContent(format));
        }
        return data;
    }

    /**
     * Get the clipboard data Map with clipboard format as key. If it can not
     * be rendered into a specific format the value is null.
     * @param format wanted format
     * @return content map
     */
    public Map<ClipboardFormat, Object> getClipboardData(final ClipboardFormat format) {
        final Map<ClipboardFormat, Object> data = new EnumMap<>(ClipboardFormat.class);
        data.put(format, getClipboardContent(format));
        return data;
    }

    /**
     * Returns the contents of the clipboard.
     * @param flavor format in which the content is wanted
     * @return Object with the clipboard content
     */
    public Object getClipboardContent(ClipboardFormat flavor) {
        Object result;
        switch (flavor) {
            case TEXT: {
                result = getTextData();
            } break;

            case HTML: {
                // A missing setting or a false flag gives HTML. A true flag puts plain text under
                // the HTML key.
                if (mSettings != null) {
                    result = mSettings.getPasteUnformattedTextOnly() == null ? getHtmlData()
                            : mSettings.getPasteUnformattedTextOnly().booleanValue() ? getTextData()
                                    : getHtmlData();
                } else {
                    result = getHtmlData();
                }
            } break;

            // TONIC_DOM lands here, so it is always null in the maps built above.
            default: {
                result = null;
            }
        }
        return result;
    }

    /**
     * Get text data.
     * @return text data in string form or <code>null</code>
     */
    public abstract String getTextData();

    /**
     * Get HTML data.
     * @return Object with the HTML content
     */
    public abstract Object getHtmlData();

    /**
     * Sets the contents of the clipboard to the selected content.
     */
    public void setClipboardData() {
        // data is null when nothing is selected or the visitor fails, and it is passed on as is.
        Map<ClipboardFormat, Object> data = getSelectedContent();
        setContents(data);
    }

    /**
     * Set given contents to the clipboard.
     * @param data contents to set
     */
    public abstract void setContents(Map<ClipboardFormat, Object> data);

    /**
     * Returns the selected content provide by the textSelectable object in
     * different formats.
     * @return map with selected contents per format, or <code>null</code>
     */
    public Map<ClipboardFormat, Object> getSelectedContent() {
        // If nothing is selected return.
        if (mSelection == null && mFavouritesManager == null) {
            return null;
        }
        // Reached when there is a text selection, a favourites manager, or both. Both strings
        // start empty, so a missing source yields an empty entry rather than null.
        TextSelectionContentVisitor visitor = new TextSelectionContentVisitor();
        Map<ClipboardFormat, Object> data = new EnumMap<>(ClipboardFormat.class);
        String selectedHtmlContent = "";
        String selectedTextContent = "";
        try {
            if (mSelection != null) {
                visitor.visitSelectedElements(mSelection, mDocument);

                selectedHtmlContent = visitor.getSelectedHtmlContent();
                selectedTextContent = visitor.getSelectedTextContent();
            }

            if (mFavouritesManager != null) {
                Element selectedElement = mFavouritesManager.extractFromSelection();
                if (selectedElement != null) {

                    StringAppender appender = new StringAppender();
                    Output output = new IndentedXMLStringOutput(appender);

                    try {
                        (new Writer()).write(selectedElement, output);
                        // The serialized element is wrapped in an HTML comment that opens with the
                        // fragment marker, and is put in front of any selected HTML. If
                        // serialization fails, only the selected HTML remains.
                        selectedHtmlContent =
                                "<!-- " + MTEXT_TONIC_DOM_FRAGMENT + '\n' +
                                appender.toString() + "-->" + selectedHtmlContent;
                    } catch (SerializationException e) {
                        LOGGER.warn("Failed to write favourite data.", e);
                    }
                }
            }

            // The plain text never includes the favourite fragment.
            data.put(ClipboardFormat.TEXT, selectedTextContent);
            data.put(ClipboardFormat.HTML, selectedHtmlContent);

            return data;

        } catch (DOMVisitorException e) {
            // A visitor failure discards the whole result, including the favourite part, which has
            // not run yet.
            LOGGER.warn(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Get the text selection.
     * @return selection
     */
    protected TextSelection getTextSelection() {
        return mSelection;
    }

    /**
     * Get the document.
     * @return document
     */
    protected Document getDocument() {
        return mDocument;
    }

    /**
     * Get the resolved Image.
     * @return image or <code>null</code> if none available
     */
    public AbstractImage getImage() {
        // A set data URI means a copy is returned, so the held image stays unchanged.
        if (needCopyImage()) {
            return mImage.getStaticUriCopy();
        } else {
            return mImage;
        }
    }

    /**
     * Resolve the root Element from selection.
     * @param selection internal selection
     * @return root
     */
    protected Element resolveRoot(TextSelection selection) {
        // A null selection gives null. A table selection gives the table around the first selected
        // cell. Otherwise the closest common parent of start and end is used. The start position
        // must resolve to a Span, or the cast fails.
        Element root = null;
        if (selection != null) {
            // check for table selection
            if (selection.isTableSelection(getDocument())) {
                // get the table
                root = ElementFinder.getParentElement(selection.getSelectedCells(getDocument()).get(0), Table.class);
            } else {
                // get the start span
                Span start = (Span) selection.getStartPosition().resolve(getDocument());
                // compute closest common parent
                TreePosition common = TreePosition.getClosestCommonParent(
                        selection.getStartPosition(), selection.getEndPosition());
                root = common.resolve(getDocument());
                // check for span
                if (root instanceof Span) {
                    // A span is never returned; its enclosing paragraph is used instead.
                    root = ElementFinder.getParentElement(root, Par.class);
                }
                // we have to check whether list items will be moved
                if (root instanceof ContainerElement ||
                        start.isOnParStart(selection.getStartPosition().getOffset())) {
                    // Runs only for a container root or a selection starting at a paragraph start.
                    // Each numbered paragraph can widen the root again, and later checks use the
                    // widened root.
                    List<Par> numberingPars = ElementFinder.getNumberingPars(root);
                    for (Par par : numberingPars) {
                        // widen the root to the parent of the numbering if that parent encloses the root
                        Numbering numbering = ElementFinder.getNumberingFor(par.getParent(), par.getNumberingRef().
                                getNumberingId());
                        if (numbering != null) {
                            TreePosition pos = new TreePosition(numbering.getParent());
                            // The root is only widened upward, to a numbering parent that is an
                            // ancestor of the current root.
                            if (pos.isInParentTreeOf(new TreePosition(root))) {
                                root = numbering.getParent();
                            }
                        }
                    }
                }
            }
        }
        return root;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void resolveNumbering(Map propertyMap) {
        // Afterwards "data-num" holds a Numbering or null, never the input string. A collector is
        // pushed so errors reported through the context are gathered here.
        String numberingInput = (String) propertyMap.get("data-num");
        if (!Utils.isEmpty(numberingInput)) {
            // at this input the copied element is a numbering
            ContextExceptionCollector collector = new ContextExceptionCollector();
            ContextRegistry.getInstance().push(ContextExceptionHandler.class, collector);
            try {
                Numbering numbering = readInput(numberingInput, Numbering.class);
                propertyMap.put("data-num", numbering);
            } catch (SerializationException e) {
                // Input that cannot be read as a Numbering falls back to building one from
                // "data-num-levels".
                resolveNumberingLevels(propertyMap);
            } finally {
                // Errors that were only reported, not thrown, also trigger the fallback. If the
                // fallback reports errors as well, the numbering is dropped.
                if (collector.hasExceptions()) {
                    collector.clearExceptions();
                    resolveNumberingLevels(propertyMap);
                    if (collector.hasExceptions()) {
                        propertyMap.put("data-num", null);
                    }
                }
                // Popped in finally so the pushed handler never outlives this call.
                ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
            }
        } else {
            // Missing or empty input still leaves an explicit null under "data-num".
            propertyMap.put("data-num", null);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void resolveNumberingLevels(Map propertyMap) {
        // Without levels no numbering can be built. An empty string is not null and still goes to
        // readInput.
        String levelsInput = (String) propertyMap.get("data-num-levels");
        if (levelsInput == null) {
            propertyMap.put("data-num", null);
        } else {
            try {
                Levels levels = readInput(levelsInput, Levels.class);
                // The style is given the numbering that is still being built as its element, so
                // style and numbering refer to each other.
                Numbering.Builder nBuilder = Numbering.builder(null).setId((String) propertyMap.get("data-num-id"));
                propertyMap.put("data-num",
                        nBuilder.setStyle(NumberingStyle.builder().setElement(nBuilder.getBuiltInstance()).
                                setLevels(levels).build()).build());
            } catch (SerializationException e) {
                propertyMap.put("data-num", null);
            }
        }
    }

    /**
     * Read the given input into a new instance of the given type.
     * @param input valid input
     * @param clazz instance class
     * @param <T> instance type
     * @return new instance
     * @throws SerializationException in case of errors
     */
    protected abstract <T> T readInput(String input, Class<T> clazz) throws SerializationException;

    /**
     * Whether the URI of {@link #mImage}, if set, is not static and needs to be replaced by data URI.
     * @return <code>true</code> if yes, else <code>false</code>
     */
    private boolean needCopyImage() {
        // Only an image whose data URI is set needs a static copy.
        return mImage != null && DataUri.hasUriSet(mImage.getDataUri());
    }

    /**
     * Save reference to used actions so that we can disable, or enable them
     * from within this class.
     * @param cut The cut action.
     * @param copy The copy action.
     * @param paste The paste action.
     * @param font the font action
     */
    public void setActions(Action cut, Action copy, Action paste, Action font) {
        mCutAction = cut;
        mCopyAction = copy;
        mPasteAction = paste;
        // The resolver keeps the font action; this class keeps only cut, copy and paste.
        mResolver.setFontAction(font);
        // Disable copy/cut as long no text is selected.
        setActionEnabled(mCopyAction, false);
        setActionEnabled(mCutAction, false);
    }

    /**
     * Set the fonts.
     * @param fontSets font set
     */
    public void setFonts(FontSet fontSets) {
        mResolver.setFonts(fontSets);
    }

    /**
     * Set text selection.
     * @param selection text selection
     * @param document related document
     */
    @Override
    public void textSelected(TextSelection selection, Document document) {
        this.mSelection = selection;
        this.mDocument = document;
        // A text selection drops any selected image, so getImage returns null for it.
        this.mImage = null;
        // Enable actions
        setActionEnabled(mCopyAction, true);
        setActionEnabled(mCutAction, true);
    }

    /**
     * Enable or disable action.
     * @param action action
     * @param flag whether to enable
     */
    protected void setActionEnabled(Action action, boolean flag) {
        if (action != null) {
            action.setEnabled(flag);
        }
    }

    /**
     * Reset text selection.
     */
    @Override
    public void textSelectionRemoved() {
        this.mSelection = null;
        this.mDocument = null;
        this.mImage = null;
        // Disable actions
        setActionEnabled(mCutAction, false);
        setActionEnabled(mCopyAction, false);
    }

    /**
     * Set selected image.
     * @param image related image
     */
    @Override
    public void imageSelected(AbstractImage image) {
        // The previous text selection and document are kept, so canCopy is also true for them.
        this.mImage = image;
        // Enable actions
        setActionEnabled(mCopyAction, true);
        setActionEnabled(mCutAction, true);
    }

    /**
     * Reset image.
     */
    @Override
    public void imageSelectionRemoved() {
        this.mSelection = null;
        this.mDocument = null;
        this.mImage = null;
        // Disable actions
        setActionEnabled(mCopyAction, false);
        setActionEnabled(mCutAction, false);
    }

    /**
     *
     * <h3>Format.</h3>
     * <p>
     * Clipboard format.
     * </p>
     *
     */
    public enum ClipboardFormat {
        /**
         * Tonic DOM fragment.
         */
        TONIC_DOM,
        /**
         * HTML fragment.
         */
        HTML,
        /**
         * Plain text.
         */
        TEXT
    }

    /**
     * Whether something for copying is available.
     * @return yes/no
     */
    public boolean canCopy() {
        // A favourites manager alone does not count here, even though getSelectedContent can use
        // it.
        return mSelection != null || mImage != null;
    }

    /**
     * Whether something for pasting is available.
     * @return yes/no
     */
    public abstract boolean canPaste();

    /**
     * Paste action parameter.
     */
    public static final class PasteActionParameter {

        /**
         * The map is stored as given, so later changes to it show here. The image URI and
         * attachment parameter stay null until set.
         */
        private final Map<ClipboardFormat, Object> mData;
        private String mImageUri;
        private InsertAttachmentParameter mAttachmentParameter;

        /**
         * Create new instance with clipboard data.
         * @param data clipboard data
         */
        public PasteActionParameter(Map<ClipboardFormat, Object> data) {
            this.mData = data;
        }

        /**
         * Get the clipboard data to paste.
         * @return data map
         */
        public Map<ClipboardFormat, Object> getData() {
            return mData;
        }

        public void setImageUri(String imageUri) {
            mImageUri = imageUri;
        }

        public String getImageUri() {
            return mImageUri;
        }

        public void setAttachmentParameter(InsertAttachmentParameter attachmentParameter) {
            mAttachmentParameter = attachmentParameter;
        }

        public InsertAttachmentParameter getAttachmentParameter() {
            return mAttachmentParameter;
        }
    }

    /**
     * Without settings the HTML format always yields HTML.
     */
    public void setSettings(Settings settings) {
        mSettings = settings;
    }

    /**
     * With a manager set, getSelectedContent returns a map even when there is no text selection.
     */
    public void setFavouritesManager(FavouritesManager favouritesManager) {
        mFavouritesManager = favouritesManager;
    }
}
