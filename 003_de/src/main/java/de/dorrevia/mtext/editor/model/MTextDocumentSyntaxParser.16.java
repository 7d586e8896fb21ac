package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.FormFieldProperty;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Syntax parser for MTEXT document.
 */
public class MTextDocumentSyntaxParser {
	/** Syntax handler (filter) which is called for parsed data. */
	private final MTextDocumentSyntaxHandler mHandler;

	/** Parser used to get parameters. This is reused in the class. */
	protected final CommandParameterParser mParamParser = new CommandParameterParser();

	public enum RelaxedModeLevel {
		/** Strict mode - stop on first error. */
		STRICT,

		/** Mode for syntax check - also report errors where we can continue. */
		SYNTAX_CHECK,

		/** Mode for syntax tree generation - try to avoid stopping on errors. */
		SYNTAX_TREE
	}

	/** Parameters for .FORMFIELD commands of text fields. */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_TEXTFIELD_PARAMS;

	/** General parameters for .FORM commands. */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORM_PARAMS;

	/** Parameters for .FORMFIELD START commands. */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_START_PARAMS;

	/** Parameters for .FORMFIELD commands of check box elements. */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_CHECKBOX_PARAMS;

	/** Parameters for .FORMFIELD commands of radio button elements. */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_RADIOBUTTON_PARAMS;

	/** Parameters for .FORMFIELD commands of combo box elements. */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_COMBOBOX_PARAMS;

	/**
	 * Parameters for .FORMFIELD commands of buttons.
	 */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_BUTTON_PARAMS;

	/**
	 * Parameters for .FORMFIELD commands of radio groups.
	 */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_RADIOGROUP_PARAMS;

	/**
	 * Parameters for .FORMFIELD commands of signature fields.
	 */
	public static final HashMap<FormFieldProperty, FormFieldParameterType> FORMFIELD_SIGNATURE_PARAMS;

    /**
     * Get the element role parameter of a command.
     * 
     * @param originalLine original command line with variables.
     * @param paramParser parser used to read the parameter.
     * @return element role. If the value is not allowed, a format exception is thrown.
     */
	public static ElementRoleType getElementRoleParam(String originalLine, CommandParameterParser paramParser) {
        String e = paramParser.nextParam(true);
        int orderInList = ElementRoleType.getOrderInDisplayList(MTextCommand.getCommand(originalLine), e);
        // An order of 0 means the role is not allowed for this command. The allowed names shown in
        // the error depend on the command as well.
        if (orderInList == 0) {
            throw paramParser.invalidParameter(paramParser.getCommand(), 
            		originalLine, e, 
                    paramParser.getLastTokenOffset(), 
                    ElementRoleType.getNames(MTextCommand
                            .getCommand(originalLine)));
        }
        return ElementRoleType.fromString(e);
    }

    /**
     * Get text resolution enumeration value for a command.
     * 
     * @param next command line to be shown in case of errors.
     * @param paramParser parser used to read the parameter.
     * @return text resolution value. If a problem occurs, a format exception is thrown.
     */
    public static SpaceResolution getResolutionParam(String next, CommandParameterParser paramParser) {
        SpaceResolution resolution = SpaceResolution.COMBINE;
        String e = paramParser.nextParam(true);
        try {
            // Matching ignores case. The COMBINE default is never returned, because this either
            // succeeds or throws.
            resolution = SpaceResolution.valueOf(e.toUpperCase());
        } catch (IllegalArgumentException expectedInvParam) {
            throw paramParser.invalidParameter(paramParser.getCommand(), 
            		next, e, 
                    paramParser.getLastTokenOffset(), 
                    getAllowedEnumValues(SpaceResolution.class, true));
        }
        return resolution;
	}

	/**
	 * Returns null for a null or empty list. A single exception is returned as is, without
	 * wrapping.
	 */
	private MTextFormatException buildMultiException(List<MTextFormatException> exceptions) {
		if ((exceptions != null) && (exceptions.size() > 0)) {
			if (exceptions.size() == 1) {
				return exceptions.get(0);
			} else {
				return new MultipleFormatExceptions(exceptions);
			}
		} else
			return null;
	}

	/**
	 * Does nothing for a null or empty list. One exception is thrown unwrapped, and several are
	 * thrown together as MultipleFormatExceptions.
	 */
	private void checkExceptions(List<MTextFormatException> exceptions) {
		if ((exceptions != null) && (exceptions.size() > 0)) {
			if (exceptions.size() == 1) {
				throw exceptions.get(0);
			} else {
				throw new MultipleFormatExceptions(exceptions);
			}
		}
	}

    /**
	 * Parse the optional graphical bullet type or none.
	 * The method uses the parser of this class for reading the parameter.
	 * 
	 * @param line command line to be shown in case of errors.
	 * @param graphicalBullet previous bullet data whose color and size are kept, may be null.
	 * @return Type parsed for a paragraph.
	 * @throws MTextFormatException if a problem occurs.
	 */
	private GraphicsBulletData parseGraphicsBulletType(String line, GraphicsBulletData graphicalBullet) throws MTextFormatException {
		String bulletName = mParamParser.nextParam(true).toLowerCase();
		GraphicsBulletType result = GraphicsBulletType.fromString(bulletName);
		if (result == null) {
			throw invalidParameter(MTextCommand.PAR, line, bulletName, mParamParser.getLastTokenOffset(), GraphicsBulletType.getNames());
		} else {
			if (graphicalBullet == null) {
				return new GraphicsBulletData(result);
			} else {
				// A changed bullet type keeps the color and size of the previous bullet data.
				return new GraphicsBulletData(result, graphicalBullet.getColor(), graphicalBullet.getSize());
			}
		}
	}

	/**
	 * Parse a command line with a form field.
	 * 
	 * @param originalLine
	 *            Command line with variable references.
	 */
	private void parseFormField(String originalLine) throws MTextFormatException {
	    // Form field editor's value is a special case: it is taken unresolved from the original line
		int pos = originalLine.toUpperCase().indexOf(FormFieldProperty.EDITORVALUE.name());
		String editorValue = null;
		String modifiedOriginal = originalLine;
		if (pos > -1) {
			// Reading starts right after the EDITORVALUE keyword, so the next parameter read is
			// the editor value itself.
			mParamParser.reset(MTextCommand.FORMFIELD, modifiedOriginal, modifiedOriginal, pos + FormFieldProperty.EDITORVALUE.name().length());
			editorValue = mParamParser.nextParam(true);
			// Cut the EDITORVALUE keyword and its value out of the line and leave a "\b" marker,
			// so variable resolution never touches the editor value. The value is taken raw from
			// the original line.
			modifiedOriginal = modifiedOriginal.substring(0, pos) + "\b" + modifiedOriginal.substring(mParamParser.getPos());
		}

		// The line passed here still holds the "\b" marker. Every "\b" in the resolved result is
		// later replaced with the unresolved editor value.
		String line = mHandler.resolveVariables(MTextCommand.FORMFIELD, modifiedOriginal);
		if (editorValue != null) {
			// Put the unresolved editor value back in place of the \b placeholder
			line = line.replace("\b", FormFieldProperty.EDITORVALUE + editorValue + " ");
		}

		// Reset needed as new value includes editor content
		mParamParser.reset(MTextCommand.FORMFIELD, originalLine, line, ".FORMFIELD".length() + 1);
		String formFieldType = mParamParser.nextParam(true);
		ArrayList<MTextFormatException> errors = new ArrayList<MTextFormatException>();
		if (formFieldType.equals("TEXTFIELD")) {
			Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORMFIELD_TEXTFIELD_PARAMS,  errors);
			mHandler.handleFormField(FormFieldControlType.TEXTFIELD,  params);
		} else if (formFieldType.equals("CHECKBOX")) {
			Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORMFIELD_CHECKBOX_PARAMS,  errors);
			mHandler.handleFormField(FormFieldControlType.CHECKBOX,  params);
		} else if (formFieldType.equals("RADIOBUTTON")) {
			Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORMFIELD_RADIOBUTTON_PARAMS,  errors);
			mHandler.handleFormField(FormFieldControlType.RADIOBUTTON,  params);
		} else if (formFieldType.equals("COMBOBOX")) {
			Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORMFIELD_COMBOBOX_PARAMS,  errors);
			mHandler.handleFormField(FormFieldControlType.COMBOBOX,  params);
		} else if (formFieldType.equals("BUTTON")) {
			Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORMFIELD_BUTTON_PARAMS,  errors);
			mHandler.handleFormField(FormFieldControlType.BUTTON, params);
		} else if (formFieldType.equals("RADIOGROUP")) {
			Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORMFIELD_RADIOGROUP_PARAMS,  errors);
			mHandler.handleFormField(FormFieldControlType.RADIOGROUP, params);
		} else if (formFieldType.equals("SIGNATURE")) {
			Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORMFIELD_SIGNATURE_PARAMS,  errors);
			mHandler.handleFormField(FormFieldControlType.SIGNATURE, params);
		} else if (formFieldType.equals("START")) {
			Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORMFIELD_START_PARAMS,  errors);
			mHandler.handleFormField(FormFieldControlType.CONTAINER_START, params);
		} else if (formFieldType.equals("END")) {
			// END takes no properties, so the handler receives null instead of a map.
			mHandler.handleFormField(FormFieldControlType.CONTAINER_END, null);
		} else {
			// An unknown control type is thrown at once, whatever the relaxed level, and the
			// handler is not called.
			throw invalidParameter(MTextCommand.FORMFIELD, originalLine, formFieldType, mParamParser.getLastTokenOffset(),
					new String[] { "TEXTFIELD", "CHECKBOX", "RADIOBUTTON", "COMBOBOX", "BUTTON", "RADIOGROUP", "SIGNATURE", "START", "END" });
		}

		// The handler has already received the parsed properties. Collected errors are thrown only
		// when not relaxed to SYNTAX_TREE, so the tree can still be built from partly invalid
		// lines.
		if (!isRelaxed(RelaxedModeLevel.SYNTAX_TREE)) {
			checkExceptions(errors);
		}
	}

	/**
	 * Parse a command line with a form definition.
	 * 
	 * @param originalLine
	 *            Command line with variable references.
	 */
	private void parseForm(String originalLine) {
		String line = mHandler.resolveVariables(MTextCommand.FORM, originalLine);
		mParamParser.reset(MTextCommand.FORM, originalLine, line, ".FORM".length() + 1);
		ArrayList<MTextFormatException> errors = new ArrayList<MTextFormatException>();
		Map<FormFieldProperty, Object> params = parseFormFieldProperties(line, FORM_PARAMS, errors);
		mHandler.handleForm(params);
		// As with form fields, the handler runs first and errors are thrown afterwards, and only
		// when not relaxed to SYNTAX_TREE.
		if (!isRelaxed(RelaxedModeLevel.SYNTAX_TREE)) {
			checkExceptions(errors);
		}
	}
	
	/**
	 * Parse a command line starting a new paragraph.
	 * 
	 * @param originalLine
	 *            Command line with variable references.
	 * @throws MTextFormatException if a problem occurs.
	 */
	private void parsePar(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.PAR, originalLine);
		mParamParser.reset(MTextCommand.PAR, originalLine, line, ".PAR".length() + 1);
		ParagraphPropertiesParseResult props = parseParagraphProperties(line, null);
		mHandler.handlePar(props.getStyleName(), props.getAlign(), props.getTabs(), props.getProperties());
		// The handler is notified before any stored parse error is rethrown, so partial paragraph
		// data reaches it.
		props.rethrowException();
	}

	/**
	 * Parse the remaining part of a Style definition command.
	 * 
	 */
	private void parseStyle(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.STYLE, originalLine);
		mParamParser.reset(MTextCommand.STYLE, originalLine, line, ".STYLE".length() + 1);
		// How strictly the name is read depends on whether the SYNTAX_CHECK relaxation applies.
		String styleName = mParamParser.nextAposParam(!isRelaxed(RelaxedModeLevel.SYNTAX_CHECK));
		MTextFormatException invalidName = null;
		// A name containing '=' is really the first property, as in ".STYLE align=left". The error
		// is kept and the parameters are reparsed from the start as paragraph properties, with an
		// empty style name.
		if (styleName.indexOf('=') > -1) {
			invalidName = invalidParameter(MTextCommand.STYLE, originalLine, styleName, mParamParser.getLastTokenOffset(), ParserTokenType.STYLE_NAME);
			// Reset the parser to the start of the parameters so they are
			// parsed as paragraph properties
			mParamParser.reset(".STYLE".length() + 1);
			styleName = "";
		}
		// The stored name error is handed on, so it is rethrown together with any property errors
		// after the handler call.
		ParagraphPropertiesParseResult props = parseParagraphProperties(line, invalidName);
		mHandler.handleStyle(styleName, props.getStyleName(), props.getAlign(), props.getTabs(), props.getProperties());
		props.rethrowException();
	}

	/**
	 * Parse the optional bullet type or none.
	 * The method uses the parser of this class for reading the parameter.
	 * 
	 * @param line command line to be shown in case of errors.
	 * @return Type parsed for a paragraph.
	 * @throws MTextFormatException if a problem occurs.
	 */
	private BulletType parseBulletType(String line) throws MTextFormatException {
		String bulletName = mParamParser.nextParam(true).toLowerCase();
		BulletType result = BulletType.fromString(bulletName);
		if (result == null) {
			throw invalidParameter(MTextCommand.PAR, line, bulletName, mParamParser.getLastTokenOffset(), BulletType.getNames());
		}
		return result;
	}

    /**
	 * Parse the optional paragraph align type.
	 * The method uses the parser of this class for reading the parameter.
	 * 
	 * @param line command line to be shown in case of errors.
	 * @return Type parsed for a paragraph.
	 * @throws MTextFormatException if a problem occurs.
	 */
	private ParagraphAlign parseParagraphAlign(String line) throws MTextFormatException {
		String alignName = mParamParser.nextParam(true).toLowerCase();
		// Each alignment is accepted either as its single first letter or as its full name. For
		// example "j" and "justify" are accepted, but "ju" is not.
		switch (alignName.charAt(0)) {
		case 'j':
			if (alignName.length() == 1 || "justify".equals(alignName)) {
				return ParagraphAlign.ALIGN_JUSTIFY;
			}
			break;
		case 'l':
			if (alignName.length() == 1 || "left".equals(alignName)) {
				return ParagraphAlign.ALIGN_LEFT;
			}
			break;
		case 'r':
			if (alignName.length() == 1 || "right".equals(alignName)) {
				return ParagraphAlign.ALIGN_RIGHT;
			}
			break;
		case 'c':
			if (alignName.length() == 1 || "center".equals(alignName)) {
				return ParagraphAlign.ALIGN_CENTER;
			}
			break;
		case 'n':
			if (alignName.length() == 1 || "none".equals(alignName)) {
				return ParagraphAlign.ALIGN_NONE;
			}
			break;
		}
		throw invalidParameter(MTextCommand.PAR, line, alignName, mParamParser.getLastTokenOffset(), new String[] { "left", "right", "justify", "center", "none" });
	}

    /**
	 * Parse the optional paragraph tab stops.
	 * The method uses the parser of this class for reading the parameter.
	 * 
	 * @param originalLine command line to be shown in case of errors.
	 * @return Tab stops parsed for a paragraph.
	 * @throws MTextFormatException if a problem occurs.
	 */
	private List<TabStop> parseTabStops(String originalLine) throws MTextFormatException {
		// Tab stops must be enclosed in brackets, as in "(L 2cm, R 10cm)". Entries are separated
		// by commas.
		if (mParamParser.nextChar() != '(') {
			throw invalidParameter(MTextCommand.PAR, originalLine, (mParamParser.nextParam(false)), mParamParser.getLastTokenOffset(), ParserToken.createTabStop("("));
		}
		mParamParser.skip();
		List<TabStop> result = new ArrayList<TabStop>();
		String value;

		try {
			value = mParamParser.nextParamToRightBracket(true);
		} catch (InvalidParameterValueException e) {
			throw invalidParameter(MTextCommand.PAR, originalLine, e.getParameter(), e.getPosition(), ParserTokenType.TAB_STOPS);
		}

		if (mParamParser.nextChar() != ')') {
			throw invalidParameter(MTextCommand.PAR, originalLine, (mParamParser.nextParam(false)), mParamParser.getLastTokenOffset(), ParserToken.createTabStop(")"));
		}
		mParamParser.skip();
		StringTokenizer tok = new StringTokenizer(value, ",");

		while (tok.hasMoreTokens()) {
			String tab = tok.nextToken();
			tab = tab.trim();
			int pos = tab.indexOf(' ');
			// Every entry needs a type and an offset separated by a space. An entry with no space
			// is reported as missing the space.
			if (pos < 1) {
				throw invalidParameter(MTextCommand.PAR, originalLine, value, mParamParser.getLastTokenOffset(), (pos == 0 ? ParserToken.createTabStop(new String[] { "L", "R", "C", "D" })
						: ParserToken.createTabStop(" ")));
			}
			String ta = tab.substring(0, pos).toLowerCase();
			tab = tab.substring(pos + 1).trim();
			TabStop.Type type = null;
			// As with alignment, each type is accepted as a single letter or its full name. Note
			// that the full name for 'c' is "centered".
			switch (ta.charAt(0)) {
			case 'l':
				if (ta.length() == 1 || "left".equals(ta)) {
					type = TabStop.LEFT;
				}
				break;
			case 'r':
				if (ta.length() == 1 || "right".equals(ta)) {
					type = TabStop.RIGHT;
				}
				break;
			case 'c':
				if (ta.length() == 1 || "centered".equals(ta)) {
					type = TabStop.CENTERED;
				}
				break;
			case 'd':
				if (ta.length() == 1 || "decimal".equals(ta)) {
					type = TabStop.DECIMAL;
				}
				break;
			default:
				throw invalidParameter(
						MTextCommand.PAR, originalLine, value, mParamParser.getLastTokenOffset(),
						ParserToken.createTabStop(new String[] { "L", "left", "R", "right", "C", "centered", "D", "decimal" }));
			}

			// The last word may be an underline style or the unit of the offset. In "L 2 cm" it is
			// a unit, so the offset is "2 cm". In "L 2cm <style>" the last word is read as the
			// style.
			pos = tab.lastIndexOf(' ');
			String underline;
			if (pos > -1) {
				underline = tab.substring(pos + 1).trim();
				if (Constants.convertUnitName(underline) != null) {
					// Not a line style, add to offset
					ta = tab;
					underline = "";
				} else {
					ta = tab.substring(0, pos);
				}
			} else {
				ta = tab;
				underline = "";
			}

			int ofs;
				try {
					// The twip value is cast to int, so any fraction of a twip is dropped.
					ofs = (int) Constants.unitToTwips(ta);
				} catch (NumberFormatException e) {
					throw invalidParameter(
							MTextCommand.PAR, originalLine, value, mParamParser.getLastTokenOffset(), ParserToken.create(ParserTokenType.UNIT_VALUE));
				}
			// Entries without an underline style get DEFAULT.
			UnderlineStyle underlineStyle = UnderlineStyle.DEFAULT;
			if (underline.length() > 0) {
				try {
					underlineStyle = UnderlineStyle.valueOf(underline.toUpperCase());
				} catch (IllegalArgumentException e) {
					throw invalidParameter(MTextCommand.PAR, originalLine, underline, mParamParser.getLastTokenOffset(), ParserToken.createKeyword(UnderlineStyle.names()));
				}
			}
			result.add(new TabStop(ofs, type, underlineStyle));
		}
		return result;
	}
	private void expectEqChar(MTextCommand command, String lastToken) {
        // The character just before the current parser position must be '=', otherwise the key has
        // no value assignment.
        char prevChar = mParamParser.prevChar();
        if (prevChar != '=') {
        	throw invalidParameter(command, mParamParser.getOriginalLine(), lastToken, mParamParser.getLastTokenOffset(), "=");
        }
	}

    private boolean checkDuplicate(boolean checkDuplicates, Object value) {
    	// Reports a duplicate only when checking is enabled and a value is already present for the
    	// key.
    	return checkDuplicates ? (value != null) : false; 
    }
}
