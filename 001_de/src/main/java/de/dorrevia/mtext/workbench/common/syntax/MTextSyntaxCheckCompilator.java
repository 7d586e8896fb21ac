/*
 * Checks an MTXT model source line by line and turns each problem it finds into a problem marker
 * on the model file. compile() wraps the file or an editor document in an ISourceReader, and
 * doCompile() sorts each non-empty line into a dot command, an include or '#' line, or text with
 * inline tags. Commands go through MTextDocumentSyntaxParser, whose callbacks reach the inner
 * CompilationHandler; the line is then scanned for variable names and, unless a handler cleared
 * the flag, data provider references. Most findings collect in mErrors through addMarker, and the
 * file's syntax markers are rewritten only when that list changed.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.model.AbstractFontParserState;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.BarcodeLinesParserWriter;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.CommandList;
import de.dorrevia.mtext.editor.model.CommandNewInsertPositionOption;
import de.dorrevia.mtext.editor.model.CommandParameterParser;
import de.dorrevia.mtext.editor.model.ComparisionType;
import de.dorrevia.mtext.editor.model.Condition;
import de.dorrevia.mtext.editor.model.ConstantExpressionExpectedException;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.DocumentContentBuilder;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.FontCommandOption;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontParserState;
import de.dorrevia.mtext.editor.model.FormFieldControlType;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.ImgEditFieldAttributes;
import de.dorrevia.mtext.editor.model.InvalidParameterValueException;
import de.dorrevia.mtext.editor.model.InvalidVariableNameException;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.editor.model.MGrafCommandHandlerAdapter;
import de.dorrevia.mtext.editor.model.MGrafParser;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextCommandSupportLevel;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingErrorType;
import de.dorrevia.mtext.editor.model.MTextInlineCommand;
import de.dorrevia.mtext.editor.model.MTextModelSingletonType;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.model.MultipleFormatExceptions;
import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParameterValueOutOfRangeException;
import de.dorrevia.mtext.editor.model.ParserToken;
import de.dorrevia.mtext.editor.model.ParserTokenType;
import de.dorrevia.mtext.editor.model.SwitchCondition;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.editor.model.Watermark;
import de.dorrevia.mtext.editor.model.WatermarkLayerType;
import de.dorrevia.mtext.editor.model.WithAlias;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.source.BufferedLineReader;
import de.dorrevia.mtext.util.source.ISourceReader;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IDataModelResolver;
import de.dorrevia.mtext.workbench.common.IModelSourceIndexer;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.SourceIndexHandle;
import de.dorrevia.mtext.workbench.common.nature.MTextModelCompilerExtension;
import de.dorrevia.mtext.workbench.common.nature.MTextProjectBuilder;
import de.dorrevia.mtext.workbench.common.preferences.MarkerType;
import de.dorrevia.mtext.workbench.common.preferences.PreferenceConstants;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.provider.WorkspaceMetadataIndex;
import de.dorrevia.mtext.workbench.common.util.ErrorMarkerInfo;
import de.dorrevia.mtext.workbench.common.util.MTextValidationUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.common.wizard.NewMTextProjectWizard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;

/**
 * Syntax checker for MTXT models which compiles the model and adds error and
 * warning markers to the model file.
 *
 */

@SuppressWarnings("ALL")
public class MTextSyntaxCheckCompilator {
    private static final String MARKER_TASK_PREFIX_TODO = Messages.getString("MTextSyntaxCheckCompilator.MARKER_TASK_PREFIX_TODO") + " ";
    private static final String MARKER_TASK_PREFIX_FIXME = Messages.getString("MTextSyntaxCheckCompilator.MARKER_TASK_PREFIX_FIXME") + " ";
    /**
     * Names that an assignment may not target; filled once in the static block below and consulted
     * by handleDscSet, handleDscStg and handleAstractSet.
     */
    private static final HashSet<VariableName> INVALID_TARGET_VARIABLES = new HashSet<VariableName>();

    static {
        // CommandList copies every system variable name into the set.
        CommandList.getSystemVariableNames(INVALID_TARGET_VARIABLES);
        // This one system variable is taken back out, so assigning to it is not reported as
        // modifying a system variable.
        INVALID_TARGET_VARIABLES.remove(VariableName.newVariableName("*MT-SELECTED-PRINTER", ""));
    }

    /**
     * The model file being checked; markers of every kind are attached to it, even when the text
     * comes from an IDocument.
     */
    private final IFile mFile;
    /**
     * Folder against which model and insertion point references are resolved; starts as the
     * project folder and is replaced by handleFragment when a literal .FRAGMENT line is parsed.
     */
    private FolderName mBase;
    /**
     * Markers collected during one run, in the order found; reset() clears it, and the end of
     * doCompile compares it with the file's existing markers before rewriting them.
     */
    private final ArrayList<ErrorMarkerInfo> mErrors = new ArrayList<ErrorMarkerInfo>();
    /**
     * Supplies the indexer and the search handle used to read the uses requirements of included
     * models.
     */
    private final SearchHandleAccess mSearchHandleAccess;
    /**
     * Severity for unknown or incompatible data providers; read from preferences in the
     * constructor and again in reset() so each run picks up changes.
     */
    private MarkerType mUnknownDataProviderMarker;
    /**
     * Severity for an include that cannot be resolved to an existing file; also re-read in
     * reset().
     */
    private MarkerType mModelNotFoundMarker;
    /**
     * Data providers visible at the current line: .USES, .JS-free binding commands, loop variables
     * of FOREACH, WITH and SERIAL, and WITH aliases add to it, and closing a FOREACH or WITH block
     * removes its loop variable again.
     */
    private UsesDataState mCurrentUses = new UsesDataState();
    /**
     * Script-backed providers declared by handleJS; checkDataProviderReference accepts a name
     * found here when mCurrentUses does not know it.
     */
    private ScriptDataState mCurrentScripts = new ScriptDataState();
    /**
     * Font names the editor knows, filled once by the constructor; checkFontName warns about any
     * literal name missing from this set.
     */
    private final Set<String> mAvailableEditorFonts = new HashSet<String>();
    /**
     * Compiler extensions from the extension registry, notified in registration order by the fire
     * methods.
     */
    private final List<MTextModelCompilerExtension> mExtensions = new ArrayList<MTextModelCompilerExtension>();
    /**
     * Per-command severity for nesting and missing start or end problems; when a command has no
     * entry, the callers fall back to ERROR.
     */
    private final HashMap<MTextCommand, MarkerType> mCommandNestingMarkers = new HashMap<MTextCommand, MarkerType>();
    /**
     * True until the first description has been handled, so only that first one is length-checked;
     * reset() sets it back for each run.
     */
    private boolean mFirstDescription;
    /**
     * Computed once in the constructor from the project's show-problems setting; addMarker drops
     * warnings while it is false.
     */
    private boolean mShouldShowWarnings;
    /**
     * Counterpart of mShouldShowWarnings for errors; addMarker drops error markers while it is
     * false.
     */
    private boolean mShouldShowErrors;
    /**
     * Font parser state that answers every query with null; it is handed to the inline IMG and
     * LINK tag checks in doCompile so they run without a document font table.
     */
    private FontParserState mFakeFontParserState = new AbstractFontParserState() {
        public FontData getCurrentFont() {
            return null;
        }

        public FontData getDefinedFont(final int fontNr) {
            return null;
        }

        public char[] bytesToChars(final byte[] value) throws UnsupportedEncodingException {
            return null;
        }
    };

    /**
     * Source of lines and positions for the current run; compile() sets it, and getLineNumber,
     * getLineOffset and getLineEndOffset all read from it, so they are only meaningful while a
     * compile is running.
     */
    private ISourceReader mReader;
    /**
     * Severity for deprecated commands, used by setCommandSupportMarker, handleGrf and
     * handleOclBar.
     */
    private MarkerType mDeprecatedMarker;
    /**
     * Severity for deprecated referenced resources and data model nodes.
     */
    private MarkerType mDeprecatedResourcesMarker;
    /**
     * When true, deprecation of referenced resources is checked even if this model is itself
     * marked deprecated; when false doCompile looks up the model's own deprecation first.
     */
    private boolean mCheckDeprecationIfDeprecated;
    /**
     * Text of the line being processed; handler callbacks search it to place markers on the exact
     * reference instead of the whole line.
     */
    private String mCurrentLine;
    /**
     * Severity for commands whose support level is UNSUPPORTED.
     */
    private MarkerType mUnsupportedMarker;
    /**
     * Optional extra metadata file whose uses are added before parsing starts; set through
     * setTestMetadataSource.
     */
    private IFile mTestMetadataSource;
    /**
     * Master switch from the plugin: when false no deprecation of referenced resources or data
     * nodes is checked at all.
     */
    private boolean mSolveDeprecatedResourcesMarker;

    /**
     * Position and label of a .GOT command, kept until verifyLabels can see every label defined
     * anywhere in the file, including ones after the jump.
     */
    private static class GotoCommandInfo extends CommandLineInfo {
        private final String mLabel;

        public GotoCommandInfo(final int lineNumber, final int startOffset, final int endOffset, final String label) {
            super(lineNumber, startOffset, endOffset, MTextCommand.GOT, false);
            mLabel = label;
        }

        public String getLabel() {
            return mLabel;
        }

    }

    /**
     * Receives the parser's per-command callbacks and tracks block structure in mBlockCommands,
     * one stack per key command. IF, IFN, NOT, SWITCH, WHILE, FOREACH and WITH all push under the
     * IF key, so mixed nesting among them is checked on a single stack, while TOP, BOT, TEXTFRAME
     * and the table commands use their own keys. A new handler is built for each doCompile, so
     * this state never crosses runs.
     */
    private class CompilationHandler extends AbstractMTextDocumentSyntaxHandler {
        /**
         * Label to the position of its latest definition; handleLab overwrites an entry after
         * reporting a duplicate.
         */
        private final HashMap<String, CommandLineInfo> mGotoLabels = new HashMap<String, CommandLineInfo>();
        private final ArrayList<GotoCommandInfo> mGotoCommands = new ArrayList<GotoCommandInfo>();
        /**
         * Open blocks per key command; verifyLabels reports the top entry of every stack still
         * non-empty after the last line.
         */
        private final HashMap<MTextCommand, Stack<CommandLineInfo>> mBlockCommands = new HashMap<MTextCommand, Stack<CommandLineInfo>>();
        /**
         * Whether data model deprecation is reported for providers defined in this run, decided by
         * doCompile.
         */
        private final boolean mCheckDataModelDeprecation;
        /**
         * Set once any dialog command (IMG family, TXT) has been seen; the three fields below keep
         * the position of the last such command for the missing ETX warning.
         */
        private boolean mHasModelDialog;
        private int mLastImgLineNumber;
        private int mLastImgLineOffset;
        private int mLastImgLineEndOffset;
        /**
         * Name captured by handleInc while doCompile parses an .INC line; doCompile reads it right
         * after the parse.
         */
        private String mIncludeName;
        /**
         * Set true by doCompile before each command is parsed; handlers that define providers or a
         * description clear it, so doCompile does not scan their own line for provider references.
         */
        private boolean mCheckDataProviders;
        /**
         * WITH providers that were referenced while a dialog was open; ending such a WITH block
         * before ETX is an error, and handleEtx empties the list.
         */
        private final ArrayList<UsesData> mWithProvidersInsideDialog = new ArrayList<UsesData>();
        /**
         * Parses .GRF subcommands only to raise format errors; the adapter handler and empty map
         * mean no graphic output is produced.
         */
        private final MGrafParser mGrafParser;

        /**
         * Open or closed state of dialogs per nesting context: the key is the list of non-empty
         * block stacks when the dialog command appeared, FALSE means open and TRUE means an ETX
         * was seen in that context.
         */
        private Map<List<Stack<CommandLineInfo>>, Boolean> mDialogStackMap = new HashMap<List<Stack<CommandLineInfo>>, Boolean>();

        private CompilationHandler(final boolean checkDataModelDeprecation) {
            mGrafParser = new MGrafParser(new MGrafCommandHandlerAdapter(), "UTF-8",
                    Collections.EMPTY_MAP, false, false);
            removeTaskMarkers(mFile);
            mCheckDataModelDeprecation = checkDataModelDeprecation;
        }

        public boolean isCheckDataProviders() {
            return mCheckDataProviders;
        }

        public void setCheckDataProviders(final boolean checkDataProviders) {
            mCheckDataProviders = checkDataProviders;
        }

        /**
         * Returns null instead of an exception object for commands the handler does not implement.
         */
        public NotImplementedException notImplemented(final MTextCommand command, final String method) {
            return null;
        }

        /**
         * Hands the line back unchanged, so the parser checks commands with their variables still
         * unresolved.
         */
        public String resolveVariables(final MTextCommand command, final String line) throws MTextFormatException {
            return line;
        }

        public void handleInc(final String documentName, final Boolean resolve) throws MTextFormatException {
            mIncludeName = documentName;
        }

        public String getIncludeName() {
            return mIncludeName;
        }

        public void handleLab(final String label) throws MTextFormatException {
            // A label built from a variable is only known at run time, so it is neither recorded
            // nor checked for duplicates.
            if (EditSet.containsVariable(label) == false) {
                if (mGotoLabels.containsKey(label)) {
                    // A duplicate gets an error at the earlier definition and at the current line;
                    // the map then points at the newest definition.
                    final String localized = Messages.format("MTextSyntaxCheckCompilator.LAB_ALLREADY_DEFINED", label);
                    addErrorMarker(mGotoLabels.get(label), localized);
                    addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(), localized);
                }
                mGotoLabels.put(label, new CommandLineInfo(mReader.getLineNumber(), mReader.getLineOffset(), mReader.getLineEndOffset(), MTextCommand.LAB, false));
            }
        }

        public void handleGot(final String label) throws MTextFormatException {
            // Only literal labels are kept; verifyLabels checks each of them once the whole file
            // is read.
            if (EditSet.containsVariable(label) == false) {
                mGotoCommands.add(new GotoCommandInfo(mReader.getLineNumber(), mReader.getLineOffset(), mReader.getLineEndOffset(), label));
            }
        }

        public void handleCondition(final MTextCommand command, final VariableName variable, final ComparisionType comparision, final String value)
                        throws MTextFormatException {
            // IF, IFN and NOT open a non-nesting block under the IF key; if a block is already
            // open whose command is not new-style, openCommand reports the earlier block as
            // lacking an end.
            if (MTextCommand.IF.equals(command) || MTextCommand.IFN.equals(command) || MTextCommand.NOT.equals(command)) {
                openCommand(MTextCommand.IF, command, Messages.getString("MTextSyntaxCheckCompilator.IF_WITHOUT_END"), false, null);
            } else {
                // Any other condition command continues an open condition, so it needs an IF-key
                // block; ELS is exempt from the check that a continuation must not follow a block
                // that supports nesting.
                final CommandLineInfo info = getCommandInfo(MTextCommand.IF);
                if (info == null) {
                    final String localized = Messages.format("MTextSyntaxCheckCompilator.ELS_WITHOUT_IF", command.getValue());
                    addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(), localized);
                } else if (MTextCommand.ELS.equals(command) == false && info.isSupportsNesting()) {
                    String localized;
                    localized = Messages.format("MTextSyntaxCheckCompilator.OLD_ANDOR_IN_NEW_IF", command.getValue());
                    addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(), localized);
                }
            }
        }

        public void handleEls() throws MTextFormatException {
            // ELS is valid only when the top IF-key entry is an IF, IFN or NOT that has not
            // already had an ELS; for example IF, ELS, ELS reports the second ELS because the top
            // is then an ElsCommandLineInfo.
            final CommandLineInfo info = getCommandInfo(MTextCommand.IF);
            if (info == null || info instanceof ElsCommandLineInfo) {
                final String localized = Messages.format("MTextSyntaxCheckCompilator.ELS_WITHOUT_IF", MTextCommand.ELS.getValue());
                addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(), localized);
            } else {
                final MTextCommand prevCommand = info.getCommand();
                if (MTextCommand.IF.equals(prevCommand) || MTextCommand.IFN.equals(prevCommand) || MTextCommand.NOT.equals(prevCommand)) {
                    final Stack<CommandLineInfo> stack = mBlockCommands.get(MTextCommand.IF);
                    // The top entry is swapped for an ElsCommandLineInfo built from it, keeping
                    // the original position so a later missing END is still reported at the IF.
                    stack.pop();
                    stack.push(new ElsCommandLineInfo(info));
                } else {
                    final String localized = Messages.format("MTextSyntaxCheckCompilator.ELS_WITHOUT_IF", MTextCommand.ELS.getValue());
                    addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(), localized);
                }
            }
        }

        public void handleFormField(final FormFieldControlType type, final Map<FormFieldProperty, Object> properties) {
            // A comb text field needs a maximum length; when COMB is true and MAXLENGTH is absent
            // an error is added, prefixed with the field name when one is given.
            if (type.equals(FormFieldControlType.TEXTFIELD)) {
                final java.lang.Integer maxLength = (java.lang.Integer) (properties.get(FormFieldProperty.MAXLENGTH));
                final java.lang.Boolean comb = (java.lang.Boolean) (properties.get(FormFieldProperty.COMB));
                if (comb != null && comb && maxLength == null) {
                    final String name = (String) properties.get(FormFieldProperty.NAME);
                    final String idPart = name != null ? name + ": " : "";
                    final String localized = idPart
                                    + Messages.format("MTextSyntaxCheckCompilator.FF_TEXTFIELD_COMB_MAXLENGTH_MISSED", "maxLength");
                    addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(), localized);
                }
            }
        }

        public void handleIf(final Condition condition) throws MTextFormatException {
            // New-style IF opens a nesting block, so it can sit inside other IF-key blocks without
            // an error.
            openCommand(MTextCommand.IF, MTextCommand.IF, "", true, null);
        }

        public void handleSwitch(final SwitchCondition condition) throws MTextFormatException {
            openCommand(MTextCommand.IF, MTextCommand.SWITCH, "", true, null);
        }

        public void handleCase(final String[] values) throws MTextFormatException {
            // CASE must sit directly in a SWITCH, that is the top IF-key entry must be a
            // SwitchCommandLineInfo; any other top or an empty stack reports a CASE without
            // SWITCH.
            final Stack<CommandLineInfo> stack = mBlockCommands.get(MTextCommand.IF);
            boolean missingSwitch = false;
            if (stack != null && stack.isEmpty() == false) {
                final CommandLineInfo info = stack.peek();
                if (info instanceof SwitchCommandLineInfo) {
                    // Each value is checked on its own, so CASE a,a or CASE a after an earlier
                    // CASE a reports a duplicate for that value.
                    for (final String value : values) {
                        if (((SwitchCommandLineInfo) info).checkCase(value) == false) {
                            addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                            Messages.format("MTextSyntaxCheckCompilator.ERROR_DUPLICATE_CASE", value));
                        }
                    }
                    // Any CASE after CASE DEFAULT is an error; the message lists all values of
                    // this line.
                    if (((SwitchCommandLineInfo) info).isDefaultFound()) {
                        addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                        Messages.format("MTextSyntaxCheckCompilator.ERROR_CASE_AFTER_CASE_DEFAULT", Arrays.toString(values)));
                    }
                } else {
                    missingSwitch = true;
                }
            } else {
                missingSwitch = true;
            }
            if (missingSwitch) {
                addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                Messages.getString("MTextSyntaxCheckCompilator.ERROR_CASE_WITHOUT_SWITCH"));
            }
        }

        public void handleCaseDefault() throws MTextFormatException {
            // Same placement rule as handleCase; a second CASE DEFAULT in one SWITCH is reported
            // as a duplicate because checkDefault returns false the second time.
            final Stack<CommandLineInfo> stack = mBlockCommands.get(MTextCommand.IF);
            boolean missingSwitch = false;
            if (stack != null && stack.isEmpty() == false) {
                final CommandLineInfo info = stack.peek();
                if (info instanceof SwitchCommandLineInfo) {
                    if (((SwitchCommandLineInfo) info).checkDefault() == false) {
                        addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                        Messages.getString("MTextSyntaxCheckCompilator.ERROR_DUPLICATE_CASE_DEFAULT"));
                    }
                } else {
                    missingSwitch = true;
                }
            } else {
                missingSwitch = true;
            }
            if (missingSwitch) {
                addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                Messages.getString("MTextSyntaxCheckCompilator.ERROR_CASEDEFAULT_WITHOUT_SWITCH"));
            }
        }

        public void handleWhile(final Condition condition) throws MTextFormatException {
            // WHILE opens a nesting block under the IF key; handleBreak and handleContinue look
            // for it anywhere on that stack.
            openCommand(MTextCommand.IF, MTextCommand.WHILE, "", true, null);
        }

        public void handleFon(final String mtextName, final double pointSize, final FontCommandOption fontOption, final int fill, final int dbl,
                        final int fontNr)
                        throws MTextFormatException {
            checkFontName(mtextName);
        }

        private void checkFontName(final String mtextName) {
            // Names containing a variable cannot be checked statically; a literal name not among
            // the editor's fonts only gets a warning.
            if ((EditSet.containsVariable(mtextName) == false) && mAvailableEditorFonts.contains(mtextName) == false) {
                addMissingFontMarker(mtextName);
            }
        }

        public void handlePar(final String style, final ParagraphAlign align, final List<TabStop> tabs, final Map<String, Object> properties)
                        throws MTextFormatException {
            checkParagraphProperties(properties);
        }

        private void checkParagraphProperties(final Map<String, Object> properties) {
            // The paragraph default font, when present, is checked the same way as a .FON font
            // name.
            final FontInformation font = (FontInformation) properties.get("DEFAULT_FONT");
            if (font != null) {
                checkFontName(font.getMTextName());
            }
        }

        public void handleStyle(final String styleName, final String parentStyle, final ParagraphAlign align, final List<TabStop> tabs,
                        final HashMap<String, Object> properties) throws MTextFormatException {
            checkParagraphProperties(properties);
        }

        public void handleSection(final de.dorrevia.mtext.editor.model.prop.PropertyValues props) {
            // The watermark, header and footer each may name a model; each one that is set and
            // non-null is checked as a model reference.
            if (props.isSet(DocumentSectionProperty.WATERMARK)) {
                final Watermark wm = props.getValue(DocumentSectionProperty.WATERMARK);
                if (wm != null) {
                    checkModelReference(MTextCommand.SECTION, wm.getModelName());
                }
            }
            if (props.isSet(DocumentSectionProperty.HEADER)) {
                final PageHeader header = props.getValue(DocumentSectionProperty.HEADER);
                if (header != null) {
                    checkModelReference(MTextCommand.SECTION, header.getModelName());
                }
            }
            if (props.isSet(DocumentSectionProperty.FOOTER)) {
                final PageFooter footer = props.getValue(DocumentSectionProperty.FOOTER);
                if (footer != null) {
                    checkModelReference(MTextCommand.SECTION, footer.getModelName());
                }
            }
        }

        public void handleTopModel(final String modelName) throws MTextFormatException {
            // Null or empty names are skipped, so a TOP without a model name causes no reference
            // check.
            if (modelName != null && modelName.length() > 0) {
                checkModelReference(MTextCommand.TOP, modelName);
            }
        }

        public void handleBotModel(final String modelName) throws MTextFormatException {
            if (modelName != null && modelName.length() > 0) {
                checkModelReference(MTextCommand.BOT, modelName);
            }
        }

        public void handleAli(final String originalModel, final String replacementModel) throws MTextFormatException {
            // Both the replaced and the replacing model must be resolvable model references.
            checkModelReference(MTextCommand.ALI, originalModel);
            checkModelReference(MTextCommand.ALI, replacementModel);
        }

        public void handleInsertionPointStart(final String definition, final String originalLine) {
            String def = definition;
            // The insertion point rules extension is appended when missing, so "rules" and
            // "rules.mipr" both resolve to "rules.mipr".
            if (def.endsWith(".mipr") == false) {
                def = def + ".mipr";
            }
            final IResourceProvider provider = CommonPlugin.getWorkbenchResourceProvider();
            final DocumentName ipName = DocumentName.fromResourceName(def);
            try {
                // Resolution is relative to mBase; a null result marks the name in the current
                // line, and a provider failure becomes a marker written straight onto the file.
                if (provider.resolveResourceName(mBase, ipName, ResourceType.INSERTION_POINT_RULES) == null) {
                    final String message = Messages.format("MTextSyntaxCheckCompilator.INSERTION_POINT_NOT_FOUNJD", def);
                    addMissingReferenceErrorMarker(MTextCommand.IP, def, message);
                }
            } catch (final ProviderException e) {
                addExceptionMarker(e);
            }
        }

        public void handleBsm(final String modelName, final boolean bottom, final boolean noMetadataUpdate, final String streamParam,
                        final String onOffParam)
                        throws MTextFormatException {
            // An empty model name is allowed and not checked.
            if (modelName != null && modelName.length() > 0) {
                checkModelReference(MTextCommand.BSM, modelName);
            }
            // The stream and on/off parameters are accepted by the parser but have no effect here,
            // so each present one yields a warning naming it.
            if (streamParam != null) {
                addMarker(MarkerType.WARNING, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                Messages.format("MTextSyntaxCheckCompilator.COMMAND_PARAMETER_IGNORED", ".BSM", streamParam));
            }
            if (onOffParam != null) {
                addMarker(MarkerType.WARNING, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                Messages.format("MTextSyntaxCheckCompilator.COMMAND_PARAMETER_IGNORED", ".BSM", onOffParam));
            }
        }

        public void handleNew(final String modelName, final boolean clear, final boolean noMetadataUpdate,
                        final CommandNewInsertPositionOption insertOption) throws MTextFormatException {
            checkModelReference(MTextCommand.NEW, modelName);
        }

        public void handleWatermark(final String model, final int top, final int left, final WatermarkLayerType layer) throws MTextFormatException {
            // An empty watermark model name means no model, so nothing is resolved.
            if (model.length() > 0) {
                checkModelReference(MTextCommand.WATERMARK, model);
            }
        }

        private void addMissingFontMarker(final String mtextName) {
            addMarker(MarkerType.WARNING, getLineNumber(), getLineOffset(), getLineEndOffset(),
                            Messages.format("MTextSyntaxCheckCompilator.FONT_NAME_UNKNOWN_IN_EDITOR", mtextName));
        }

        /**
         * Defines a loop or block variable from an existing provider. If the provider is unknown
         * it adds a marker and returns null, so the block is opened without provider data and END
         * removes nothing. Otherwise it copies the provider's resource and path under the loop
         * variable's name as a REQUIRED use, attaching the data node's deprecation text when
         * deprecation checks are on, and adds it to mCurrentUses.
         */
        private UsesData handleProviderDef(final VariableName provider, final VariableName loopVariable) {
            // The line defines a provider, so doCompile must not scan it again for provider
            // references.
            mCheckDataProviders = false;
            final UsesData providerData = mCurrentUses.findDataProvider(getFile().getProject(), provider);
            final UsesData uses;
            if (providerData == null) {
                uses = null;
                addMarker(mUnknownDataProviderMarker, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                Messages.format("MTextSyntaxCheckCompilator.UNKNOWN_DATA_PROVIDER", provider));
            } else {
                final IDataModelResolver resolver = CommonPlugin.getInstance().getDataModelResolver();
                final DataModelNode dataModelNode = resolver.getDataModelNode(getFile().getProject(), providerData.getModelResource(),
                                providerData.getModelPath());
                final String deprecated = dataModelNode != null && mCheckDataModelDeprecation ? dataModelNode.getDeprecation(true) : null;
                if (deprecated != null) {
                    addMarker(mDeprecatedResourcesMarker, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                    Messages.format("MTextSyntaxCheckCompilator.DEPRECATED_DATA_NODE", deprecated));
                }
                uses = new UsesData(providerData.getModelResource(), providerData.getModelPath(), loopVariable, UsesInstance.REQUIRED, deprecated);
                mCurrentUses.add(uses);
            }
            return uses;
        }

        public void handleForeach(final VariableName provider, final VariableName loopVariable) {
            // The block carries the new provider so closeCommand can drop it from mCurrentUses at
            // the matching END.
            final UsesData uses = handleProviderDef(provider, loopVariable);
            openCommand(MTextCommand.IF, MTextCommand.FOREACH, "", true, uses);
        }

        public void handleGrf(final MGrafCommand command, final String remainingParams, final String originalLine,
                        final CommandParameterParser parameterParser) throws MTextFormatException {
            // The SYM subcommand is reported as deprecated but still parsed below.
            if (MGrafCommand.SYM.equals(command)) {
                addCommandSupportMarker(getLineOffset(), mDeprecatedMarker, Messages.getString("MTextSyntaxCheckCompilator.COMMAND_DEPRECATED"));
            }
            try {
                mGrafParser.parse(command, remainingParams, parameterParser, true);
            } catch (final MTextFormatException e) {
                addErrorMarker(e, originalLine, mReader.getLineOffset() + originalLine.length() - remainingParams.length());
            }
        }

        public void handleSerial(final VariableName provider, final VariableName loopVariable) {
            // SERIAL defines the loop variable without opening a block, so that provider stays
            // visible until the run ends.
            handleProviderDef(provider, loopVariable);
        }

        public void handleWith(final VariableName provider, final VariableName loopVariable) {
            // Like FOREACH, the WITH block carries its provider; closeCommand also uses it for the
            // check against dialogs.
            final UsesData uses = handleProviderDef(provider, loopVariable);
            openCommand(MTextCommand.IF, MTextCommand.WITH, "", true, uses);
        }

        public void handleUses(final String modelResourceName, final String modelPath, final VariableName provider, final UsesInstance usesKind,
                        final List<WithAlias> withAliases) {
            // A .USES line defines a provider, so its own text is not scanned for provider
            // references.
            mCheckDataProviders = false;
            checkProviderAlreadyDefined(provider);

            final IDataModelResolver resolver = CommonPlugin.getInstance().getDataModelResolver();
            final IProject project = getFile().getProject();
            // The data model node is looked up by resource only; the path is validated separately
            // below.
            final DataModelNode dataModelNode = resolver.getDataModelNode(project, modelResourceName, null/* model path */);
            // The use is recorded even when the resource is unknown, so later references to the
            // provider are not reported again; its deprecation text is stored regardless of
            // whether deprecation markers are enabled.
            mCurrentUses.add(new UsesData(modelResourceName, modelPath, provider, usesKind,
                            dataModelNode == null ? null : dataModelNode.getDeprecation(true)));
            if (mCheckDataModelDeprecation && dataModelNode != null && dataModelNode.isDeprecated(true)) {
                addMarker(mDeprecatedResourcesMarker, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                Messages.format("MTextSyntaxCheckCompilator.DEPRECATED_DATA_NODE", dataModelNode.getDeprecation(true)));
            }

            // An unknown resource reports the resource name; a known resource whose non-empty path
            // is not defined reports "resource:path".
            if (dataModelNode == null) {
                addMarker(mUnknownDataProviderMarker, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                Messages.format("MTextSyntaxCheckCompilator.UNKNOWN_DATA_PROVIDER", modelResourceName));
            } else if (modelPath != null && modelPath.length() > 0 && !resolver.isDataModelNodeDefined(project, modelResourceName, modelPath, false)) {
                addMarker(mUnknownDataProviderMarker, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                Messages.format("MTextSyntaxCheckCompilator.UNKNOWN_DATA_PROVIDER", modelResourceName + ":" + modelPath));
            }

            // Aliases are handled last, after the provider itself is in mCurrentUses.
            handleWithAliases(withAliases);
        }

        protected void checkProviderAlreadyDefined(final VariableName provider) {
            // Redefining a name already known as a binding or script provider only warns; the new
            // definition is still added by the caller.
            if (mCurrentUses.isProviderDefined(provider) || mCurrentScripts.isProviderDefined(provider)) {
                addMarker(MarkerType.WARNING, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                Messages.format("MTextSyntaxCheckCompilator.DATA_PROVIDER_REDEFINITION_WARNING", provider));
            }
        }

        public void handleJS(final String scriptResourceName, final VariableName provider) {
            // A script provider is recorded by name only; its resource is not resolved here.
            mCheckDataProviders = false;
            checkProviderAlreadyDefined(provider);
            mCurrentScripts.add(new ScriptData(scriptResourceName, provider));
        }

        /**
         * Each alias copies the resource, path and kind of an already defined provider under a new
         * name. Marker positions come from case-insensitive searches in the current line starting
         * at "with="; each search starts after the previous match, so repeated names map to
         * successive occurrences. An unknown provider stops handling of the remaining aliases.
         */
        private void handleWithAliases(final List<WithAlias> withAliases) {
            if (withAliases != null) {
                final IProject project = getFile().getProject();
                final String line = mCurrentLine.toLowerCase();
                int startPosition = line.indexOf("with".toLowerCase() + "=");

                for (final WithAlias item : withAliases) {
                    final VariableName provider = item.getProvider();
                    final VariableName alias = item.getAlias();

                    final String providerName = provider.toString();
                    final String aliasName = alias.toString();

                    // If "with=" is absent, the start is -1, which String.indexOf treats as 0, so
                    // the search covers the whole line.
                    startPosition = line.indexOf(providerName.toLowerCase(), startPosition);
                    int markerStartPosition = getLineOffset() + startPosition;

                    final UsesData providerData = mCurrentUses.findDataProvider(project, provider);
                    if (providerData == null) {
                        addMarker(mUnknownDataProviderMarker, getLineNumber(), markerStartPosition,
                                        markerStartPosition + providerName.length(),
                                        Messages.format("MTextSyntaxCheckCompilator.UNKNOWN_DATA_PROVIDER", provider));
                        return;
                    }

                    startPosition = line.indexOf(aliasName.toLowerCase(), startPosition + providerName.length());
                    markerStartPosition = getLineOffset() + startPosition;
                    if (mCurrentUses.isProviderDefined(alias)) {
                        addMarker(MarkerType.WARNING, getLineNumber(), markerStartPosition,
                                        markerStartPosition + aliasName.length(),
                                        Messages.format("MTextSyntaxCheckCompilator.DATA_PROVIDER_REDEFINITION_WARNING", alias));
                    }
                    // The alias gets no deprecation text, so references through it are never
                    // reported as deprecated.
                    final UsesData uses = new UsesData(providerData.getModelResource(), providerData.getModelPath(), alias,
                                    providerData.getKind(), null);
                    mCurrentUses.add(uses);
                }
            }
        }

        public void handleBreak() throws MTextFormatException {
            final Stack<CommandLineInfo> stack = mBlockCommands.get(MTextCommand.IF);
            // BREAK is accepted when a WHILE is anywhere on the IF-key stack, not only on top;
            // WHILE, IF, BREAK therefore passes.
            if (isCommandInStack(stack, MTextCommand.WHILE) == false) {
                addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                Messages.getString("MTextSyntaxCheckCompilator.BREAK_WITHOUT_WHILE"));
            }
        }

        public void handleContinue() throws MTextFormatException {
            final Stack<CommandLineInfo> stack = mBlockCommands.get(MTextCommand.IF);
            // Same rule as handleBreak: any enclosing WHILE on the IF-key stack makes CONTINUE
            // valid.
            if (isCommandInStack(stack, MTextCommand.WHILE) == false) {
                addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                Messages.getString("MTextSyntaxCheckCompilator.CONTINUE_WITHOUT_WHILE"));
            }
        }

        public void handleDescription(final String description) throws MTextFormatException {
            // Only the first description is length-checked; the thrown exception is caught in
            // doCompile and turned into a marker spanning the line.
            if (mFirstDescription) {
                if (MTextValidationUtils.isInvalidDescriptionLength(description)) {
                    throw new MTextFormatException(MTextFormattingErrorType.DESCRIPTION_SIZE_EXCEEDED, new Object[] { 254 });
                }
            }
            mFirstDescription = false;
            mCheckDataProviders = false;
        }

        public void handleDscProperty(final String key, final String value) {
            // Any DSC property line is reported with the DEPRECATED support level, whatever the
            // command's own level.
            setCommandSupportMarker(MTextCommand.DSC, MTextCommandSupportLevel.DEPRECATED, mDeprecatedMarker, mUnsupportedMarker,
                            getLineOffset());
        }

        /**
         * Searches from the top of the stack down and stops at the first entry whose command
         * matches; a null or empty stack gives false.
         */
        private boolean isCommandInStack(final Stack<CommandLineInfo> stack, final MTextCommand command) {
            boolean result = false;
            if (stack != null && stack.isEmpty() == false) {
                CommandLineInfo commandInfo = null;
                for (int i = stack.size(); i > 0; i--) {
                    commandInfo = stack.get(i - 1);
                    if (command.equals(commandInfo.getCommand())) {
                        result = true;
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * True only for three command identifiers; when the open block's command is one of these,
         * openCommand lets a non-nesting command nest inside it.
         */
        private boolean isNewStyleCommand(final MTextCommand command) {
            if (command != null) {
                switch (command.getIdent()) {
                    case 128:
                    case 132:
                    case 133:
                        return true;
                }
            }
            return false;
        }

        /**
         * Returns the innermost open block for the key, or null when no block of that key is open.
         */
        private CommandLineInfo getCommandInfo(final MTextCommand key) {
            final Stack<CommandLineInfo> stack = mBlockCommands.get(key);
            if (stack != null && stack.isEmpty() == false) {
                return stack.peek();
            }
            return null;
        }

        /**
         * Pushes a new block for command under key. A non-nesting command arriving while a block
         * is open either nests inside a new-style block, or reports the earlier block with the
         * command's nesting severity and starts a fresh stack that drops the old entries. For
         * example, two inline TOP starts in a row report the first at its own line and leave only
         * the second on the stack. Blocks with provider data become UsesCommandLineInfo, SWITCH
         * becomes a SwitchCommandLineInfo.
         */
        private void openCommand(final MTextCommand key, final MTextCommand command, final String errorMessage, final boolean allowNesting,
                        final UsesData uses) {
            Stack<CommandLineInfo> stack = mBlockCommands.get(key);
            boolean allowNestingLocal = allowNesting;
            if (allowNesting == false && stack != null && stack.isEmpty() == false) {
                final CommandLineInfo commandInfo = stack.peek();

                if (isNewStyleCommand(commandInfo.getCommand())) {
                    allowNestingLocal = true;
                } else {
                    // The message pattern receives the earlier block's command text as its
                    // argument.
                    final String localized = MessageFormat.format(errorMessage, new String(commandInfo.getCommand().getValue()));
                    MarkerType marker = mCommandNestingMarkers.get(command);
                    if (marker == null) {
                        marker = MarkerType.ERROR;
                    }
                    addMarker(marker, commandInfo.getLineNumber(), commandInfo.getStartOffset(), commandInfo.getEndOffset(), localized);
                }
            }
            final CommandLineInfo info;
            if (uses == null) {
                if (MTextCommand.SWITCH.equals(command)) {
                    info = new SwitchCommandLineInfo(getLineNumber(), getLineOffset(), getLineEndOffset(), command, allowNestingLocal);
                } else {
                    info = new CommandLineInfo(getLineNumber(), getLineOffset(), getLineEndOffset(), command, allowNestingLocal);
                }
            } else {
                info = new UsesCommandLineInfo(getLineNumber(), getLineOffset(), getLineEndOffset(), command, uses);
            }
            // A fresh stack is used for the first block of a key and whenever the new block does
            // not nest, so nesting blocks are the only ones stacked on top of earlier entries.
            if (stack == null || allowNestingLocal == false) {
                stack = new Stack<CommandLineInfo>();
                mBlockCommands.put(key, stack);
            }
            stack.push(info);
        }

        public void handleEnd() throws MTextFormatException {
            // END closes whatever block is on top of the IF-key stack, whether IF, SWITCH, WHILE,
            // FOREACH or WITH.
            closeCommand(MTextCommand.IF, Messages.getString("MTextSyntaxCheckCompilator.END_WITHOUT_IF"));
        }

        /**
         * Pops the innermost block for the key; an empty or missing stack reports an end without
         * start, with the nesting severity when one is configured.
         */
        private void closeCommand(final MTextCommand command, final String errorMessage) {
            final Stack<CommandLineInfo> stack = mBlockCommands.get(command);
            if (stack != null && stack.isEmpty() == false) {
                final CommandLineInfo info = stack.pop();
                if (info instanceof UsesCommandLineInfo) {
                    final UsesData usesData = ((UsesCommandLineInfo) info).getUsesData();
                    // Closing a WITH whose provider was used inside a dialog while that dialog is
                    // still open is an error, because the provider would end before the ETX.
                    if (MTextCommand.WITH.equals(info.getCommand()) && mHasModelDialog && isAllModelDialogsClosed() == false
                                    && mWithProvidersInsideDialog.contains(usesData)) {
                        addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                        Messages.getString("MTextSyntaxCheckCompilator.WITH_END_BEFORE_ETX"));
                    }
                    // The provider defined by the block ends with it, so references after END are
                    // reported as unknown.
                    mWithProvidersInsideDialog.remove(usesData);
                    mCurrentUses.remove(usesData);
                }
            } else {
                MarkerType marker = mCommandNestingMarkers.get(command);
                if (marker == null) {
                    marker = MarkerType.ERROR;
                }

                addMarker(marker, getLineNumber(), getLineOffset(), getLineEndOffset(), errorMessage);
            }
        }

        public void handleTopInline(final boolean start) throws MTextFormatException {
            // Inline TOP start and end pair up on their own key; a second start without an end is
            // reported by openCommand at the first start.
            if (start) {
                openCommand(MTextCommand.TOP, MTextCommand.TOP,
                                Messages.getString("MTextSyntaxCheckCompilator.TOP_START_WITHOUT_END"), false, null);
            } else {
                closeCommand(MTextCommand.TOP, Messages.getString("MTextSyntaxCheckCompilator.TOP_END_WITHOUT_START"));
            }
        }

        public void handleBotInline(final boolean start) throws MTextFormatException {
            // Inline BOT blocks follow the same pairing as TOP.
            if (start) {
                openCommand(MTextCommand.BOT, MTextCommand.BOT,
                                Messages.getString("MTextSyntaxCheckCompilator.BOT_START_WITHOUT_END"), false, null);
            } else {
                closeCommand(MTextCommand.BOT, Messages.getString("MTextSyntaxCheckCompilator.BOT_END_WITHOUT_START"));
            }
        }

        /**
         * Runs once after the last line. Each literal .GOT label never defined is reported at the
         * jump. For every key whose stack is still non-empty, only the innermost open block is
         * reported, with a message chosen by the command's identifier or, for other commands, the
         * message key "MissingEnd" plus the command. A dialog left open gets one warning at the
         * last dialog command.
         */
        private void verifyLabels() {
            for (final GotoCommandInfo got : mGotoCommands) {
                if (mGotoLabels.containsKey(got.getLabel()) == false) {
                    final String localized = Messages.format("MTextSyntaxCheckCompilator.GOTO_LABEL_NOT_DEFINED", got.getLabel());
                    addErrorMarker(got, localized);
                }
            }
            for (final MTextCommand cmd : mBlockCommands.keySet()) {
                String localized = "";
                final Stack<CommandLineInfo> stack = mBlockCommands.get(cmd);
                if (stack != null && stack.isEmpty() == false) {
                    final CommandLineInfo info = stack.peek();
                    MarkerType marker = mCommandNestingMarkers.get(cmd);
                    if (marker == null) {
                        marker = MarkerType.ERROR;
                    }
                    switch (cmd.getIdent()) {
                        case 8:
                            localized = Messages.getString("MTextSyntaxCheckCompilator.BOT_START_WITHOUT_END");
                            break;
                        case 42:
                            localized = Messages.format("MTextSyntaxCheckCompilator.IF_WITHOUT_END", info.getCommand().getValue());
                            break;
                        case 106:
                            localized = Messages.getString("MTextSyntaxCheckCompilator.TOP_START_WITHOUT_END");
                            break;
                        default:
                            localized = Messages.getString("MTextSyntaxCheckCompilator.MissingEnd" + cmd);
                    }
                    addMarker(marker, info.getLineNumber(), info.getStartOffset(), info.getEndOffset(), localized);
                }
            }
            if (mHasModelDialog && isAllModelDialogsClosed() == false) {
                addMarker(MarkerType.WARNING, mLastImgLineNumber, mLastImgLineOffset, mLastImgLineEndOffset,
                                Messages.getString("MTextSyntaxCheckCompilator.IMG_WITHOUT_ETX"));
            }
        }

        public void handleFixMe(final String message) {
            // Task markers are written to the file at once instead of through mErrors, so the
            // show-problems setting does not filter them.
            createTaskMarker(mFile, mReader.getLineNumber(), message, MARKER_TASK_PREFIX_FIXME);
        }

        public void handleToDo(final String message) {
            createTaskMarker(mFile, mReader.getLineNumber(), message, MARKER_TASK_PREFIX_TODO);
        }

        public void handleImgBackground(final Color color) throws MTextFormatException {
            // Each dialog command only records that a dialog is defined at this line; see
            // handleModelDialogDefinition.
            handleModelDialogDefinition();
        }

        public void handleImgBevel(final DialogUnitValue lin, final DialogUnitValue col, final DialogUnitValue width, final DialogUnitValue height,
                        final boolean lowered,
                        final String fieldType) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgBackground(final String filename, final ImagePosition imagePosition) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgCheckbox(final VariableName targetVariable, final DialogUnitValue lin, final DialogUnitValue col,
                        final DialogUnitValue len, final String caption, final String trueText, final String falseText, final int fontIndex,
                        final String fieldType,
                        final String bookmark) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgCombobox(final VariableName var, final DialogUnitValue lin, final DialogUnitValue col, final DialogUnitValue width,
                        final int dropCount, final String dataSource, final boolean sorted, final boolean editable, final int maxLength,
                        final String fieldType,
                        final VariableName valueNode, final VariableName displayTextNode, final String bookmark) throws MTextFormatException {
            handleModelDialogDefinition();
            // Combo boxes bound to data model items also get the value and display-text node
            // check.
            handleDataModelItemsDefinition(valueNode, displayTextNode);
        }

        public void handleImgComboitem(final String item, final String displayText) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgCur(final VariableName var) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgDate(final VariableName var, final DialogUnitValue lin, final DialogUnitValue col, final ImgEditFieldAttributes attr,
                        final DialogUnitValue len, final String dateFormat, final String fieldType, final String bookmark)
                        throws MTextFormatException {
            handleModelDialogDefinition();
            // Editable date fields may not bind to a function-call provider or use an output
            // format.
            checkOutputFormat(var, attr);
        }

        public void handleImgDbBrowser(final boolean truncateVariables) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgDefaultOrder(final boolean defaultOrder) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgEdit(final VariableName var, final DialogUnitValue lin, final DialogUnitValue col, final ImgEditFieldAttributes attr,
                        final DialogUnitValue len, final String fieldType, final int maxLength, final String bookmark) throws MTextFormatException {
            handleModelDialogDefinition();
            checkOutputFormat(var, attr);
        }

        /**
         * Only editable fields are checked; a provider name containing "()" or an output-format
         * attribute on such a field is an error.
         */
        private void checkOutputFormat(final VariableName var, final ImgEditFieldAttributes attr) {
            if (attr.isReadOnly() == false) {
                final boolean function = var.isDataProviderName() && var.getOriginalName().contains("()");
                final boolean outputFormat = attr.isOutputFormat();
                if (function || outputFormat) {
                    addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                    Messages.getString("MTextSyntaxCheckCompilator.OUTPUT_FORMAT_ERROR"));
                }
            }
        }

        public void handleImgFont(final int fontNr, final String fontFace, final int size, final int attrs, final Color color)
                        throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgImage(final DialogUnitValue lin, final DialogUnitValue col, final DialogUnitValue width, final DialogUnitValue height,
                        final String fileName,
                        final ImagePosition position, final String fieldType) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgLabel(final DialogUnitValue lin, final DialogUnitValue col, final String attr, final int len, final String label,
                        final int fontNumber, final int rotation, final String fieldType, final VariableName focusControl) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgListbox(final VariableName var, final DialogUnitValue lin, final DialogUnitValue col, final DialogUnitValue width,
                        final DialogUnitValue height, final String dataSource, final boolean sorted, final String fieldType, final VariableName valueNode,
                        final VariableName displayTextNode, final String bookmark) throws MTextFormatException {
            handleModelDialogDefinition();
            // List boxes get the same data model items check as combo boxes.
            handleDataModelItemsDefinition(valueNode, displayTextNode);
        }

        public void handleImgListend() throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgListitem(final String item, final String displayText) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgMessage(final String message, final String soundfile) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgMle(final VariableName var, final DialogUnitValue lin, final DialogUnitValue col, final ImgEditFieldAttributes attr,
                        final DialogUnitValue width, final DialogUnitValue height, final int rows, final String fieldType, final Boolean variablePerLine,
                        final String bookmark)
                        throws MTextFormatException {
            handleModelDialogDefinition();
            checkOutputFormat(var, attr);
        }

        public void handleImgPgm(final String program, final String arguments, final boolean defaultArgs, final boolean truncateVariables)
                        throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgPgmHost(final String program, final String arguments) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgPgmJava(final String program, final String arguments) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgPgmRemote(final String program, final String arguments, final boolean truncateVariables) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgPushbutton(final int key, final DialogUnitValue lin, final DialogUnitValue col, final DialogUnitValue width,
                        final DialogUnitValue height,
                        final String text, final String fieldType) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgRadioButton(final String label) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgRadioEnd() throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleImgRadiogroup(final VariableName var, final DialogUnitValue lin, final DialogUnitValue col, final DialogUnitValue width,
                        final DialogUnitValue height, final String title, final int colNr, final boolean returnIndex, final int fontIndex,
                        final String fieldType,
                        final String bookmark) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        public void handleTxt(final VariableName var, final int length, final String description) throws MTextFormatException {
            handleModelDialogDefinition();
        }

        /**
         * Records a dialog command and its position, then looks at the dialog state of the current
         * nesting context, which is the list of non-empty block stacks. If that context already
         * saw an ETX, a dialog command after it is an error; if the context is new, it is
         * registered as open; if it is already open, nothing changes.
         */
        private void handleModelDialogDefinition() {
            mHasModelDialog = true;
            mLastImgLineNumber = MTextSyntaxCheckCompilator.this.getLineNumber();
            mLastImgLineOffset = MTextSyntaxCheckCompilator.this.getLineOffset();
            mLastImgLineEndOffset = MTextSyntaxCheckCompilator.this.getLineEndOffset();
            final List<Stack<CommandLineInfo>> dialogStack = getStackForModelDialog();
            final Boolean closed = isModelDialogClosed(dialogStack);
            if (closed != null && closed) {
                addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                Messages.getString("MTextSyntaxCheckCompilator.IMG_AFTER_ETX"));

            } else if (closed == null) {
                mDialogStackMap.put(dialogStack, Boolean.FALSE);
            }
        }

        public void handleEtx() throws MTextFormatException {
            // ETX closes the dialog of the current nesting context and forgets which WITH
            // providers were used inside it.
            closeModelDialog(getStackForModelDialog());
            mWithProvidersInsideDialog.clear();
        }

        private Boolean isModelDialogClosed(final List<Stack<CommandLineInfo>> dialogStack) {
            return mDialogStackMap.get(dialogStack);
        }

        private void closeModelDialog(final List<Stack<CommandLineInfo>> dialogStack) {
            mDialogStackMap.put(dialogStack, Boolean.TRUE);
        }

        private boolean isAllModelDialogsClosed() {
            // An empty map counts as all closed; any context still FALSE makes the result false.
            for (final Boolean closed : mDialogStackMap.values()) {
                if (closed == false) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The context is built from the IF and FOREACH keys; FOREACH and WITH blocks are pushed
         * under the IF key anyway, so their nesting shows up in the IF stack.
         */
        private List<Stack<CommandLineInfo>> getStackForModelDialog() {
            return checkStack(new MTextCommand[] {
                            MTextCommand.IF,
                            MTextCommand.FOREACH,
                            MTextCommand.WITH });
        }

        /**
         * Collects the non-empty stacks for every key except the array's last, in array order.
         */
        private List<Stack<CommandLineInfo>> checkStack(final MTextCommand[] commands) {
            final List<Stack<CommandLineInfo>> result = new ArrayList<Stack<CommandLineInfo>>();
            for (int i = 0; i < commands.length - 1; i++) { // last command
                                                            // must no be
                                                            // checked
                final Stack<CommandLineInfo> stack = mBlockCommands.get(commands[i]);
                if ((stack != null) && (stack.isEmpty() == false)) {
                    result.add(stack);
                }
            }
            return result;
        }

        public void handleDscSet(final VariableName targetVariable, final String value) throws MTextFormatException {
            // Besides the listed system variables, any name the VariableName itself reports as a
            // system name is rejected as a target.
            if (INVALID_TARGET_VARIABLES.contains(targetVariable) || targetVariable.isSystemVariableName()) {
                addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                Messages.format("MTextSyntaxCheckCompilator.CANNOT_MODIFY_SYSTEM_VARIABLE", targetVariable));
            }
        }

        public void handleDscStg(final VariableName targetVariable, final String value) throws MTextFormatException {
            // Same target rule as handleDscSet.
            if (INVALID_TARGET_VARIABLES.contains(targetVariable) || targetVariable.isSystemVariableName()) {
                addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                Messages.format("MTextSyntaxCheckCompilator.CANNOT_MODIFY_SYSTEM_VARIABLE", targetVariable));
            }
        }

        public void handleOclBar(final String barcode) throws MTextFormatException {
            String deprecatedBarCommand = null;
            // The TEXTPOSITION and TEXTFONT forms are deprecated; a BEGIN form is parsed into a
            // discarded property map, so whatever that parse throws propagates out of the handler.
            if (barcode.startsWith("TEXTPOSITION=")) {
                deprecatedBarCommand = "TEXTPOSITION";
            } else if (barcode.startsWith("TEXTFONT=")) {
                deprecatedBarCommand = "TEXTFONT";
            } else if (barcode.startsWith("BEGIN")) {
                BarcodeLinesParserWriter.parseBarBeginProperties(new ImagePropertyMap(), ".OCL BAR " + barcode);
            }
            if (deprecatedBarCommand != null) {
                createDeprecationMarker(mDeprecatedMarker, getLineOffset(), ".OCL BAR " + deprecatedBarCommand);
            }

        }

        /**
         * Opens a block of its own key only when no IF-key block is open or no block of this key
         * is open yet. Inside a condition with a TABLE already open, a second TABLE start is
         * ignored entirely, since the two may be alternative branches. The nesting message key is
         * "Nesting" plus the command.
         */
        private void openCommand(final MTextCommand command) {
            if (getCommandInfo(MTextCommand.IF) == null || getCommandInfo(command) == null) {
                openCommand(command, command, Messages.getString("MTextSyntaxCheckCompilator.Nesting" + command), false, null);
            }
        }

        private void closeCommand(final MTextCommand command) {
            // Closes only when no IF-key block is open or a block of this key exists, so inside a
            // condition an end without start is not reported; the message key is "MissingStart"
            // plus the command.
            if (getCommandInfo(MTextCommand.IF) == null || getCommandInfo(command) != null) {
                closeCommand(command, Messages.getString("MTextSyntaxCheckCompilator.MissingStart" + command));
            }
        }

        public void handleTextFrame(final PropertyValues properties, final String id) throws MTextFormatException {
            openCommand(MTextCommand.TEXTFRAME);
        }

        public void handleTextFrameEnd() throws MTextFormatException {
            closeCommand(MTextCommand.TEXTFRAME);

        }

        public void handleTableStart(final TableBorderStyle style, final int left, final int before, final int after, final int cols, final int rows,
                        final int[] colWidths, final Color backgroundColor, final Color[] columnColors, final String paragraphStyle,
                        final String[] columnStyles,
                        final Boolean keepWithPrevious, final Boolean keepWithNext, final VerticalAlignment valign, final int minSpace,
                        final ElementRoleType elementRole, final String id, final Boolean keep, final Integer widows, final Integer orphans)
                        throws MTextFormatException {
            openCommand(MTextCommand.TABLE);
        }

        public void handleTableEnd() throws MTextFormatException {
            // Row and cell stacks are discarded first, so a row or cell left open is never
            // reported once its table ends.
            mBlockCommands.remove(MTextCommand.ROW);
            mBlockCommands.remove(MTextCommand.CELL);
            closeCommand(MTextCommand.TABLE);
        }

        public void handleTableHeaderFooterStart(final boolean isHeader, final boolean onFirstLastPage) throws MTextFormatException {
            openCommand(isHeader ? MTextCommand.TABLEHEADER : MTextCommand.TABLEFOOTER);
        }

        public void handleTableHeaderFooterEnd(final boolean isHeader) throws MTextFormatException {
            closeCommand(isHeader ? MTextCommand.TABLEHEADER : MTextCommand.TABLEFOOTER);
        }

        public void handleTableRowStart(final TableBorderStyle style, final int cols, final Color backgroundColor, final String parStyle,
                        final Boolean keepWithPrevious, final Boolean keepWithNext, final VerticalAlignment valign, final ElementRoleType role,
                        final String id)
                        throws MTextFormatException {
            // A new row discards any open row and cell, so a previous row without an end is not
            // reported.
            mBlockCommands.remove(MTextCommand.ROW);
            mBlockCommands.remove(MTextCommand.CELL);
            openCommand(MTextCommand.ROW);
        }

        public void handleTableRowEnd() throws MTextFormatException {
            // Ending a row discards any open cell the same way.
            mBlockCommands.remove(MTextCommand.CELL);
            closeCommand(MTextCommand.ROW);
        }

        public void handleTableCellStart(final TableBorderStyle style, final int outerWidth, final Border leftBorder, final Border topBorder,
                        final Border rightBorder,
                        final Border bottomBorder, final Color backgroundColor, final String parStyle, final VerticalAlignment valign,
                        final Integer span, final ElementRoleType role, final String id) throws MTextFormatException {
            // A new cell replaces any open cell without reporting it.
            mBlockCommands.remove(MTextCommand.CELL);
            openCommand(MTextCommand.CELL);
        }

        public void handleTableCellEnd() throws MTextFormatException {
            closeCommand(MTextCommand.CELL);
        }

        public void handleAstractSet(final MTextCommand command, final VariableName targetVariable, final String expression)
                        throws MTextFormatException {
            if (INVALID_TARGET_VARIABLES.contains(targetVariable)) {
                addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                Messages.format("MTextSyntaxCheckCompilator.CANNOT_MODIFY_SYSTEM_VARIABLE", targetVariable));
            }
            // Walks every '*' in the expression and resolves the variable name starting there; if
            // resolution does not advance, the scan moves one character on so it cannot loop.
            // Reading a delayed system variable, one that has a delayed default, is an error.
            for (int pos = expression.indexOf('*'); pos > -1 && pos < expression.length();) {
                final StringBuilder name = new StringBuilder();
                final StringBuilder index = new StringBuilder();
                final int next = EditSet.resolveVariableName(expression, pos, name, index);
                pos = (next == pos) ? next + 1 : next;
                pos = expression.indexOf('*', pos);
                final VariableName var = VariableName.newVariableName(name.toString(), index.toString());
                if (CommandList.getSystemDelayedVariableDefault(var) != null) {
                    addMarker(MarkerType.ERROR, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                    Messages.format("MTextSyntaxCheckCompilator.CANNOT_READ_DELAYED_VARIABLE", var));
                }
            }
        }

        @Override
        public void handleModel(final MTextModelType modelType, final MTextModelSingletonType singletonType, final String title,
                        final boolean staticModel) {
            // A title that fails the length check aborts this command with a format error, before
            // the default handling runs.
            if (MTextValidationUtils.isInvalidTitleLength(title)) {
                throw new MTextFormatException(MTextFormattingErrorType.TITLE_SIZE_EXCEEDED, new Object[] { 128 });
            }
            super.handleModel(modelType, singletonType, title, staticModel);
        }

        public void handleFragment(final ArrayList<String> fragments) throws MTextFormatException {
            // If any fragment contains a variable the base folder cannot be computed, so mBase
            // stays unchanged.
            for (final String f : fragments) {
                if (EditSet.containsVariable(f)) {
                    return;
                }
            }
            mBase = mBase.getWithFragments(fragments);
        }

        public void handleNdl() throws MTextFormatException {
            // NDL inside any open IF-key block only warns.
            if (getCommandInfo(MTextCommand.IF) != null) {
                addMarker(MarkerType.WARNING, mReader.getLineNumber(), mReader.getLineOffset(), mReader.getLineEndOffset(),
                                Messages.getString("MTextSyntaxCheckCompilator.NDL_IN_A_CONDITION"));
            }
        }

        public void handleNgt() throws MTextFormatException {
            // NGT inside any open IF-key block only warns, like NDL.
            if (getCommandInfo(MTextCommand.IF) != null) {
                addMarker(MarkerType.WARNING, mReader.getLineNumber(), mReader.getLineOffset(), mReader.getLineEndOffset(),
                                Messages.getString("MTextSyntaxCheckCompilator.NGT_IN_A_CONDITION"));
            }
        }
    }

    /**
     * Interface for access to the metadata index.
     */
    public interface SearchHandleAccess {

        /**
         * Indexer used to read the uses requirements of included models; may be null.
         */
        IModelSourceIndexer getIndexer();

        /**
         * Returns an open search handle, or null when none is available.
         */
        SourceIndexHandle getSearchHandle();

        /**
         * Releases the handle returned by getSearchHandle; doCompile calls it only if it obtained
         * a handle.
         */
        void closeSearchHandle();
    }

    /**
     * A default implementation of {@link SearchHandleAccess}.
     */
    public static class DefaultSearchHandleAccess implements SearchHandleAccess {
        /**
         * Taken from the plugin once; may be null, in which case no search handle is ever opened.
         */
        private final IModelSourceIndexer mIndexer;
        private SourceIndexHandle mSearchHandle;
        /**
         * Set on the first request and cleared by closeSearchHandle, so a failing open is not
         * retried until the handle is closed.
         */
        private boolean mSearchHandleAquired;

        public DefaultSearchHandleAccess() {
            mIndexer = CommonPlugin.getInstance().getModelSourceIndexer();
        }

        @Override
        public SourceIndexHandle getSearchHandle() {
            // Opens the handle at most once per open/close cycle; an IOException is logged and the
            // method returns null.
            if (mSearchHandleAquired == false && mIndexer != null) {
                mSearchHandleAquired = true;
                try {
                    mSearchHandle = mIndexer.openSearch();
                } catch (final IOException e) {
                    CommonPlugin.logError(getClass(), e.getMessage(), e);
                }
            }

            return mSearchHandle;
        }

        @Override
        public void closeSearchHandle() {
            // Clearing the flag lets the next getSearchHandle open a new handle.
            mSearchHandleAquired = false;
            if (mSearchHandle != null) {
                mIndexer.closeSearch(mSearchHandle);
            }
        }

        @Override
        public IModelSourceIndexer getIndexer() {
            return mIndexer;
        }
    }

    /**
     * A {@link SearchHandleAccess} that enables the re-usage of the
     * {@link SourceIndexHandle}.
     */
    public static class ReusableSearchHandleAccess extends DefaultSearchHandleAccess {

        /**
         * Does nothing, so several compilations can share one handle; the owner must call finish()
         * to release it.
         */
        @Override
        public void closeSearchHandle() {
            // Don't close; it might be reused later.
        }

        /**
         * Releases the search handle.
         */
        public void finish() {
            // Runs the inherited close, which resets the flag and closes the handle if one was
            // opened.
            super.closeSearchHandle();
        }
    }

    /**
     * Open-block entry that carries the provider defined by FOREACH or WITH, so closeCommand can
     * remove it and check it against open dialogs.
     */
    private static class UsesCommandLineInfo extends CommandLineInfo {
        private final UsesData mUsesData;

        public UsesCommandLineInfo(final int lineNumber, final int startOffset, final int endOffset, final MTextCommand command,
                        final UsesData usesData) {
            // The entry's nesting flag is false, so handleCondition does not reject a continuation
            // condition directly inside such a block.
            super(lineNumber, startOffset, endOffset, command, false);
            mUsesData = usesData;
        }

        public UsesData getUsesData() {
            return mUsesData;
        }
    }

    /**
     * Open SWITCH block that remembers the case values seen and whether CASE DEFAULT has appeared.
     */
    private static class SwitchCommandLineInfo extends CommandLineInfo {

        private final HashSet<String> mCases = new HashSet<>();
        private boolean mDefaultFound;

        public SwitchCommandLineInfo(int lineNumber, int startOffset, int endOffset, MTextCommand command, boolean supportsNesting) {
            super(lineNumber, startOffset, endOffset, command, supportsNesting);
        }

        /**
         * Returns false for a value already seen and true after recording a new one; values
         * compare as exact strings, so "A" and "a" are different.
         */
        public boolean checkCase(String value) {
            if (mCases.contains(value)) {
                return false;
            } else {
                mCases.add(value);
                return true;
            }
        }

        /**
         * Returns true only for the first call; later calls report a duplicate default.
         */
        public boolean checkDefault() {
            if (mDefaultFound) {
                return false;
            } else {
                mDefaultFound = true;
                return true;
            }
        }

        public boolean isDefaultFound() {
            return mDefaultFound;
        }
    }

    /**
     * Creates a syntax checker for the specified source file.
     *
     * @param file the source file
     * @param searchHandleAccess The access to the metadata index.
     */
    public MTextSyntaxCheckCompilator(final IFile file, final SearchHandleAccess searchHandleAccess) {
        // Reads all preference-driven severities and flags once; MarkerType.valueOf throws if a
        // preference holds a name that is not a MarkerType constant.
        mFile = file;

        final IProject project = mFile.getProject();
        // Errors and warnings shown are decided per project here and stay fixed for this instance.
        final MTextValidationUtils.ShowProblemsType problemsType = MTextValidationUtils.getShowProblemsType(project);
        mShouldShowErrors = MTextValidationUtils.shouldShowErrors(problemsType);
        mShouldShowWarnings = MTextValidationUtils.shouldShowWarnings(problemsType);
        mSearchHandleAccess = searchHandleAccess;
        mBase = FolderName.fromProjectName(project.getName(), true);
        final IPreferenceStore preferences = CommonPlugin.getInstance().getPreferenceStore();
        final String unknownDataProviderMarkerValue = preferences.getString("unknownDataProviderMarker");
        mUnknownDataProviderMarker = MarkerType.valueOf(unknownDataProviderMarkerValue);
        final String modelNotFoundMarkerValue = preferences.getString("modelNotFoundMarker");
        mModelNotFoundMarker = MarkerType.valueOf(modelNotFoundMarkerValue);
        mDeprecatedMarker = MarkerType.valueOf(preferences.getString("deprecatedCommandsMarker"));
        mDeprecatedResourcesMarker = MarkerType.valueOf(preferences.getString("deprecatedResourcesMarker"));
        mCheckDeprecationIfDeprecated = preferences.getBoolean("checkDeprecationIfDeprecated");
        mUnsupportedMarker = MarkerType.valueOf(preferences.getString("unsupportedCommandsMarker"));
        mSolveDeprecatedResourcesMarker = CommonPlugin.getInstance().isSolveDeprecatedResourcesMarker();

        // Each command listed for nesting markers gets its own configured severity.
        for (final MTextCommand cmd : PreferenceConstants.NESTING_MARKERS) {
            mCommandNestingMarkers.put(cmd,
                            MarkerType.valueOf(preferences.getString(PreferenceConstants.getNestingMarkerPreferenceName(cmd))));
        }

        final GlobalSettings settings = UI.getInstance().getGlobalSettings();
        settings.getAvailableEditorFonts(mAvailableEditorFonts);

        final IExtensionRegistry registry = Platform.getExtensionRegistry();
        final IExtensionPoint point = registry.getExtensionPoint("de.dorrevia.mtext.common.mtextModelCompiler");
        final IExtension[] extensions = point.getExtensions();
        // Every configured compiler extension is instantiated; one that fails to load is logged
        // and skipped, and the rest are still added.
        for (int i = 0; i < extensions.length; i++) {
            final IConfigurationElement[] elements = extensions[i].getConfigurationElements();

            for (int j = 0; j < elements.length; j++) {
                try {
                    final MTextModelCompilerExtension contributor = (MTextModelCompilerExtension) elements[j]
                                    .createExecutableExtension("class");

                    addCompilerExtension(contributor);
                } catch (final org.eclipse.core.runtime.CoreException e) {
                    final String contributorName = elements[j].getContributor().getName();

                    CommonPlugin.logError(NewMTextProjectWizard.class, "Failed to create compiler contributor for " + contributorName, e);
                }
            }
        }
    }

    private void addCompilerExtension(final MTextModelCompilerExtension contributor) {
        mExtensions.add(contributor);
    }

    /**
     * With a known position the marker covers just the parameter: a line offset of 100, position 5
     * and parameter "abc" give 105 to 108. Without one it covers the whole line.
     */
    private void addInvalidParameterMarker(final String line, final int lineOffset, final InvalidParameterValueException e) {
        final int startOffset;
        final int endOffset;
        if (e.getPosition() > -1) {
            startOffset = lineOffset + e.getPosition();
            endOffset = startOffset + e.getParameter().length();
        } else {
            startOffset = lineOffset;
            endOffset = lineOffset + line.length();
        }

        addMarker(MarkerType.ERROR, mReader.getLineNumber(), startOffset, endOffset, e.getLocalizedMessage());
    }

    private void addErrorMarker(final CommandLineInfo info, final String message) {
        addMarker(MarkerType.ERROR, info.getLineNumber(), info.getStartOffset(), info.getEndOffset(), message);
    }

    /**
     * Only WARNING and ERROR produce markers, and only when the project shows that severity; any
     * other type, such as NONE, is dropped.
     */
    private void addMarker(final MarkerType type, final int lineNumber, final int startPosition, final int endPosition, final String message) {
        switch (type) {
            case WARNING:
                if (mShouldShowWarnings) {
                    mErrors.add(new ErrorMarkerInfo(lineNumber, startPosition, endPosition, message,
                                    MTextProjectBuilder.SEVERITY_WARNING));
                }
                break;
            case ERROR:
                if (mShouldShowErrors) {
                    mErrors.add(new ErrorMarkerInfo(lineNumber, startPosition, endPosition, message, MTextProjectBuilder.SEVERITY_ERROR));
                }
                break;
        }
    }

    /**
     * Creates a normal-priority task marker on the resource right away, outside mErrors; a
     * CoreException is logged.
     */
    private void createTaskMarker(final IResource resource, final int lineNumber, final String message, final String prefix) {
        try {
            final IMarker marker = resource.createMarker(IMarker.TASK);
            marker.setAttribute(IMarker.MESSAGE, prefix + message);
            marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_NORMAL);
            marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
        } catch (final CoreException except) {
            CommonPlugin.logError(this.getClass(), except.getMessage(), except);
        }
    }

    /**
     * Deletes task markers of the file itself (depth zero), including subtypes; a missing file is
     * skipped.
     */
    private void removeTaskMarkers(final IResource resource) {
        if (resource.exists()) {
            try {
                final IMarker[] markers = resource.findMarkers(IMarker.TASK, true, IResource.DEPTH_ZERO);
                for (final IMarker m : markers) {
                    m.delete();
                }
            } catch (final CoreException except) {
                CommonPlugin.logError(this.getClass(), except.getMessage(), except);
            }
        }
    }

    /**
     * Returns the file that is checked.
     *
     * @return the file
     */
    public IFile getFile() {
        return mFile;
    }

    /**
     * These three helpers delegate to mReader and so refer to the line currently being read.
     */
    private int getLineOffset() {
        return mReader.getLineOffset();
    }

    private int getLineEndOffset() {
        return mReader.getLineEndOffset();
    }

    private int getLineNumber() {
        return mReader.getLineNumber();
    }

    /**
     * A name-too-long error is added straight to mErrors, so the show-problems setting does not
     * filter it.
     */
    private void checkFileNameLength(final IFile file) {
        final ErrorMarkerInfo error = MTextProjectBuilder.checkNameTooLongError(file);
        if (error != null) {
            mErrors.add(error);
        }
    }

    /**
     * Compile the MTXT source file and check for errors.
     */
    public void compile() {
        // Reads the file with its own charset; the stream is closed even when compiling fails, and
        // IO or resource errors become one marker at position 0.
        try {
            final InputStreamReader in = CharsetHelper.newInputStreamReader(mFile.getContents(), mFile.getCharset());
            try {
                mReader = new BufferedLineReader(new BufferedReader(in));
                doCompile();
            } finally {
                in.close();
            }
        } catch (final IOException e) {
            addExceptionMarker(e);
        } catch (final CoreException e) {
            addExceptionMarker(e);
        }
    }

    /**
     * The marker is written to the file immediately at position 0, bypassing mErrors and the
     * show-problems filters.
     */
    private void addExceptionMarker(final Exception e) {
        final ErrorMarkerInfo info = new ErrorMarkerInfo(0, 0, 0, e.getLocalizedMessage(), MTextProjectBuilder.SEVERITY_ERROR);
        info.createErrorMarker(mFile, "de.dorrevia.mtext.workbench.common.MTextSyntaxError");

    }

    /**
     * Compiles the models contents provided by a {@link IDocument}.
     *
     * @param document the document
     */
    public void compile(final IDocument document) {
        // Checks the editor's current text instead of the saved file; markers still go on mFile.
        mReader = new DocumentSourceReader(document);
        try {
            doCompile();
        } catch (final IOException e) {
            addExceptionMarker(e);
        } catch (final CoreException e) {
            addExceptionMarker(e);
        }
    }

    /**
     * Null references are ignored. A '*' anywhere except the last character means a variable, so
     * "#a*b" is skipped while "#ab*" is still checked. A name not starting with '#' is reported as
     * not being a model reference; otherwise it must resolve relative to mBase.
     */
    void checkModelReference(final MTextCommand command, final String modelReference) {
        if (modelReference == null) {
            return;
        }

        final int varIdx = modelReference.indexOf('*');
        if (varIdx > -1 && varIdx < modelReference.length() - 1) {
            // ignore references that contain a variable
            return;
        }

        final IResourceProvider provider = CommonPlugin.getWorkbenchResourceProvider();
        final DocumentName modelName = DocumentName.fromResourceName(modelReference);
        String errorMessage = null;
        if (modelName.getName().startsWith("#") == false) {
            errorMessage = Messages.getString("MTextSyntaxCheckCompilator.MODEL_REFERENCE_EXPECTED");
        } else {
            try {
                if (provider.resolveResourceName(mBase, modelName, ResourceType.MODEL) == null) {
                    errorMessage = Messages.format("MTextSyntaxCheckCompilator.MODEL_NOT_FOUND", modelReference);
                }
            } catch (final ProviderException e) {
                addExceptionMarker(e);
            }
        }
        addMissingReferenceErrorMarker(command, modelReference, errorMessage);
    }

    /**
     * Does nothing for a null message; the marker covers the first occurrence of the reference in
     * the current line, or is empty at the line end when the text is not found.
     */
    private void addMissingReferenceErrorMarker(final MTextCommand command, final String modelReference, final String errorMessage) {
        if (errorMessage != null) {
            final int idx = mCurrentLine.indexOf(modelReference);
            final int start;
            final int end;
            if (idx > -1) {
                start = mReader.getLineOffset() + idx;
                end = start + modelReference.length();
            } else {
                start = mReader.getLineEndOffset();
                end = mReader.getLineEndOffset();
            }
            addErrorMarker(new CommandLineInfo(mReader.getLineNumber(), start, end, command, false), errorMessage);
        }
    }

    /**
     * Returns true if the given
     * {@link InvalidParameterValueException} should be reported as an invalid
     * parameter value.
     *
     * @param e the exception to check.
     * @return true, if a marker should be shown for the exception otherwise false.
     */
    public static boolean isInvalidParameterValue(final InvalidParameterValueException e) {
        // Decides whether a parameter error deserves a marker: a constant-expression error or an
        // expected variable-name token always does; a parameter longer than one character
        // containing '*' or '$' does only for CHK; an out-of-range value equal to
        // Integer.MIN_VALUE or MAX_VALUE does not; everything else does. A non-numeric
        // out-of-range parameter parses as 0 and is therefore reported.
        if (e instanceof ConstantExpressionExpectedException) {
            return true;
        }
        if (e instanceof InvalidParameterValueException) {
            final ParserToken expectedToken = e.getExpectedToken();
            if (expectedToken != null) {
                final ParserTokenType tokenTypes = expectedToken.getTokenTypes();
                if (ParserTokenType.NUMERIC_VARIABLE_NAME.equals(tokenTypes) || ParserTokenType.VARIABLE_NAME.equals(tokenTypes)) {
                    return true;
                }
            }
        }

        final String param = e.getParameter();
        final boolean isVar = (param.contains("*") || param.contains("$")) && param.length() > 1;
        if (isVar) {
            final MTextCommand command = e.getCommand();
            return (MTextCommand.CHK.equals(command));
        } else if (e instanceof ParameterValueOutOfRangeException) {
            int value = 0;
            try {
                final String par = e.getParameter();
                value = Integer.parseInt(par);
            } catch (final NumberFormatException e1) {
            }
            final boolean isDefault = value == Integer.MIN_VALUE || value == Integer.MAX_VALUE;
            if (isVar || isDefault) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parameter errors are filtered through isInvalidParameterValue, multiple errors are reported
     * one by one through recursion, and any other error marks the line from lineOffset onward.
     */
    private void addErrorMarker(final MTextFormatException ex, final String line, final int lineOffset) {
        if (ex instanceof InvalidParameterValueException) {
            final InvalidParameterValueException e = (InvalidParameterValueException) ex;
            if (isInvalidParameterValue(e)) {
                addInvalidParameterMarker(line, lineOffset, e);
            }
        } else if (ex instanceof MultipleFormatExceptions) {
            for (final MTextFormatException e : ((MultipleFormatExceptions) ex).getErrors()) {
                addErrorMarker(e, line, lineOffset);
            }
        } else {
            addMarker(MarkerType.ERROR, mReader.getLineNumber(), lineOffset, lineOffset + line.length(), ex.getLocalizedMessage());
        }
    }

    /**
     * Called before the syntax check starts. See
     * {@link MTextModelCompilerExtension#compile(IFile)}
     */
    void fireCompilationStarted() {
        // Tells each extension, in registration order, that a compilation of mFile begins.
        final int cnt = mExtensions.size();
        for (int i = 0; i < cnt; i++) {
            mExtensions.get(i).compile(mFile);
        }
    }

    /**
     * Called when a MTXT command is processed. See
     * {@link MTextModelCompilerExtension#parseCommand(MTextCommand, int, int, String)}
     */
    void fireCompileCommand(final MTextCommand command, final int lineNumber, final int lineOffset, final String rawCommandLine) {
        // Passes each parsed command with its position and raw text to every extension before the
        // parser handles it.
        final int cnt = mExtensions.size();
        for (int i = 0; i < cnt; i++) {
            mExtensions.get(i).parseCommand(command, lineNumber, lineOffset, rawCommandLine);
        }
    }

    /**
     * Called before the syntax check ends. See
     * {@link MTextModelCompilerExtension#finish()}
     */
    void fireCompilationFinished() {
        // Tells each extension the compilation ended; reached only when doCompile finishes without
        // an exception.
        final int cnt = mExtensions.size();
        for (int i = 0; i < cnt; i++) {
            mExtensions.get(i).finish();
        }
    }

    /**
     * Runs one pass over mReader. Extensions are notified before reset(), then the deprecation
     * switch is decided, the handler and parser are created, each line is checked, block and label
     * checks follow, and finally the file's markers are synchronised with mErrors.
     */
    private void doCompile() throws IOException, CoreException {
        fireCompilationStarted();

        reset();

        checkFileNameLength(mFile);

        final boolean checkDeprecation;
        // With deprecation checks enabled but checkDeprecationIfDeprecated off, the model's own
        // deprecation is read under its ".dataBinding" name: "Folder/Letter.mtxt" is looked up as
        // "Folder/Letter.dataBinding", and a deprecated model skips all deprecation checks.
        if (mSolveDeprecatedResourcesMarker) {
            if (mCheckDeprecationIfDeprecated) {
                checkDeprecation = true;
            } else {
                DocumentName docName = PathUtil.toDocumentName(mFile.getFullPath());
                String docStr = docName.toString();
                if (docStr.endsWith(".mtxt")) {
                    docStr = docStr.substring(0, docStr.length() - ".mtxt".length());
                    docStr = docStr + ".dataBinding";
                    docName = new DocumentName(docStr);
                }
                final String thisDeprecation = WorkspaceMetadataIndex.getInstance().readDeprecation(docName);
                checkDeprecation = thisDeprecation == null;
            }
        } else {
            checkDeprecation = false;
        }

        // Extra uses from the test metadata source are available before the first line is parsed.
        if (mTestMetadataSource != null) {
            mCurrentUses.createAndAddMetadataUses(mTestMetadataSource);
        }

        final CompilationHandler compilationHandler = new CompilationHandler(checkDeprecation);
        final MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(compilationHandler,
                        MTextDocumentSyntaxParser.RelaxedModeLevel.SYNTAX_CHECK);
        final IModelSourceIndexer indexer = mSearchHandleAccess.getIndexer();
        SourceIndexHandle searchHandle = null;
        try {
            // Previous command for checkAllowedSequence; each branch below replaces it with the
            // value the parser returns.
            MTextCommand previous = MTextCommand.UNKNOWN;
            while ((mCurrentLine = mReader.readLine()) != null) {
                // Empty lines are skipped entirely, including the variable and provider scans.
                if (mCurrentLine.length() > 0) {
                    final int lineOffset = mReader.getLineOffset();
                    boolean searchDataProviders = true;
                    try {
                        final char currentLineChar0 = mCurrentLine.charAt(0);
                        MTextCommand cmd = null;
                        // Only lines beginning with '.' are looked up as commands; other lines
                        // keep cmd null.
                        if (currentLineChar0 == '.') {
                            cmd = MTextCommand.getCommand(mCurrentLine);
                        }
                        // Three branches: dot commands other than INC, plain text lines, and INC
                        // or '#' lines, which are treated as includes.
                        if (MTextCommand.INC.equals(cmd) == false && currentLineChar0 != '#') {
                            if (cmd != null) {
                                previous = parser.checkAllowedSequence(previous, cmd, mCurrentLine);
                                if (MTextCommand.UNKNOWN.equals(cmd) == false) {
                                    searchDataProviders = false;
                                    boolean parseCmd = true;
                                    // FRAGMENT is only allowed in template files; elsewhere it is
                                    // reported and not parsed.
                                    if (MTextCommand.FRAGMENT.equals(cmd)) {
                                        final ResourceType resourceType = getResourceType(getFile());

                                        if (ResourceType.TEMPLATE.equals(resourceType) == false) {
                                            addMarker(MarkerType.ERROR, mReader.getLineNumber(), lineOffset, lineOffset + mCurrentLine.length(),
                                                            Messages.getString("MTextSyntaxCheckCompilator.FRAGMENT_CMD_ERROR_MSG"));
                                            parseCmd = false;
                                        }
                                    }
                                    // setCommandSupportMarker adds any deprecated or unsupported
                                    // marker first; a command whose marker severity is ERROR, or a
                                    // rejected FRAGMENT, is not parsed at all.
                                    if (MarkerType.ERROR.equals(
                                                    setCommandSupportMarker(cmd, mDeprecatedMarker, mUnsupportedMarker, lineOffset)) == false
                                                    && parseCmd) {
                                        compilationHandler.setCheckDataProviders(true);
                                        fireCompileCommand(cmd, mReader.getLineNumber(), lineOffset, mCurrentLine);
                                        parser.parseCommand(cmd, mCurrentLine);
                                        // The parser may report a different support level for this
                                        // particular use of the command, which gets its own
                                        // marker.
                                        if (parser.getLastSupportLevel() != cmd.getSupportLevel()) {
                                            setCommandSupportMarker(cmd, parser.getLastSupportLevel(), mDeprecatedMarker, mUnsupportedMarker,
                                                            lineOffset);
                                        }
                                        // Handlers that defined providers cleared the flag, so the
                                        // provider scan skips their line.
                                        searchDataProviders = compilationHandler.isCheckDataProviders();
                                    }
                                }
                            } else {
                                previous = parser.checkAllowedSequence(previous, MTextCommand.UNKNOWN, mCurrentLine);
                                // Only the first '<' on a text line is examined, and only IMG and
                                // LINK inline tags are checked.
                                final int angleBracketIndex = mCurrentLine.indexOf('<');
                                if (angleBracketIndex > -1) {
                                    final MTextInlineCommand icmd = MTextInlineCommand.getCommand(mCurrentLine, angleBracketIndex);

                                    try {
                                        if (MTextInlineCommand.IMG.equals(icmd)) {
                                            DocumentContentBuilder.checkImgTag(mFakeFontParserState, angleBracketIndex, mCurrentLine,
                                                            new int[1]);
                                        } else if (MTextInlineCommand.LINK.equals(icmd)) {
                                            DocumentContentBuilder.checkHyperlinkTag(mFakeFontParserState, angleBracketIndex, mCurrentLine,
                                                            new int[1]);
                                        }
                                    } catch (final Exception e) {
                                        throw e;
                                    }
                                }
                            }
                        } else {
                            previous = parser.checkAllowedSequence(previous, MTextCommand.INC, mCurrentLine);
                            final String modelName;
                            if (currentLineChar0 == '#') {
                                // A '#' line names the model up to its first ';': "#Letter;x"
                                // gives "#Letter".
                                modelName = mCurrentLine.substring(0, mCurrentLine.contains(";") ? mCurrentLine.indexOf(";") : mCurrentLine.length());
                            } else {
                                // Parsing the INC line makes handleInc store the document name.
                                parser.parseCommand(MTextCommand.INC, mCurrentLine);
                                modelName = compilationHandler.getIncludeName();
                            }

                            // Names with variables or empty names cannot be resolved statically
                            // and are skipped.
                            if (modelName != null && EditSet.containsVariable(modelName) == false && modelName.length() > 0) {
                                ResourceType resourceType = ResourceType.fromFilename(modelName);
                                // A name without a recognised resource extension is looked up as a
                                // document.
                                if (ResourceType.GENERIC.equals(resourceType)) {
                                    resourceType = ResourceType.DOCUMENT;
                                }
                                final String modelDef = WorkspaceResourceUtils.resolveResourceReference(mFile.getProject(), mBase.getFragments(),
                                                modelName, resourceType, true, true);
                                final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
                                final IFile modelFile = modelDef == null ? null : workspaceRoot.getFile(new Path(modelDef));

                                // An unresolved or missing file gets the configured
                                // model-not-found severity across the whole line.
                                if ((modelFile == null) || (modelFile.exists() == false)) {
                                    addMarker(mModelNotFoundMarker, mReader.getLineNumber(), lineOffset, lineOffset + mCurrentLine.length(),
                                                    Messages.format("MTextSyntaxCheckCompilator.MODEL_NOT_FOUND", modelName));
                                } else {
                                    if (checkDeprecation) {
                                        final String deprecated = WorkspaceMetadataIndex.getInstance()
                                                        .readDeprecation(PathUtil.toDocumentName(modelFile.getFullPath()));

                                        if (deprecated != null) {
                                            addMarker(mDeprecatedResourcesMarker, mReader.getLineNumber(), lineOffset,
                                                            lineOffset + mCurrentLine.length(),
                                                            Messages.format("MTextSyntaxCheckCompilator.DEPRECATED_RESOURCE_REFERENCE", deprecated));
                                        }
                                    }
                                    // The search handle is opened lazily at the first resolvable
                                    // include and reused for later includes in the same run.
                                    if (searchHandle == null) {
                                        searchHandle = mSearchHandleAccess.getSearchHandle();
                                    }

                                    if (searchHandle != null) {
                                        // Each provider the included model uses is checked against
                                        // the providers defined at this point.
                                        final List<UsesData> uses = indexer.getUses(searchHandle, modelFile);
                                        for (int i = 0, cnt = uses.size(); i < cnt; i++) {
                                            checkRequestedUses(uses.get(i));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (final MTextFormatException e) {
                        // A format error reported here does not stop the line: the variable and
                        // provider scans below still run.
                        addErrorMarker(e, mCurrentLine, lineOffset);
                    }

                    // Variable names are checked on every non-empty line, whatever kind of line it
                    // is.
                    checkVariableNames(mCurrentLine, lineOffset);

                    if (searchDataProviders) {
                        // search for Data Providers e.g.
                        // *MT-Metadata.instance(Parent/Bestellung5.mtxt).citizen.title
                        // ($Metadata
                        // is interchangeable with *MT-MetaData)
                        int idx = 0;
                        // On a '#' include line the model name before the first ';' is not
                        // scanned.
                        if (mCurrentLine.startsWith("#")) {
                            idx = mCurrentLine.indexOf(';');
                            if (idx < 0) {
                                idx = mCurrentLine.length();
                            }
                        }

                        // Each found reference restarts the scan one character after its start, so
                        // names inside a reference are seen again.
                        while (idx < mCurrentLine.length()) {
                            final int next = nextDataProvider(mCurrentLine, idx);
                            if (next <= -1) {
                                break;
                            }
                            idx = next + 1;
                            final StringBuilder providerName = new StringBuilder();
                            final int startPosition = getLineOffset() + next;
                            try {
                                // Only "*MT-Metadata." references are rewritten into the $Metadata
                                // form: "*MT-Metadata.citizen" loses its 12-character prefix,
                                // becomes "$Metadata.citizen", and an index is appended as
                                // ".instance(index)". Other '*' names are cleared and not checked.
                                if (mCurrentLine.charAt(next) == '*') {
                                    // e.g. *MT-Metadata.instance(Parent/Bestellung5.mtxt).citizen.title;
                                    final StringBuilder index = new StringBuilder();
                                    EditSet.resolveVariableName(mCurrentLine, next, providerName, index);
                                    if (providerName.toString().toUpperCase().startsWith("*MT-METADATA.")) {
                                        providerName.delete(0, "*MT-METADATA".length());
                                        providerName.insert(0, "$Metadata");
                                        if (index.length() > 0) {
                                            providerName.append(".instance(");
                                            providerName.append(index);
                                            providerName.append(")");
                                        }
                                    } else {
                                        providerName.setLength(0);
                                    }
                                } else {
                                    // Data Provider e.g.
                                    // $Metadata.instance(Parent/Bestellung15.mtxt).citizen.lastname;
                                    EditSet.resolveDataProviderName(mCurrentLine, next, providerName);
                                }
                                if (providerName.length() > 0) {
                                    final String providerNameString = providerName.toString();
                                    checkDataProviderReference(providerNameString, startPosition, compilationHandler, checkDeprecation);
                                }
                            } catch (final InvalidVariableNameException e) {
                                // Uses a fixed English message; the marker starts at the reference
                                // and spans whatever name was collected before the failure.
                                addMarker(MarkerType.ERROR, getLineNumber(), startPosition, startPosition + providerName.length(),
                                                "Invalid data provider name.");
                            }
                        }
                    }
                }
            }
        } finally {
            // The handle is closed only if this run opened one, even when a line throws.
            if (searchHandle != null) {
                mSearchHandleAccess.closeSearchHandle();
            }
        }
        // Block and label checks need the whole file, so they run after the last line.
        compilationHandler.verifyLabels();

        // Existing syntax markers, including subtypes, are compared in order with mErrors; only a
        // difference deletes and recreates them, so an unchanged result leaves the existing
        // markers untouched.
        final IMarker[] markers = mFile.findMarkers("de.dorrevia.mtext.workbench.common.MTextSyntaxError", true, IResource.DEPTH_INFINITE);
        if (compareMarkers(markers) == false) {

            mFile.deleteMarkers("de.dorrevia.mtext.workbench.common.MTextSyntaxError", true, IResource.DEPTH_INFINITE);
            for (int i = 0; i < mErrors.size(); i++) {
                final ErrorMarkerInfo error = mErrors.get(i);
                error.createErrorMarker(mFile, "de.dorrevia.mtext.workbench.common.MTextSyntaxError");
            }
        }

        fireCompilationFinished();
    }

    /*
     * Searches a line from the given position for the start of the next data
     * provider reference ($... or *MT-Metadata.).
     */
    private int nextDataProvider(final String line, int position) {
        for (; position < line.length(); position++) {
            final char c = line.charAt(position);
            if (c == '$') {
                return position;
            }
            // start of *MT-Metadata
            // *MT-Metadata.instance(Parent/Bestellung5.mtxt).citizen.title;
            if (c == '*' && position + "*MT-Metadata.".length() < line.length()) {
                if (EditSet.isM(line.charAt(position + 1)) && EditSet.isT(line.charAt(position + 2)) && line.charAt(position + 3) == '-') {
                    boolean found = true;
                    for (int i = 0; i < "METADATA.".length(); ++i) {
                        if (Character.toUpperCase(line.charAt(position + 4 + i)) != "METADATA.".charAt(i)) {
                            found = false;
                            break;
                        }
                    }
                    if (found) {
                        return position;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Checks one provider reference: names filtered out by shouldCheckProvider are ignored; an
     * unknown binding that is also no script provider is reported. A known deprecated provider is
     * reported when deprecation checks are on. While a dialog is open inside blocks, every WITH
     * block on the IF-key stack whose provider equals this one is recorded for the check at END.
     */
    private void checkDataProviderReference(final String providerNameString, final int startPosition, final CompilationHandler compilationHandler,
                    final boolean checkDeprecation) {
        if (shouldCheckProvider(providerNameString, mCurrentLine)) {
            final VariableName provider = VariableName.newDataProviderName(providerNameString);
            final UsesData providerData = mCurrentUses.findDataProvider(getFile().getProject(), provider);
            if (providerData == null) {
                final ScriptData scriptData = mCurrentScripts.findScriptProvider(provider);
                if (scriptData == null) {
                    // neither a data binding nor a script provider
                    addMarker(mUnknownDataProviderMarker, getLineNumber(), startPosition, startPosition + providerNameString.length(),
                                    Messages.format("MTextSyntaxCheckCompilator.UNKNOWN_DATA_PROVIDER", provider));
                }
            } else {
                if (checkDeprecation && providerData.isDeprecated()) {
                    addMarker(mDeprecatedResourcesMarker, getLineNumber(), startPosition, startPosition + providerNameString.length(),
                                    Messages.format("MTextSyntaxCheckCompilator.DEPRECATED_DATA_NODE", providerData.getDeprecation()));
                }

                if (compilationHandler.mHasModelDialog && compilationHandler.isAllModelDialogsClosed() == false) {
                    final Stack<CommandLineInfo> stack = compilationHandler.mBlockCommands.get(MTextCommand.IF);
                    if (stack != null && stack.isEmpty() == false) {
                        final Iterator<CommandLineInfo> iterator = stack.iterator();

                        while (iterator.hasNext() != false) {
                            final CommandLineInfo cli = iterator.next();
                            if (cli instanceof UsesCommandLineInfo && MTextCommand.WITH.equals(cli.getCommand())) {
                                final UsesCommandLineInfo usesInfo = (UsesCommandLineInfo) cli;
                                if (usesInfo.mUsesData.equals(providerData)) {
                                    compilationHandler.mWithProvidersInsideDialog.add(providerData);
                                }

                            }
                        }

                        return;
                    }
                }
            }
        }
    }

    private ResourceType getResourceType(final IFile file) {
        return ResourceType.fromFilename(file.getName());
    }

    /**
     * Walks every '*' from idx and resolves the variable name there. On failure the reported
     * extent runs to the first delimiter character, or, once a '(' has been seen, through the next
     * ')'; with no ')' it runs to the line end. After an error the scan resumes one character
     * after the '*'.
     */
    private void checkVariableNames(final String currentLine, final int lineOffset) {
        int idx = 0;
        if (currentLine.startsWith("#")) {
            idx = currentLine.indexOf(';');
            if (idx < 0) {
                idx = currentLine.length();
            }
        }
        final StringBuilder name = new StringBuilder();
        final StringBuilder index = new StringBuilder();
        final StringBuilder defaultValue = new StringBuilder();
        // The next start is after the resolved name when resolution advanced, otherwise one
        // character past the '*'.
        for (int next, pos; idx < currentLine.length(); idx = pos > next ? pos : next + 1) {
            next = currentLine.indexOf('*', idx);
            if (next < 0) {
                break;
            }
            try {
                pos = EditSet.resolveVariableName(currentLine, next, name, index, defaultValue);
            } catch (final InvalidVariableNameException e) {
                int blank = next + 1;
                boolean indexed = false;
                for (; blank < currentLine.length(); blank++) {
                    final char c = currentLine.charAt(blank);
                    if (indexed == false && c == '(') {
                        indexed = true;
                    }
                    if (indexed) {
                        if (c == ')') {
                            blank++;
                            break;
                        }
                    } else {
                        if (" ,*<>){[]}!?\"+-:;/%=^'`&;\t\u00a0.".indexOf(c) > -1) {
                            break;
                        }
                    }
                }

                final String errorVariable = blank < currentLine.length() ? currentLine.substring(next, blank) : currentLine.substring(next);
                addMarker(MarkerType.ERROR, mReader.getLineNumber(), lineOffset + next, lineOffset + next + errorVariable.length(),
                                Messages.format("MTextSyntaxCheckCompilator.INVALID_VARIABLE_NAME", errorVariable));

                pos = next;
            }
        }
    }

    /**
     * $dpy is checked except on '#' lines, $ctrfile except on lines starting exactly with ".SET";
     * "$", "$$" and names starting "$#" are never checked, and every other name is.
     */
    private boolean shouldCheckProvider(final String providerNameString, final String line) {
        if ("$dpy".equalsIgnoreCase(providerNameString)) {
            return line.startsWith("#") == false;
        } else if ("$ctrfile".equalsIgnoreCase(providerNameString)) {
            return line.startsWith(".SET") == false;
        } else if ("$".equals(providerNameString) == false && "$$".equals(providerNameString) == false) {
            if (providerNameString.startsWith("$#")) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Initializes mErrors, mCurrentUses and mFirstDescription.
     */
    private void reset() {
        mErrors.clear();
        mCurrentUses.clear();
        mCurrentScripts.clear();
        final IPreferenceStore preferences = CommonPlugin.getInstance().getPreferenceStore();
        mUnknownDataProviderMarker = MarkerType.valueOf(preferences.getString("unknownDataProviderMarker"));
        mModelNotFoundMarker = MarkerType.valueOf(preferences.getString("modelNotFoundMarker"));

        mFirstDescription = true;
    }

    /**
     * A REQUIRED provider of an included model that is not defined here is reported; a defined one
     * that the resolver deems incompatible is reported with the requested and found
     * "resource:path" values.
     */
    private void checkRequestedUses(final UsesData usesData) {
        final IProject project = getFile().getProject();
        final UsesData providerData = mCurrentUses.findDataProvider(project, usesData.getProvider());

        if (usesData.getKind() == UsesInstance.REQUIRED && providerData == null) {
            addMarker(mUnknownDataProviderMarker, getLineNumber(), getLineOffset(), getLineEndOffset(),
                            Messages.format("MTextSyntaxCheckCompilator.MODEL_REQUIRED_PROVIDER_MISSING", usesData.getProvider()));
        } else if (providerData != null) {
            if (compareUsesData(project, usesData, providerData) == false) {
                String requested = usesData.getModelResource();
                if (usesData.getModelPath() != null) {
                    requested = requested + ":" + usesData.getModelPath();
                }
                String found = providerData.getModelResource();
                if (providerData.getModelPath() != null) {
                    found = found + ":" + providerData.getModelPath();
                }
                addMarker(mUnknownDataProviderMarker, getLineNumber(), getLineOffset(), getLineEndOffset(),
                                Messages.format("MTextSyntaxCheckCompilator.MODEL_REQUIRED_PROVIDER_WRONG", usesData.getProvider(),
                                                requested, found));
            }
        }
    }

    /**
     * Without a data model resolver every pair counts as compatible.
     */
    private boolean compareUsesData(final IProject project, final UsesData usesData, final UsesData providerData) {
        final IDataModelResolver resolver = CommonPlugin.getInstance().getDataModelResolver();
        if (resolver == null) {
            return true;
        }

        return resolver.isCompatible(project, usesData.getModelResource(), usesData.getModelPath(),
                        providerData.getModelResource(), providerData.getModelPath());
    }

    /**
     * Uses the command's own support level; the returned severity tells doCompile whether to skip
     * parsing.
     */
    private MarkerType setCommandSupportMarker(final MTextCommand command, final MarkerType deprecatedMarker, final MarkerType unsupportedMarker,
                    final int offset) {
        return setCommandSupportMarker(command, command.getSupportLevel(), deprecatedMarker, unsupportedMarker, offset);
    }

    /**
     * SUPPORTED returns NONE; DEPRECATED adds a deprecation marker with the command hint;
     * UNSUPPORTED adds a marker with the unsupported severity and returns it.
     */
    private MarkerType setCommandSupportMarker(final MTextCommand command, final MTextCommandSupportLevel supportLevel,
                    final MarkerType deprecatedMarker, final MarkerType unsupportedMarker, final int offset) {
        switch (supportLevel) {
            case SUPPORTED:
                return MarkerType.NONE;
            case DEPRECATED:
                final String value = command.getValue();
                return createDeprecationMarker(deprecatedMarker, offset, value);
            case UNSUPPORTED:
                addCommandSupportMarker(offset, unsupportedMarker, Messages.getString("MTextSyntaxCheckCompilator.COMMAND_UNSUPPORTED"));
                return unsupportedMarker;
        }
        return MarkerType.NONE;
    }

    /**
     * Appends part of the command's hint text: the text after its first newline, or after the
     * first ':' following that newline. A hint "Old\nUse: .NEW" yields " .NEW"; a hint without a
     * newline adds nothing. Returns the given severity.
     */
    protected MarkerType createDeprecationMarker(final MarkerType deprecatedMarker, final int offset, final String value) {
        String message = Messages.getString("CommandHint" + value);
        int idx = message.indexOf('\n');
        if (idx > -1) {
            final int colon = message.indexOf(':', idx);
            if (colon > -1) {
                idx = colon;
            }
            message = " " + message.substring(idx + 1);
        } else {
            message = "";
        }

        addCommandSupportMarker(offset, deprecatedMarker, Messages.getString("MTextSyntaxCheckCompilator.COMMAND_DEPRECATED") + message);
        return deprecatedMarker;
    }

    /**
     * Marks from the given offset to the end of the current line.
     */
    private void addCommandSupportMarker(final int offset, final MarkerType type, final String markerMessage) {
        addMarker(type, getLineNumber(), offset, getLineEndOffset(), markerMessage);
    }

    /**
     * Equal only when counts match and each marker matches the entry at the same index with no
     * tolerance for minor changes.
     */
    private boolean compareMarkers(final IMarker[] markers) {
        if (markers.length != mErrors.size()) {
            return false;
        }

        for (int i = 0; i < markers.length; i++) {
            if (mErrors.get(i).compare(markers[i], false/* minorChangeTolerance */) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Test - sets the source of additional metatdata.
     *
     * @param testMetadataSource the source to set
     */
    public void setTestMetadataSource(final IFile testMetadataSource) {
        mTestMetadataSource = testMetadataSource;
    }

    /**
     * For data model items, the value node's data node must be multiple or have a multiple
     * ancestor; a display-text node must share that same nearest multiple node. Unknown providers
     * or nodes return silently. Marker positions come from searching the current line after
     * "DataModelItems", the display text being searched after the value text.
     */
    public void handleDataModelItemsDefinition(final VariableName valueNode, final VariableName displayTextNode) {
        if (valueNode != null) {
            final IDataModelResolver resolver = CommonPlugin.getInstance().getDataModelResolver();
            final IProject project = getFile().getProject();

            UsesData providerData = mCurrentUses.findDataProvider(project, valueNode);
            int baseIndex = mCurrentLine.indexOf("DataModelItems");

            final String value = valueNode.toString();
            int startPosition = mCurrentLine.indexOf(value, baseIndex);
            int markerStartPosition = getLineOffset() + startPosition;
            DataModelNode node;
            if (providerData == null) {
                return;
            }

            node = resolver.getDataModelNode(project, providerData.getModelResource(), providerData.getModelPath());

            if (node == null) {
                return;
            }

            final DataModelNode valueParent = node.isMultiple() ? node : findNearestMultipleParentNode(node);
            if (valueParent == null) {
                addMarker(mUnknownDataProviderMarker, getLineNumber(), markerStartPosition, markerStartPosition + value.length(),
                                Messages.format("MTextSyntaxCheckCompilator.INVALID_ITEMS_VALUE_PROVIDER", valueNode));
                return;
            }

            if (displayTextNode != null) {
                final String displayText = displayTextNode.toString();
                providerData = mCurrentUses.findDataProvider(project, displayTextNode);

                baseIndex = startPosition + value.length();
                startPosition = mCurrentLine.indexOf(displayText, baseIndex);
                markerStartPosition = getLineOffset() + startPosition;

                if (providerData == null) {
                    return;
                }

                node = resolver.getDataModelNode(project, providerData.getModelResource(), providerData.getModelPath());

                if (node == null) {
                    return;
                }

                final DataModelNode displayTextParent = node.isMultiple() ? node : findNearestMultipleParentNode(node);
                if (valueParent.equals(displayTextParent) == false) {
                    addMarker(mUnknownDataProviderMarker, getLineNumber(), markerStartPosition, markerStartPosition + displayText.length(),
                                    Messages.format("MTextSyntaxCheckCompilator.INVALID_ITEMS_DISPLAY_TEXT_PROVIDER", displayTextNode,
                                                    valueParent.getPath()));
                }
            }
        }
    }

    /**
     * Starts at the parent, so the node itself is never returned; null when no ancestor is
     * multiple.
     */
    public static DataModelNode findNearestMultipleParentNode(final DataModelNode node) {
        DataModelNode parent = node.getParentNode();
        while (parent != null && parent.isMultiple() == false) {
            parent = parent.getParentNode();
        }
        return parent;
    }

}
