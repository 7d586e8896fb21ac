package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.debug.Debug;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Stack;

public class DocumentContentBuilder {

    /**
     * Each state pairs the section class that encloses the current position with the child class
     * it is expected to hold.
     */
    enum TableBuildingState {
        NONE(DocumentSection.class, AbstractDocumentPart.class),
        TABLE(Table.class, TableRow.class),
        ROW(TableRow.class, TableCell.class),
        CELL(TableCell.class, AbstractDocumentPart.class);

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

    private AbstractDocumentBuilderState mState;

    /**
     * true if the current input line ends with a blank
     */
    private boolean mLineEndsWithBlank = false;

    private int mStartModelDepth;

    private final Stack<MarkInfo> mMarkInfos;

    /**
     * Parses a #MT-BULLET model line and sets the resulting bullet properties on the current paragraph.
     */
    private void parseBullet(String line) throws MTextFormatException {
        int position = 0;
        HashMap props = new HashMap();

        try {
            // parameters after the model name: type, level, first value, prefix, suffix, align, empty lines before
            props.put("BULLET_FONT", mState.getCurrentFont()); // ( default )

            StringBuffer param = new StringBuffer();
            // The first call consumes the model name itself and the second reads the type
            // parameter.
            position = nextModelParameter(line, position, param);
            position = nextModelParameter(line, position, param);

            BulletType bulletType = BulletType.BULLET;
            String s = param.toString(); // type
            if (s.length() > 0) {
                switch (s.charAt(0)) {
                    case 'N':
                        bulletType = BulletType.NUMBER;
                        break;
                    case 'L':
                        bulletType = BulletType.LETTER;
                        break;
                    case 'R':
                        bulletType = BulletType.ROMAN;
                        break;
                    case 'S':
                        bulletType = BulletType.ROMAN_LOWCASE;
                        break;
                    case 'B':
                        bulletType = BulletType.BULLET;
                        break;
                    case 'M':
                        bulletType = BulletType.MULTILEVEL;
                        break;
                    default:
                        break;
                }
            }
            props.put("BULLET_TYPE", bulletType);

            position = nextModelParameter(line, position, param);

            String bullet_level = param.toString(); // bullet level
            if (bullet_level.length() > 0) {
                props.put("BULLET_LEVEL", Integer.valueOf(bullet_level));
            }

            position = nextModelParameter(line, position, param);
            String value = param.toString(); // first level bullet
            // parseBulletCharacter appends to param, so the buffer must be empty before the call.
            param.setLength(0);
            parseBulletCharacter(value, param);
            value = param.toString();

            // fetch numeric value
            if (value.length() > 0) {
                switch (bulletType.getIdent()) {
                    case 3:
                        char c = value.charAt(0);
                        // Worked value: 'a' gives 1 and 'c' gives 3. Characters below 'a', such as
                        // uppercase letters, give zero or negative numbers.
                        props.put("BULLET_NUMBER_VALUE", Integer.valueOf((int) c - (int) 'a' + 1));
                        break;
                    case 2:
                    case 4:
                    case 5:
                        // A non-numeric value raises NumberFormatException, which the catch below
                        // does not handle. The same applies to the level parameter.
                        props.put("BULLET_NUMBER_VALUE", Integer.valueOf(value));
                        break;
                    case 1:
                        props.put("BULLET_CHAR", value.charAt(0));
                        break;
                    default:
                        break;
                }

            }

            position = nextModelParameter(line, position, param);
            String prefix = param.toString(); // bullet prefix
            if (prefix.length() > 0)
                parseBulletPrefix(props, prefix);

            position = nextModelParameter(line, position, param);
            String suffix = param.toString(); // bullet suffix
            if (suffix.length() > 0) {
                parseBulletSuffix(props, suffix);
            }
            position = nextModelParameter(line, position, param);
            String align = param.toString(); // bullet align
            if (align.length() > 0) {
                parseCommand(align);
            }

            parseBulletLinesBefore(line, param, position, props);

        } catch (NoSuchElementException e) { // ignore
        }

        // This property is set on every path, including when parsing stopped early.
        props.put("FIRST_LEVEL_BULLET_DOT", Boolean.TRUE);
        mState.setCurrentParagraphProperties(props);
    }

    private int parseBulletLinesBefore(String line, StringBuffer param, int position, HashMap props) {
        position = nextModelParameter(line, position, param);
        if (param.length() > 0) { // lines before
            try {
                int bulletdy = Integer.parseInt(param.toString());
                int current = mState.getCurrentParagraph().getSpaceBefore();
                // The converted space is added to the paragraph's existing space before and does
                // not replace it. A non-numeric parameter is only logged and leaves props
                // unchanged.
                props.put("SPACE_BEFORE", current + Constants.mtextToTwipsY(bulletdy, getLineSpacing()));
            } catch (NumberFormatException e) {
                Debug.message("Error in empty lines parameter: " + line, 2);
            }
        }
        return position;
    }

    private void parseBulletPrefix(HashMap props, String prefix) {

        int len = prefix.length();
        int i = 0;
        StringBuffer text = new StringBuffer();
        int[] parseResult = null;
        while (i < len) {
            char c = prefix.charAt(i);
            if (c == '<') {
                if (parseResult == null) {
                    // The result array is allocated once, and only when the text contains a '<'.
                    parseResult = new int[1];
                }
                // The font is captured before the tag is parsed so that the finally block can
                // restore it. A tag inside the prefix then changes only BULLET_FONT and not the
                // font of the following paragraph text. The restore also runs when
                // parseFontAttribute throws.
                FontData currentFontData = mState.getCurrentFont();
                int next;
                try {
                    next = DocumentContentBuilder.parseFontAttribute(mState, prefix, i, text, null, null, parseResult);
                    props.put("BULLET_FONT", mState.getCurrentFont()); // (first char font)
                } finally { // adjust font attributes, that dont belong to model.
                    int oldStyle = currentFontData.getStyle();
                    int newStyle = mState.getCurrentFont().getStyle();
                    // A reset to default that was pending before the '<' restores defined font 0
                    // rather than the captured font, when font 0 exists.
                    if (mState.isWordEndResetFont()) { // if the reset to default was before the <.
                        if (mState.getDefinedFont(0) != null) {
                            currentFontData = mState.getDefinedFont(0);
                        }
                    }
                    mState.setWordEndResetFont(false);
                    mState.setCurrentFont(mState.getCurrentFontNr(), currentFontData);
                    if (oldStyle != newStyle) {
                        // Bits set in both styles are masked out, so only the differing bits are
                        // passed on. Example: old 0b011, new 0b110 gives combined ~0b010, new &
                        // combined 0b100 and old & combined 0b001.
                        int combined = ~(oldStyle & newStyle);
                        mState.modifyCurrentFont(newStyle & combined, oldStyle & combined);
                    }
                    mState.setWordEndClearAttr(0);
                    mState.setLetterEndClearAttr(0);
                }
                // next equal to i means no attribute was recognised at i, so the '<' is kept as
                // literal text.
                if (next != i) {
                    i = next;
                    continue;
                }
                text.append('<');
            } else {
                text.append(c);
            }
            ++i;
        }
        if (text.length() > 0) {
            props.put("BULLET_PREFIX", text.toString());
            text.setLength(0);
        }
        // Word-level font attributes left open by the prefix are closed here.
        mState.closeWordFontAttributes(null);
    }

    /**
     * Unlike the prefix, font changes made by tags in the suffix are not restored. They remain in
     * mState.
     */
    private void parseBulletSuffix(HashMap props, String sufix) {
        int len = sufix.length();
        int i = 0;
        StringBuffer text = new StringBuffer();
        int[] parseResult = null;
        while (i < len) {
            char c = sufix.charAt(i);
            if (c == '<') {
                if (parseResult == null) {
                    parseResult = new int[1];
                }
                int next = DocumentContentBuilder.parseFontAttribute(mState, sufix, i, text, null, null, parseResult);
                if (next != i) {
                    i = next;
                    continue;
                }
                text.append('<');
            } else {
                text.append(c);
            }
            ++i;
        }
        if (text.length() > 0) {
            props.put("BULLET_POSTFIX", text.toString());
            text.setLength(0);
        }
        mState.closeWordFontAttributes(null);
    }

    /**
     * Parses the text of a bullet character, resolving font attribute tags.
     *
     * @param sufix  the bullet character text
     * @param result receives the parsed characters
     * @see #parseBulletPrefix(java.util.HashMap,String)
     * @see #parseBulletSuffix(java.util.HashMap,String)
     */

    private void parseBulletCharacter(String sufix, StringBuffer result) {
        // result is appended to and never cleared here; the caller must empty it.
        int len = sufix.length();
        int i = 0;
        int[] parseResult = null;
        // The wrapper sends special characters into result instead of the document, while font
        // lookups still go to mState.
        FontParserState state = createFontParserState(result);
        while (i < len) {
            char c = sufix.charAt(i);
            if (c == '<') {
                if (parseResult == null) {
                    parseResult = new int[1];
                }
                int next = DocumentContentBuilder.parseFontAttribute(state, sufix, i, result, null, null, parseResult);
                if (next != i) {
                    i = next;
                    continue;
                }
                result.append('<');
            } else {
                result.append(c);
            }
            ++i;
        }
    }

    /**
     * Create a wrapper state for use when parsing font changes or special characters in bullet characters
     *
     * @param result the resulting string to modify
     * @return a wrapper state
     */

    public AbstractFontParserState createFontParserState(final StringBuffer result) {
        return new AbstractFontParserState() {

            @Override
            public char[] bytesToChars(byte[] value) throws UnsupportedEncodingException {
                return DocumentContentBuilder.this.mState.bytesToChars(value);
            }

            @Override
            public FontData getCurrentFont() {
                return DocumentContentBuilder.this.mState.getCurrentFont();
            }

            @Override
            public FontData getDefinedFont(int fontNr) {
                return DocumentContentBuilder.this.mState.getDefinedFont(fontNr);
            }

            @Override
            public void insertSpecialChar(char c) {
                // Special characters are appended to the caller's buffer and not inserted into the
                // document.
                result.append(c);
            }

            @Override
            public void insertNoCaseCorrection() {
                DocumentContentBuilder.this.mState.insertNoCaseCorrection();
            }
        };
    }

    /**
     * Check if the passed in line is a model line for the given model name
     *
     * @param line      the model line text from MText
     * @param modelName the model name
     * @return true if the line equals the model name or the model name is followed by the character ;
     */
    boolean isModelLine(String line, String modelName) {
        if (line.startsWith(modelName)) {
            if (line.equals(modelName)) { // line just contains model name
                return true;
            } else if (line.length() > modelName.length() && line.charAt(modelName.length()) == ';') { // Param follows
                return true;
            }
        }
        return false;
    }

    private boolean needResolveModel() {
        Boolean resolveModelsMode = mState.getResolveModels();
        // Resolving is off when no mode is set or when outside XON.
        if (resolveModelsMode == null || !mState.isInsideXON())
            return false; // if resolve models is disabled

        // Depth 1 resolves regardless of whether the mode is TRUE or FALSE. Deeper models resolve
        // only when the mode is TRUE and the current allowResolve flag is set.
        if (mStartModelDepth == 1)
            return true; // the outermost model is always resolved

        if (Boolean.TRUE.equals(resolveModelsMode)) {
            return mState.isAllowResolve();
        }
        return false;
    }

    boolean needCheckNgt() {
        return mState.needCheckNgt();
    }


    boolean isSpecialModel(String line) {
        if (isModelLine(line, "#MT-BULLET") || isModelLine(line, "#MT-BULLET-GRF") || isSignature(line)) {
            return true;
        }
        return false;
    }

    /**
     * @return true if the line was handled
     */
    boolean handleSpecialModels(String line) {
        boolean bulletLine;
        // bulletLine is false in the else path only when the GRF model matched. The plain bullet
        // test cannot also match a GRF line because of the ';' rule in isModelLine.
        if ((bulletLine = isModelLine(line, "#MT-BULLET")) || isModelLine(line, "#MT-BULLET-GRF")) {
            checkInParagraph();
            if (bulletLine) {
                parseBullet(line);
            } else {
                parseGraphicsBullet(line);
            }
            return true;
        } else if (isSignature(line)) {
            // Signature might be used to initialize document properties including TAB stops etc.
            parseSignature(line);
        }
        return false;
    }


    boolean isSignature(String line) {
        return isModelLine(line, "#SGN");
    }

    /**
     * @param originalLine          the line as inserted in the resource
     * @param implicitModel         model was inserted automatically, independent of text in MText resource
     * @throws MTextFormatException
     */

    void startModel(DocumentName modelName, String resolvedModelName, String originalLine, boolean implicitModel, ElementPosition requiredPosition, boolean allowResolve) throws MTextFormatException {
        checkInParagraph();
        mState.setFirstModelParagraph(true);
        // The depth and the allowResolve flag must be pushed before needResolveModel runs, because
        // it reads both.
        ++mStartModelDepth;
        mState.pushAllowResolve(allowResolve);
        boolean needResolveModel = needResolveModel() && allowResolve;
        mState.setResolvingModel(needResolveModel);
        mState.pushModelResourceName(modelName);
        // Nested models and models inside a header or footer only change the level counter. No
        // marks are written and no MarkInfo is pushed.
        if (mState.isInModel() || mState.isInsideHeaderFooter()) { // if already inside model just count them     - or if inside header/footer
            mState.changeModelLevel(true);
        } else if (needResolveModel) {
            mState.changeReadModelLevel(true);
        } else {
            mState.setInModel(true);
            mState.setInProtectedSection(true);
            boolean needFixParagraphStart = false;
            Paragraph par = null;
            if (mState.isNextTextInNewParagraph()) {
                par = autoStartParagraph(mState.getNextTextAlign(), true, mState.getNextTextKeepMargins());
                par.setModelAligned(true);
                mState.setInModel(true);
                needFixParagraphStart = par.getLength() == 2 && par.getChild(0).getCharacter() == '\uf023';
            }
            int modelStart = currentPosition();
            if (mState.getResolveModels() != null) { // resolve local variables in the line
                originalLine = mState.resolveLocalVariables(MTextCommand.UNKNOWN, originalLine, currentPosition(), mState.getCurrentParagraph(), false);
            }

            int added = mState.insertModel(currentPosition(), mState.getCurrentFont(), modelName, resolvedModelName, originalLine, requiredPosition);
            // A MarkInfo is pushed only when insertModel added elements. endModel pops one for
            // every model that reaches it with isInModel set.
            if (added > 0) {
                if (implicitModel) {
                    Element e = mState.getElementAt(modelStart);
                    if (e instanceof ModelStartMark) {
                        ((ModelStartMark) e).setImplicitlyInserted(implicitModel);
                    }
                }
                if (needFixParagraphStart && par != null) {
                    // Steps back over the start mark, moves the first letter behind it with a
                    // modified style, then repositions the cursor just past the start mark.
                    modelStart--; // remove the column of the Model start mark
                    mMarkInfos.push(new MarkInfo(modelStart, added, par));
                    LeafElement e = (LeafElement) par.remove(0);
                    LetterCache lc = par.getDocument().getLetterCache();
                    par.add(1, lc.getLetter('\uf023', e.getFont().getModifiedStyle(16, 0))); // hide this letter
                    mState.setCurrentPosition(modelStart);
                    mState.setInModel(true);
                    // skip the ModelStartMark
                    mState.incCurrentPosition();
                } else {
                    mMarkInfos.push(new MarkInfo(modelStart, added, par));
                }

                // A blank at the end of the input line marks the model as a line continuation.
                // endModel sets the same flag on the end mark.
                if (mLineEndsWithBlank) {
                    Element startElement = mState.getElementAt(modelStart);
                    if (startElement instanceof ModelStartMark) {
                        ((ModelStartMark) startElement).setLineContinuation(true);
                    }
                }
                mState.incCurrentPosition();
            }
            // The table state and the start offset of the enclosing table part are recorded so
            // that the end of the model can be matched to the same table part.
            mState.getTableState().setStartModelInsideTable(mState.getTableState().getInsideTable());
            if (mState.getTableState().getInsideTable() != TableBuildingState.NONE) {
                Class<? extends AbstractDocumentSection> tablePartClass = mState.getTableState().getInsideTable().getTablePartClass();
                AbstractDocumentSection tableSection = getTablePartAtPosition(currentPosition(), tablePartClass);
                mState.getTableState().setStartModelTablePartPosition(tableSection.getStartOffset());
            }
        }
    }

    /**
     * Moves a model end mark found inside a table into a new paragraph at the end of the given table part
     */
    private void fixModelEndTable(int currentPosition, TableBuildingState targetTablePart) {
        if (!mState.isInsideTable() || !mState.isInModel()) return;

        Element e = mState.getElementAt(currentPosition);
        if (!(e instanceof ModelEndMark)) {
            return;
        }
        ModelEndMark modelEnd = (ModelEndMark) e;
        modelEnd.updateOffset(modelEnd.getParent().getCachedOffsetState(), currentPosition - modelEnd.getParent().getStartOffset());

        AbstractDocumentPart part = mState.getPartAtPosition(currentPosition);
        part.delete(modelEnd.getDocumentOffset(), 1, null, false);

        AbstractDocumentSection tableSection = getTablePartAtPosition(currentPosition, targetTablePart.getTablePartClass());
        // add an empty paragraph at the end of the table part to hold the end mark
        final Paragraph paragraph = addParagraph(tableSection, tableSection.getChildCount());

        ModelEndMark newEndMark = modelEnd.reparent(paragraph, null);
        paragraph.add(0, newEndMark); // and add the end mark
        for (MarkInfo modelMarkInfo : mMarkInfos) {
            Element elem = mState.getElementAt(modelMarkInfo.getStartMarkPosition());
            if (elem instanceof ModelStartMark) {
                mState.updateModelMark((ModelStartMark) elem, (ModelStartMark) elem, newEndMark);
                modelMarkInfo.setFixedModelEndMarkPosition(true);
                break;
            }
        }
        mState.setCurrentPosition(newEndMark.getDocumentOffset());
    }

    void insertLocalVariableValue(VariableName variable, String value, boolean defaultLocalVariable) {
        mState.insertLocalVariableValue(variable, value, defaultLocalVariable);
    }

    void adjustLocalVariablesNumber(int documentOffset, int number) {
        // At least variables 1 to 20 always exist. For example, number 5 ensures 1..20 and number
        // 25 ensures 1..25. Variables that are already defined keep their values.
        if (number < 20) {
            number = 20;
        }
        for (int i = 1; i <= number; ++i) {
            VariableName varName = VariableName.newVariableName(i);
            String var = varName.getName();
            if (!mState.isLocalVariable(var)) {
                insertLocalVariableValue(VariableName.newVariableName(var, ""), "", true);
            }
        }
    }

    void endModel() {
        --mStartModelDepth;
        // The first-model-paragraph flag is cleared only when the outermost model ends.
        if (mStartModelDepth == 0) {
            mState.setFirstModelParagraph(false);
        }
        // The flag is popped before needResolveModel is recomputed, so resolving reflects the
        // enclosing model again.
        mState.popAllowResolve();
        mState.setResolvingModel(needResolveModel());
        mState.popModelResourceName();
        MTextModelType modelType = mState.getModelType();
        // For nested models, only the level counter is decremented.
        if (mState.getModelLevel() > 1) {
            mState.changeModelLevel(false);
        } else if (mState.isInModel()) { // finish model (if model was interpreted and marks were written)
            // Pops the MarkInfo pushed by startModel for this model.
            MarkInfo modelMarkInfo = mMarkInfos.pop();
            int startMarkPosition = modelMarkInfo.getStartMarkPosition();
            final Paragraph par = modelMarkInfo.getAutoStartedParagraph();
            if (par == null) {
                AbstractDocumentPart part = mState.getPartAtPosition(startMarkPosition);
                // startMarkPosition is adjusted by the paragraph's start fix, so that lines are
                // joined unless the marks stand on their own lines.
                if (part instanceof Paragraph) { // modelStart might be outside a paragraph
                    // join lines unless start/end marks are on an own line
                    startMarkPosition += ((Paragraph) part).verifyModelStartFix(startMarkPosition, null);
                }
            } else // this model was first in paragraph (maybe this paragraph was empty before )
            if (par.getChildCount() == 2) {
                HashMap fromModel = par.getPropertiesSetFromModel();
                if (fromModel != null) {
                    fromModel.remove("INDENT_FIRST"); // if the model was the only part with indent info clear the properties
                    fromModel.remove("INDENT_LEFT");
                    fromModel.remove("INDENT_RIGHT");
                    if (fromModel.isEmpty()) {
                        AbstractDocumentPart parent = par.getParent();
                        int idx = parent.getChildIndex(par);
                        if (idx > 0) {
                            Element e = parent.getChild(idx - 1);
                            if (e instanceof Paragraph) {
                                Paragraph prevPar = (Paragraph) e;

                                int deleted = prevPar.delete(prevPar.getEndOffset() - 1, 1, null, false);

                                startMarkPosition -= deleted;
                                mState.incCurrentPosition(-deleted);
                            }
                        }
                    }
                }
            }
            mState.setNeedPrependBlank(false);
            ModelStartMark modelStartMark = null;
            Element startElement = mState.getElementAt(startMarkPosition);
            if (startElement instanceof ModelStartMark) {
                modelStartMark = (ModelStartMark) startElement;
                modelStartMark.setModelType(modelType);
            }
            if (mState.isNextTextInNewParagraph() && mState.getCurrentPart() instanceof Paragraph) {
                // close/start new paragraph unless already in empty paragraph
                mState.autoStartParagraph(null, true, KeepIndents.BASIC, Integer.MIN_VALUE, Integer.MIN_VALUE);
                // An implicitly inserted model required at the first position prepares a change of
                // paragraph properties in the new paragraph.
                if (modelStartMark != null && modelStartMark.isImplicitlyInserted() && ElementPosition.FIRST.equals(modelStartMark.requiredPosition())) {
                    mState.prepareParagraphPropertiesChange();
                }
            }
            FontData font = mState.getCurrentFont();

            Paragraph parent = null;
            int added = modelMarkInfo.getElementsAdded();
            int modelEndPosition = mState.findModelEnd(modelStartMark);
            if (font != null) {
                if (added > 0) {
                    Element endElement = mState.getElementAt(modelEndPosition);
                    if (endElement instanceof ModelEndMark) {
                        ModelEndMark modelEnd = (ModelEndMark) endElement;
                        modelEnd.setLineContinuation(mLineEndsWithBlank);

                        parent = (Paragraph) modelEnd.getParent();
                        // since we changed font above, we must fix the font of the mark here
                        if (!font.equals(modelEnd.getFont()) && modelStartMark != null) {
                            ModelEndMark newModelEnd = modelEnd.reparent(parent, mState.getCurrentFont());
                            parent.replaceElement(modelEnd, newModelEnd);
                            mState.updateModelMark(modelStartMark, modelStartMark, newModelEnd);
                        }
                        // just set position
                        modelEnd.updateOffset(parent.getCachedOffsetState(), modelEndPosition - parent.getStartOffset());
                    }
                }
            }
            fixTableModelEnd(startMarkPosition, modelMarkInfo);
            if (added > 0) {
                mState.insertDelayedFonts(true);
                // The cursor skips the end mark only when marks were actually inserted.
                mState.incCurrentPosition(); // skip model end mark
            }
            mState.setInModel(false);
            mState.setInProtectedSection(false);
            if (parent != null) {
                // due to different fonts, the character of the end model paragraph is marked 'broken'. update its font to fix this
                parent.updatePartElementFont(mState.getLetterCache(), parent.getCharacter(), mState.getCurrentFont());
            }
        } else {
            mState.setIgnoreCommandsInOutput(false);
            mState.setInTemporaryCommands(false);
            mState.changeReadModelLevel(false);
        }
        // PLAIN models pop the font state on every path, whichever branch ran above.
        if (MTextModelType.PLAIN.equals(modelType)) {
            mState.popFontState();
        }
    }

}
