/*
 * Keeps the document's field commands indexed by the variable each one changes and sorted by
 * document position, and answers which command gives a variable its value at a given position. It
 * runs in one of two modes fixed at construction. When only the last command is stored, each
 * variable key holds the latest command and fields are evaluated at once. Otherwise every command
 * is kept in sorted sets, and adding or removing a command resets the commands after it. System
 * fields come from the CommandFactory. Local variables are scoped through a stack driven by
 * nextLevel and prevLevel, and header processing uses setInsideHeaderFooter followed by
 * evaluateCommnadsResetAfterHeader. Names starting with "$" or "*MT-Metadata." are resolved
 * through the DataProviderManager instead of the stored commands.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueFormatter;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.ScriptDataProviderFunction;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ProjectFragmentUtils;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

/**
 * Lookups go through mCommandByVar, keyed by variable name, whose value is either a single Field
 * or a FieldSet of all commands for that variable. Position-ordered walks go through the sorted
 * header and non-header sets, which only hold commands in the mode that keeps all commands.
 */
public class CommandList implements VariableValues, MTextConfiguration
{
	/**
	 * Execution-mode flags passed as the mode of the system fields; the constructor passes the
	 * print flag when only last commands are stored and the editor flag otherwise.
	 */
	public static final String WBATCH_FLAG_EXPLAIN = "E";
	public static final String WBATCH_FLAG_EDITOR = "2";
	public static final String WBATCH_FLAG_PREVIEW = "P";
	public static final String WBATCH_FLAG_PRINT = "T";
    
    /**
     * Passed as the initial pf-key value to createSystemInfoFields.
     */
    private static final String DEFAULT_PFKEY_VALUE = "EN";
	/**
	 * Each FIELD_* constant is the field name of a system field, and the matching VAR_* constant
	 * is the variable that field sets.
	 */
	public static final String SYSTEM_FIELD_PREFIX = "Sys";
	public static final String FIELD_DOC_NAME = "SysDocumentName";
    public static final String VAR_DOC_NAME = "*MT-DOCUMENT";
    public static final String FIELD_FOLDER_NAME = "SysFolderName";
    public static final String VAR_FOLDER_NAME = "*MT-FOLDER";
    public static final String FIELD_USERNAME = "SysUserName";
    public static final String VAR_USERNAME = "*MT-USERNAME";
    public static final String FIELD_LOGINNAME = "SysLoginName";
    public static final String VAR_LOGINNAME = "*MT-LOGINNAME";
    public static final String FIELD_SYS_INFO = "SysInfo";
    static final String VAR_SYS_INFO_NAME = "*92";
    static final VariableName VAR_SYS_INFO = VariableName.newVariableName(VAR_SYS_INFO_NAME, "");
    public static final String FIELD_LIB_SECTION_GROUP = "SysLibSectionGroup";
    static final String VAR_LIB_SECTION_GROUP_NAME = "*93";
    public static final String FIELD_LIB_SECTION = "SysLibSection";
    static final String VAR_LIB_SECTION_NAME = "*MTSECTION";
    /**
     * Concatenates to ".STG *MTSECTION,1,4,*93"; the group variant below differs only in its name
     * and second argument.
     */
    static final String MTEXT_SECTION_INIT = ".STG " + VAR_LIB_SECTION_NAME + ",1,4," + VAR_LIB_SECTION_GROUP_NAME;
    public static final String FIELD_LIB_GROUP = "SysLibGroup";
    static final String VAR_LIB_GROUP_NAME = "*MTGROUP";
    static final String MTEXT_GROUP_INIT = ".STG " + VAR_LIB_GROUP_NAME + ",6,4," + VAR_LIB_SECTION_GROUP_NAME;
    static final String MULTILEVEL_NUMBERING_VARIABLE_NAME = "*96";
    static final VariableName MULTILEVEL_NUMBERING_VARIABLE = VariableName.newVariableName(MULTILEVEL_NUMBERING_VARIABLE_NAME, "");
    public static final String FIELD_DUPLICATE = "SysDuplicate";
    static final String VAR_DUPLICATE_NAME = "*95";
    public static final String FIELD_LIB_NAME = "SysLibName";
    static final String VAR_LIB_DOC_NAME = "*97";
	public static final String FIELD_DATE = "SysDate";
    public static final String VAR_DATE_NAME = "*MT-SDATE";
    public static final String FIELD_DATE_SHORT = "SysDateShort";
    static final String VAR_DATE_SHORT_NAME = "*98";
    public static final String FIELD_PAGE_NUM = "SysPageNum";
    public static final String VAR_PAGE_NUM_NAME = "*MT-PAGENUM";
    /**
     * Shared variable name used by getPageNumberAt and clearPageSystemFields.
     */
    public static final VariableName PAGE_NUM_VARIABLE = VariableName.newVariableName(VAR_PAGE_NUM_NAME, null);
    public static final String FIELD_PAGE_NUM99 = "SysPageNum99";
    public static final String VAR_PAGE_NUM99_NAME = "*99";
    static final VariableName PAGE_NUM99_VARIABLE = VariableName.newVariableName(VAR_PAGE_NUM99_NAME, null);
    public static final String FIELD_BULLETVALUE = "SysBulletValue";
    public static final String VAR_BULLETVALUE_NAME = "*MT-BULLETVALUE";
    static final VariableName BULLETVALUE_VARIABLE = VariableName.newVariableName(VAR_BULLETVALUE_NAME, null);
    public static final String FIELD_TIME = "SysTime";
    public static final String VAR_TIME_NAME = "*MT-TIME";
    public static final String FIELD_TIMEEXACT = "SysTimeExact";
    public static final String VAR_TIMEEXACT_NAME = "*MT-TIMEX";
    public static final String FIELD_PFKEY = "SysPfKey";
    public static final String VAR_PFKEY_NAME = "*MT-PFKEY";
    static final VariableName VAR_PFKEY = VariableName.newVariableName(VAR_PFKEY_NAME, "");
    public static final String FIELD_PRINTER = "SysPrinterName";
    public static final String VAR_PRINTER_NAME = "*MT-PRINTER";    
    static final VariableName VAR_PRINTER = VariableName.newVariableName(VAR_PRINTER_NAME, "");
    public static final String FIELD_MODE = "SysExecutionMode";
    public static final String VAR_MODE_NAME = "*MT-MODE";
    static final VariableName VAR_MODE = VariableName.newVariableName(VAR_MODE_NAME, "");
    public static final VariableName VAR_REGRESSION_TEST = VariableName.newVariableName("*MT-REGRESSIONTEST", null);
    public static final String FIELD_MODELNAME = "SysModelName";
    public static final String VAR_MODELNAME_NAME = "*MT-MODELNAME";
    static final VariableName VAR_MODELNAME = VariableName.newVariableName(VAR_MODELNAME_NAME, "");
    public static final String FIELD_PAGECOUNT = "SysPageCount";
    public static final String VAR_PAGECOUNT_NAME = "*MT-PAGECOUNT";
    static final VariableName VAR_PAGECOUNT = VariableName.newVariableName(VAR_PAGECOUNT_NAME, "");
    public static final String FIELD_FORMATCOUNT = "SysFormatCount";
    public static final String VAR_FORMATCOUNT_NAME = "*MT-FORMAT-COUNT";
    static final VariableName VAR_FORMATCOUNT = VariableName.newVariableName(VAR_FORMATCOUNT_NAME, "");
    public static final String FIELD_SELECTED_PRINTER = "SysSelectedPrinter";
    public static final String VAR_SELECTED_PRINTER = "*MT-SELECTED-PRINTER";
    /**
     * Metadata document language, spelled both as a "$" provider path and as a "*MT-METADATA."
     * variable; valueOf routes the latter to the provider.
     */
    public static final String METADATA_DOCUMENT_LANGUAGE_NAME = "Metadata." + MetadataNode.METADATA_DOCUMENT_LANGUAGE_NAME;
    public static final String METADATA_DOCUMENT_LANGUAGE = "$" + METADATA_DOCUMENT_LANGUAGE_NAME;
    public static final String VAR_DOCUMENT_LANGUAGE = "*MT-METADATA." + MetadataNode.METADATA_DOCUMENT_LANGUAGE_NAME;
    public static final String FIELD_BASE = "SysBase";
    public static final String VAR_BASE_NAME = "*MT-BASE";
    public static final String FIELD_FRAGMENTS = "SysFragments";
    public static final String VAR_FRAGMENTS_NAME = "*MT-FRAGMENTS";

    /**
     * Each row pairs a variable name with its field name. getValuesAt reads the first two entries
     * of every row, while getSystemVariableNames reads only the first.
     */
    private static final String[][] SYSTEM_VARIABLE_NAMES =
    {
        { VAR_DATE_NAME, FIELD_DATE },
        { VAR_DATE_SHORT_NAME, FIELD_DATE_SHORT },
        { VAR_DOC_NAME, FIELD_DOC_NAME },
        { VAR_DUPLICATE_NAME, FIELD_DUPLICATE },
        { VAR_FOLDER_NAME, FIELD_FOLDER_NAME },
        { VAR_LOGINNAME, FIELD_LOGINNAME },
        { VAR_MODE_NAME, FIELD_MODE },
        { VAR_PAGE_NUM_NAME, FIELD_PAGE_NUM },
        { VAR_PFKEY_NAME, FIELD_PFKEY },
        { VAR_PRINTER_NAME, FIELD_PRINTER },
        { VAR_SYS_INFO_NAME, FIELD_SYS_INFO },
        { VAR_TIME_NAME, FIELD_TIME },
        { VAR_TIMEEXACT_NAME, FIELD_TIMEEXACT },
        { VAR_USERNAME, FIELD_USERNAME },
        { VAR_BULLETVALUE_NAME, FIELD_BULLETVALUE },
        { VAR_MODELNAME_NAME, FIELD_MODELNAME },
        { VAR_PAGECOUNT_NAME, FIELD_PAGECOUNT },
        { VAR_FORMATCOUNT_NAME, FIELD_FORMATCOUNT },
        { VAR_SELECTED_PRINTER, FIELD_SELECTED_PRINTER, FIELD_BASE }
    };
    
	/**
	 * Keys are the two generated .STG command strings, each mapped to an empty string.
	 */
	static final HashMap GENERATED_FIELD_COMMANDS = new HashMap();
	static
	{
        GENERATED_FIELD_COMMANDS.put(MTEXT_GROUP_INIT, "");
        GENERATED_FIELD_COMMANDS.put(MTEXT_SECTION_INIT, "");
	}

    /** Variable name -> Field or FieldSet. */
    private HashMap mCommandByVar = new HashMap();
    /**
     * Configuration change commands kept in insertion order; getLastChangeCommand scans the whole
     * list rather than relying on that order.
     */
    private ArrayList mConfigurationChangers = new ArrayList();
    /**
     * Commands from headers, footers or watermarks; the body commands go into mNonHeaderCommands.
     */
    private SortedSet<Field> mHeaderCommands = new TreeSet<Field>();
    private SortedSet<Field> mNonHeaderCommands = new TreeSet<Field>();
    /**
     * Cached union of the two sets above; null means stale, and getAllCommands rebuilds it.
     */
    private SortedSet<Field> mAllCommands = new TreeSet<Field>();
    /**
     * Fields reset when page numbering or list numbering changes; resetDependentFields walks them
     * from a position onward.
     */
    private SortedSet<Field> mPageNumberDependent = new TreeSet<Field>();
    private SortedSet<Field> mNumberingDependent = new TreeSet<Field>();
    /**
     * Nesting counter for beginUpdate/endUpdate; while it is positive, add and remove skip
     * resetting later commands.
     */
    private int mUpdating;
    /**
     * Nesting counter for beginIgnoreEvents/endIgnoreEvents; while it is positive, add, remove and
     * addLocalVariable do nothing.
     */
    private int mIgnoreEvents;
    private final GlobalSettings mGlobalSettings;
    private final Document mDocument;
    /**
     * Chosen at construction and never changed, this selects between the last-command-only mode
     * and the full sorted mode for every method below.
     */
    private final boolean mStoreLastCommandOnly;
    private final CommandFactory mCommandFactory;
    private final String mLocalEncoding;
    /**
     * Latest CommandWith that has a provider, stored under its "as" variable; a later one for the
     * same variable replaces it.
     */
    private final Map<VariableName, CommandWith> mCurrentWithProviders = new HashMap<VariableName, CommandWith>();
    /**
     * Filled by checkHeaderVariableCommand; findCommandForVariable accepts these fields in cases
     * where it would otherwise return nothing.
     */
    private final Set<Field> mFieldsDefinedBeforeHeader = new TreeSet<Field>();
    // Overrides the document's DataProviderManager if set.
    private DataProviderManager mDataProviderManager;
        
	/**
	 * The factory receives this list before setupSystemFields runs, because every system field is
	 * created through the factory. With a null factory no system fields are created.
	 */
	CommandList(Document doc, GlobalSettings environment, String localEncoding, boolean storeLastCommandOnly, CommandFactory commandFactory, Date fixedDate)
	{
        mDocument = doc;
        mGlobalSettings = environment;
        mCommandFactory = commandFactory;
        mLocalEncoding = localEncoding;
        mStoreLastCommandOnly = storeLastCommandOnly;
        if(commandFactory != null)
        {
            commandFactory.setCommandList(this);
            setupSystemFields(storeLastCommandOnly ? WBATCH_FLAG_PRINT : WBATCH_FLAG_EDITOR, fixedDate);
        }
    }
    
    /**
     * Creates all system fields at the given position, reading names, user and folder from doc.
     * Date and time fields take fixedDate, and the two page fields are created at offset -1.
     */
    void createSystemFields(int position, Document doc, int eoj, String printerName, String mode, Date fixedDate)
    {
        mCommandFactory.createSystemField(position, VariableName.newVariableName(VAR_DOC_NAME, null), FIELD_DOC_NAME, doc.getDocumentName());
        mCommandFactory.createSystemField(position, VariableName.newVariableName(VAR_FOLDER_NAME, null), FIELD_FOLDER_NAME, doc.getFolderName().getName());
        // Insert folder name sub elements.
        String[] subfolders = doc.getFolderName().getPathElements();
        for(int i = 0; i < subfolders.length; i++)
            mCommandFactory.createSystemField(position, VariableName.newVariableName(VAR_FOLDER_NAME, Integer.toString(i + 1)), FIELD_FOLDER_NAME + i, subfolders[i]);        
        DocumentUserInformation userInfo = doc.getDocumentUser();
        // User and login name fields exist only when the document has user information.
        if(userInfo != null)
        {
            mCommandFactory.createSystemField(position, VariableName.newVariableName(VAR_USERNAME, null), FIELD_USERNAME, userInfo.getPresentationName());
            mCommandFactory.createSystemField(position, VariableName.newVariableName(VAR_LOGINNAME, null), FIELD_LOGINNAME, userInfo.getLoginName());
        }
        // The section group joins the first two path elements; see getLibSectionGroup.
        mCommandFactory.createSystemField(position, VariableName.newVariableName(VAR_LIB_SECTION_GROUP_NAME, null), FIELD_LIB_SECTION_GROUP, getLibSectionGroup(doc.getFolderName()));
        mCommandFactory.createSystemField(position, VariableName.newVariableName(VAR_LIB_DOC_NAME, null), FIELD_LIB_NAME, doc.getDocumentName());
        mCommandFactory.createDateSystemField(position, VariableName.newVariableName(VAR_DATE_NAME, null), FIELD_DATE, fixedDate);
        mCommandFactory.createDateSystemField(position, VariableName.newVariableName(VAR_DATE_SHORT_NAME, null), FIELD_DATE_SHORT, new SimpleDateFormat("dd.MM.yy"), fixedDate);
        mCommandFactory.createDateSystemField(position, VariableName.newVariableName(VAR_TIME_NAME, null), FIELD_TIME, new SimpleDateFormat("HH:mm"), fixedDate);
        mCommandFactory.createDateSystemField(position, VariableName.newVariableName(VAR_TIMEEXACT_NAME, null), FIELD_TIMEEXACT, new SimpleDateFormat("HH:mm:ss"), fixedDate);
        mCommandFactory.createSystemField(position, VariableName.newVariableName(VAR_DUPLICATE_NAME, null), FIELD_DUPLICATE, Localizator.getMessage("VAR_DUPLICATE_VALUE"));
        mCommandFactory.createSystemInfoFields(position, doc.getDocumentUser(), eoj, DEFAULT_PFKEY_VALUE, printerName, null, mode, fixedDate);
        // The eoj count is also published as the format count, for example 3 becomes "3".
        mCommandFactory.createSystemField(position, VAR_FORMATCOUNT, FIELD_FORMATCOUNT, String.valueOf(eoj));
        // The two page system fields differ only in their last flag.
        mCommandFactory.createPageSystemField(-1, 1, false, false);
        mCommandFactory.createPageSystemField(-1, 1, false, true);
    }

    /**
     * Adds the SysBase and SysFragments fields.
     */
    void createBaseField(int position, FolderName base)
    {
        // SysFragments is always created, and is an empty string when the base has no project
        // fragments.
        mCommandFactory.createSystemField(position, VariableName.newVariableName(VAR_BASE_NAME, null), FIELD_BASE, base.getProjectName());
        String fragments = "";
        if(base.hasFragments())
        {
          fragments = ProjectFragmentUtils.getFragments(base.getProjectFragments());
        }
        mCommandFactory.createSystemField(position, VariableName.newVariableName(VAR_FRAGMENTS_NAME, null), FIELD_FRAGMENTS, fragments);
    }
    
    /**
     * Joins at most the first two path elements with a space: ["A","B","C"] gives "A B", ["A"]
     * gives "A", and no elements give "".
     */
    private String getLibSectionGroup(FolderName folderName)
    {
        StringBuilder result = new StringBuilder();
        String[] pathElements = folderName.getPathElements();
        if(pathElements.length > 0)
            result.append(pathElements[0]);
        if(pathElements.length > 1)
        {
            result.append(" ");
            result.append(pathElements[1]);
        }
        return result.toString();
    }

    /**
     * Uppercases before the prefix check, so "name" becomes "*MT-NAME" and "*abc" becomes "*ABC"
     * with no prefix added.
     */
    static String getUserDefinedPropertyVariable(String property)
    {
        property = property.toUpperCase();
        return property.startsWith("*") ? property : "*MT-" + property;
    }
    
    /**
     * Removes every command stored under the variable each property key maps to, through
     * removeFieldByName; a null argument does nothing.
     */
    void removeUserDefinedProperties(Properties userDefinedProperties)
    {
        if(userDefinedProperties != null)
        {
            for(Iterator it = userDefinedProperties.keySet().iterator(); it.hasNext();)
            {
                String elem = (String)it.next();
                String varName = getUserDefinedPropertyVariable(elem);
                removeFieldByName(varName);
            }
        }
    }
    
    /**
     * A multi-valued key gets one indexed variable per value, with indexes counting from 0, and
     * each one is added here with add(field, false). A single-valued key is only passed to
     * createSystemField, under a variable with no index.
     */
    void loadUserDefinedProperties(MultiProperties userDefinedProperties)
    {
        if(userDefinedProperties != null)
        {
            for(Iterator it = userDefinedProperties.keySet().iterator(); it.hasNext();)
            {
                String elem = (String)it.next();
                String varName = getUserDefinedPropertyVariable(elem);
                if(userDefinedProperties.getPropertyValueCount(elem) > 1)
                {
                    Iterator<String> values = userDefinedProperties.getPropertyValues(elem);
                    int idx = 0;
                    while(values.hasNext())
                    {
                        String value = values.next();
                        Field field = mCommandFactory.createSystemField(0, VariableName.newVariableName(varName, idx), elem, value);
                        add(field, false);
                        idx++;
                    }
                }
                else
                {
                    String value = userDefinedProperties.getProperty(elem);
                    mCommandFactory.createSystemField(0, VariableName.newVariableName(varName, null), elem, value);
                }
            }
        }
    }
    
    /**
     * Uses eoj 0 and an empty printer name.
     */
    void setupSystemFields(String mode, Date fixedDate)
    {
        setupSystemFields(mode, 0, "", fixedDate);
    }
    
    /**
     * Initializes the system fields and the user defined properties of the document.
     */
    void setupSystemFields(String mode, int eoj, String printerName, Date fixedDate)
    {
        // System fields are created before the user-defined properties are loaded.
        createSystemFields(0, mDocument, eoj, printerName, mode, fixedDate);
        loadUserDefinedProperties(mDocument.getUserDefinedProperties());
    }
    
    /**
     * Returns the base name without index, so all indexed variants of a variable share one
     * mCommandByVar key in the full mode; null when the field sets no variable.
     */
    private static String getChangesVariable(Field field)
    {
        VariableName name = field.changesVariable();
        return name == null ? null : name.getName();
    }

    /**
     * Adds a field. 
     * @param isLastCommand - True if the field is known to be the last one.
     */
    public void add(Field field, boolean isLastCommand)
    {
        // While events are ignored the field is dropped entirely, so no map, set or dependency
        // sees it.
        if(isIgnoreEvents())
            return;
        
        String varName = getChangesVariable(field);

        // Fields that must always be stored in the list take the full path even in
        // last-command-only mode; this local flag, not the member, governs storage below.
        boolean storeLastCommandOnly = field.isAlwaysStoreInList() ? false : isStoreLastCommandOnly();

        // Only a with-command that has a provider is remembered, under its "as" variable.
        if(field instanceof CommandWith)
        {
            CommandWith with = (CommandWith)field;
            if(with.getProvider() != null)
            {
              mCurrentWithProviders.put(with.getAsVariable(), with);
            }
        }
        
        if(varName != null)
        {
            // In last-only mode, a header instance being loaded that sets a named (non-numeric)
            // variable reports that variable to the document and is then stored like a full-mode
            // command, so it merges with earlier entries instead of replacing them.
            boolean loadingHeader = getDocument().isLoadingHeaderInstance();
            // Only relevant for the special case of a header/footer that uses named variables like system fields.
            if(storeLastCommandOnly && loadingHeader && !field.changesVariable().isNumericName())
            {
              getDocument().addHeaderVariables(Collections.singletonList(varName));
              storeLastCommandOnly = false;
            }
            // This tests the mode itself, not the local flag. So in last-only mode the indexes are
            // always resolved, and the key becomes the resolved full name at offset 0 rather than
            // the base name.
            if(isStoreLastCommandOnly())
            { 
                // A failure to resolve indexes is recorded on the document and logged, and
                // registration goes on.
                try
                {
                  field.resolveIndexedVariables(this);
                }
                catch(FieldEvaluationException e)
                {
                    mDocument.addError(e);
                    Debug.message("Failed to resolve variable index " + e.getMessage(), 3);
                }
                varName = field.changesVariable().getResolvedName(this, 0, null);
            }
            // The previous entry is read before evaluation so that the merge below sees the state
            // before this field.
            Object previous = mCommandByVar.get(varName);
            try
            {
              // The field is evaluated at once; errors are recorded and logged but do not stop
              // registration.
              field.evaluate(this, varName);
            }
            catch(FieldEvaluationException e)
            {
                mDocument.addError(e);
                Debug.message("Failed to evaluate field value " + e.getMessage(), 3);
            }
            // Merge rules: a previous single field at the same sort position with the same index
            // is replaced; any other previous single field becomes a FieldSet with both; an
            // existing set just gains the field. In last-only storage the new field overwrites the
            // key.
            if(previous != null && !storeLastCommandOnly)
            {
                if(previous instanceof Field)
                {
                    if(Command.compareFields((Field)previous, field, false) == 0 && sameIndexes(field, (Field)previous))
                        mCommandByVar.put(varName, field);
                    else
                    {
                        Set list = new FieldSet();
                        list.add(previous);
                        list.add(field);
                        mCommandByVar.put(varName, list);
                    }
                        
                }
                else
                {
                    Set prevList = (Set)previous;
                    prevList.add(field);
                }
            }
            else
                mCommandByVar.put(varName, field);
            // In last-only storage a field with additional targets is also stored under each
            // resolved target name. Then the indexed keys past the targets are removed up to the
            // first gap: with 2 targets, indexes 3, 4 and so on are removed until one is missing.
            if(storeLastCommandOnly && field.isSupportAdditionalTargetVariables())
            {
                VariableName[] additional = field.getAdditionalTargetVariables(this);
                for(int i = 0; i < additional.length; i++)
                {
                    String resolvedName = additional[i].getResolvedName(this, 0, null);
                    mCommandByVar.put(resolvedName, field);
                }
                // Remove previously stored indexed entries beyond the additional targets.
                int idx = additional.length + 1;
                for(;;idx++)
                {
                    VariableName next = VariableName.newVariableName(field.getFieldName(), idx);
                    String name = next.toMTextString();
                    if(mCommandByVar.containsKey(name))
                        mCommandByVar.remove(name);
                    else
                        break;
                }
            }
        }
        // Only full-mode, non-system fields enter the sorted sets. The commands after this one are
        // reset unless it is known to be last, sets no variable, or an update batch is running.
        if(!storeLastCommandOnly && !(field instanceof SystemField))
        {
            // If the field command is known to be the last command, no resetting needed.
            if(!isLastCommand && (varName != null) && !isUpdating())
                resetCommandsAfter(field);
            // Default local variables are left out of the sorted sets but still keep their
            // mCommandByVar entry.
            if(!isIgnoredFromCommandList(field))
            {
                if(field.isFromHeaderOrFooterOrWatermark())
                    mHeaderCommands.add(field);
                else
                    mNonHeaderCommands.add(field);
            }
            // Invalidates the cached union, since one of its source sets changed.
            resetAllCommands();
        }
        // A set command on a variable that is local at the current level also updates the
        // local-variable bookkeeping; evaluation errors are recorded.
        if(field instanceof AbstractSetCommand && isLocalVariable(field.changesVariable()))
        {
            try
            {
                mLocalVariables.add((AbstractSetCommand)field, this);
            }
            catch(FieldEvaluationException e)
            {
                mDocument.addError(e);
                Debug.message("Failed to evaluate previous field value " + e.getMessage(), 3);
            }
        }
        // Page and numbering dependencies are registered in both modes, so resetDependentFields
        // can find them.
        if(field.isNotifyOnPageChange())
            mPageNumberDependent.add(field);
        if(field.isNotifyOnNumberingChange())
            mNumberingDependent.add(field);
        if(field instanceof ConfigurationChangeCommand)
            mConfigurationChangers.add(field);
        // This runs last, so the field is fully registered before any reset it triggers.
        checkResetAfterHeader(field);
    }

    /**
     * Decides whether two fields at the same sort position are one entry. Non-system fields always
     * count as the same; system fields match only if both indexes are null or the indexes are
     * equal, so indexes "1" and "2" end up in a FieldSet.
     */
    private boolean sameIndexes(Field field1, Field field2)
    {
      // Only system fields are distinguished by their index.
      if(!(field1 instanceof SystemField) || !(field2 instanceof SystemField))
      {
        return true;
      }
      VariableName var1 = field1.changesVariable();
      VariableName var2 = field2.changesVariable();
      String index1 = var1.getIndex();
      String index2 = var2.getIndex();
      if(index1 == null && index2 == null || index1 != null && index1.equals(index2))
      {
        return true;
      }
      return false;
      
    }

    /**
     * True only for a LocalVariableValue that is the default local variable; those stay out of the
     * sorted sets.
     */
    private boolean isIgnoredFromCommandList(Field field)
    {
        if(field instanceof LocalVariableValue)
            if(((LocalVariableValue)field).isDefaultLocalVariable())
                return true;
        return false;
    }
      
    private boolean isStoreLastCommandOnly()
    {
        return mStoreLastCommandOnly;
    }
    
    /**
     * Builds one field per variable as seen at position. A single entry is returned as it is. For
     * a set, each member's name is resolved at its own offset under the part just before position,
     * and findCommandForVariable chooses the command valid at position.
     */
    ArrayList<Field> getLastValues(int position)
    {
        ArrayList<Field> result = new ArrayList<Field>();
        for (Iterator it = mCommandByVar.values().iterator(); it.hasNext();)
        {
            Object next = it.next();
            if(next instanceof Field)
            {
                result.add((Field)next);
            }
            else
            {
                Set list = (Set)next;
                Iterator iterator = list.iterator();
                HashMap<String, String> done = new HashMap<String, String>();
				// The part at position - 1 is the context in which indexes are resolved and
				// commands are matched.
				AbstractDocumentPart parent = mDocument.getPartAtPosition(position - 1);
                while(iterator.hasNext())
                {
                	Field field = (Field)iterator.next();
					VariableName changesVariable = field.changesVariable();
                	if(changesVariable == null)
                		continue;
					String resolvedName = changesVariable.getResolvedName(this, field.getDocumentOffset(), parent);
                    if(done.containsKey(resolvedName))
                        continue;
                    field = findCommandForVariable(changesVariable.getName(), resolvedName, position, parent, null);
                    if(field != null)
                        result.add(field);
					// For a non-indexed variable the loop stops after the first member that has a
					// variable, whether or not a command was found. Indexed variables go on and
					// skip resolved names already handled.
					if(!changesVariable.isIndexed())
					{
						// Only one field for simple variables.
						break;
					}
					done.put(resolvedName, null);
                }
            }
        }
        return result;
    }    
    
    /**
     * Search key used to select head, tail and sub sets of the sorted command sets.
     */
    public static class SearchField extends AbstractField implements Field
    {
        private int mOffset;
        private boolean mHeadSet;
        private AbstractDocumentPart mParent;
		private HeaderFooterInstance.Category mCategory;

		public String evaluate(VariableValues variables, String fullName)
        {
            return "";
        }

        public VariableName changesVariable()
        {
            return null;
        }

        public String getFieldName()
        {
            return null;
        }

        public int getDocumentOffset()
        {
            return mOffset;
        }

        public void reset()
        {
        }

        public void resolveIndexedVariables(VariableValues variables) throws FieldEvaluationException
        {
        }

        /**
         * Identity equality, so a probe never equals a stored field, which lets the range views
         * bound on it without matching an element.
         */
        public boolean equals(Object o)
        {
            if(o == this)
                return true;
            return false;
        }

        public int compareTo(Object o)
        {
            return Command.compareFields(this, (Field)o);
        }

        /**
         * Category is set separately through setCategory; findKeyCommands uses it to bound ranges
         * inside empty back page headers and footers.
         */
        public void setSearch(int offset, boolean headSet, AbstractDocumentPart parent)
        {
            mOffset = offset;
            mHeadSet = headSet;
            mParent = parent;
        }
        
        /**
         * Head set items should be smaller then all others.
         */
        public int hashCode()
        {
            // The head-set flag affects only this hash value: Integer.MIN_VALUE for head-set
            // probes and Integer.MAX_VALUE otherwise.
            return mHeadSet ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }

        public boolean isDefineOnFirstUsage()
        {
            return false;
        }
        
        public String toMTextString(String crlf)
        {
            return null;
        }
        
        /**
         * Always valid, so the probe is never filtered out by position checks.
         */
        public boolean isValidAt(int position, AbstractDocumentPart parent, boolean storeLastCommandOnly) 
        {
            return true;
        }
        
		public boolean isNotifyOnPageChange() 
		{
			return false;
		}
		
		public boolean isAlwaysStoreInList()
		{
			return false;
		}

		public AbstractDocumentPart getParent()
		{
			return mParent;
		}

		HeaderFooterInstance.Category getCategory() 
		{
			return mCategory;
		}

		void setCategory(HeaderFooterInstance.Category category) 
		{
			mCategory = category;
		}
    }
    
    /**
     * One scope level of local variables: the initial value per name, the setters recorded while
     * the document inserts commands, and the initial values sorted by variable name so they
     * iterate in a fixed order.
     */
    static class LocalVariables
    {
        private LocalVariables()
        {}
        
        private final HashMap<String, LocalVariableValue> mInitialValues = new HashMap<String, LocalVariableValue>();
        /** String(Non-indexed Variable), List(AbstractSetCommand) */
        private final HashMap<String, List<AbstractSetCommand>> mSetters = new HashMap<String, List<AbstractSetCommand>>();
        /**
         * Compares base variable names only, so two values with the same name count as equal;
         * add(String, LocalVariableValue) removes the old one before inserting the new.
         */
        private final TreeSet mSortedInitialValues = new TreeSet(new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
            	String name1 = ((LocalVariableValue)o1).changesVariable().getName();
            	String name2 = ((LocalVariableValue)o2).changesVariable().getName();
            	return name1.compareTo(name2);
            }
        }); 
        
        /**
         * Closes the scope of this level by giving every initial value and every recorded setter
         * the same end offset.
         */
        void setEndOffset(int documentOffset)
        {
            for(Iterator<LocalVariableValue> it = mInitialValues.values().iterator(); it.hasNext();)
            {
                LocalVariableValue var = it.next();
                var.setEndOffset(documentOffset);
            }
            for(Iterator<List<AbstractSetCommand>> si = mSetters.values().iterator(); si.hasNext();)
            {
                List<AbstractSetCommand> setters = si.next();
                for(int i = 0; i < setters.size(); i++)
                {
                    setters.get(i).setEndOffset(documentOffset);
                }
            }
        }
        
        /**
         * Indexed variable names are never local.
         */
        boolean isLocalVariable(VariableName name)
        {
        	if(name.isIndexed())
        		return false;
            return mInitialValues.containsKey(name.getName());
        }

        boolean isLocalVariable(String name)
        {
            return mInitialValues.containsKey(name);
        }
        
        /**
         * Replacing an existing name also removes the old value from the sorted set, which keeps
         * both structures in step.
         */
        void add(String name, LocalVariableValue value)
        {
            LocalVariableValue previous = mInitialValues.put(name, value);
            if(previous != null)
                mSortedInitialValues.remove(previous);
            mSortedInitialValues.add(value);
        }
        
        /**
         * @param command - A value setter not defining the first variable value.
         */
        void add(AbstractSetCommand command, VariableValues values) throws FieldEvaluationException
        {
            if(!(command instanceof LocalVariableValue))
            {
            	Document document = command.getDocument();
            	String fieldName = command.getFieldName();
            	if(document != null && document.isInsertCommands())
            	{
            		List<AbstractSetCommand> list = mSetters.get(fieldName);
            		if(list == null)
            		{
                        list = new ArrayList<AbstractSetCommand>();
            			mSetters.put(fieldName, list);
            		}
            		list.add(command);
            	}
            	else
            	{
            		LocalVariableValue v = mInitialValues.get(fieldName);
            		v.setValue(command.evaluate(values, fieldName));
            	}
            }
        }
        
        /**
         * Iterates in variable-name order.
         */
        Iterator getLocalVariables()
        {
            return mSortedInitialValues.iterator();
        }
        
        /**
         * Returns null and changes nothing when the name is not local at this level.
         */
        LocalVariableValue updateLocalVariable(String name, String value)
        {
            LocalVariableValue lv = mInitialValues.get(name);
            if(lv != null)
                lv.setValue(value);
            return lv;
        }
        
        public void clear()
        {
            mInitialValues.clear();
            mSortedInitialValues.clear();
            mSetters.clear();
        }
    }
    
    /**
     * Setting this to null is enough, because the next getAllCommands call rebuilds the union.
     */
    void resetAllCommands()
    {
        // Rebuilt lazily by getAllCommands().
        mAllCommands = null;
    }
    
    /**
     * The returned set is the cache itself; any later add or remove that resets the cache makes
     * the next call build a new one.
     */
    SortedSet<Field> getAllCommands()
    {
        if(mAllCommands == null)
        {
            mAllCommands = new TreeSet<Field> ();
            mAllCommands.addAll(mNonHeaderCommands);
            mAllCommands.addAll(mHeaderCommands);
        }
        return mAllCommands;
    }
    
    /**
     * A null field resets every command. A page or numbering system field resets only its
     * dependents. Any other field resets all header and non-header commands from its offset and
     * parent onward.
     */
    void resetCommandsAfter(Field field)
    {
    	Iterator it;
    	
        if(field == null)
            it = getAllCommands().iterator();
        else
        {
            int offset = field.getDocumentOffset();
            AbstractDocumentPart parent = null;
            if(field instanceof ParentedLeafElement)
                parent = ((ParentedLeafElement)field).getParent();
            // The probe is not a head-set probe, so tailSet starts the range at the field's
            // position.
            SearchField searchField = new SearchField();
            searchField.setSearch(offset, false, parent);
            if(field instanceof PageSystemField)
            {
            	resetDependentFields(searchField, mPageNumberDependent);
                return;
            }
            if(field instanceof NumberingSystemField)
            {
            	resetDependentFields(searchField, mNumberingDependent);
                return;
            }
            SortedSet commandsAfter = new TreeSet ();
            commandsAfter.addAll(mNonHeaderCommands.tailSet(searchField));
            commandsAfter.addAll(mHeaderCommands.tailSet(searchField));
            it = commandsAfter.iterator();
        }
        resetFields(it);
    }
    
    /**
     * In last-only mode every dependent from the position onward is reset and re-evaluated. In
     * full mode only the first dependent is reset, and resetCommandsAfter then resets the sorted
     * commands after it.
     */
    private void resetDependentFields(SearchField searchField, SortedSet<Field> dependentFields)
    {
    	if(dependentFields.isEmpty())
    		return;
        SortedSet commandsAfter = dependentFields.tailSet(searchField);
        Iterator it = commandsAfter.iterator();
		if(isStoreLastCommandOnly())
	        resetFields(it);
		else if(it.hasNext())
		{
			Field fld = (Field)it.next();
			fld.reset();
			resetCommandsAfter(fld);
		}
    }

	/**
	 * Each field is reset. In last-only mode it is also re-evaluated at once with an empty name,
	 * because stored values must stay current.
	 */
	private void resetFields(Iterator it) 
	{
		while (it.hasNext()) 
		{
			Field fld = (Field)it.next();
			fld.reset();
			if(isStoreLastCommandOnly()) // Update right away for last values.
			{
				fld.evaluate(this, "");
			}
		}
	}

	/**
	 * A page system field resets the commands that depend on it. Inside a header or footer, full
	 * mode only remembers the command, and evaluateCommnadsResetAfterHeader resets from it later.
	 * Last-only mode resets the dependent set commands now and queues them for re-evaluation.
	 */
	private void checkResetAfterHeader(Field field) 
	{
		if(field instanceof PageSystemField)
		{
			// Page fields reset the commands that depend on them.
			resetCommandsAfter(field);
		}
		else
		if(mInsideHeaderFooter)
		{
			if(!isStoreLastCommandOnly())
			{
				mLastHeaderCommand = field;
			}
			else
			{
				VariableName changedVariable = field.changesVariable();
				// Local variables are skipped, and so are fields that change no variable.
				if(changedVariable != null && !isLocalVariable(changedVariable))
				{
					for(Iterator it = mCommandByVar.values().iterator(); it.hasNext();)
					{
						Object f = it.next();
						if(f instanceof AbstractSetCommand)
						{
							AbstractSetCommand command = (AbstractSetCommand)f;
							// For single entries, only set commands that listen to the changed
							// variable and sort after the field are reset.
							if(!field.equals(command) && command.isNotifyOnVariableChange(changedVariable))
							{
								if(Command.compareFields(command, field) > 0)
								{
									command.reset();
									mReevaluateAfterHeader.add(command);
								}
							}
						}
						else if(f instanceof FieldSet)
						{
							// From a FieldSet, headSet takes the members that sort before the
							// field. Those are reset if they listen to the variable or set that
							// same variable themselves.
							SortedSet tailSet = ((FieldSet)f).headSet(field);
							for(Iterator it2 = tailSet.iterator(); it2.hasNext();)
							{
								Object f2 = it2.next();
								if(f2 instanceof AbstractSetCommand)
								{
									AbstractSetCommand command = (AbstractSetCommand)f2;
									if(!field.equals(command))
									{
										if(command.isNotifyOnVariableChange(changedVariable) || command.getVariable() != null && command.getVariable().equals(changedVariable))
										{
											command.reset();
											mReevaluateAfterHeader.add(command);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Removes all commands for a variable.
	 */
	public void removeFieldByName(String name)
	{
		// A null name, a missing document or an unknown name does nothing.
		if(name == null)
			return;
		
		if(mDocument == null)
			return;
		
		Object fields = mCommandByVar.get(name);
		if(fields != null)
		{
			if(!(fields instanceof Field))
			{
				FieldSet prevList = (FieldSet)fields;
				// Iterates over a clone, because remove() deletes from this same set while the
				// loop runs.
				prevList = (FieldSet)prevList.clone();
				for(Iterator it = prevList.iterator(); it.hasNext();)
				{
					Field field = (Field)it.next();
					remove(field);
				}
			}
			else
				remove((Field)fields);
		}
	}
	
	void remove(Field field)
	{
		// Mirrors add: while events are ignored nothing is removed.
		if(isIgnoreEvents())
            return;
        if(!isStoreLastCommandOnly() && !(field instanceof SystemField))
        {
            if(!isIgnoredFromCommandList(field))
            {
                if(field.isFromHeaderOrFooterOrWatermark())
                    mHeaderCommands.remove(field);
                else
                {
                   // TreeSet.remove finds elements by comparison only; when that fails, the set is
                   // rebuilt without any element equal to the field.
                   if(!mNonHeaderCommands.remove(field))
                   {
                      // Fall back to an equality scan if the sorted removal failed.
                      Iterator it = mNonHeaderCommands.iterator();
                      TreeSet newSet = new TreeSet();
                      while(it.hasNext())
                      {
                         Field o = (Field)it.next();
                         if(!o.equals(field))
                            newSet.add(o);
                      }
                      mNonHeaderCommands = newSet;
                   }
                }
                resetAllCommands();
            }
        }
		if(field instanceof ConfigurationChangeCommand)
			mConfigurationChangers.remove(field);
		if(field.isNotifyOnPageChange())
			mPageNumberDependent.remove(field);
		if(field.isNotifyOnNumberingChange())
			mNumberingDependent.remove(field);
		// A single entry for the variable is dropped outright; from a set only this field is
		// removed, and the key goes once the set is empty.
		String varName = getChangesVariable(field);
		if(varName != null)
		{
		    Object previous = mCommandByVar.get(varName);
			if(previous != null)
			{
				if(previous instanceof Field)
				{
					mCommandByVar.remove(varName);
				}
				else
				{
		            Set prevList = (Set)previous;
		            prevList.remove(field);
		            if(prevList.size() == 0)
		            	mCommandByVar.remove(varName);
				}
			}
        }
		// Later commands are reset unless an update batch is running.
		if(varName != null && !isUpdating())
			resetCommandsAfter(field);
		mFieldsDefinedBeforeHeader.remove(field);
	}

    /**
     * A candidate must be valid at position and match the full name. In full mode, a matching
     * local variable must also belong to the same header instance as the lookup context.
     */
    private boolean isMatchingField(Field c, String fullname, int position, AbstractDocumentPart parent)
    {
        if(c.isValidAt(position, parent, isStoreLastCommandOnly()))
        {
			boolean isMatchingField = c.isMatchingField(this, fullname);
			// Local variables must belong to the same header instance.
			if(!isStoreLastCommandOnly() && isMatchingField && isLocalVariable(c.changesVariable()) && c instanceof ParentedLeafElement)
			{
				return isMatchingParentHeaderInstance(parent, ((ParentedLeafElement)c).getParent());
			}
			else
				return isMatchingField;
		}
        return false;
    }
	/**
	 * @return TRUE if both parts are part of the same header instance or one of them is null.
	 */
	private boolean isMatchingParentHeaderInstance(AbstractDocumentPart parent1, AbstractDocumentPart parent2)
	{
		if(parent1 == null || parent2 == null)
			return true;
		AbstractPageHeaderInstance headerInstance1 = parent1.getParentHeaderInstance();
		AbstractPageHeaderInstance headerInstance2 = parent2.getParentHeaderInstance(); 
		// Two parts that both have no header instance count as the same instance.
		return headerInstance1 == null ? headerInstance2 == null : headerInstance1.equals(headerInstance2);
	}
    
    /**
     * A null name clears the document name, the folder name and the section group to empty
     * strings. Subfolder indexes count from 1, as in createSystemFields.
     */
    void updateDocumentNameFields(DocumentName name)
    {
        String docName;
        String folderName;
        String[] subfolders;
        
        if(name == null)
        {
            docName = "";
            folderName = "";
            subfolders = new String[0];
        }
        else
        {
            docName = name.getName();
            folderName = name.getFolder();
            subfolders = name.getFolderName().getPathElements();
        }
        setSystemFieldValue(VAR_DOC_NAME, docName);
        setSystemFieldValue(VariableName.newVariableName(VAR_FOLDER_NAME, null), folderName);
        for(int i = 0; i < subfolders.length; i++)
        {
            setSystemFieldValue(VariableName.newVariableName(VAR_FOLDER_NAME, Integer.toString(i + 1)), subfolders[i]);
        }
        setSystemFieldValue(VAR_LIB_SECTION_GROUP_NAME, folderName);
    }

    /**
     * Builds the variable name with an empty index string.
     */
    void setSystemFieldValue(String variableName, String value)
    {
        setSystemFieldValue(VariableName.newVariableName(variableName, ""), value);
    }
    
    /**
     * Sets the value for a system variable.
     */
    void setSystemFieldValue(VariableName variableName, String value)
    {
        // Indexed variables are stored under their full name when only the last commands are kept.
    	String keyName = isStoreLastCommandOnly() ? variableName.toMTextString() : variableName.getName();
        // In full mode a different index under the same base name reaches the FieldSet branches
        // below.
        Object obj = mCommandByVar.get(keyName);
        if(obj == null)
        {
            SystemField fld = new SystemField(-1, variableName, variableName.toMTextString(), value);
            add(fld, false);
        }
        else
          if(obj instanceof SystemField)
          {
          	SystemField f = (SystemField)obj;
          	if(variableName.equals(f.changesVariable()))
          		((SystemField)obj).setValue(value);
          	else
          	{
          	  FieldSet set = new FieldSet();
          	  set.add(f);
              set.add(new SystemField(-1, variableName, variableName.toMTextString(), value));
              mCommandByVar.put(keyName, set);
          	}
          }
          else
            if(obj instanceof FieldSet)
            {
            	Set set = (Set)obj;
            	boolean found = false;
            	for(Iterator it = set.iterator(); it.hasNext();)
            	{
            		Field f = (Field)it.next();
            		if(f instanceof SystemField)
            		{
            			if(variableName.equals(f.changesVariable()))
            			{
            				((SystemField)f).setValue(value);
            				found = true;
            				break;
            			}
            		}
            	}
            	if(!found)
            		set.add(new SystemField(-1, variableName, variableName.toMTextString(), value));
            }
    }

	/**
	 * @param parent if the parent header position is not null only the variable
	 * value in the header context is returned.
	 */
	Field findCommandForVariable(String name, String fullname, int position, AbstractDocumentPart parent, Field ignoredField)
    {
    	boolean storeLastCommandOnly = isStoreLastCommandOnly();
    	boolean needMatchingField = !storeLastCommandOnly;
    	Object item;
    	// In last-only mode the exact resolved name is tried first. If it is missing and differs
    	// from the base name, the base-name entry is used, and it must then pass the full match
    	// test.
    	if(storeLastCommandOnly)
    	{
    		item = mCommandByVar.get(fullname);
    		if(item == null && !name.equals(fullname))
    		{
    			item = mCommandByVar.get(name);
    			needMatchingField = true;
        	}
    		else
    			name = fullname;
    	}
    	else
    	{
    	  item = mCommandByVar.get(name);
    	}
        if(item == null)
            return null;
        Field fld = null;
        if(!(item instanceof Field))
        {
            // For a set, the members from the probe onward are scanned in the set's order, and the
            // first one that matches the full name at position wins.
            SortedSet list = (SortedSet)item;
            SearchField searchField = new SearchField();
			searchField.setSearch(position, false, parent);
            SortedSet previous = list.tailSet(searchField);
            for(Iterator it = previous.iterator(); it.hasNext();)
            {
                Field field = (Field)it.next();
                if(ignoredField != null && ignoredField.equals(field))
                	continue;
				if(isMatchingField(field, fullname, position, parent))
                {
                    fld = field;
                    break;
                }
            }
            if(fld == null)
            {
            	// Fallback when nothing matches: the set's last member is accepted only if it sits
            	// at offset 0, the context is a header at position 0, and the member was marked as
            	// defined before the header.
            	Field field = (Field)list.last();
				Command.HeaderPosition headerPosition = Command.getHeaderPosition(parent);
            	if(field.getDocumentOffset() == 0 && headerPosition != null && Integer.valueOf(0).equals(headerPosition.getPosition()))
            	{
            		if(mFieldsDefinedBeforeHeader.contains(field))
            			fld = field;
            		
            	}
            }
        }
        else
        {
        	if(ignoredField != null && ignoredField.equals(item))
        		return null;
        	Field c = (Field)item;
			boolean matchingField = isMatchingField(c, fullname, position, parent);
            // A single entry is accepted when it matches. An exact last-only hit is also accepted
            // without matching, unless it is temporary. Fields always kept in the list also need a
            // match or a mark as defined before the header.
            if ((!needMatchingField && !c.isTemporary()) || matchingField) {
                if (!c.isAlwaysStoreInList() || mFieldsDefinedBeforeHeader.contains(c) || matchingField)
                {
                    fld = c;
                }
            }
        }
        return fld;
    }
    
	/**
	 * Fills allCommands with the system variables first, keyed by variable name. getCommands then
	 * adds the commands before position, keyed by resolved name, which may overwrite system
	 * entries with the same key.
	 */
	public void getValuesAt(int position, Map<String, Field> allCommands, Map<String, Field> dscVariableCommands)
	{
		for(int i = 0; i < SYSTEM_VARIABLE_NAMES.length; i++)
		{
			addSystemFieldValue(SYSTEM_VARIABLE_NAMES[i][0], SYSTEM_VARIABLE_NAMES[i][1], position, allCommands);
		}
		getCommands(position, allCommands, dscVariableCommands);
	}
	
	private void addSystemFieldValue(String variableName, String fieldName, int position, Map<String, Field> allCommands)
	{
		// If no command exists, a delayed default may stand in; only the page count has one, so it
		// gets a SystemField at offset 0 with value "99".
		Field fld = findCommandForVariable(variableName, variableName, position, null, null);
		if(fld == null)
		{
			VariableName var = VariableName.newVariableName(variableName, null);
			String def = getSystemDelayedVariableDefault(var);
			if(def != null)
				fld = new SystemField(0, var, fieldName, def);
		}
		if(fld != null)
		{
			allCommands.put(variableName, fld);
		}
	}
	
	/**
	 * Both maps are required; if either is null, nothing is added.
	 */
	private void getCommands(int position, Map<String, Field> allCommands, Map<String, Field> dscVariableCommands)
    {
        if(allCommands == null)
            return;
        if(dscVariableCommands == null)
            return;
		SearchField searchField = new SearchField();
		// A head-set probe, so only commands before position are visited.
		searchField.setSearch(position, true, null);
        SortedSet previous = getAllCommands().headSet(searchField);
        Iterator it = previous.iterator();
        boolean storeLastCommandOnly = isStoreLastCommandOnly();
    	while (it.hasNext())
        {
            Field c = (Field)it.next();
			if(!c.isValidAt(position, null, storeLastCommandOnly))
				continue;
            int cmdOffset = c.getDocumentOffset();
			VariableName variable = c.changesVariable();
            if(variable == null)
            	continue;
            String fullCmdVarName = variable.getResolvedName(this, position, null);
            // DSC variable commands go only into their own map and never into allCommands.
            if(c instanceof CommandDscVariable)
            {
                dscVariableCommands.put(fullCmdVarName, c);
                continue;
            }
            Field oldC = allCommands.get(fullCmdVarName);
            if(oldC != null)
            {
                // The command with the larger offset wins; when offsets are equal, the one visited
                // first is kept.
                if(oldC.getDocumentOffset() < cmdOffset) 
                {
                    // More recent command.
                    allCommands.put(fullCmdVarName, c);
                }
            }
            else
            {
                allCommands.put(fullCmdVarName, c);
            }
        }
    }
	
	/**
	 * The index is resolved at position, then lookup and evaluation follow with formatting off.
	 */
	public String valueOf(VariableName varName, int position, AbstractDocumentPart parent) throws FieldEvaluationException 
	{
		String fullName = varName.getResolvedName(this, position, parent);
		String name = varName.getName();
		return valueOf(name, fullName, position, parent, false, null);
	}	

    /**
     * Validation and value resolution are both on.
     */
    public String valueOf(String name, String fullName, int position, AbstractDocumentPart parent, boolean formatValue, AbstractSetCommand ignoredCommand) throws FieldEvaluationException 
	{
		return valueOf(name, fullName, position, parent, formatValue, true, true, ignoredCommand);
	}
		
	/**
	 * Three routes give the result: "$" names are parsed by the data provider manager from the
	 * full name; "*MT-Metadata." names (in any case) are rewritten to a provider path; all other
	 * names are looked up among the stored commands and evaluated, and give "" when none is found.
	 */
	public String valueOf(String name, String fullName, int position, AbstractDocumentPart parent, boolean formatValue, boolean validate, boolean resolveValue, AbstractSetCommand ignoredCommand) throws FieldEvaluationException 
	{
		if(name.startsWith("$"))
		{
			DataProviderManager.ParseResult result = getDataProviderManager().parse(position, fullName, this, parent);
			return extractProviderValue(position, parent, formatValue, validate, result);
		}
		else
		if(name.regionMatches(true, 0, "*MT-Metadata.", 0, "*MT-Metadata.".length()))
		{
			// Strips "*MT-" and any "(...)" suffix from the base name, then reads the index from
			// the parentheses of the full name: "*MT-Metadata.Name" with full name
			// "*MT-Metadata.Name(2)" becomes "$Metadata.Name.instance(2)".
			StringBuilder providerName = new StringBuilder("$");
			int idx = name.indexOf('(');
			if(idx > -1)
        providerName.append(name.substring("*MT-".length(), idx));
			else
				providerName.append(name.substring("*MT-".length()));
			idx = fullName.indexOf('(');
			if(idx > -1)
			{
				int end = fullName.lastIndexOf(')');
        String index;
				if(end > -1)
					index = fullName.substring(idx + 1, end);
				else
          index = fullName.substring(idx + 1);
        int value;
        try
        {
          value = Integer.parseInt(index);
        }
        catch(NumberFormatException e)
        {
          // A non-numeric index gives an empty value instead of an error.
          return "";
        }
				providerName.append(".instance(");
				providerName.append(value);
				providerName.append(")");
			}
			DataProviderManager.ParseResult result = getDataProviderManager().parse(position, providerName.toString(), this, parent);
			// Metadata values are always extracted raw, whatever formatValue says.
			return extractProviderValue(position, parent, false, validate, result);
		}
		Field fld = findCommandForVariable(name, fullName, position, parent, ignoredCommand);
        if(fld != null)
        {
			// With resolveValue off, an unresolved local value returns its raw text when it has
			// one, before falling back to evaluation.
			if(!resolveValue && fld instanceof LocalVariableValueUnresolved)
			{
				String result = ((LocalVariableValueUnresolved)fld).getUnresolvedValue();
				if(result != null)
					return result;
			}
            String result = fld.evaluate(this, fullName);
            return result;
        }
        return "";
	}

	/**
	 * Gives the value the command's variable has at the command's own position, leaving the
	 * command itself out of the lookup, so a set command can read the value it replaces.
	 */
	public String valueOf(AbstractSetCommand command) throws FieldEvaluationException
	{
		String fullName = command.getVariable().getResolvedName(this, command.getDocumentOffset(), command.getParent());
		String name = command.getVariable().getName();
		Field fld = findCommandForVariable(name, fullName, command.getDocumentOffset(), command.getParent(), command);
		if(fld != null)
		{
			String result = fld.evaluate(this, command.getFieldName());
			return result;
		}
		return "";
	}
	
	/**
	 * A null parse result gives "". The locale comes from the parent part, or the JVM default when
	 * there is none. The provider is unwrapped first, so values reached through a with-command are
	 * formatted the same way.
	 */
	private String extractProviderValue(int position, AbstractDocumentPart parent, boolean formatValue, boolean validate, DataProviderManager.ParseResult parseResult)
	{
		if(parseResult == null)
			return "";
		Locale locale = parent == null ? Locale .getDefault() : parent.getLocale();
		String providerValue = parseResult.getValue();
		DataProvider provider = CommandWith.unwrap(parseResult.getProvider());
		
		if(provider instanceof DataModelNodeInstance)
		{
			DataModelNodeInstance instance = (DataModelNodeInstance)provider;
			if(formatValue)
			{
				// Formatted node values use the document's default escape options.
				Integer defaultEscapeOptions = getDocument().getDefaultEscapeOptions();
	      return instance.getFormattedValue(locale, validate, defaultEscapeOptions.intValue(), getDocument().getResourceProvider(), getDataProviderManager());
			}
			else
			{
				// Output the raw node value like in MText commands using the settings.
				DataModelNode node = instance.getNode();
				return DataModelNodeValueFormatter.formatSettingsOutput(node, providerValue, this, position);
			}
		}
		else
			if(provider instanceof ScriptDataProviderFunction)
			{
				return ((ScriptDataProviderFunction)provider).getFormatedValue(locale, this, position);
			}
		return providerValue;
	}
	
	/**
	 * Eager evaluation is needed exactly when only the last command is kept.
	 */
	public boolean requiresEagerEvaluation() 
	{
		return isStoreLastCommandOnly();
	}
	
    /**
     * The current level; outer levels wait on mLocalVariableStack.
     */
    private LocalVariables mLocalVariables = new LocalVariables();
    private Stack<LocalVariables> mLocalVariableStack = new Stack<LocalVariables>();
	private boolean mInsideHeaderFooter;
	/**
	 * Set commands reset during header processing in last-only mode, which
	 * evaluateCommnadsResetAfterHeader re-evaluates.
	 */
	private Set<AbstractSetCommand> mReevaluateAfterHeader = new HashSet<AbstractSetCommand>();
	/**
	 * Latest command seen inside a header or footer in full mode.
	 */
	private Field mLastHeaderCommand;    

    /**
     * A null name is never local.
     */
    boolean isLocalVariable(VariableName name)
    {
		return name == null ? false : mLocalVariables.isLocalVariable(name);
    }
    
    /**
     * Adds a new variable set to the variable stack.
     *
     */
    void nextLevel()
    {
        mLocalVariableStack.push(mLocalVariables);
        mLocalVariables = new LocalVariables();
    }
    
    /**
     * Closes the current level at documentOffset and restores the outer one. Calling it without a
     * matching nextLevel pops an empty stack and throws.
     */
    void prevLevel(int documentOffset)
    {
        // Close the scope of the variables of the current level.
        mLocalVariables.setEndOffset(documentOffset);
        LocalVariables prevLocalVariables = mLocalVariables;
        // Restore the higher block level.
        mLocalVariables = mLocalVariableStack.pop();
        boolean lastOnly = isStoreLastCommandOnly(); 
        // In last-only mode, returning to the outermost level removes the closed level's
        // variables, inside an update batch so no resets run. Then the restored level's variables
        // are added again so their stored values apply once more.
        if(lastOnly)
        {
            // Back on the outermost level the variables of the closed level are removed.
        	if(mLocalVariableStack.isEmpty())
        	{
        		beginUpdate();
            	try
            	{
           	      for(Iterator<LocalVariableValue> it = prevLocalVariables.getLocalVariables(); it.hasNext();)
                  {
                      LocalVariableValue var = it.next();
                      remove(var);
                  }
            	}
            	finally
            	{
            	  endUpdate();
            	}
        	}
          // Reset the variables of the current stack to the values of the restored level.
          for(Iterator<EvaluatedField> it = getLocalVariables(); it.hasNext();)
          {
              EvaluatedField var = it.next();
              add(var, true);
          }
        }
		
    }
    
    /**
     * The value is recorded in the current level before it is registered as a command, so add()
     * already sees it as local.
     */
    void addLocalVariable(String name, LocalVariableValue value)
    {
        if(isIgnoreEvents())
            return;
        mLocalVariables.add(name, value);
        add(value, true);
    }
    
    public boolean isLocalVariable(String name)
    {
        return mLocalVariables.isLocalVariable(name);
    }
    
	/**
	 * Re-adds the updated value so the stored command carries it; returns false when the name is
	 * not local at this level.
	 */
	boolean updateLocalVariable(String name, String value)
    {
        LocalVariableValue lv = mLocalVariables.updateLocalVariable(name, value);
        if(lv != null)
            add(lv, true);
        return lv != null ? true : false;
    }
    
    public Iterator<EvaluatedField> getLocalVariables()
    {
    	return mLocalVariables.getLocalVariables();
    }
    
    /**
     * Collects numbered variables 1 through 89 that have a command at the position, each paired
     * with its evaluated value; evaluation failures are recorded and that variable is left out.
     */
    Iterator<EvaluatedField> getNumberedVariables(int documentPosition, AbstractDocumentPart parent)
    {
        ArrayList<EvaluatedField> result = new ArrayList<EvaluatedField>();
        for(int i = 1; i < 90; i++)
        {
            String name = VariableName.newVariableName(i).getName();
            Field fld = findCommandForVariable(name, name, documentPosition, parent, null);
            if(fld != null)
            {
                try
                {
                  result.add(new EvaluatedFieldDelegate(fld, fld.evaluate(this, name)));
                }
                catch(FieldEvaluationException e)
                {
                    mDocument.addError(e);
                    Debug.reportException("Failed to evaluate field value.", e);
                }
            }
        }
        return result.iterator();
    }

	/**
	 * Picks the matching change command with the greatest offset not past documentPosition. The
	 * scan runs backwards with a strict comparison, so for equal offsets the later list entry
	 * wins: offsets [5, 10, 10] at position 12 give index 2.
	 */
	private ConfigurationChangeCommand getLastChangeCommand(int documentPosition, int configurationChange) 
	{
		int cnt = mConfigurationChangers.size();
		int last = -1;
		ConfigurationChangeCommand lastCommand = null;
		for(int i = cnt - 1; i >= 0; i--) 
		{
		    ConfigurationChangeCommand change = (ConfigurationChangeCommand)mConfigurationChangers.get(i);
		    if(change.changesConfigurationEntry(configurationChange))
		    {
		    	Field command = (Field)change;
		        int offset = command.getDocumentOffset();
		        if((offset <= documentPosition) && (offset > last))
		        {
	            	lastCommand = change;
		            last = offset;
		        }
		    }
		}
		return lastCommand;
	}

	public char getDecimalSeparator(int documentPosition) 
	{
		// The latest separator change at or before the position decides; if there is none, or it
		// fails to evaluate, the global setting is used and the error is recorded.
		ConfigurationChangeCommand lastCommand = getLastChangeCommand(documentPosition, 1);
		if(lastCommand != null)
		{
			try 
			{
				return lastCommand.getDecimalSeparator(this);
			}
			catch(FieldEvaluationException e) 
			{
		        mDocument.addError(e);
				return mGlobalSettings.getDecimalSeparator();
			}
		}
		else
			return mGlobalSettings.getDecimalSeparator();
	}
	
	public GlobalSettings getGlobalSettings()
	{
		return mGlobalSettings;
	}
	
	public boolean isLeftSign()
	{
		return mGlobalSettings.isLeftSign();
	}

	public char getThousandSeparator(int documentPosition) 
	{
		// Same lookup and fallback as getDecimalSeparator, using the same configuration entry.
		ConfigurationChangeCommand lastCommand = getLastChangeCommand(documentPosition, 1);
		if(lastCommand != null)
		{
			try 
			{
				return lastCommand.getThousandSeparator(this);
			}
			catch(FieldEvaluationException e) 
			{
		        mDocument.addError(e);
				return mGlobalSettings.getThousandsSeparator();
			}
		}
		else
			return mGlobalSettings.getThousandsSeparator();
	}
	
	/**
	 * Parts outside any header position count as body.
	 */
	private HeaderFooterInstance.Category getCommandPositionCategory(AbstractDocumentPart part)
	{
		Command.HeaderPosition headerPosition = Command.getHeaderPosition(part);
		if(headerPosition != null)
		{
			return headerPosition.getCategory();
		}
		return HeaderFooterInstance.Category.BODY;
	}

    /**
     * Walks the commands before the position in the search box's category. A box line becomes the
     * candidate, and a box end other than searchFor clears it, so the result is the last box line
     * still open; other commands are ignored.
     */
    public CommandBox findPreviousBoxCommand(CommandBox searchFor, int documentPostion) 
    {
		AbstractDocumentPart parent = searchFor != null ? searchFor.getParent() : null;
		SearchField searchField = new SearchField();
		searchField.setSearch(documentPostion, true, parent);
		HeaderFooterInstance.Category searchForCategory = getCommandPositionCategory(parent);
		SortedSet previous = getAllCommands().headSet(searchField);
		CommandBox result = null;
		for (Object object : previous) 
		{
			Field cmd = (Field)object;
			if(cmd instanceof CommandBox)
			{
				CommandBox box = (CommandBox)cmd;
				HeaderFooterInstance.Category boxCategory = getCommandPositionCategory(box.getParent());
				if(searchForCategory.equals(boxCategory))
				{
					CommandBox.BoxCommandType boxType = box.getBoxType();
					if(boxType.equals(CommandBox.BOX_LINE))
						result = box;
					else if(boxType.equals(CommandBox.BOX_END))
					{
						// If the same command is found return the last start.
						if(box != searchFor)
							result = null;
					}
				}
			}
		}
		return result;
	}
    
    /**
     * Returns the key commands between two head-set probes; an empty or reversed range gives an
     * empty list.
     */
    public List<CommandKey> findKeyCommands(int fromPosition, int toPosition, boolean emptyBackPage)
    {
        if(fromPosition >= toPosition)
            return Collections.EMPTY_LIST;
        List<CommandKey> result = new ArrayList<CommandKey>();
        SearchField searchField = new SearchField();
		searchField.setSearch(fromPosition, true, null);
		// For an empty back page the probes carry header and footer categories, so the range
		// covers that page's commands.
		if(emptyBackPage)
			searchField.setCategory(HeaderFooterInstance.Category.EMPTY_BACK_PAGE_HEADER);
        SearchField searchField2 = new SearchField();
		searchField2.setSearch(toPosition, true, null);
		if(emptyBackPage)
			searchField2.setCategory(HeaderFooterInstance.Category.EMPTY_BACK_PAGE_FOOTER);
        SortedSet commands;
        try
        {
        	commands = getAllCommands().subSet(searchField, searchField2);
        }
        catch(IllegalArgumentException e)
        {
        	// Thrown if the search bounds are in the wrong order.
        	return Collections.EMPTY_LIST;
        }
        for(Iterator<Command> it = commands.iterator(); it.hasNext();)
        {
            Command command = it.next();
            if(command instanceof CommandKey)
                result.add((CommandKey)command);
        }
        return result;
    }
    
    /**
     * Calls must be paired with endUpdate; nesting is counted.
     */
    void beginUpdate()
    {
        mUpdating++;
    }
    
    void endUpdate()
    {
        mUpdating--;
    }
    
    boolean isUpdating()
    {
        if(mUpdating > 0)
            return true;
        return false;
    }
    
    /**
     * Drops every registered command, dependency and local variable of the current level, system
     * fields included, since those live in mCommandByVar.
     */
    void clear()
    {
        resetAllCommands();
        mHeaderCommands.clear();
        mNonHeaderCommands.clear();
        mCommandByVar.clear();
        mPageNumberDependent.clear();
        mNumberingDependent.clear();
        mConfigurationChangers.clear();
        mLocalVariables.clear();
        mFieldsDefinedBeforeHeader.clear();
    }
    
    CommandFactory getCommandFactory()
    {
        return mCommandFactory;
    }

    public String getLocalEncoding() 
    {
        return mLocalEncoding;
    }
    
    boolean isIgnoreEvents()
    {
        if(mIgnoreEvents > 0)
            return true;
        return false;
    }
    
    /**
     * Calls must be paired with endIgnoreEvents; nesting is counted.
     */
    void beginIgnoreEvents()
    {
        mIgnoreEvents++;
    }
    
    void endIgnoreEvents()
    {
        mIgnoreEvents--;
    }

	public Document getDocument() 
	{
		return mDocument;
	}
	
	/**
	 * Removes every page number and bullet value command, then recreates the two page system
	 * fields at offset -1, as createSystemFields does.
	 */
	void clearPageSystemFields()
	{
		removeFieldByName(PAGE_NUM_VARIABLE.getName());
		removeFieldByName(BULLETVALUE_VARIABLE.getName());
        mCommandFactory.createPageSystemField(-1, 1, false, false);
        mCommandFactory.createPageSystemField(-1, 1, false, true);
	}

	/**
	 * An explicitly set manager overrides the document's manager.
	 */
	public DataProviderManager getDataProviderManager()
	{
	    return mDataProviderManager == null ? mDocument.getDataProviderManager() : mDataProviderManager;
	}
	
	void setDataProviderManager(DataProviderManager dataProviderManager)
    {
        mDataProviderManager = dataProviderManager;
    }
	
	public void setInsideHeaderFooter(boolean insideHeaderFooter) 
	{
		mInsideHeaderFooter = insideHeaderFooter;
	}

	/**
	 * Runs once header processing is done. Last-only mode re-evaluates the queued set commands and
	 * empties the queue; full mode resets the commands after the last header command once and
	 * forgets it.
	 */
	public void evaluateCommnadsResetAfterHeader() 
	{
		if(mStoreLastCommandOnly)
		{
			for(AbstractSetCommand command : mReevaluateAfterHeader)
				command.evaluate(this, "");
			mReevaluateAfterHeader.clear();
		}
		else
		{
			if(mLastHeaderCommand != null)
			{
				resetCommandsAfter(mLastHeaderCommand);
				mLastHeaderCommand = null;
			}
		}
	}

	public MTextConfiguration getMTextConfiguration() 
	{
		return this;
	}

	public Map<VariableName, CommandWith> getCurrentWithProviders() 
	{
		return mCurrentWithProviders;
	}
	
    /**
     * Only the page count has a default, "99", and its name is compared case-insensitively; every
     * other name gives null.
     */
    public static String getSystemDelayedVariableDefault(VariableName name)
    {
      if(VAR_PAGECOUNT_NAME.equalsIgnoreCase(name.getName()))
        return "99";
      return null;
    }

	/**
	 * Adds each system variable from the first column, with an empty index.
	 */
	public static void getSystemVariableNames(Collection<VariableName> result) 
	{
		for(String[] entry : SYSTEM_VARIABLE_NAMES)
		{
			result.add(VariableName.newVariableName(entry[0], ""));
		}
	}

	/**
	 * Falls back to page 1 when the value is empty or not a number.
	 */
	public int getPageNumberAt(int position) 
	{
		String pageNumber = valueOf(PAGE_NUM_VARIABLE, position, null);
		if(pageNumber == null || pageNumber.length() == 0)
			return 1;
		try
		{
			return Integer.parseInt(pageNumber);
		}
		catch(NumberFormatException e)
		{
			return 1;
		}
	}
	
	/**
	 * Marks the stored command for the variable as defined before the header; a FieldSet or a
	 * missing entry is ignored.
	 */
	public void checkHeaderVariableCommand(String name)
	{
		Object item = mCommandByVar.get(name);
		if(item instanceof Field)
		{
			mFieldsDefinedBeforeHeader.add((Field)item);
		}
	}

	public void clearFieldsDefinedBeforeHeader() 
	{
		mFieldsDefinedBeforeHeader.clear();
	}
    
}
