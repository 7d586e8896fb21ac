package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.ScriptDataProviderFunction;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DocumentContentBuilder {
    private MTextDocumentReaderConfiguration mConfiguration;
    private AbstractDocumentBuilderState mState;
    private boolean mProcessingTableHeaderFooter = false;
    private HeaderContentProvider mHeaderContentProvider;
    private ProtectedForeachHandler mProtectedForeachHandler;
    private boolean mProtectForeach;
    private IResourceProvider mProvider;
    private ConditionInfoProvider mConditionInfoProvider;
    private int mLastPageBreakPosition;

    public class CommandHandler extends AbstractMTextDocumentSyntaxHandler implements MTextDocumentSyntaxHandler {

        /**
         * The static property value is the default, and a value from the editor value data
         * provider replaces it only when getProviderValue returns non-null. Because modifiedOnly
         * is true for any non-empty static value, a filled-in property is overridden only by a
         * data model instance whose value was modified. A missing or empty one takes any instance
         * value.
         */
        private String getFormFieldValue(FormComponent component, FormFieldProperty property, Map<FormFieldProperty, Object> properties, Document document, DataProviderManager dpm, int currentPosition, AbstractDocumentPart parent) {
            String expression = (String) properties.get(property);
            if (expression != null)
                expression = resolveSpecialChars(expression, DocumentContentBuilder.this.getConfiguration().getLocalEncoding());

            String editorValueProperty = resolveEditorValueProperty(properties);
            String providerValue = null;
            if (editorValueProperty != null) {
                DataProviderManager.ParseResult provider = dpm.parse(currentPosition, editorValueProperty, document.getCommands(), parent);
                providerValue = getProviderValue(provider, expression != null && expression.length() > 0, currentPosition, false);
                if (providerValue != null) {
                    expression = providerValue;
                    component.setUseEditorValue(true);
                }
            }

            return expression;
        }

        protected String resolveEditorValueProperty(Map<FormFieldProperty, Object> properties) {
            String value = (String) properties.get(FormFieldProperty.EDITORVALUE);
            // Only values that start with "$" and contain a further '$' or '*' after the first
            // character get variables resolved. The leading "$" is stripped before resolving and
            // put back afterwards, so "$a.$i$.b" resolves "a.$i$.b".
            if (value != null && value.startsWith("$") && (value.indexOf('$', 1) > -1 || value.indexOf('*', 1) > -1)) {
                value = "$" + mState.resolveVariables(MTextCommand.FORMFIELD, value.substring(1));
            }
            return value;
        }

        private Boolean getFormFieldBooleanValue(FormFieldProperty property, Map<FormFieldProperty, Object> properties, Document document, DataProviderManager dpm, int currentPosition, AbstractDocumentPart parent) {
            Boolean expression = (Boolean) properties.get(property);

            String editorValueProperty = resolveEditorValueProperty(properties);
            String providerValue = null;
            if (editorValueProperty != null) {
                DataProviderManager.ParseResult provider = dpm.parse(currentPosition, editorValueProperty, document.getCommands(), parent);
                // Any Boolean present counts as a set value, including false, so only a modified
                // instance can override it.
                providerValue = getProviderValue(provider, expression != null, currentPosition, true);
                if (providerValue != null) {
                    // Boolean.valueOf yields true only for "true" in any letter case; every other
                    // provider text becomes false.
                    expression = Boolean.valueOf(providerValue);
                }
            }

            return expression;
        }

        /**
         * Returns null when there is no provider, when it is not a DataModelNodeInstance, or when
         * modifiedOnly is set and the instance is unmodified. A null result tells callers to keep
         * their own value.
         */
        private String getProviderValue(DataProviderManager.ParseResult provider, boolean modifiedOnly, int documentPosition, boolean asBoolean) {
            String text = null;
            if (provider != null) {
                DataProvider dataProvider = provider.getProvider();
                boolean isDataModelNodeInstance = dataProvider instanceof DataModelNodeInstance;
                if (isDataModelNodeInstance) {
                    DataModelNodeInstance instance = (DataModelNodeInstance) dataProvider;
                    if (!modifiedOnly || instance.getValueModified()) {
                        // Boolean nodes hand back the raw value unformatted, so a locale-specific
                        // rendering cannot reach Boolean.valueOf.
                        if (asBoolean && DataModelNode.DataModelNodeDataType.BOOLEAN.equals(instance.getNode().getDataType())) {
                            return instance.getValue();
                        }
                        Document document = mState.getDocument();
                        int defaultEscapeOptions = document.getDefaultEscapeOptions();
                        DataProviderManager dpm = document.getDataProviderManager();
                        Locale currentLocale = mState.getCurrentLocale();
                        // Falls back to the document locale when no locale is active at the
                        // current position.
                        if (currentLocale == null)
                            currentLocale = document.getLocale();

                        text = instance.getFormattedValue(currentLocale, true, defaultEscapeOptions, mProvider, dpm);
                        // For a script function the function's own formatted value replaces the
                        // instance formatting computed just above.
                        if ((provider.getProvider() instanceof ScriptDataProviderFunction)) {
                            text = ((ScriptDataProviderFunction) provider.getProvider()).getFormatedValue(getLocale(), mConfiguration, documentPosition);
                        }
                    }
                }
            }
            return text;
        }

        public TableStyles getCurrentTableStyles() {
            return mState.getTableState().getCurrentTableStyles();
        }

        public void setCurrentTableStyles(TableStyles currentTableStyles) {
            mState.getTableState().setCurrentTableStyles(currentTableStyles);
        }

        @Override
        public void handleNoteEnd() {
            // The note's source lines are scanned while the note is still current, because
            // endNoteDefinition closes it. Numeric variable names are rejected in this scan
            // (true), unlike in the nested model scans.
            if (mState.isInsideNoteDefinition()) {
                // determine all variables and dataproviders

                Set<String> checkedModels = new HashSet<String>();
                try {
                    String noteSourceLines = mState.getCurrentNote().getSourceLines();
                    checkHeaderContentVariables(checkedModels, new DocumentContent(".NOTE", new StringReader(noteSourceLines)), true);
                } catch (IOException ioe) {
                }

                mState.endNoteDefinition();
            } else {
                throw new InvalidCommandNestingException(MTextCommand.NOTE, MTextCommand.NOTE.getValue(), "Command to close a note defition found but there is no note definition open.", Localizator.getMessage("INVALID_NOTE_NESTING"));
            }
        }

        @Override
        public void handleNoteStart(NoteType type, String number, String id) {
            // The note takes the current paragraph and the in-model flag at the moment its start
            // command is read.
            Note note = new Note(type, number, id, mState.getCurrentParagraph(), mState.isInModel());
            if (mState.isInsideNoteDefinition()) {
                throw new InvalidCommandNestingException(MTextCommand.NOTE, MTextCommand.NOTE.getValue(), "Command to start note definition found but it was already started.", Localizator.getMessage("INVALID_NOTE_ALREADY_STARTED"));
            } else {
                mState.startNoteDefinition(note);
            }
        }

    }

    /**
     * Records where a mark started, how many elements had been added and which paragraph was
     * started automatically for it. Only the start position and the fixed-end flag can change
     * after construction.
     */
    private static class MarkInfo {
        private int mStartMarkPosition;
        private final int mElementsAdded;
        private final Paragraph mAutoStartedParagraph;
        private boolean mFixedModelEndMarkPosition = false;

        public MarkInfo(int startMarkPosition, int elementsAdded, Paragraph autoStartedParagraph) {
            mStartMarkPosition = startMarkPosition;
            mElementsAdded = elementsAdded;
            mAutoStartedParagraph = autoStartedParagraph;
        }

        int getStartMarkPosition() {
            return mStartMarkPosition;
        }

        void setStartMarkPosition(int startMarkPosition) {
            mStartMarkPosition = startMarkPosition;
        }

        int getElementsAdded() {
            return mElementsAdded;
        }

        Paragraph getAutoStartedParagraph() {
            return mAutoStartedParagraph;
        }

        /**
         * Gets the value whether the position of the model end mark is already fixed (true) or not (false).
         */
        public boolean isFixedModelEndMarkPosition() {
            return mFixedModelEndMarkPosition;
        }

        /**
         * Fixates the position of the model end mark.
         */
        public void setFixedModelEndMarkPosition(boolean fixModelEndMarkPosition) {
            mFixedModelEndMarkPosition = fixModelEndMarkPosition;
        }
    }

    /**
     * Tracks the current font for bullets separately, so font switches and style changes here
     * never alter the builder's current font. Defined fonts are still looked up in the builder
     * state.
     */
    private static class BulletFontParserState extends AbstractFontParserState {
        private FontData mCurrentFont;
        private final FontParserState mBuilderState;

        BulletFontParserState(FontData mCurrentFont, FontParserState mBuilderState) {
            this.mCurrentFont = mCurrentFont;
            this.mBuilderState = mBuilderState;
        }

        @Override
        public char[] bytesToChars(byte[] value) throws UnsupportedEncodingException {
            return new char[0];
        }

        @Override
        public FontData getCurrentFont() {
            return mCurrentFont;
        }

        @Override
        public void setCurrentFont(int fontNr, FontData definedFont) {
            // Only the passed font is kept; fontNr is not stored.
            mCurrentFont = definedFont;
        }

        @Override
        public FontData getDefinedFont(int fontNr) {
            return mBuilderState.getDefinedFont(fontNr);
        }

        @Override
        public void modifyCurrentFont(int addStyle, int removeStyle) {
            mCurrentFont = mCurrentFont.getModifiedStyle(addStyle, removeStyle);
        }
    }

    boolean isInsideTableHeader() {
        return getTableHeaderFooterStack().isInsideTableHeader();
    }

    boolean isInsideTableFooter() {
        return getTableHeaderFooterStack().isInsideTableFooter();
    }

    public <T extends AbstractPageHeader> void checkHeaderVariables(List<T> headers) {
        if (headers != null) {
            for (T header : headers) {
                // Headers marked as none have no content to scan.
                if (header.isNone())
                    continue;

                // A fresh set per header means a model used by several headers is scanned again
                // for each of them.
                Set<String> checkedModels = new HashSet<String>();
                DocumentContent content = mHeaderContentProvider.getHeaderContent(header);
                checkHeaderContentVariables(checkedModels, content, false);
            }
        }
    }

    private void checkHeaderContentVariables(Set<String> checkedModels, DocumentContent content, boolean throwExceptionWhenNunericVariable) {
        // The resource name is recorded before reading, so a model that refers back to itself,
        // directly or through others, is read only once.
        checkedModels.add(content.getResourceName());
        try {
            String line;
            while ((line = content.readLine()) != null) {
                mState.addHeaderVariables(EditSet.resolveVariableNames(line, throwExceptionWhenNunericVariable));
                mState.addHeaderDataProviders(EditSet.resolveRootDataProviderNames(line));
                DocumentContent innerModelContent = mHeaderContentProvider.getModelContent(line);
                if (innerModelContent != null && !checkedModels.contains(innerModelContent.getResourceName())) {
                    // Nested models are always scanned with the numeric variable check off.
                    checkHeaderContentVariables(checkedModels, innerModelContent, false);
                }
            }
        } catch (IOException e) {
            // Read failures surface as a kernel failure formatting error carrying the original
            // exception.
            throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE, e.getMessage(), e.getLocalizedMessage(), e);
        }
    }

    void setHeaderContentProvider(HeaderContentProvider headerContentProvider) {
        this.mHeaderContentProvider = headerContentProvider;
    }

    public void setConditionInfoProvider(ConditionInfoProvider conditionInfoProvider) {
        this.mConditionInfoProvider = conditionInfoProvider;
    }

    public ConditionInfoProvider getConditionInfoProvider() {
        return mConditionInfoProvider;
    }

    public boolean isProtectForeach() {
        return mProtectForeach;
    }

    protected String resolveResourceBundleString(String label) {
        return mState.resolveResourceBundleString(label);
    }

    enum TableBuildingState {
        /**
         * Each state pairs the part currently being built with the class of the children it
         * accepts. A table holds rows, a row holds cells, and a cell or the plain section holds
         * any part.
         */
        NONE(DocumentSection.class, AbstractDocumentPart.class), TABLE(Table.class, TableRow.class), ROW(TableRow.class, TableCell.class), CELL(TableCell.class, AbstractDocumentPart.class);
        private final Class<? extends AbstractDocumentSection> mTablePartClass;
        private final Class<? extends AbstractDocumentPart> mChildPartClass;

        TableBuildingState(Class<? extends AbstractDocumentSection> tablePartClass, Class<? extends AbstractDocumentPart> childPartClass) {
            mTablePartClass = tablePartClass;
            mChildPartClass = childPartClass;
        }

        public Class<? extends AbstractDocumentSection> getTablePartClass() {
            return mTablePartClass;
        }

        public Class<? extends AbstractDocumentPart> getChildPartClass() {
            return mChildPartClass;
        }
    }

    interface HeaderContentProvider {
        DocumentContent getHeaderContent(AbstractPageHeader header) throws MTextFormatException;

        /**
         * Returns null when the line refers to no model, which ends the recursion for that line.
         */
        DocumentContent getModelContent(String modelRef);

        void checkTableHeaderCreated(Table table);

        void checkTableFooterCreated(Table table);

        void processHeaderContent(DocumentContent headerContent) throws IOException;
    }

    public TableBuildingState getInsideTable() {
        return mState.getTableState().getInsideTable();
    }

    public void setInsideTable(DocumentContentBuilder.TableBuildingState insideTable) {
        mState.getTableState().setInsideTable(insideTable);
    }

    public void setProcessingTableHeaderFooter(boolean processingTableHeaderFooter) {
        mProcessingTableHeaderFooter = processingTableHeaderFooter;
    }

    public boolean isProcessingTableHeaderFooter() {
        return mProcessingTableHeaderFooter;
    }

    public void checkLastInvisibleParagraph() {
        mState.checkLastInvisibleParagraph();
    }

    public boolean isInsideNoteDefinition() {
        return mState.isInsideNoteDefinition();
    }

    void setLastPageBreakPosition(int lastPageBreakPosition) {
        this.mLastPageBreakPosition = lastPageBreakPosition;
    }

    void setProtectedForeachHandler(ProtectedForeachHandler protectedForeachHandler) {
        this.mProtectedForeachHandler = protectedForeachHandler;
    }

    public TableHeaderFooterStack getTableHeaderFooterStack() {
        return mState.getTableHeaderFooterStack();
    }

    interface ProtectedForeachHandler {
        CommandInline getForeachContent();
    }
}
