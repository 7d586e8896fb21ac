package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImagePosition;

/*
 * The MTextDocumentSyntaxParser parses MTEXT command lines and calls the respective methods of the
 * MTextDocumentSyntaxHandler to set up the internal representation.
 */
public class MTextDocumentSyntaxParser {
	private final MTextDocumentSyntaxHandler mHandler;
	
	/*
	 * During parsing, this parameter parser is used to access the code line to parse the parameters.
	 */
	protected final CommandParameterParser mParamParser = new CommandParameterParser();
	
	/*
	 * The IMG command does unrelated things depending on the following parameter, so here we
	 * have to decide which kind of command we have to handle.
	 */
	private void parseImg(String line) throws MTextFormatException {
		mParamParser.reset(MTextCommand.IMG, line, line, 5);
		String paramStr = mParamParser.nextParam(true);
		
		// if there is an equal sign for the parameter, cut it here
		if (paramStr.contains("=")) {
			// Only the key before the first equal sign selects the command, e.g. FONT=x dispatches
			// as FONT.
			paramStr = paramStr.split("=")[0];
		}
		
		char c = paramStr.charAt(0);
		// The switch compares the exact first character, so a keyword is only recognised when it
		// starts with an upper-case letter; the rest of the word is then compared ignoring case.
		switch (c) {
		// first check numeric and the first character of all parameters that may be start symbols
		case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7': case '8': case '9':
			parseImgLabel(line);
			return;
			
		case '$':
		case '*':
			parseImgEdit(line);
			return;

		case 'B':
			if ("BEVEL".equalsIgnoreCase(paramStr)) {
				parseImgBevel(line);
				return;
			}
			if ("BACKGROUND".equalsIgnoreCase(paramStr)) {
				parseImgBackground(line);
				return;
			}
			break;
		case 'C':
			if ("CHECKBOX".equalsIgnoreCase(paramStr)) {
				parseImgCheckbox(line);
				return;
			}
			if ("COMBOITEM".equalsIgnoreCase(paramStr)) {
				parseImgComboitem(line);
				return;
			}
			if ("COMBOBOX".equalsIgnoreCase(paramStr)) {
				parseImgCombobox(true, line);
				return;
			}
			if ("COMBODDL".equalsIgnoreCase(paramStr)) {
				parseImgCombobox(false, line);
				return;
			}
			if ("CUR".equalsIgnoreCase(paramStr)) {
				parseImgCur(line);
				return;
			}
			break;
		case 'D':
			if ("DATE".equalsIgnoreCase(paramStr)) {
				parseImgDate(line);
				return;
			}
			if ("DEFAULTORDER".equalsIgnoreCase(paramStr)) {
				parseImgDefaultOrder(line);
				return;
			}
			break;
		case 'F':
			if ("FONT".equalsIgnoreCase(paramStr)) {
				parseImgFont(line);
				return;
			}
			break;
		case 'I':
			if ("IMAGE".equalsIgnoreCase(paramStr)) {
				parseImgImage(line);
				return;
			}
			break;
		case 'L':
			if ("LISTBOX".equalsIgnoreCase(paramStr)) {
				parseImgListbox(line);
				return;
			}
			if ("LISTITEM".equalsIgnoreCase(paramStr)) {
				parseImgListitem(line);
				return;
			}
			if ("LISTEND".equalsIgnoreCase(paramStr)) {
				parseImgListend(line);
				return;
			}
			break;
		case 'M':
			// MSG and MESSAGE are accepted as the same command.
			if ("MSG".equalsIgnoreCase(paramStr)) {
				parseImgMessage(line);
				return;
			}
			if ("MESSAGE".equalsIgnoreCase(paramStr)) {
				parseImgMessage(line);
				return;
			}
			if ("MLE".equalsIgnoreCase(paramStr)) {
				parseImgMle(line);
				return;
			}
			break;
		case 'P':
			if ("PUSHBUTTON".equalsIgnoreCase(paramStr)) {
				parseImgPushbutton(line);
				return;
			}
			if ("PGM".equalsIgnoreCase(paramStr)) {
				parsePgm(MTextCommand.IMG, line);
				return;
			}
			if ("ProcessCancel".equalsIgnoreCase(paramStr)) {
				parseImgProcessCancel(line);
				return;
			}
			break;
		case 'R':
			if ("RADIOGROUP".equalsIgnoreCase(paramStr)) {
				parseImgRadiogroup(line);
				return;
			}
			if ("RADIOBUTTON".equalsIgnoreCase(paramStr)) {
				parseImgRadioButton(line);
				return;
			}
			if ("RADIOEND".equalsIgnoreCase(paramStr)) {
				parseImgRadioend(line);
				return;
			}
			break;
		}
		// Reached for letters without a case and for unknown keywords under a known first letter.
		throw invalidParameter(MTextCommand.IMG, line, paramStr, mParamParser.getLastTokenOffset(), ParserToken.create(ParserTokenType.KEYWORD_OR_INTEGER_OR_VARIABLE, new String[] { 
			"BEVEL", "BACKGROUND", "CHECKBOX", "COMBOITEM", "COMBOBOX", "COMBODDL", "CUR", 
			"DATE", "DEFAULTORDER", "FONT", "FOCUSCONTROL", "IMAGE", "LISTBOX", "LISTITEM",
			"LISTEND", "MSG", "MESSAGE", "MLE", "PUSHBUTTON", "PGM", "RADIOGROUP", "RADIOBUTTON",
			"RADIOEND"
		}));
	}
	
	private void parseImgBackground(String line) throws MTextFormatException {
		// The character is only inspected here; the quoted file name itself is read by
		// nextAposParam below.
		char c = mParamParser.nextChar(); // an apostrophe or quote starts a file name, anything else must be the color setting
		if (c != '\'' && c != '"') {
			String colorParam = mParamParser.remaining();
			// The prefix COLOR= is compared case-sensitively.
			if (!colorParam.startsWith("COLOR=")) {
				throw invalidParameter(MTextCommand.IMG, line, colorParam, mParamParser.getLastTokenOffset(), ParserTokenType.IMG_BACKGROUND_TYPE);
			}
			Color color = decodeColor(line, colorParam);
			if (color == null) {
				throw invalidParameter(MTextCommand.IMG, line, colorParam, mParamParser.getLastTokenOffset(), ParserTokenType.IMG_COLOR);
			}
			mHandler.handleImgBackground(color);
		}
		else {
			String filename = mParamParser.nextAposParam(true);
			ImagePosition imagePosition = ImagePosition.CENTERED;
			String position = mParamParser.nextParam(false);
			// The position is optional and defaults to CENTERED; only the exact upper-case names
			// are accepted.
			if (position.length() > 0) {
				if ("STRETCHED".equals(position)) {
					imagePosition = ImagePosition.STRETCHED;
				} else if ("TILED".equals(position)) {
					imagePosition = ImagePosition.TILED;
				} else if ("CENTERED".equals(position)) {
					imagePosition = ImagePosition.CENTERED;
				} else {
					throw invalidParameter(MTextCommand.IMG, line, position, mParamParser.getLastTokenOffset(), new String[] { "STRETCHED", "TILED", "CENTERED" });
				}
			}
			mHandler.handleImgBackground(filename, imagePosition);
		}
	}

	private void parseImgBevel(String line) throws MTextFormatException {
		// Line, column, width and height are all required and must come in this order.
		DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
		DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
		DialogUnitValue width = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
		DialogUnitValue height = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsWidth);
		boolean lowered = false;
		String fieldType = null;
		// Options may repeat; the last of LOWERED and RAISED wins, and the bevel is raised when
		// neither is given.
		while (mParamParser.hasMore()) {
			String option;
			option = mParamParser.nextEqDelimitedParam(false, false);
			if (option.length() > 0) {
				if ("LOWERED".equals(option)) {
					lowered = true;
				} else if ("RAISED".equals(option)) {
					lowered = false;
				} else if ("fieldType".equalsIgnoreCase(option)) {
					mParamParser.checkPassedEqualSign(option);
					fieldType = mParamParser.nextAposParam(true);
				} else {
					throw invalidParameter(MTextCommand.IMG, line, option, mParamParser.getLastTokenOffset(), new String[] { "LOWERED", "RAISED", "fieldType" });
				}
			}
		}
		mHandler.handleImgBevel(lin, col, width, height, lowered, fieldType);
	}
	
	/**
	 * The editable parameter is true for an editable combobox (COMBOBOX) and false for a drop down list (COMBODDL).
	 */
	private void parseImgCombobox(boolean editable, String line) throws MTextFormatException {
		VariableName var = parseNextVariable(MTextCommand.IMG);
		DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
		DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
		DialogUnitValue width = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
		int dropCount = mParamParser.nextIntParam(Integer.MIN_VALUE, true);
		
		String dataSource = null;
		char c = mParamParser.nextChar();
		// Only an apostrophe starts the data source; any other character leaves it null and goes
		// on with the options.
		if (c == '\'') {
			dataSource = mParamParser.nextAposParam(true);
		}
		
		boolean sorted = false;
		// Default maximum length when no MAXLENGTH option is given.
		int maxLength = 50;
		String fieldType = null;
		VariableName valueNode = null;
		VariableName displayTextNode = null;
		String bookmark = null;
		
		while (mParamParser.hasMore()) {
			String nextParam = mParamParser.nextEqDelimitedParam(false, false);
			if (nextParam.equals("SORTED")) {
				sorted = true;
			} else if ("MAXLENGTH".equals(nextParam)) {
				maxLength = mParamParser.nextIntParam(maxLength, true);
			} else if ("BOOKMARK".equalsIgnoreCase(nextParam)) {
				mParamParser.checkPassedEqualSign(nextParam);		
				bookmark = mParamParser.nextAposParam(true);
			} else if ("fieldType".equalsIgnoreCase(nextParam)) {
				mParamParser.checkPassedEqualSign(nextParam);
				fieldType = mParamParser.nextAposParam(true);
			} else if ("DataModelItems".equalsIgnoreCase(nextParam)) {
				mParamParser.checkPassedEqualSign(nextParam);
				// DataModelItems takes the form (value) or (value, displayText); the comma between
				// the two names is optional.
				if (mParamParser.nextChar() != '(') {
					throw invalidParameter(MTextCommand.IMG, line, nextParam, mParamParser.getPos(), "(");
				}
				mParamParser.skip();
				valueNode = parseProviderName(MTextCommand.IMG);
				if (mParamParser.nextChar() != ')') {
					if (mParamParser.nextChar() == ',') {
						mParamParser.skip();
					}
					displayTextNode = parseProviderName(MTextCommand.IMG);
				}
				if (mParamParser.nextChar() != ')') {
					throw invalidParameter(MTextCommand.IMG, line, nextParam, mParamParser.getPos(), ")");
				}
				mParamParser.skip();
			} else {
				throw invalidParameter(MTextCommand.IMG, line, nextParam, mParamParser.getLastTokenOffset(), new String[] { "SORTED", "MAXLENGTH", "fieldType" });
			}
		}
		
		mHandler.handleImgCombobox(var, lin, col, width, dropCount, dataSource, sorted, editable, maxLength, fieldType, valueNode, displayTextNode, bookmark);
	}
	
	private void parseImgComboitem(String line) throws MTextFormatException {
		String item = mParamParser.nextAposParam(true);
		// The display text is optional.
		String displayText = mParamParser.nextAposParam(false);
		mHandler.handleImgComboitem(item, displayText);
	}

	private void parseImgCur(String line) throws MTextFormatException {
		VariableName var = parseNextVariable(MTextCommand.IMG);
		mHandler.handleImgCur(var);
	}

	private void parseImgDate(String line) throws MTextFormatException {
		VariableName var = parseNextVariable(MTextCommand.IMG);
		DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
		DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
		String attr = mParamParser.nextParam(true);
		DialogUnitValue len = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
		String dateFormat = "";

		String fieldType = null;
		String bookmark = null;

		while (mParamParser.hasMore()) {
			// A quoted date format is taken at any position and replaces an earlier one; an
			// unquoted unknown token becomes the format only while none is set, and a second one
			// is rejected.
			if (mParamParser.nextChar() == '\'') {
				dateFormat = mParamParser.nextAposParam(false);
				continue;
			}
			String next = mParamParser.nextEqDelimitedParam(false, false);
			if ("fieldType".equalsIgnoreCase(next)) {
				mParamParser.checkPassedEqualSign(next);
				fieldType = mParamParser.nextAposParam(true);
			} else if ("BOOKMARK".equalsIgnoreCase(next)) {
				mParamParser.checkPassedEqualSign(next);
				bookmark = mParamParser.nextAposParam(true);
			} else if (dateFormat.length() == 0) {
				dateFormat = next;
			} else {
				throw invalidParameter(MTextCommand.IMG, line, next, mParamParser.getLastTokenOffset(), "fieldType");
			}
		}

		// A legacy width shorter than the date format is widened to the format length, e.g. a
		// width of 6 with format DD.MM.YYYY becomes 10 columns.
		if (len.isLegacyValue() && len.getColumns() < dateFormat.length()) {
			len = new DialogUnitValue(dateFormat.length(), DialogUnitValue.DialogUnit.ColsWidth);
		}

		mHandler.handleImgDate(var, lin, col, parseAttributes(attr), len, dateFormat,
				fieldType, bookmark);
	}

	private void parseImgDefaultOrder(String line) throws MTextFormatException {
		String param = mParamParser.nextParam(true);
		boolean defaultOrder;
		if ("TRUE".equals(param)) {
			defaultOrder = true;
		} else if ("FALSE".equals(param)) {
			defaultOrder = false;
		} else {
			throw invalidParameter(MTextCommand.IMG, line, param, mParamParser.getLastTokenOffset(), new String[] { "TRUE", "FALSE" });
		}
		mHandler.handleImgDefaultOrder(defaultOrder);
	}
	
	// maps each attribute letter to its bit flag, unknown letters are ignored
	private ImgEditFieldAttributes parseAttributes(String attributes) {
		// Letters set bits by OR, so repeats have no further effect; P and S share bit 1, e.g. PN
		// gives 5, and an empty string gives 0.
		int value = 0;
		for (int i = 0; i < attributes.length(); i++) {
			char c = attributes.charAt(i);
			switch (c) {
			case 'P': case 'S': case 'p': case 's':
				value |= 1;
				break;
			case 'D': case 'd':
				value |= 2;
				break;
			case 'N': case 'n':
				value |= 4;
				break;
			case 'M': case 'm':
				value |= 8;
				break;
			case 'C': case 'c':
				value |= 0x10;
				break;
			case 'O': case 'o':
				value |= 0x20;
				break;
			}
		}
		return new ImgEditFieldAttributes(value);
	}
	
	private void parseImgEdit(String line) throws MTextFormatException {
		// The dispatch in parseImg already consumed the variable token, so the parser is reset to
		// the same start position and the variable is read again as the first field parameter.
		mParamParser.reset(MTextCommand.IMG, line, line, 5);
		VariableName var = parseNextVariable(MTextCommand.IMG);
		DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
		DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
		String attr = mParamParser.nextParam(true);
		DialogUnitValue width = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
		char c = mParamParser.nextChar();
		// An extra integer after the width is consumed and discarded so it is not read as an
		// option by the loop below.
		if (c >= '0' && c <= '9') { // if there is a further integer parameter, ignore it
			mParamParser.nextIntParam(Integer.MIN_VALUE, false);
		}
		// The maximum length defaults to the width only when the width is given in columns,
		// otherwise to 0; a MAXLENGTH option overrides it.
		int maxLength = DialogUnitValue.DialogUnit.ColsWidth.equals(width.getUnit()) ? width.getValue() : 0;
		
		String fieldType = null;
		String bookmark = null;
		
		while (mParamParser.hasMore()) {
			String option = mParamParser.nextEqDelimitedParam(false, false);
			if (option.length() > 0) {
				if ("MAXLENGTH".equals(option)) {
					mParamParser.checkPassedEqualSign(option);
					maxLength = mParamParser.nextIntParam(maxLength, false);
				} else if ("BOOKMARK".equalsIgnoreCase(option)) {
					mParamParser.checkPassedEqualSign(option);		
					bookmark = mParamParser.nextAposParam(true);
				} else if ("fieldType".equalsIgnoreCase(option)) {
					mParamParser.checkPassedEqualSign(option);
					fieldType = mParamParser.nextAposParam(true);
				} else {
					throw invalidParameter(MTextCommand.IMG, line, option, mParamParser.getLastTokenOffset(), new String[] { "MAXLENGTH", "fieldType" });
				}
			}
		}
		
		mHandler.handleImgEdit(var, lin, col, parseAttributes(attr),  width, fieldType, maxLength, bookmark);
	}

	private void parseImgFont(String line) throws MTextFormatException {
		String fontId = mParamParser.nextParam(true); // get start token until next space
		if (!fontId.startsWith("F")) {
			throw invalidParameter(MTextCommand.IMG, line, fontId, mParamParser.getLastTokenOffset(), ParserTokenType.FONT_NUMBER);
		}
		final int fontNr;
		try {
			// The font number follows the F directly, e.g. F12 gives 12; a bare F or a non-numeric
			// suffix is reported as an invalid number.
			fontNr = Integer.parseInt(fontId.substring(1));
		}
		catch (NumberFormatException e) {
			throw invalidNumericParameter(MTextCommand.IMG, line, fontId, mParamParser.getLastTokenOffset());
		}
		
		String fontFace = null;
		int size = 0, attrs = 0;
		Color color = null;
		
		while (mParamParser.hasMore()) {
			// Empty tokens are skipped so that separators alone do not end up as a font face.
			String attrParam = mParamParser.nextAposParam(false);
			if (attrParam.length() == 0) {
				continue;
			}
			
			if (attrParam.startsWith("STYLE=")) {
				String attrVal = attrParam.substring("STYLE=".length());
				for (int i = 0; i < attrVal.length(); i++) {
					char c = attrVal.charAt(i);
					switch (c) {
					case 'B': case 'b':
						// Style letters are added up, e.g. STYLE=BIS gives 1 + 2 + 256 = 259; any
						// other letter rejects the whole parameter.
						attrs++;
						break;
					case 'I': case 'i':
						attrs += 2;
						break;
					case 'U': case 'u':
						attrs += 4;
						break;
					case 'S': case 's':
						attrs += 256;
						break;
					default:
						throw invalidParameter(MTextCommand.IMG, line, attrParam, mParamParser.getLastTokenOffset(), new String[] { "B", "I", "U", "S" });
					}
				}
			} else if (attrParam.startsWith("COLOR=")) {
				String attrVal = attrParam.substring("COLOR=".length());
				if (attrVal.startsWith("RGB(")) {
					// The remainder of an RGB value up to the closing bracket is appended, with a
					// comma and the bracket itself, and the bracket is then skipped, so
					// decodeColor receives the whole COLOR=RGB(...) expression.
					attrParam += "," + mParamParser.nextParamToRightBracket(true) + mParamParser.nextChar();
					mParamParser.skip();
				}
				color = decodeColor(line, attrParam);
				if (color == null) {
					throw invalidParameter(MTextCommand.IMG, line, attrParam, mParamParser.getLastTokenOffset(), ParserTokenType.IMG_COLOR);
				}
			} else if (size == 0 && Character.isDigit(attrParam.charAt(0))) {
				try {
					size = Integer.parseInt(attrParam);
				} catch (NumberFormatException e) {
					if (fontFace != null) {
						throw invalidNumericParameter(MTextCommand.IMG, line, attrParam, mParamParser.getLastTokenOffset());
					}
					// not a size, so take it as the font face
					fontFace = attrParam;
				}
			} else if (fontFace == null) {
				fontFace = attrParam;
			} else {
				// Only one font face is accepted; a further plain token is rejected.
				throw invalidParameter(MTextCommand.IMG, line, attrParam, mParamParser.getLastTokenOffset(), new String[] { "STYLE", "COLOR" });
			}
		}
		
		mHandler.handleImgFont(fontNr, fontFace, size, attrs, color);
	}
	
	/*
	 * Call this method to handle an IMG command for a checkbox.
	 */
	private void parseImgCheckbox(String line) throws MTextFormatException {
		VariableName targetVariable = parseNextVariable(MTextCommand.IMG);
		DialogUnitValue lin = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.RowsOffset);
		DialogUnitValue col = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsOffset);
		char c = mParamParser.nextChar();
		DialogUnitValue len = null;
		if (c >= '0' && c <= '9') {
			len = mParamParser.nextDialogUnitParam(true, DialogUnitValue.DialogUnit.ColsWidth);
		}
		String caption = mParamParser.nextAposParam(true);
		// A missing or zero length falls back to the caption length, e.g. a caption of 6
		// characters gives a width of 6 columns.
		if (len == null || len.getScreenPixels() == 0) {
			len = new DialogUnitValue(caption.length(), DialogUnitValue.DialogUnit.ColsWidth);
		}
		String trueText = mParamParser.nextAposParam(false);
		if (trueText.length() == 0) {
			trueText = "X";
		} else {
			// A true text must be TRUE, any one separator character and the text, e.g. TRUE=Yes
			// gives Yes; the separator itself is dropped without being checked.
			if (trueText.length() < "TRUE".length() + 1 || !"TRUE".equalsIgnoreCase(trueText.substring(0, "TRUE".length()))) {
				throw invalidParameter(MTextCommand.IMG, line, trueText, mParamParser.getLastTokenOffset(), "TRUE");
			}
			trueText = trueText.substring("TRUE".length() + 1);
		}
		String falseText = mParamParser.nextAposParam(false);
		if (falseText.length() == 0) {
			falseText = "";
		} else {
			// Same rule as the true text: FALSE=No gives No, and a missing false text stays empty.
			if (falseText.length() < "FALSE".length() + 1 || !"FALSE".equalsIgnoreCase(falseText.substring(0, "FALSE".length()))) {
				throw invalidParameter(MTextCommand.IMG, line, falseText, mParamParser.getLastTokenOffset(), "FALSE");
			}
			falseText = falseText.substring("FALSE".length() + 1);
		}
		
		// -1 means no FONT option was given.
		int fontIndex = -1;
		String fieldType = null;
		String bookmark = null;
		
		while (mParamParser.hasMore()) {
			String nextParam = mParamParser.nextEqDelimitedParam(false, true);
			// Unlike the other IMG commands, unknown options here are ignored instead of raising
			// an error.
			if (nextParam.length() > 0) {
				if ("FONT".equalsIgnoreCase(nextParam)) {
					fontIndex = parseFontNumber(line);
				} else if ("fieldType".equalsIgnoreCase(nextParam)) {
					mParamParser.checkPassedEqualSign(nextParam);
					fieldType = mParamParser.nextAposParam(true);					
				} else if ("BOOKMARK".equalsIgnoreCase(nextParam)) {
					mParamParser.checkPassedEqualSign(nextParam);		
					bookmark = mParamParser.nextAposParam(true);
				}
			}
		}
		
		mHandler.handleImgCheckbox(targetVariable, lin, col, len, caption, trueText, falseText, fontIndex, fieldType, bookmark);
	}
}
