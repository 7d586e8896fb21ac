package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.Property;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.format.FormFieldProperty;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MTextDocumentSyntaxParser {

	protected final CommandParameterParser mParamParser = new CommandParameterParser();
	private final MTextDocumentSyntaxHandler mHandler;
	
	private final RelaxedModeLevel mRelaxed;
	
	/**
	 * The constants are compared by ordinal, so they must stay ordered from strictest to most
	 * relaxed.
	 */
	public enum RelaxedModeLevel
	{
		/**
		 * Strict syntax check, no relaxations.
		 */
		STRICT,
		
		/**
		 * Relaxed syntax check; duplicate parameters are reported.
		 */
		SYNTAX_CHECK,
		
		/**
		 * Most relaxed level.
		 */
		SYNTAX_TREE
	}


	/**
	 * This carries an error instead of throwing it, so the caller decides when to fail.
	 */
	private static class ParseSectionPropertiesResult {
		
		private final PropertyValues mProps;
		private final MTextFormatException mError;
		private final String mParentName;

		public ParseSectionPropertiesResult(PropertyValues props, String parentName, MTextFormatException error) {
			mProps = props;
			mError = error;
			mParentName = parentName;
		}
		
		public PropertyValues getProps() {
			return mProps;
		}
		
		public void rethrowException()
		{
			if (mError != null) {
				throw mError;
			}
		}

		public String getParentName() {
			return mParentName;
		}
	}

	private void parseImage(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.IMAGE, originalLine);
		ParseIdResult res = parseId(line);
		
		List<MTextFormatException> errors = new ArrayList<MTextFormatException>();
		
		// Duplicate keys are rejected only at exactly SYNTAX_CHECK. SYNTAX_TREE is more relaxed
		// and still uses a plain HashMap.
		boolean checkDuplicates = RelaxedModeLevel.SYNTAX_CHECK.equals(mRelaxed);
		// unique keys are only enforced in SyntaxCheck mode
		HashMap propertiesMap = checkDuplicates ? new UniqueParamMap() : new HashMap();
		ImagePropertyMap props = new ImagePropertyMap(propertiesMap);
		StringBuilder urlStringBuilder = new StringBuilder();
		// With a UniqueParamMap, defaults put before parsing would make every explicitly given
		// parameter a duplicate. So that mode parses first, while the plain map takes defaults
		// first and lets parsed values overwrite them.
		if (checkDuplicates) {
			parseImageProperties(props, urlStringBuilder, errors, originalLine, line, true);
			setDefaultImageProperties(props);
		} else {
			setDefaultImageProperties(props);
			parseImageProperties(props, urlStringBuilder, errors, originalLine, line, false);
		}
		// Only STRICT aborts here, before the handler sees the image. Relaxed modes still hand the
		// image to the handler and report the collected errors afterwards.
		if (!isRelaxed(RelaxedModeLevel.SYNTAX_CHECK)) {
			checkExceptions(errors);
		}

		String url = urlStringBuilder.toString();
		if (url != null) {
			url = url.replace("\\", "/");	// fix source path if required
		}
		// The comparison runs after the backslash replacement and is case-sensitive.
		if ("MGRAF".equals(url)) {
			mHandler.handleGrfMgraf(props);
		} else {
			mHandler.handleImage(url, props, res.mId);
		}
		checkExceptions(errors);
	}

	public static class UniqueParamMap<K, V> extends HashMap<K, V>
	{
		/**
		 * On a duplicate this throws before storing, so the first value stays in the map. The
		 * message uses propName if given, otherwise a name derived from the key.
		 */
		public V put(K key, V value, String propName) throws MTextFormatException
		{
			if (containsKey(key)) {
				if (propName == null) {
					if (key instanceof ImageProperty) {
						propName = ((ImageProperty) key).getName();
					}
					else if (key instanceof FormFieldProperty) {
						propName = ((FormFieldProperty) key).name();
					}
					else {
						// fall back to toString representation
						propName = key.toString();
					}
				}
				throw new DuplicateParameterException(propName);
			}
			return super.put(key, value);		
		}
		
		/**
		 * This overrides HashMap.put, so plain puts through this map are duplicate-checked too.
		 * That is possible only because MTextFormatException is unchecked.
		 */
		public V put(K key, V value) throws MTextFormatException
		{
			return put(key, value, null);		
		}
	}

	private final static HashSet<MTextCommand> ALLOWED_AFTER_SWITCH;

	/**
	 * The return value is meant to be passed as "previous" for the next command.
	 */
	public MTextCommand checkAllowedSequence(MTextCommand previous, MTextCommand current, String commandLine) {
		if (MTextCommand.SWITCH.equals(previous)) {
			if (!ALLOWED_AFTER_SWITCH.contains(current)) {
				MTextCommand[] array = ALLOWED_AFTER_SWITCH.toArray(new MTextCommand[ALLOWED_AFTER_SWITCH.size()]);
				// The allowed commands are sorted case-insensitively so the error message lists
				// them in a stable order.
				Arrays.sort(array, new Comparator(){
					public int compare(Object o1, Object o2) {
						return o1.toString().compareToIgnoreCase(o2.toString());
					}
				});
				throw new CommandNotAllowedHereException(current, previous, array, commandLine);
			} else {
				// DSC following SWITCH keeps SWITCH as the current command:
				return (MTextCommand.DSC.equals(current)) ? previous : current;
			}
		}
		return current;
	}

	private static class TextFramePropertiesParseResult {
		
		private final PropertyValues mProperties = new PropertyValues();

		List<MTextFormatException> mErrors = new ArrayList<MTextFormatException>();
		
		private boolean mFrameEnd;
		
		TextFramePropertiesParseResult() {
		}
		
		/**
		 * A single error is thrown as it is, while two or more are wrapped together. With no
		 * errors this does nothing.
		 */
		void rethrow() {
			if (mErrors.size() > 0) {
				if (mErrors.size() == 1) {
					throw mErrors.get(0);
				}
				throw new MultipleFormatExceptions(mErrors);
			}
		}
		
		void addError(MTextFormatException e) {
			mErrors.add(e);
		}
		
		<T>void set(Property<T> property, T value) {
			mProperties.setValue(property, value, true);
		}
		
		PropertyValues getProperties() {
			return mProperties;
		}

		boolean isFrameEnd() {
			return mFrameEnd;
		}
		
		void setFrameEnd(boolean frameEnd) {
			mFrameEnd = frameEnd;
		}
	}	
	
//Delegates to CommandParameterParser
	
	private boolean isRelaxed(RelaxedModeLevel level) {
		// This relies on the declaration order STRICT < SYNTAX_CHECK < SYNTAX_TREE. Reordering the
		// enum changes every relaxation check.
		if (mRelaxed.ordinal() >= level.ordinal()) {
			return true;
		}
		return false;
	}

	/**
	 * All these delegates share one stateful CommandParameterParser, so they move or read the same
	 * position.
	 */
	private int getPos() {
		return mParamParser.getPos();
	}

	private void skip(int count) {
		mParamParser.skip(count);
	}
	
	private void skip() {
		mParamParser.skip();
	}
	
	private boolean hasMore() {
		return mParamParser.hasMore();
	}
	
	private boolean hasMoreNoBlankSkip()
	{
		return mParamParser.hasMoreNoBlankSkip();
	}

	private char nextChar() {
		return mParamParser.nextChar();
	}
  
	private char currentChar() {
		return mParamParser.currentChar();
	}
	
	private char prevChar() {
		return mParamParser.prevChar();
	}
	
	private boolean isLetter(char c) {
		return Character.isLetter(c);
	}

	private boolean isNumber(char c) {
		return Character.isDigit(c);
	}
	
	private boolean isVariable(char c) {
		return (c == '*' || c == '$');
	}
  
	private Expression.FunctionType getFunctionType(final String value)
	{
		return Expression.FunctionType.getFunctionType(value);
	}
	
	private boolean isOperator(char c) {
		return Expression.OperatorType.isOperator(String.valueOf(c));
	}
	
	private Object[] concatArrays(Object[] a1, Object[] a2)
	{
		// the result is always an AssignToken array
		Expression.AssignToken[] concatenated = new Expression.AssignToken[a1.length + a2.length];
		// Every element of both inputs must be an Expression.AssignToken, otherwise the copy fails
		// with an ArrayStoreException.
		System.arraycopy(a1, 0, concatenated, 0, a1.length);
		System.arraycopy(a2, 0, concatenated, a1.length, a2.length);
		return concatenated;
	}

	public static class ParseGrfPropertiesResult
	{
		private final ImagePropertyMap mProperties;
		private final MTextFormatException mError;
		
		public ParseGrfPropertiesResult(final ImagePropertyMap properties, final MTextFormatException error)
		{
			mProperties = properties;
			mError = error;
		}

		public ImagePropertyMap getProperties()
		{
			return mProperties;
		}
		
		MTextFormatException getError()
		{
			return mError;
		}
	}
	
	enum IfKeyword
	{
		NONE,
		OR,
		AND,
		STRING,
		NUMERIC,
		DATE,
		TIME,
		ISEMPTY,
		NOT,
		ISNUMBER,
		ISFLOAT,
		ISDATE,
		ISTIME,
		RESOURCEEXISTS,
		CONDITION,
		LBRACKET,
		RBRACKET,
		VARIABLE
	}
	
	public static class ParagraphPropertiesParseResult
	{
		private ParagraphAlign mAlign = null;
		private final HashMap mProperties;
		private List<TabStop> mTabs = null;
		private String mStyleName = null;
		private MTextFormatException mException;
		
		public ParagraphPropertiesParseResult(final boolean syntaxCheckMode) {
			mProperties = syntaxCheckMode ? new UniqueParamMap<String, Object>() : new HashMap<String, Object>();
		}

		ParagraphAlign getAlign()
		{
			return mAlign;
		}
		
		void setAlign(final ParagraphAlign align)
		{
			mAlign = align;
		}
		
		HashMap getProperties()
		{
			return mProperties;
		}
		
		List<TabStop> getTabs()
		{
			return mTabs;
		}
		
		void setTabs(final List<TabStop> tabs)
		{
			mTabs = tabs;
		}
		
		void setProperty(final String propertyName, final Object propertyValue, final String exceptionPropertyName)
		{
			// Outside syntax-check mode a repeated property silently replaces the earlier value.
			if (mProperties instanceof UniqueParamMap) {
				((UniqueParamMap)mProperties).put(propertyName, propertyValue, exceptionPropertyName);
			}
			else {
				mProperties.put(propertyName, propertyValue);
			}
		}
		
		Object getProperty(final String propertyName)
		{
			return mProperties.get(propertyName);
		}

		public String getStyleName() {
			return mStyleName;
		}

		public void setStyleName(final String styleName) {
			mStyleName = styleName;
		}
		
		void rethrowException()
		{
			if (mException != null) {
				throw mException;
			}
		}

	}
	
	public static class ParseIdResult {
		String mId = null;
		String mRemainingParams;
	}
	
	public enum FormFieldParameterType
	{
		COLOR, STRING, FORMFIELD_STRING, INTEGER, BOOLEAN, UNIT, DOUBLE, FONT_INFO, ANCHOR_X, ANCHOR_Y, JAVA_SCRIPT, APPLY_CHANGES_OPTIONS, BOOLEAN_OR_VARIABLE,
		WRAP_STYLE, BREAKTYPE, SPACERESOLUTION, PRINT_REPRESENTATION, ALIGNMENT_OPTION, STRINGS
	}

}
