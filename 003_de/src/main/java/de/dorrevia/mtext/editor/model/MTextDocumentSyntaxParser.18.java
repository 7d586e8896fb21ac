package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses MText command lines and forwards what it parses to the {@link MTextDocumentSyntaxHandler}.
 */
public class MTextDocumentSyntaxParser
{
	// Allowed keywords in .ROW and .CELL commands
	private static final String PARAM_VALIGN_LOWERCASE = "vAlign".toLowerCase();
	public static final String TABLE_BACKGROUND_COLOR_ATTRIBUTE = "bgColor".toLowerCase();
	public static final String TABLE_PARAGRAPH_STYLE_ATTRIBUTE = "parStyle".toLowerCase();
	public static final String TABLE_HEADER_ON_FIRST_PAGE = "headerOnFirstPage".toLowerCase();
	public static final String TABLE_FOOTER_ON_LAST_PAGE = "footerOnLastPage".toLowerCase();

	public static final String TABLE_ID = "Id".toLowerCase();
	
	public static final String PAR_KEEPWITHNEXT_ATTRIBUTE = "keepWithNext".toLowerCase();
	public static final String PAR_KEEPWITHPREVIOUS_ATTRIBUTE = "keepWithPrevious".toLowerCase();

	private final MTextDocumentSyntaxHandler mHandler;

	/**
	 * Reference to the OCL handler wrapper of the editor model.
	 */
	private OCLHandlerWrapper mOclHandlerWrapper = null;

	/**
	 * Parser for the parameters of the current command line
	 */
	protected final CommandParameterParser mParamParser = new CommandParameterParser();

	/**
	 * Parses a ".ROW" command
	 * @param originalLine the command line; taken as basis for potential error reports
	 * @throws MTextFormatException
	 */
	private void parseRow(String originalLine) throws MTextFormatException
	{
		// The resolved line is parsed, while originalLine is kept for error reports.
		String line = mHandler.resolveVariables(MTextCommand.ROW, originalLine);
		// Starts the parser right after ".ROW ".
		mParamParser.reset(MTextCommand.ROW, originalLine, line, ".ROW".length() + 1);

		// Only a parameter list consisting of END alone ends the row; END mixed with other
		// parameters is reported as an unknown parameter.
		if ("END".equalsIgnoreCase(mParamParser.remaining().trim()))
		{
			// A .ROW END
			mHandler.handleTableRowEnd();
			return;
		}

		TableBorderStyle style = null;
		String parStyle = null;
		Color backgroundColor = null;
		Boolean keepWithNext = null;
		Boolean keepWithPrevious = null;
		VerticalAlignment valign = null;
		ElementRoleType role = null;
		String id = null;
		int columns = -1;

		// keep the execution as long as possible to check all parameters in order to detect also 
		// following issues 
		try 
		{
			// Errors are gathered per parameter so one bad parameter does not hide later ones;
			// they go to checkExceptions only after the whole line was read.
			List<MTextFormatException> errors = new ArrayList<MTextFormatException>();
			while (mParamParser.hasMore())
			{
				try
				{
					boolean accepted = false; 
					// Lowercased so matching is case-insensitive; the name constants above are
					// lowercased for the same reason.
					String param = mParamParser.nextEqDelimitedParam(true, true).toLowerCase();
					// Dispatches on the first letter, then compares the full name, so short
					// aliases such as "bc" share a case with the long names.
					switch (param.charAt(0))
					{
						case 'b' :
							if ("bc".equals(param) ||  
								TABLE_BACKGROUND_COLOR_ATTRIBUTE.equals(param)) 
							{
								backgroundColor = mParamParser.parseColor(MTextCommand.ROW, originalLine, 
									false);
								accepted = true;
							}
							break;
							
						case 'c' :
							if ("c".equals(param) || "cols".equals(param))
							{
								String cols = mParamParser.nextParam(true);
		
								try
								{
									columns = Integer.parseInt(cols);
									// Zero and negative counts are rejected, so -1 keeps meaning
									// that no count was specified.
									if (columns < 1)
										throw invalidParameter(MTextCommand.ROW, originalLine, cols, 
												mParamParser.getLastTokenOffset(), 
												ParserToken.createRangeValue(1, Integer.MAX_VALUE));
								}
								catch (NumberFormatException e)
								{
									throw invalidNumericParameter(MTextCommand.ROW, originalLine, cols, 
											mParamParser.getLastTokenOffset());
								}
								accepted = true;
							}
							break;
							
						case 'i':
							if (TABLE_ID.equals(param))
							{
								id = mParamParser.nextAposParam(true);
								accepted = true;
							}
							break;
							
						case 'k' :
							if ("kn".equals(param) ||  
								PAR_KEEPWITHNEXT_ATTRIBUTE.equals(param)) 
							{
								boolean value = mParamParser.nextBooleanParam(false, true);
								accepted = true;
								keepWithNext = Boolean.valueOf(value);
							}
							else if ("kp".equals(param) ||  
								PAR_KEEPWITHPREVIOUS_ATTRIBUTE.equals(param)) 
							{
								boolean value = mParamParser.nextBooleanParam(false, true);
								accepted = true;
								keepWithPrevious = Boolean.valueOf(value);
							}
							break;
							
						case 'p' :
							if (TABLE_PARAGRAPH_STYLE_ATTRIBUTE.equals(param))
							{
								parStyle = parseStyle(MTextCommand.ROW, originalLine, 
										false, false, true);
								accepted = true;
							}
							break;
							
						case 'r' :
							if ("Role".toLowerCase().equals(param))
							{
								role = getElementRoleParam(line, mParamParser);
								accepted = true;
							}
							break;
							
						case 's' :
							if ("s".equals(param) || "style".equals(param))
							{
								style = parseTableBorderStyle(MTextCommand.ROW, originalLine);
								accepted = true;
							}
							break;
							
						case 'v' :
							if (PARAM_VALIGN_LOWERCASE.equals(param))
							{
								String value = mParamParser.nextParam(true);
								valign = parseVAlign(line, value);
								accepted = true;
							}
							break;
							
						default : break;
					}
					
					if (!accepted)
					{
						int offset = mParamParser.getLastTokenOffset();
						// The value must be skipped before throwing, or the next loop pass would
						// read it as a parameter name and add a second, misleading error.
						mParamParser.skipRightEqPart(); // skip parameter value
						throw invalidParameter(MTextCommand.ROW, originalLine, param, offset,
							new String [] {
								TABLE_BACKGROUND_COLOR_ATTRIBUTE,
								"cols",
								"style"
								});
					}
				}
				catch (MTextFormatException e)
				{
					errors.add(e);
				}
			}
			
			checkExceptions(errors);
		}
		finally
		{
			// Runs in finally so the row start is always reported, even when a parameter failed or
			// checkExceptions gives up. The handler then gets whatever was parsed, with columns
			// still -1 when no valid cols value was given.
			mHandler.handleTableRowStart(style, columns, backgroundColor, 
					parStyle, keepWithPrevious, keepWithNext, valign, role, id);
		}
	}

	/**
	 * Parses a ".CELL" command
	 * @param originalLine the command line; taken as basis for potential error reports
	 * @throws MTextFormatException
	 */
	private void parseCell(String originalLine) throws MTextFormatException
	{
		String line = mHandler.resolveVariables(MTextCommand.CELL, originalLine);
		mParamParser.reset(MTextCommand.CELL, originalLine, line, ".CELL".length() + 1);

		if ("END".equalsIgnoreCase(mParamParser.remaining().trim()))
		{
			// A .CELL END
			mHandler.handleTableCellEnd();
			return;
		}

		Border leftBorder = null;
		Border rightBorder = null;
		Border topBorder = null;
		Border bottomBorder = null;
		Color backgroundColor = null;
		String parStyle = null;
		int width = 0;
		TableBorderStyle style = null;
		VerticalAlignment valign = null;
		Integer span = null;
		ElementRoleType role = null;
		String id = null;

		// keep the execution as long as possible to check all parameters in order to detect also 
		// following issues 
		try 
		{
			List<MTextFormatException> errors = new ArrayList<MTextFormatException>();
			while (mParamParser.hasMore())
			{
				try
				{
					String next = mParamParser.nextEqDelimitedParam(true, true);
					next = next.toLowerCase();
					
					boolean accepted = false;
					switch (next.charAt(0))
					{
						case 'b':
							if ("b".equals(next) ||
								"bottom".equals(next) )
							{
								bottomBorder = mParamParser.parseBorder(originalLine);
								accepted = true;
							}
							else if ("bc".equals(next) ||  
								TABLE_BACKGROUND_COLOR_ATTRIBUTE.equals(next)) 
							{
								backgroundColor = mParamParser.parseColor(MTextCommand.CELL, originalLine, 
									false);
								accepted = true;
							}
							break;
													
						case 'i':
							if (TABLE_ID.equals(next))
							{
								id = mParamParser.nextAposParam(true);
								accepted = true;
							}
							break;
							
						case 'l':
							if ("l".equals(next) ||
								"left".equals(next) )
							{
								leftBorder = mParamParser.parseBorder(originalLine);
								accepted = true;
							}
							break;
							
						case 'p' :
							if (TABLE_PARAGRAPH_STYLE_ATTRIBUTE.equals(next))
							{
								parStyle = parseStyle(MTextCommand.CELL, originalLine, 
										false, false, true);
								accepted = true;
							}
							break;

						case 'r':
							if ("r".equals(next) ||
								"right".equals(next) )
							{
								rightBorder = mParamParser.parseBorder(originalLine);
								accepted = true;
							}
							else if ("Role".toLowerCase().equals(next))
							{
								role = getElementRoleParam(line, mParamParser);
								accepted = true;
							}
							break;
							
						case 's':
							if ("s".equals(next) ||
								"style".equals(next) )
							{
								style = parseTableBorderStyle(MTextCommand.CELL, originalLine);
								accepted = true;
							}
							else if ("span".equals(next))
							{
								span = mParamParser.nextIntParam(1, true);
								accepted = true;
							}
							break;
							
						case 't':
							if ("t".equals(next) ||
								"top".equals(next) )
							{
								topBorder = mParamParser.parseBorder(originalLine);
								accepted = true;
							}
							break;
							
						case 'v':
							if (PARAM_VALIGN_LOWERCASE.equals(next))
							{
								String value = mParamParser.nextParam(true);
								valign = parseVAlign(line, value);
								accepted = true;
							}
							break;
							
						case 'w':
							if ("w".equals(next) ||
								"width".equals(next) )
							{
								width = mParamParser.parseUnitValue(line, next);
								accepted = true;
							}
							break;
							
						default: break;
					}
					
					if (!accepted)
					{
						int offset = mParamParser.getLastTokenOffset();
						mParamParser.skipRightEqPart(); // skip parameter value
						throw invalidParameter(MTextCommand.CELL, originalLine, next, offset,
							new String [] {
								"bottom",
								TABLE_BACKGROUND_COLOR_ATTRIBUTE,
								"left",
								"right",
								"top",
								"style",
								"width",
								"span"
								});
					}
				}
				catch (MTextFormatException e)
				{
					errors.add(e);
				}
			}
			
			checkExceptions(errors);
		}
		finally
		{
			// As in parseRow, the cell start is reported in every case, with width 0 and null for
			// every parameter that was missing or rejected.
			mHandler.handleTableCellStart(style, width, leftBorder, topBorder, rightBorder, bottomBorder, 
					backgroundColor, parStyle, valign, span, role, id);
		}
	}

	private VerticalAlignment parseVAlign(String line, String value)
	{
		try
		{
			// Uppercasing lets a value in any case match the enum constant names.
			return VerticalAlignment.valueOf(value.toUpperCase());
		}
		catch (IllegalArgumentException e)
		{
			throw invalidParameter(mParamParser.getCommand(), line, value, 
					mParamParser.getLastTokenOffset(), 
					ParserToken.create(ParserTokenType.KEYWORD, 
						getAllowedEnumValues(VerticalAlignment.class, true)));
		}
	}

	/**
	 * Tries to parse a style parameter. 
	 * <p>This method reads the style parameter as raw string up to the next 
	 * right bracket and uses this as style ID.</p><p>If the parameter is empty, 
	 * <code>null</code> is returned.</p>
	 * <p>An {@link InvalidParameterValueException} thrown by the parser is reported as 
	 * {@link MTextFormatException}.</p>
	 * @param command the current command being executing the parsing; required for reporting errors 
	 * @param originalLine the original line; required for error handling
	 * @param leftBracket flag if the left bracket ('(') has already been read
	 * @param multiple flag, if multiple values for the attribute may be specified. 
	 * @param required flag, if the value is required; currently not evaluated. 
	 * @return the style ID or <code>null</code> if the parameter is empty
	 * @throws MTextFormatException if the parameter value is invalid
	 */
	private String parseStyle(MTextCommand command, String originalLine, 
			boolean leftBracket, boolean multiple, boolean required) throws MTextFormatException
	{
		String style;
		try
		{
			// Do not skip leading and trailing whitespaces which may be necessary 
			// for the Paragraph Style parameter. 
			style = mParamParser.nextParamToRightBracket(leftBracket, multiple, false);
		}
		catch (InvalidParameterValueException e)
		{
			throw invalidParameter(command, originalLine, e.getParameter(), 
					mParamParser.getLastTokenOffset(), 
					ParserTokenType.COLOR);
		}

		// An empty style parameter yields null, which the callers pass on as no paragraph style.
		if (style.length() == 0)
		{
			return null;
		}
		else return style;
	}

	/**
	 * Multiplies by 50 in double so the product cannot overflow int before the cast; for example,
	 * 1440 twips give 72000.
	 */
	private int convertTwips(int value)
	{
		// Converts a twips value into the internal unit
		double result = (double) (value * 50D);
		// A double outside the int range is clamped to Integer.MIN_VALUE or Integer.MAX_VALUE by
		// this cast.
		return (int) result;
	}

	/**
	 * Handles the table tags "T ", "TR", "TD" and "TX"; a tag with any other prefix is ignored
	 * without error.
	 */
	private void parseTag(String originalLine, String tagName) throws MTextFormatException
	{
		int len = tagName.length();
		// The trailing space keeps "TR", "TD" and "TX" tags out of this branch; scanning starts at
		// that space.
		if (tagName.startsWith("T "))
		{
			int pos = "T".length();
			
			StringBuffer name = new StringBuffer();
			StringBuffer value = new StringBuffer();
			// Integer.MIN_VALUE marks a value that was not given; both r and c are required and
			// are checked after the loop.
			int rows = Integer.MIN_VALUE;
			int cols = Integer.MIN_VALUE;
			int left = 0;
			int [] colWidths = null;
			while (pos < len)
			{
				pos = nextJediInfoParam(pos, tagName, name, value);
				// An empty name means no further parameter, which ends the scan even if characters
				// remain.
				if (name.length() == 0)
					break;
				
				// Only the first letter of a name is checked, so any name starting with 'r', 'c',
				// 'l' or 'w' selects that value, and other names are ignored.
				switch (name.charAt(0))
				{
					case 'r' :
						rows = Integer.parseInt(value.toString());
						if (rows < 0)
							throw invalidParameter(MTextCommand.DSC, originalLine, tagName, 
									mParamParser.getLastTokenOffset(), 
									ParserToken.createRangeValue(0, Integer.MAX_VALUE));
						break;
						
					case 'c' :
						cols = Integer.parseInt(value.toString());
						if (cols < 0)
							throw invalidParameter(MTextCommand.DSC, originalLine, tagName, 
									mParamParser.getLastTokenOffset(), 
									ParserToken.createRangeValue(0, Integer.MAX_VALUE));
						break;
					
					case 'l' :
						left = convertTwips(Integer.parseInt(value.toString()));
						break;

					case 'w' :
						// Uses cols as parsed so far, so the 'c' entry has to come before 'w' in
						// the tag.
						colWidths = splitColumnWidths(value, cols);
						break;
				}
			}
			
			if (rows < 0)
				throw invalidParameter(MTextCommand.DSC, originalLine, tagName, 
						mParamParser.getLastTokenOffset(), "r");
			
			if (cols < 0)
				throw invalidParameter(MTextCommand.DSC, originalLine, tagName, 
						mParamParser.getLastTokenOffset(), "c");
			
			// Only the indent, the column and row counts and the widths come from the tag; every
			// other table property is passed as null or 0.
			mHandler.handleTableStart(
					null, // style
					left, // left indention
					0, // top spacing
					0, // bottom spacing
					cols, rows, 
					colWidths, 
					null, null, null, null, null, null, null, 
					0, 
					null, null, null, null, null);
			return;
		}

		if (tagName.startsWith("TR"))
		{
			int pos = "TR".length();
			
			StringBuffer name = new StringBuffer();
			StringBuffer value = new StringBuffer();
			// Stays Integer.MIN_VALUE when the tag has no c entry and is passed on unchanged.
			int cols = Integer.MIN_VALUE;
			while (pos < len)
			{
				pos = nextJediInfoParam(pos, tagName, name, value);
				if (name.length() == 0)
					break;
				
				switch (name.charAt(0))
				{
					case 'c' :
						cols = Integer.parseInt(value.toString());
						break;
				}
			}

			mHandler.handleTableRowStart(
					null, // table row style
					cols,
					null, // background color 
					null, null, null, // paragraph style, keep together  
					null, // vertical alignment 
					null, // role
					null); // id
			return;
		}
		
		if (tagName.startsWith("TD"))
		{
			StringBuffer name = new StringBuffer();
			StringBuffer value = new StringBuffer();
			int pos = "TD".length();			
			
			Border leftBorder = null;
			Border rightBorder = null;
			Border topBorder = null;
			Border bottomBorder = null;
			// Stays Integer.MIN_VALUE when the tag has no w entry.
			int innerWidth = Integer.MIN_VALUE;
			
			while (pos < len)
			{
				pos = nextJediInfoParam(pos, tagName, name, value);
				if (name.length() == 0)
					break;
				
				switch (name.charAt(0))
				{
					case 'w' :
						try
						{
							innerWidth = convertTwips(Integer.parseInt(value.toString()));
						}
						catch (NumberFormatException e)
						{
							throw invalidNumericParameter(MTextCommand.DSC, originalLine, 
									value.toString(), 
									mParamParser.getLastTokenOffset());
						}
						break;

					case 'l' :
						leftBorder = parseTableBorder(value.toString());
						break;
						
					case 'r' :
						rightBorder = parseTableBorder(value.toString());
						break;

					case 't' :
						topBorder = parseTableBorder(value.toString());
						break;
					case 'b' :
						bottomBorder = parseTableBorder(value.toString());
						break;
				}
			}

			mHandler.handleTableCellStart(
					null, // table cell style
					innerWidth,
					leftBorder, topBorder, rightBorder, bottomBorder,
					null, // background color 
					null, // paragraph property style
					null, // vertical alignment 
					null, // span
					null, // role
					null); // id
			return;
		}

		if (tagName.startsWith("TX"))
		{
			mHandler.handleTableExtraStart();
			return ;
		}
	}
	
	
	private void parseTextLine(String line) throws MTextFormatException
	{
		mHandler.handleTextLine(line);
	}

	private void parseTop(String originalLine) throws MTextFormatException
	{
		String resolvedLine = mHandler.resolveVariables(MTextCommand.TOP, originalLine);
		mParamParser.reset(MTextCommand.TOP, originalLine, resolvedLine, 5);

		// A bare .TOP reports an empty model name.
		if (!mParamParser.hasMore())
		{
			mHandler.handleTopModel("");
			return;
		}

		String paramStr = mParamParser.nextAposParam(true);

		switch (paramStr.charAt(0))
		{
			case '#' :
				mHandler.handleTopModel(paramStr);
				checkTooManyParameters(originalLine, 1);
				return;
				
			// Keywords are compared case-sensitively here, unlike the .ROW and .CELL parameters.
			case 'E' :
				if ("END".equals(paramStr))
				{
					mHandler.handleTopInline(false);
					checkTooManyParameters(originalLine, 1);
					return;
				}
				else if ("EXIT".equals(paramStr))
				{
					// Exit. An optional message when leaving is given as parameter
					mHandler.handleTopExit(mParamParser.remaining());
					return;
				}
				// An E or S word that matches none of the keywords falls through to the
				// invalid-parameter error; EXIT skips the parameter count check because the rest
				// of the line is its message.
				break;

			case 'S' :
				if ("START".equals(paramStr))
				{
					mHandler.handleTopInline(true);
					checkTooManyParameters(originalLine, 1);
					return;
				}
				break;
		}

		// Invalid parameter
		throw invalidParameter(MTextCommand.TOP, originalLine, paramStr.toString(), 
			mParamParser.getLastTokenOffset(), 
			ParserToken.create(ParserTokenType.KEYWORD_OR_MODEL, 
				new String [] {"END","EXIT","START"}));
	}


	private void parseTxt(String line) throws MTextFormatException
	{
		// The .TXT line is parsed without variable resolution.
		mParamParser.reset(MTextCommand.TXT, line, line, 5);
		
		VariableName var = mParamParser.nextTargetVariable();
		
		// Integer.MIN_VALUE marks that no length was given.
		int length = Integer.MIN_VALUE;
		if (mParamParser.isNextParamInteger())
			length = mParamParser.nextIntParam(Integer.MIN_VALUE, false);

		String description = mParamParser.remaining(); 
		mHandler.handleTxt(var, length, description);
	}
	
	private void parseXof(String line) throws MTextFormatException
	{
		mParamParser.reset(MTextCommand.XOF, line);
		mHandler.handleXOnOff(XOnOffValue.OFF);
		checkTooManyParameters(line, 0);
	}

	private void parseXon(String line) throws MTextFormatException
	{
		mParamParser.reset(MTextCommand.XON, line);
		XOnOffValue value = XOnOffValue.ON;
		
		// Check for optional 'FORCE'
		String param = mParamParser.nextParam(false);
		// FORCE is matched in any case.
		if ("FORCE".equalsIgnoreCase(param))
			value = XOnOffValue.FORCE;

		// Set model to "ON" or "FORCE"
		mHandler.handleXOnOff(value);
		checkTooManyParameters(line, 0);
	}

	private void parseXCaret(String line) throws MTextFormatException
	{
		mParamParser.reset(MTextCommand.XCARET, line);
		mHandler.handleXCaret();
		checkTooManyParameters(line, 0);
	}

	private void parseErr(String line) throws MTextFormatException
	{
		mParamParser.reset(MTextCommand.ERR, line, line, 5);
		String errorModel = mParamParser.nextAposParam(false);
		mHandler.handleErr(errorModel);

		// Check for too many parameters
		checkTooManyParameters(line, 1);
	}

	private void parseFixMe(String line) throws MTextFormatException
	{
		
		mParamParser.reset(MTextCommand.FIXME, line);
		String message = mParamParser.remaining();
		mHandler.handleFixMe(message);
	}
	
	private void parseCompatibility(String line) throws MTextFormatException
	{
		// The only recognized option is "textPosition", which currently has no effect.
		mParamParser.reset(MTextCommand.COMPATIBILITY, line);
		String next = mParamParser.nextEqDelimitedParam(true, true).toLowerCase();
		switch (next.charAt(0))
		{
			case 't' :
				if (next.equals("textposition"))
				{
					return;
				}
		}
	}
	
	
	private void parseToDo(String line) throws MTextFormatException
	{
		mParamParser.reset(MTextCommand.TODO, line);
		String message = mParamParser.remaining();
		mHandler.handleToDo(message);
	}

	private void parseTableHeaderFooter(String originalLine, boolean isHeader) throws MTextFormatException
	{
		MTextCommand command = isHeader ? MTextCommand.TABLEHEADER : MTextCommand.TABLEFOOTER;
		// Resolve all variables in the command line
		String line = mHandler.resolveVariables(command, originalLine);
		// ".TABLEHEADER" and ".TABLEFOOTER" have the same length, so one offset serves both
		// commands.
		mParamParser.reset(command, originalLine, line, ".TABLEHEADER".length() + 1);

		//	.TABLEHEADER
		//	.TABLEFOOTER
		//	.TABLEHEADER headerOnFirstPage
		//	.TABLEFOOTER footerOnLastPage
		
		if (!mParamParser.hasMore())
		{
			// Without parameters the header is shown on the first page, or the footer on the last
			// page.
			mHandler.handleTableHeaderFooterStart(isHeader, true);
			return;
		}
		
		if ("END".equalsIgnoreCase(mParamParser.remaining().trim()))
		{
			mHandler.handleTableHeaderFooterEnd(isHeader);
			return;
		}

		boolean onFirstLastPage = true;
		// keep the execution as long as possible to check all parameters in order to detect also 
		// following issues 
		try 
		{
			List<MTextFormatException> errors = new ArrayList<MTextFormatException>();
				while (mParamParser.hasMore())
				{
					try
					{
						String param = mParamParser.nextEqDelimitedParam(true, true).toLowerCase();
						// Only the option that matches the command kind is accepted, so
						// headerOnFirstPage on a footer is rejected.
						if (isHeader && TABLE_HEADER_ON_FIRST_PAGE.equals(param))
						{
							onFirstLastPage = mParamParser.nextBooleanParam(false, true);
						}
						else if (!isHeader && TABLE_FOOTER_ON_LAST_PAGE.equals(param))
						{
							onFirstLastPage = mParamParser.nextBooleanParam(false, true);
						}
						else
						{
							// The error names the option in its mixed-case spelling, although
							// matching is done in lowercase.
							String onPagePropertyNormalCase = isHeader ? 
									"headerOnFirstPage" : "footerOnLastPage";
							throw invalidParameter(command, originalLine, 
									param, mParamParser.getLastTokenOffset(), 
									ParserToken.createKeyword(
											new String[] {"END", onPagePropertyNormalCase}));
						}
					}

					catch (MTextFormatException e)
					{
						errors.add(e);
					}
				}
			checkExceptions(errors);
		}
		finally
		{
			// The header or footer start is always reported, even after parameter errors, with
			// onFirstLastPage still true unless a valid boolean was read.
			mHandler.handleTableHeaderFooterStart(isHeader, onFirstLastPage);
		}
	}
	
	/**
	 * Reads comma-separated decimal digits into cols slots, then converts each from twips. Each
	 * digit adds its value via c - 48, where 48 is '0'. For example, "1440,720" with cols 3 gives
	 * [1440, 720, 0] and then [72000, 36000, 0].
	 */
	private int[] splitColumnWidths(StringBuffer value, int cols)
	{
		int[] result = new int[cols];

		int idx = 0;
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			
			if (c == ',')
			{
				// Reaching cols ends the scan, so widths beyond the column count are dropped.
				if (++idx >= cols)
					break;
			}
			else result[idx] = result[idx] * 10 + ((int)c - 48);
		}
		
		// Convert twips into the internal unit
		for (int i = 0; i < result.length; i++)
			result[i] = convertTwips(result[i]);
			
		return result;
	}

	/**
	 * Sets the reference to the OCL model
	 * @param oclHandlerWrapper
	 */
	void setOclHandlerWrapper(OCLHandlerWrapper oclHandlerWrapper)
	{
		mOclHandlerWrapper = oclHandlerWrapper;
	}
	
	/**
	 * Obtains the OCL model reference
	 * @return the OCL handler wrapper associated with this document parser
	 */
	OCLHandlerWrapper getOclHandlerWrapper()
	{
		return mOclHandlerWrapper;
	}
}
