package de.dorrevia.mtext.tonic.workbench.contentdesigner.preference;

/**
 * MText plug-in preferences
 *
 */
@SuppressWarnings("restriction")
public class PreferenceConstants
{
    /**
     * Preference name to store visibility of UI contribution section
     */
    public static final String UI_CONTRIBUTION_SECTION_VISIBILITY = "UI_CONTRIBUTION_SECTION_VISIBILITY";

    /**
     * Preference name to store visibility of structure tree section
     */
    public static final String STRUCTURE_TREE_SECTION_VISIBILITY = "STRUCTURE_TREE_SECTION_VISIBILITY";
    
    /**
     * Preference name to store weight for size of structure tree section
     */
    public static final String STRUCTURE_TREE_SECTION_WEIGHT = "STRUCTURE_TREE_SECTION_WEIGHT";
    
    /**
     * Preference name to store weight for size of content / ui contribution composite
     */
    public static final String UICONTRIBUTION_CONTENT_COMPOSITE_WEIGHT = "UICONTRIBUTION_CONTENT_COMPOSITE_WEIGHT";
    
    /**
     * Preference name to store weight for size of UI contribution section in composite
     */
    public static final String UI_CONTRIBUTION_SECTION_WEIGHT = "UI_CONTRIBUTION_SECTION_WEIGHT";
    
    /**
     * Preference name to store weight for size of content section in composite
     */
    public static final String CONTENT_SECTION_WEIGHT = "CONTENT_SECTION_WEIGHT";
    
    /**
     * Name of preference to store last selected path when opening spell checker import / export files
     * The value is an absolute file system path for use with the {@link FileDialog} class
     */
    public static final String SPELL_CHECKER_WIZARD_LAST_PATH = "WIZARD_SPELL_CHECKER_LAST_PATH";
    
    /**
     * Name of preference to store visibility of rulers in MTEXTONIC document design / source editor
     */
	public static final String PREFERENCE_STORE_RULERS_VISIBILITY = "RULERS_VISIBILITY";
    
    /**
     * Name of preference to set timeout for JavaScript evaluation in seconds
     */
    public static final String MAX_SCRIPT_TIMEOUT = "maxScriptTimeout";
    
    /**
     * Name of preference to use JavaScript evaluation timeout
     */
    public static final String MAX_SCRIPT_TIMEOUT_CHECK = "maxScriptTimeoutCheck";
    
    /**
     * Name of preference to allow for automatic refresh of models referenced by more than one 
     * model resource or main data model if other models do not reference it
     */
    public static final String AUTOMATIC_REFRESH_OF_MULTIPLE_REFERENCED_MODELS = "automaticRefreshOfMultipleReferencedModels";

    /**
     * Name of preference to use inline field support in document design
     */
    public static final String EDITABLE_INLINE_FIELDS = "editableInlineFields";

    /**
     * If true, show problem annotations depended to styles / datamodel inconsistencies.
     */
    public static final String SHOW_VALIDATION_PROBLEMS = "showValidationProblems";

    /**
     * On inserting text check if it fits according to the character set of the used destination fonts.
     */
    public static final String VALIDATE_TEXT_INSERTION = "validateTextInsertion";

    /**
     * Name of preference to set IP address of local host for template testing
     */
    public static final String TEMPLATE_TESTING_LOCALHOST_IP_ADDRESS = "templateTestingLocalHostIPAddress";

    /**
     * If true, then regions are displayed.
     */
    public static final String PLI_PRINT_REGIONS = "pli_PrintRegions";
    
    /**
     * If true, then guide lines are displayed.
     */
    public static final String PLI_PRINT_GUIDELINES = "pli_PrintGuidelines";
    
    /**
     * Background color of region names
     */
    public static final String PLI_REGION_LABEL_BACKGROUND = "pli_regionLabelBackground";
    
    /**
     * Color of region names
     */
    public static final String PLI_REGION_LABEL_COLOR = "pli_regionLabelColor";
    
    /**
     * Color of region lines
     */
    public static final String PLI_REGION_LINE_COLOR = "pli_regionLineColor";

    /**
     * Color of guide lines
     */
    public static final String PLI_GUIDELINE_COLOR = "pli_guidelineColor";
    
    /**
     * Unit for labels indicating the position
     */
    public static final String PLI_UNITS = "pli_units";
    
    /**
     * Font name used for labels
     */
    public static final String PLI_FONT_NAME = "pli_fontName";

    /** 
     * Not to be instantiated 
     */
    private PreferenceConstants()
    {
    }
}
