/*
 * Declares the callbacks that receive MText commands and structural elements once their arguments
 * have been split into typed values. Each handle method covers one command variant or one element
 * boundary. It also inherits the model-dialog, control-flow, arithmetic and formatting callbacks
 * of four parent interfaces. Tables, rows, cells, extra blocks, header/footer sections, text
 * frames and inline blocks each get separate start and end callbacks. Most methods declare
 * MTextFormatException; because that type is unchecked, implementations may also throw it from the
 * methods that do not declare it.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.api.scripting.IDebugger;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.resource.FolderName;

import java.util.ArrayList;
import java.util.Map;

public interface MTextDocumentSyntaxHandler extends ModelDialogCommandHandler, ControlFlowCommandHandler, ArithmeticCommandHandler, FormattingCommandHandler {

    /**
     * Commands this handler family deals with. The array is public and mutable, so callers must
     * not write into it. The trailing comma before the closing brace is legal Java and adds no
     * element.
     */
    public static final MTextCommand[] HANDLED_COMMANDS = {MTextCommand.ARC, MTextCommand.FLG,
        MTextCommand.FNT, MTextCommand.FWD, MTextCommand.LIB, MTextCommand.MSK, MTextCommand.MNT,
            MTextCommand.MOD, MTextCommand.PGM, MTextCommand.PRT, MTextCommand.YOU, MTextCommand.DSC, 
            MTextCommand.FRM, MTextCommand.KEY, MTextCommand.PWD, MTextCommand.NGT, MTextCommand.EXPLAINMODE,
            MTextCommand.DEBUG, MTextCommand.FIXME, MTextCommand.TODO, MTextCommand.UNKNOWN,
            MTextCommand.MODEL, MTextCommand.WATERMARK, MTextCommand.PLAINTEXT, MTextCommand.DONEMODELOPTIONS,
            MTextCommand.XCARET,
    };

    void handleDescription(String description) throws MTextFormatException;

    void handleDscDpy(String display) throws MTextFormatException;

    void handleDscGuiHide() throws MTextFormatException;

    void handleDscGuiModelInfoColor(Color color) throws MTextFormatException;

    void handleDscGuiModelInfoIcon(String iconName) throws MTextFormatException;

    void handleDscGuiModelInfoShortcut(String iconName) throws MTextFormatException;

    void handleDscGuiWrap(int wrapType) throws MTextFormatException;

    void handleDscLib(String libraryName) throws MTextFormatException;

    void handleDscGuiVariable(VariableName variable, String displayType) throws MTextFormatException;

    /**
     * The third flag marks the style that counts as the default; its name is kept as spelled.
     */
    void handleDscGuiStyleInfo(String styleName, StyleDisplayInfo styleDisplay, boolean isDefaultStype) throws MTextFormatException;

    void handleDscText(boolean defaultToText);

    void handleDscTextHint(String textContent);

    void handleDscProperty(String key, String value);

    void handleFrmAtt(String key, boolean defaultToText) throws MTextFormatException;

    void handleFrmInt(String key, boolean defaultToText) throws MTextFormatException;

    void handleFrmModel(boolean defaultToText) throws MTextFormatException;

    void handleFrmNgt() throws MTextFormatException;

    void handleFrmOut() throws MTextFormatException;

    void handlePwd(String showText) throws MTextFormatException;

    void handleSpaceBefore() throws MTextFormatException;

    void handleTableCellEnd() throws MTextFormatException;

    /**
     * Integer and ElementRoleType may be passed as null, unlike the int parameters. Width is a
     * String rather than a number.
     */
    void handleTableCellStart(TableBorderStyle borderStyle, int topBorderWidth, Border top, Border bottom, Border left, Border right, Color background, String width, VerticalAlignment verticalAlignment, Integer rowSpan, ElementRoleType roleType, String id) throws MTextFormatException;

    void handleTableEnd() throws MTextFormatException;

    void handleTableExtraEnd() throws MTextFormatException;

    void handleTableExtraStart() throws MTextFormatException;

    void handleTableRowEnd() throws MTextFormatException;

    /**
     * The boxed header, footer and alignment parameters can be null, which lets an implementation
     * tell "not given" apart from false.
     */
    void handleTableRowStart(TableBorderStyle borderStyle, int topBorderWidth, Color background, String height, Boolean header, Boolean footer, VerticalAlignment verticalAlignment, ElementRoleType roleType, String id) throws MTextFormatException;

    /**
     * Receives every table-level attribute at once: border style and width, the four spacings,
     * per-column widths and alignments, background colours for the table and its rows,
     * header/footer flags, row count, and optional keep-together and row limits (Integer, so
     * nullable).
     */
    void handleTableStart(TableBorderStyle borderStyle, int topBorderWidth, int leftSpace, int rightSpace, int topSpace, int bottomSpace, int[] columnWidths, Color background, Color[] rowBackground, String width, String[] columnAlignments, Boolean header, Boolean footer, VerticalAlignment verticalAlignment, int rows, ElementRoleType roleType, String id, Boolean keepTogether, Integer minRows, Integer maxRows) throws MTextFormatException;

    void handleTextLine(String textLine) throws MTextFormatException;

    /**
     * Returns the text with variables resolved as a plain String. The preprocess variant below
     * returns an EditSet.ResolveResult for the same inputs instead.
     */
    String resolveVariables(MTextCommand command, String text) throws MTextFormatException;
    
    EditSet.ResolveResult preprocessResolveVariables(MTextCommand command, String text) throws MTextFormatException;

    void handleKey(String keyId, String keyText, KeyValuePair.KeyScope keyScope) throws MTextFormatException;

    void handleArc(String fileName) throws MTextFormatException;

    void handleNgt() throws MTextFormatException;

    void handleNdl() throws MTextFormatException;

    void handlePgm(String programId, String programParameter, boolean hiddenProgram, boolean waitForCompletion) throws MTextFormatException;

    void handlePgmHost(String programId, String commandString) throws MTextFormatException;

    void handlePgmJava(String className, String parameters) throws MTextFormatException;

    void handlePgmRemote(String commandString, String remoteEditorId, boolean waitForCompletion) throws MTextFormatException;

    void handleDscSet(VariableName variable, String value) throws MTextFormatException;

    void handleDscVarDsc(VariableName variable, String description) throws MTextFormatException;

    void handleDscStg(VariableName variable, String style) throws MTextFormatException;

    void handleDscCur(VariableName variable) throws MTextFormatException;

    void handleDscKey(String keyParameters) throws MTextFormatException;

    void handleDscExplainMode(boolean pausePrinting) throws MTextFormatException;

    void handleDscForce() throws MTextFormatException;

    void handleFwdOn() throws MTextFormatException;

    void handleFwdVariable(VariableName variable) throws MTextFormatException;

    /**
     * Takes the concrete ArrayList type, not List, so callers must pass an ArrayList.
     */
    void handleFragment(ArrayList<String> profileList) throws MTextFormatException;

    void handleBase(FolderName folderName) throws MTextFormatException;

    void handleModelBrowser() throws MTextFormatException;

    void handleDbBrowser(boolean multiSelectionAllowed) throws MTextFormatException;


    void handleDeprecated(MTextCommand command, String displayText) throws MTextFormatException;

    void handleClmBreak() throws MTextFormatException;

    void handleDebug(IDebugger.MessageLevel messageLevel, String debugText) throws MTextFormatException;

    void handleErr(String errorText) throws MTextFormatException;

    void handleFixMe(String fixMeText) throws MTextFormatException;

    void handleToDo(String todoText) throws MTextFormatException;

    void handleTableHeaderFooterStart(boolean header, boolean footer) throws MTextFormatException;

    void handleTableHeaderFooterEnd(boolean footer) throws MTextFormatException;

    /**
     * Mirrors the getter of the same name on the reader configuration. It returns the map from
     * MText font names to device font names.
     */
    Map<String, String> getDestinationFontNameAliases();

    /**
     * One of the few callbacks that declares no checked-style throws clause, alongside the DSC
     * text, plain-text, inline, model-option and XCaret callbacks.
     */
    void handleModel(MTextModelType modelType, MTextModelSingletonType singletonType, String modelName, boolean configModel);

    void handleTextFrame(PropertyValues properties, String text) throws MTextFormatException;

    void handleTextFrameEnd() throws MTextFormatException;

    void handleWatermark(String text, int rotation, int fontSize, WatermarkLayerType layerType) throws MTextFormatException;

    void handlePlainText(boolean compact);

    void handleInlineStart(String name, String mode);

    void handleInlineEnd();

    /**
     * All three options are boxed Booleans, so each may be null as well as true or false.
     */
    void handleDoneModelOptions(Boolean explainModels, Boolean generateMarks, Boolean resolveModels);

    void handleXCaret();

}
