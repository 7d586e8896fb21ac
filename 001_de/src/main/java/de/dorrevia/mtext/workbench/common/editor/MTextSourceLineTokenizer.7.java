package de.dorrevia.mtext.workbench.common.editor;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.workbench.common.Messages;
import java.util.ArrayList;
import java.util.HashMap;

public class MTextSourceLineTokenizer {
	/**
	 * This is built during static initialization, so PAR_BREAK_TYPE_NAMES must already hold its
	 * array here. The qualified name compiles even when the field is declared further down, but a
	 * static field assigned later in textual order is still null at this point.
	 */
	private final static KeywordRule BREAKTYPE_KEYWORD_RULE = new KeywordRule(MTextSourceLineTokenizer.PAR_BREAK_TYPE_NAMES, ""); //$NON-NLS-1$

	private final static String[] KEYWORDS_SECTION_PROPERTY_NAMES;

	private final static String[] KEYWORDS_LAYOUT_PROPERTY_NAMES;
    private static final String[] KEYWORDS_PARAGRAPH_PROPERTY_NAMES;
	private static final String[] KEYWORDS_BAR_BEGIN_PROPERTY_NAMES;
	private final static String[] KEYWORDS_OCL_PAGE_CONTROL;
	private final static String[] KEYWORDS_PAGE_ORIENTATION;
	private final static String[] KEYWORDS_DUPLEX_MODE;
	private final static String[] KEYWORDS_PAGE_SIDE;
	private final static String[] KEYWORDS_PAGE_SIZE;

	private final static String[] KEYWORDS_OCL_BAR;
	private final static String[] KEYWORDS_CODE_TYPE;
	private final static String[] KEYWORDS_MSPLIT;

	private final static String[] KEYWORDS_YES_NO = new String[] {"YES", "NO"}; //$NON-NLS-1$ //$NON-NLS-2$

	private final static KeywordRule SPACERESOLUTION_KEYWORD_RULE;

	private final static UnitValueRule UNIT_VALUE_RULE;
	private final static IntegerRule INTEGER_AND_NOTHING_RULE;
	private final static IntegerRule INTEGER_AND_COMMA_RULE;
	private final static KeywordRule BOOLEAN_RULE;
	private final static ExpressionRule EXPRESSION_RULE;
	private final static ParameterRule ARBITRARY_PARAMETER;
	private final static MSplitParaRule MSPLIT_PARA_RULE;
	private final static BlankRule BLANK_RULE;
	private final static EqualsRule EQUALS_RULE;
	private final static SeparatorRule SEPARATOR_RULE;
	private final static TargetVariableRule TARGET_VARIABLE_RULE;

    private enum SubstringConditionType
    {
    	LINE_START, CONTAINS, CURRENT;
    }

    private CommandRule createOclRules() {

        // keywords, hints and rules are parallel lists, so each add to one needs a matching add to
        // the others. The KeyValuePairRule pairs keyword i with rule i.
        ArrayList<String> keywords = new ArrayList<String>();
        ArrayList<String> hints = new ArrayList<String>();
        ArrayList<CommandRule> rules = new ArrayList<CommandRule>();
        keywords.add( "BAR" ); //$NON-NLS-1$
        hints.add( Messages.getString("MTextSourceLineTokenizer.OCL_BAR_HINT") ); //$NON-NLS-1$
        rules.add( createBarRule() );
        keywords.add( "PAGE_CONTROL" ); //$NON-NLS-1$
        hints.add( Messages.getString("MTextSourceLineTokenizer.OCL_PAGECONTROL_HINT") ); //$NON-NLS-1$
        rules.add( createPageControlRule() );
        keywords.add( "OVL" ); //$NON-NLS-1$
        hints.add( Messages.getString("MTextSourceLineTokenizer.OCL_OVL_HINT") ); //$NON-NLS-1$
        // OVL, IMM and IPS all reuse the one shared EXPRESSION_RULE instance.
        rules.add( EXPRESSION_RULE );
        keywords.add( "IMM" ); //$NON-NLS-1$
        hints.add( Messages.getString("MTextSourceLineTokenizer.OCL_IMM_HINT") ); //$NON-NLS-1$
        rules.add( EXPRESSION_RULE );
        keywords.add( "IPS" ); //$NON-NLS-1$
        hints.add( Messages.getString("MTextSourceLineTokenizer.OCL_IPS_HINT") ); //$NON-NLS-1$
        rules.add( EXPRESSION_RULE );
        keywords.add( "MSPLIT" ); //$NON-NLS-1$
        hints.add( Messages.getString("MTextSourceLineTokenizer.OCL_MSPLIT_HINT") ); //$NON-NLS-1$
        rules.add( createMSplitRule() );
        
        // Every OCL keyword uses the same blank delimiter, unlike DSC, which gives each keyword
        // its own.
        KeywordRule keywordRules = new KeywordRule( keywords, hints, " " ); //$NON-NLS-1$
        return new KeyValuePairRule( keywordRules, rules.toArray( new CommandRule[rules.size()] ), ' ' );
    }


    private CommandRule createDscRules() {

        // Four parallel lists: keyword i gets description i, value rule i and delimiter i. Every
        // block below must add to all four.
        ArrayList<String> keywords = new ArrayList<String>();
        ArrayList<String> descriptions = new ArrayList<String>();
        ArrayList<CommandRule> rules = new ArrayList<CommandRule>();
        ArrayList<String> delimiters = new ArrayList<String>();
        keywords.add( "DPY" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_DPY_HINT") ); //$NON-NLS-1$
        rules.add( EXPRESSION_RULE );
        delimiters.add( " " ); //$NON-NLS-1$
        keywords.add( "EXPLAINMODE" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_EXPLAINMODE_HINT") ); //$NON-NLS-1$
        // Only the values 0 and 1 are offered, each with its own hint.
        rules.add( new KeywordRule( new String[] { "0", "1" }, new String[] { Messages.getString("MTextSourceLineTokenizer.DSC_EXPLAINMODE_SHOW_HINT"), Messages.getString("MTextSourceLineTokenizer.DSC_EXPLAINMODE_SUPRESS_HINT") }, "" ) ); //$NON-NLS-1$ //$NON-NLS-2$
        // EXPLAINMODE is the only DSC keyword followed by "=" rather than a blank.
        delimiters.add( "=" ); //$NON-NLS-1$
        keywords.add( "GUI" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_GUI_HINT") ); //$NON-NLS-1$
        rules.add( createDscGuiRules() );
        delimiters.add( " " ); //$NON-NLS-1$
        keywords.add( "KEY" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_KEY_HINT") ); //$NON-NLS-1$
        rules.add( EXPRESSION_RULE );
        delimiters.add( " " ); //$NON-NLS-1$
        keywords.add( "LIB" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_LIB_HINT") ); //$NON-NLS-1$
        rules.add( EXPRESSION_RULE );
        delimiters.add( " " ); //$NON-NLS-1$
        keywords.add( "PROPERTY" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_PROPERTY_HINT") ); //$NON-NLS-1$
        // The false flag means a single pass over parameter, equals sign and expression.
        rules.add( new RepeatRule( new CommandRule[] { ARBITRARY_PARAMETER, EQUALS_RULE, EXPRESSION_RULE }, false ) );
        delimiters.add( " " ); //$NON-NLS-1$
        keywords.add( "SET" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_SET_HINT") ); //$NON-NLS-1$
        rules.add( new RepeatRule( new CommandRule[] { TARGET_VARIABLE_RULE, SEPARATOR_RULE, EXPRESSION_RULE } ) );
        delimiters.add( " " ); //$NON-NLS-1$
        keywords.add( "STG" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_STG_HINT") ); //$NON-NLS-1$
        // The sequence is target variable, three comma-terminated integers with separators between
        // them, then an expression, all tried in this order.
        rules.add( new RepeatRule( new CommandRule[] { TARGET_VARIABLE_RULE, SEPARATOR_RULE, INTEGER_AND_COMMA_RULE, SEPARATOR_RULE, INTEGER_AND_COMMA_RULE, SEPARATOR_RULE, INTEGER_AND_COMMA_RULE, EXPRESSION_RULE } ) );
        delimiters.add( " " ); //$NON-NLS-1$
        keywords.add( "TEXT" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_TEXT_HINT") ); //$NON-NLS-1$
        rules.add( new KeywordRule( new String[] { "BEGIN", "END", "HINT" }, "" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        delimiters.add( " " ); //$NON-NLS-1$

        KeywordRule keywordRule = new KeywordRule( keywords.toArray( new String[keywords.size()] ), descriptions.toArray( new String[descriptions.size()] ), delimiters.toArray( new String[delimiters.size()] ) );
        return new KeyValuePairRule( keywordRule, rules.toArray( new CommandRule[rules.size()] ), ' ' );
    }


    private CommandRule createDscGuiRules() {

        // Parallel lists: each keyword needs a description and a value rule at the same index.
        ArrayList<String> keywords = new ArrayList<String>();
        ArrayList<String> descriptions = new ArrayList<String>();
        ArrayList<CommandRule> rules = new ArrayList<CommandRule>();
        keywords.add( "HIDE" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_GUI_HIDE_HINT") ); //$NON-NLS-1$
        // HIDE takes no value; only a blank follows it.
        rules.add( BLANK_RULE );
        keywords.add( "MODELINFO" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_GUI_MODELINFO_HINT") ); //$NON-NLS-1$
        // These value rules pair with the COLOR, ICON and SHORTCUT keywords by position: the
        // ColorRule goes with COLOR and the expression with ICON.
        rules.add( new RepeatRule( new CommandRule[] {
                    new KeyValuePairRule( new KeywordRule( new String[] { "COLOR", "ICON", "SHORTCUT" }, "=" ), new CommandRule[] { new ColorRule( " ", true ), EXPRESSION_RULE } ), BLANK_RULE } ) ); //$NON-NLS-1$ //$NON-NLS-2$
        keywords.add( "VARIABLE" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_GUI_VARIABLE_HINT") ); //$NON-NLS-1$
        rules.add( new RepeatRule( new CommandRule[] { TARGET_VARIABLE_RULE, SEPARATOR_RULE, EXPRESSION_RULE }, false ) );
        keywords.add( "StyleInfo" ); //$NON-NLS-1$
        descriptions.add( Messages.getString("MTextSourceLineTokenizer.DSC_GUI_STYLE_INFO") ); //$NON-NLS-1$
        rules.add( new RepeatRule( new CommandRule[] {
                    new ParameterRule( MTextSourceToken.STYLE_NAME ),
                		new RepeatRule( new CommandRule[] { 	
                				BLANK_RULE,
                				new KeyValuePairRule(   
                                        new KeywordRule( new String[] { "DisplayName", "Visible", "applyFont", "applyColor", "INLINE".toLowerCase() }, "=" ),
                						new CommandRule[] { ARBITRARY_PARAMETER, BOOLEAN_RULE, BOOLEAN_RULE, BOOLEAN_RULE } ) } ) }, false ) );

        KeywordRule keywordRule = new KeywordRule( keywords.toArray( new String[keywords.size()] ), descriptions.toArray( new String[descriptions.size()] ), " " ); //$NON-NLS-1$
        return new KeyValuePairRule( keywordRule, rules.toArray( new CommandRule[rules.size()] ), ' ' );
    }


    private CommandRule createPageControlRule() {

        ArrayList<CommandRule> rules = new ArrayList<CommandRule>();
        rules.add( new KeywordRule( KEYWORDS_OCL_PAGE_CONTROL, "=" ) ); //$NON-NLS-1$
        rules.add( EQUALS_RULE );
        // The five conditions pair with the first five value rules by position; for example,
        // COLLATE selects the YES/NO keywords. The trailing EXPRESSION_RULE has no condition of
        // its own.
        rules.add( new ConditionRule(
        		new Condition[] {
        				new SubstringCondition( SubstringConditionType.CONTAINS, "ORIENTATION" ),   //$NON-NLS-1$
        				new SubstringCondition( SubstringConditionType.CONTAINS, "DUPLEX_MODE" ),   //$NON-NLS-1$
        				new SubstringCondition( SubstringConditionType.CONTAINS, "COLLATE" ),   //$NON-NLS-1$
        				new SubstringCondition( SubstringConditionType.CONTAINS, "PAGE_SIDE" ),   //$NON-NLS-1$
        				new SubstringCondition( SubstringConditionType.CONTAINS, "PAGE_SIZE" )   //$NON-NLS-1$
        		},
        		new CommandRule[] {
        				new KeywordRule( KEYWORDS_PAGE_ORIENTATION, "" ), //$NON-NLS-1$
        				new KeywordRule( KEYWORDS_DUPLEX_MODE, "" ),  //$NON-NLS-1$
        				new KeywordRule( KEYWORDS_YES_NO, "" ),   //$NON-NLS-1$
        				new KeywordRule( KEYWORDS_PAGE_SIDE, "" ),   //$NON-NLS-1$
        				new KeywordRule( KEYWORDS_PAGE_SIZE, "" ),   //$NON-NLS-1$
        				EXPRESSION_RULE
        		}, Collate.NEVER ) );
        // This is a single pass over keyword, equals sign and conditional value.
        return new RepeatRule( rules.toArray( new CommandRule[rules.size()] ), false );
    }


    private CommandRule createBarRule() {

        ArrayList<CommandRule> rules = new ArrayList<CommandRule>();
        rules.add( new KeywordRule( KEYWORDS_OCL_BAR, "" ) ); //$NON-NLS-1$
        rules.add( BLANK_RULE );
        // "CODE=" selects the code type keywords and "BEGIN" selects the property list. The
        // trailing EXPRESSION_RULE has no condition.
        rules.add( new ConditionRule(
        		new Condition[] {
        				new SubstringCondition( SubstringConditionType.CONTAINS, "CODE=" ),   //$NON-NLS-1$
        				new SubstringCondition( SubstringConditionType.CONTAINS, "BEGIN" )   //$NON-NLS-1$
        		},
        		new CommandRule[] {   
        				new KeywordRule( KEYWORDS_CODE_TYPE, "" ),   //$NON-NLS-1$
        			    createBarBeginPropertiesRule(),   
        			    EXPRESSION_RULE
        		}, Collate.NEVER ) );
        return new RepeatRule( rules.toArray( new CommandRule[rules.size()] ), false );
    }
    
    
    /**
     * Repeats key=value pairs separated by blanks. Keywords, hints and value rules all follow the
     * order of KEYWORDS_BAR_BEGIN_PROPERTY_NAMES.
     */
    private CommandRule createBarBeginPropertiesRule()
    {
    	KeywordRule keywords = new KeywordRule( 
    			KEYWORDS_BAR_BEGIN_PROPERTY_NAMES,
    			createBarBeginPropertyHints(),
                "=" //$NON-NLS-1$
            );
    	
    	KeyValuePairRule keyRule = new KeyValuePairRule(keywords, createBarBeginPropertyRules());
    	CommandRule rule = new RepeatRule(new CommandRule[] { keyRule, BLANK_RULE });   
    	    	
    	return rule;
    }
    
/**
 * Cached after the first call, so the message lookups run once per class. The array is
 * index-aligned with KEYWORDS_BAR_BEGIN_PROPERTY_NAMES.
 */
private static String[] BAR_BEGIN_PROPERTY_HINTS = null;
    
    private static String[] createBarBeginPropertyHints()
    {
        if( BAR_BEGIN_PROPERTY_HINTS == null )
        {
	    	final HashMap<String, String> knownRules = new HashMap<String, String>();
	    	knownRules.put("description", Messages.getString("MTextSourceLineTokenizer.IMAGE_DESCRIPTION_HINT"));
	    	knownRules.put("Role", Messages.getString( "Property.Role" ) );
	    	knownRules.put("id", Messages.getString("MTextSourceLineTokenizer.IMAGE_ID_HINT"));
	    	knownRules.put("AnchorX", Messages.getString("MTextSourceLineTokenizer.IMAGE_ANCHORX_HINT"));
	    	knownRules.put("AnchorY", Messages.getString("MTextSourceLineTokenizer.IMAGE_ANCHORY_HINT"));
	    	knownRules.put("Bottom", Messages.getString("MTextSourceLineTokenizer.IMAGE_BOTTOM_HINT"));
	    	knownRules.put("Wrap", Messages.getString("MTextSourceLineTokenizer.IMAGE_WRAP_HINT"));
	    	knownRules.put( "breakBefore", Messages.getString("MTextSourceLineTokenizer.IMAGE_BREAK_BEFORE_HINT") );
	    	knownRules.put( "breakAfter", Messages.getString("MTextSourceLineTokenizer.IMAGE_BREAK_AFTER_IMAGE") );
	    	knownRules.put(MTextDocumentSyntaxParser.PAR_KEEPWITHNEXT_ATTRIBUTE, Messages.getString("MTextSourceLineTokenizer.IMAGE_KEEP_WITH_NEXT_HINT"));
	    	knownRules.put(MTextDocumentSyntaxParser.PAR_KEEPWITHPREVIOUS_ATTRIBUTE, Messages.getString("MTextSourceLineTokenizer.IMAGE_KEEP_WITH_PREVIOUS_HINT"));
	    	knownRules.put( "minspace", Messages.getString("MTextSourceLineTokenizer.IMAGE_MINSPACE_HINT") );
	    	knownRules.put( "prevwidows", Messages.getString("MTextSourceLineTokenizer.IMAGE_PREV_WIDOWS_HINT") );
	    	knownRules.put( "spaceBeforeResolution", Messages.getString("MTextSourceLineTokenizer.IMAGE_SPACE_BEFORE_RESOLUTION_HINT") );
	    	knownRules.put( "spaceAfterResolution", Messages.getString("MTextSourceLineTokenizer.IMAGE_SPACE_AFTER_RESOLUTION_HINT") );
	
	    	final ArrayList<String> result = new ArrayList<String>();
	    	for( int i = 0; i<KEYWORDS_BAR_BEGIN_PROPERTY_NAMES.length; i++)
	    	{
	    		// A property name missing from the map gives a null hint at that index, because
	    		// HashMap.get returns null. The alignment with the names is kept either way.
	    		result.add( knownRules.get(KEYWORDS_BAR_BEGIN_PROPERTY_NAMES[i]) );
	    	}
	        BAR_BEGIN_PROPERTY_HINTS = result.toArray( new String[result.size()] );
    	}
    	return BAR_BEGIN_PROPERTY_HINTS;
    }
    
    /**
     * Cached after the first call and index-aligned with KEYWORDS_BAR_BEGIN_PROPERTY_NAMES, like
     * the hint array. The shared rule instances are reused across all callers.
     */
    private static CommandRule[] BAR_BEGIN_PROPERTY_RULES = null;
    
    private static CommandRule[] createBarBeginPropertyRules()
    {
        if( BAR_BEGIN_PROPERTY_RULES == null )
        {
	    	final HashMap<String, CommandRule> knownRules = new HashMap<String, CommandRule>();
	    	knownRules.put("id", ARBITRARY_PARAMETER);
	    	// A null rule stored here gives the same null entry in the result as a name that was
	    	// never put into the map.
	    	knownRules.put("description", null);
	    	knownRules.put("Role", new KeywordRule(
	        		ElementRoleType.getNames( MTextCommand.IMAGE ),
	    			getMessages( ElementRoleType.getHintKeys( MTextCommand.IMAGE ) ),
	                " " ) );
	    	knownRules.put("AnchorX", new KeywordRule( new String[] { Anchor.Horizontal.ABSOLUTE.name(),Anchor.Horizontal.RELATIVE.name()}, " "));
	    	knownRules.put("AnchorY", new KeywordRule( new String[] { Anchor.Vertical.ABSOLUTE.name(),	Anchor.Vertical.RELATIVE.name(),	Anchor.Vertical.RELATIVE_TOP.name()}, " "));
	    	knownRules.put("Bottom", UNIT_VALUE_RULE);
	    	knownRules.put("Wrap", WRAP_KEYWORD_RULE);
	    	knownRules.put("breakBefore", BREAKTYPE_KEYWORD_RULE);
	    	knownRules.put("breakAfter", BREAKTYPE_KEYWORD_RULE);
	    	knownRules.put(MTextDocumentSyntaxParser.PAR_KEEPWITHNEXT_ATTRIBUTE, BOOLEAN_RULE);
	    	knownRules.put(MTextDocumentSyntaxParser.PAR_KEEPWITHPREVIOUS_ATTRIBUTE, BOOLEAN_RULE);
	    	knownRules.put("minspace", UNIT_VALUE_RULE);
	    	knownRules.put("prevwidows", INTEGER_AND_NOTHING_RULE);
	    	knownRules.put("spaceBeforeResolution", SPACERESOLUTION_KEYWORD_RULE);
	    	knownRules.put("spaceAfterResolution", SPACERESOLUTION_KEYWORD_RULE);
	
	    	final ArrayList<CommandRule> result = new ArrayList<CommandRule>();
	    	for( int i = 0; i<KEYWORDS_BAR_BEGIN_PROPERTY_NAMES.length; i++)
	    	{
	    		// Entry i is the value rule for property name i, and createBarBeginPropertiesRule
	    		// pairs it with the keyword at the same index.
	    		result.add( knownRules.get(KEYWORDS_BAR_BEGIN_PROPERTY_NAMES[i]) );
	    	}
	        BAR_BEGIN_PROPERTY_RULES = result.toArray( new CommandRule[result.size()] );
        }
    	return BAR_BEGIN_PROPERTY_RULES;
    }
    
    private CommandRule createMSplitRule() {

        ArrayList<CommandRule> rules = new ArrayList<CommandRule>();
        rules.add( new KeywordRule( KEYWORDS_MSPLIT, "" ) ); //$NON-NLS-1$
        rules.add( BLANK_RULE );
        // "PARA" selects MSPLIT_PARA_RULE. The "Id" keyword rule that follows has no condition of
        // its own.
        rules.add( new ConditionRule(
        		new Condition[] {
        				new SubstringCondition( SubstringConditionType.CONTAINS, "PARA" )   //$NON-NLS-1$
        		},
        		new CommandRule[] {
        				MSPLIT_PARA_RULE,
        				new KeywordRule( new String[] { "Id" }, "=" )   //$NON-NLS-1$ //$NON-NLS-2$
        		}, Collate.NEVER ) );
        return new RepeatRule( rules.toArray( new CommandRule[rules.size()] ), false );
    }
    
    /**
     * Looping RepeatRule alternating key=value pairs and blanks, so any number of properties can
     * follow on the line.
     */
    private CommandRule createParagraphPropertiesRule()
    {
    	KeywordRule parKeywords = new KeywordRule( 
    	            KEYWORDS_PARAGRAPH_PROPERTY_NAMES,
                "=" //$NON-NLS-1$
            );
    	
    	KeyValuePairRule keyRule = new KeyValuePairRule(parKeywords, createParagraphPropertyRules());
    	CommandRule rule = new RepeatRule(new CommandRule[] { keyRule, BLANK_RULE });   
    	    	
    	return rule;
    }
    
    /**
     * Same shape as the paragraph properties, built from the section names and rules.
     */
    private CommandRule createSectionPropertiesRule()
    {
    	KeywordRule parKeywords = new KeywordRule( 
    	            KEYWORDS_SECTION_PROPERTY_NAMES,
                "=" //$NON-NLS-1$
            );
    	
    	KeyValuePairRule keyRule = new KeyValuePairRule(parKeywords, createSectionPropertyRules());
    	CommandRule rule = new RepeatRule(new CommandRule[] { keyRule, BLANK_RULE });   
    	    	
    	return rule;
    }
    
    /**
     * Same shape as the paragraph properties, built from the layout names and rules.
     */
    private CommandRule createLayoutPropertiesRule()
    {
    	KeywordRule parKeywords = new KeywordRule( 
    	            KEYWORDS_LAYOUT_PROPERTY_NAMES,
                "=" //$NON-NLS-1$
            );
    	
    	KeyValuePairRule keyRule = new KeyValuePairRule(parKeywords, createLayoutPropertyRules());
    	CommandRule rule = new RepeatRule(new CommandRule[] { keyRule, BLANK_RULE });   
    	    	
    	return rule;
    }
    
    private static class RepeatRule extends CommandRule
    {
    	private final CommandRule[] mRepeat;
    	private final boolean mLoop;
    	
    	/**
    	 * Defaults to looping; callers that want a single pass pass false explicitly.
    	 */
    	RepeatRule( CommandRule[] repeat )
    	{
    		this(repeat,true);
    	}
    	
    	RepeatRule( CommandRule[] repeat, boolean loop )
    	{
    		mRepeat = repeat;
    		mLoop = loop;
    	}
    	
    	SourceLineToken getTokenAt( TokenizerState state, int position )
    	{
    		// When mLoop is set, the whole sequence is retried until some sub-rule returns a
    		// token. Every pass gets the same position, so a later pass can only differ if a
    		// sub-rule changed the state. Otherwise this never returns.
    		do
    		{
	    		// Sub-rules are tried in array order and the first non-null token wins, so
	    		// reordering a rule array changes which rule claims a position.
	    		for( int i= 0; i<mRepeat.length; i++ )
	    		{
	    			SourceLineToken result = mRepeat[i].getTokenAt( state, position );
	    			if( result != null )
	    				return result;
	    		}
    		}
    		while( mLoop );
    		// This is reached only without looping, after one pass in which every sub-rule
    		// returned null.
    		return null;
    	}
    }
    
    private static class ParameterRule extends CommandRule
    {
    	private final MTextSourceToken mToken;
    	
    	ParameterRule( MTextSourceToken token )
    	{
    		mToken = token;
    	}
    	
    	SourceLineToken getTokenAt( TokenizerState state, int position )
    	{
			// The token type passed in at construction decides how the parameter is classified.
			return state.expectParameter( position, mToken );
    	}
    }
    
    private static abstract class Condition
    {
    	/**
    	 * Evaluated against the tokenizer state, not a position; ConditionRule receives these
    	 * together with its rule array.
    	 */
    	abstract boolean isTrue( TokenizerState state );
    }
    
    private static abstract class CommandRule
    {
    	/**
    	 * Returns null when this rule yields no token at the position, which lets RepeatRule move
    	 * on to the next rule.
    	 */
    	abstract SourceLineToken getTokenAt( TokenizerState state, int position );
    }
    
    private enum Collate
    {
    	NEVER, END, ALWAYS;
    }
}
