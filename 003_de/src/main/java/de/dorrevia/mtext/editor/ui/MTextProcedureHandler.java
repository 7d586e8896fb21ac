/*
 * Declares the callbacks a procedure interpreter uses to carry out M/TEXT procedure commands in
 * the editor. Most methods take the already parsed arguments of one command, such as file or
 * folder names, export formats, page ranges, print parameters or CUA button settings. Failures are
 * signalled with ProcedureInterpretException. A few methods answer queries instead, returning the
 * login name, the time and date formats, or the current document name. Three factory overloads
 * build that exception from the command context, so implementations report errors in one uniform
 * way.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.model.SignatureType;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.text.DateFormat;
import java.util.Collection;

/**
 * M/TEXT specific procedure handler.
 *
 */
interface MTextProcedureHandler
{
    /**
     * These overloads return the exception rather than throwing it; the caller decides when to
     * throw. They differ only in whether no value, one value or an array of values is attached to
     * the command, argument and extra text.
     */
    ProcedureInterpretException procedureInterpretException(String command, String arg, String extra);
    ProcedureInterpretException procedureInterpretException(String command, String arg, String extra, Object value);
    ProcedureInterpretException procedureInterpretException(String command, String arg, String extra, Object[] values);
    void handleActiveHelp(String mode) throws ProcedureInterpretException;
    void handleAdd(int aAddValue) throws ProcedureInterpretException;
    void handleArc(boolean enable) throws ProcedureInterpretException;
    void handleBot() throws ProcedureInterpretException;
    /**
     * Receives the table and field to create together with two key/value collections describing
     * configuration fields and field descriptions; mustBeNew tells whether an existing target is
     * acceptable.
     */
    void handleCreate(String createTable, String addField, Collection<? extends IServerSideProvider.KeyValueInformation> cfgFileFields, Collection<? extends IServerSideProvider.KeyValueInformation> fieldDescription, boolean mustBeNew) throws ProcedureInterpretException;
    void handleDelete(String fName) throws ProcedureInterpretException;
    void handleDisplay(String fName) throws ProcedureInterpretException;
    void handleExec(String cmd, String[] args, boolean noArguments, boolean errorNoteLn) throws ProcedureInterpretException;
    void handleExplain() throws ProcedureInterpretException;
    void handleEdit(String fName, boolean forceLock) throws ProcedureInterpretException;
    /**
     * Export combines target name, file format, a qualifier and a page range; mustBeNew plays the
     * same role as in handleCreate and handleImport.
     */
    void handleExport(String fName, ExportFileFormat fmt, String qualifier, PageRange pages, boolean mustBeNew) throws ProcedureInterpretException;
    void handleSearch(String cmd) throws ProcedureInterpretException;
    /**
     * A setter for the force-overwrite flag rather than a command handler, though it can also fail
     * with ProcedureInterpretException.
     */
    void setForceOverwrite(boolean val) throws ProcedureInterpretException;
    void handleFrom(FolderName fnFrom) throws ProcedureInterpretException;
    void handleGet(String objectTable, int objectIndex, int numberRecords) throws ProcedureInterpretException;
    void handleImport(String fnName, String fnFile, ExportFileFormat fmt, boolean mustBeNew) throws ProcedureInterpretException;
    void handleJump(FolderName fldName) throws ProcedureInterpretException;
    void handleList(String fName) throws ProcedureInterpretException;
    void handleMessage(String text) throws ProcedureInterpretException;
    void handlePassword(String password) throws ProcedureInterpretException;
    /**
     * The remoteExecution flag selects the execution mode within one call, while handleHostPgm and
     * handleRemotePgm below take the same title and command without such a flag.
     */
    void handlePgm(String title, String cmd, boolean remoteExecution) throws ProcedureInterpretException;
    void handleHostPgm(String title, String cmd) throws ProcedureInterpretException;
    void handleRemotePgm(String title, String cmd) throws ProcedureInterpretException;
    /**
     * Keys and values are passed as parallel arrays, so index i of one belongs to index i of the
     * other.
     */
    void handleJavaPgm(String className, String[] keys, String[] values) throws ProcedureInterpretException;
    void handleRemotePrint(String printerName, PrintCommandParameters params) throws ProcedureInterpretException;
    void handlePreview() throws ProcedureInterpretException;
    void handleLocalPrint(PrintCommandParameters params) throws ProcedureInterpretException;
    void handleMapSearch(String text) throws ProcedureInterpretException;
    void handleNext() throws ProcedureInterpretException;
    void handlePrev() throws ProcedureInterpretException;
    void handleQuit(boolean keepWE) throws ProcedureInterpretException;
    void handleReset() throws ProcedureInterpretException;
    void handleResume(String sFile) throws ProcedureInterpretException;
    void handleSave() throws ProcedureInterpretException;
    void handleSaveAs(String saveArg) throws ProcedureInterpretException;
    void handleSetCuaClear() throws ProcedureInterpretException;
    void handleSetCuaCommand(String cua, String cmd) throws ProcedureInterpretException;
    void handleSetCuaExtraParameter(String cua, String val) throws ProcedureInterpretException;
    void handleSetCuaVisible(String cua, boolean visible) throws ProcedureInterpretException;
    void handleSetCuaLabel(String cua, String label) throws ProcedureInterpretException;
    void handleSetCuaIcon(String cua, String icon) throws ProcedureInterpretException;
    void handleShowHeader() throws ProcedureInterpretException;
    void handleShowHelp(String sTopic) throws ProcedureInterpretException;
    void handleShowInfo() throws ProcedureInterpretException;
    void handleSignDocument(SignatureType signatureType, String evidenceReason) throws ProcedureInterpretException;
    void handleUnsignDocument() throws ProcedureInterpretException;
    void handleSignatureDialog() throws ProcedureInterpretException;
    /**
     * Unlike most handlers, the two sort methods declare no ProcedureInterpretException, so they
     * cannot report failure through it.
     */
    void handleSort(String fileName, boolean attributes, boolean testOnly, boolean useControlKey, SortDocumentLinesParam[] params);
    void handleSortDialog(String prompt);
    void handleSpell() throws ProcedureInterpretException;
    void handleTo(FolderName fnTo) throws ProcedureInterpretException;
    void handleTop() throws ProcedureInterpretException;
    void handleUpip(String fName) throws ProcedureInterpretException;
    /**
     * The getters from here to getCurrentDocument return values for use by the interpreter instead
     * of performing an action.
     */
    String getLoginName() throws ProcedureInterpretException;
    DateFormat getTimeFormat() throws ProcedureInterpretException;
    DateFormat getShortDateFormat() throws ProcedureInterpretException;
    DateFormat getLongDateFormat() throws ProcedureInterpretException;
    DocumentName getCurrentDocument() throws ProcedureInterpretException;
    /**
     * Replacement takes an explicit occurrence count in addition to search and replacement text.
     */
    void handleReplace(String searchString, String replacement, int count) throws ProcedureInterpretException;
    void handleSearchBookmark() throws ProcedureInterpretException;
    public void handleShowCuaInfo() throws ProcedureInterpretException;
    /**
     * The three variable and status-bar setters declare no checked exception, unlike
     * handleSetApiResult, which can fail.
     */
    public void handleSetExplainVariable(String varname);
    public void handleSetPrintVariable(String varname);
    public void handleSetStatusBarMessage(String text, boolean warning);
    public void handleSetApiResult(String key, String value) throws ProcedureInterpretException;
}
