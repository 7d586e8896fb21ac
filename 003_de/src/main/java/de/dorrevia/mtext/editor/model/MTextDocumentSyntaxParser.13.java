package de.dorrevia.mtext.editor.model;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.util.debug.Debug;
import java.util.ArrayList;
import java.util.List;

/**
 * Syntax parser for {@link MTextDocument documents}.
 * 
 * @see de.dorrevia.mtext.editor.model.MTextDocument
 */
public class MTextDocumentSyntaxParser {

	/**
	 * Specifies the relaxation level of the parser, which allows it to accept
	 * more or less erroneous commands without aborting.
	 */
	public static enum RelaxedModeLevel {
		/** non-relaxed mode. Normal processing of each command. */
		STRICT,
		/**
		 * parser is relaxed if a command is underspecified. Usually a
		 * {@link MTextFormatException} is thrown in this case but the handler
		 * function is also called.
		 */
		SYNTAX_CHECK,
		/**
		 * syntax tree generation, the most relaxed level.
		 */
		SYNTAX_TREE
	}

	/**
	 * Binds IPS to handleOclIps, so parseAfpExtension can serve both IPS and OVL.
	 */
	private class AfpPageSegmentHandler extends AFPExtensionHandler {
		@Override
		public void handleExtension(String name, int posX, int posY)
				throws MTextFormatException {
			mHandler.handleOclIps(name, posX, posY);
		}
	}

	/**
	 * Binds OVL to handleOclOvl.
	 */
	private class AfpPageOverlayHandler extends AFPExtensionHandler {
		@Override
		public void handleExtension(String name, int posX, int posY)
				throws MTextFormatException {
			mHandler.handleOclOvl(name, posX, posY);
		}
	}

	/**
	 * Receives the name and position once parseAfpExtension has read them.
	 */
	private abstract class AFPExtensionHandler {
		public abstract void handleExtension(String name, int posX, int posY)
				throws MTextFormatException;
	}

	// ---------------------------------------------------------------
	// Member variables
	// ---------------------------------------------------------------
	private final MTextDocumentSyntaxHandler mHandler;
	/**
	 * While null, sendOcl sends nothing.
	 */
	private OCLHandlerWrapper mOclHandlerWrapper = null;

	/**
	 * Parser for command parameters. Constructs a new {@code
	 * CommandParameterParser}.
	 */
	protected final CommandParameterParser mParamParser = new CommandParameterParser();

	/** Support level of last call of the command specific parser. */
	private MTextCommandSupportLevel mLastSupportLevel;

	// ---------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------
	private void parseMsg(String originalLine) throws MTextFormatException {
		// Parameters begin at index 5, after the command keyword; every parser here uses the same
		// offset.
		mParamParser.reset(MTextCommand.MSG, originalLine, originalLine, 5);
		VariableName targetVariable = null;
		String message;
		// Check if after .MSG a target has been specified.
		String param = mParamParser.nextParam(false);
		// An empty first token means no target variable and an empty message.
		if (param.length() > 0) {
			char firstChar = param.charAt(0);
			if (firstChar == '*') {
				// MSG action, evaluate if variable is defined.
				// restart parsing
				mParamParser.reset(MTextCommand.MSG, originalLine, originalLine, 5);
				targetVariable = mParamParser.nextTargetVariable();
				String remaining = mParamParser.remaining();
				message = mHandler.resolveVariables(MTextCommand.MSG, remaining);
			} else if (firstChar == '$') {
				// restart parsing
				mParamParser.reset(MTextCommand.MSG, originalLine, originalLine, 5);
				targetVariable = parseProviderName(MTextCommand.MSG);
				mParamParser.skip();
				// Message contains variable references, so variable resolution
				// on message needed.
				String remaining = mParamParser.remaining();
				message = mHandler.resolveVariables(MTextCommand.MSG, remaining);

			} else {
				// Reached only after a non-empty token, so the line is longer than five
				// characters. The peeked token stays part of the message.
				message = mHandler.resolveVariables(MTextCommand.MSG,
						originalLine.substring(5));
			}
		} else {
			message = ""; //$NON-NLS-1$
		}
		mHandler.handleMsg(targetVariable, message);
	}

	private void parseNew(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.BSM, originalLine);
		mParamParser.reset(MTextCommand.NEW, originalLine, line, 5);

		// First parameter is the model name, it must start with '#'.
		String model = mParamParser.nextAposParam(true);
		if (!model.startsWith("#")) {
			throw invalidParameter(MTextCommand.NEW, originalLine, model,
					mParamParser.getLastTokenOffset(),
					ParserTokenType.MODEL_NAME);
		}
		boolean clear = false;
		boolean insert = false;
		boolean bottom = false;
		// quiet mode, no metadata updates
		boolean noMetadataUpdate = false;

		while (mParamParser.hasMore()) {
			String param = mParamParser.nextParam(false);
			if (param.length() > 0) {
				if ("CLR".equals(param)) {
					clear = true;
				} else if ("OUT".equals(param)) {
					insert = true;
				} else if ("BOT".equals(param)) {
					bottom = true;
				} else if ("NOM".equals(param)) {
					noMetadataUpdate = true;
				} else {
					throw invalidParameter(MTextCommand.NEW, originalLine,
							param, mParamParser.getLastTokenOffset(),
							new String[] { "CLR", "OUT", "NOM" , "BOT" });
				}
			}
		}
		// BOT is accepted only together with OUT.
		if (bottom) {
			if (!insert) {
				throw invalidParameter(MTextCommand.NEW, originalLine,
						"BOT", mParamParser.getLastTokenOffset(),
						"OUT");
			}
		}
		// REPLACE unless OUT is given. OUT alone inserts, and OUT with BOT inserts at the bottom.
		// Repeated options only set the same flag again.
		CommandNewInsertPositionOption insertOption = CommandNewInsertPositionOption.REPLACE;
		if (insert) {
			insertOption = bottom ? CommandNewInsertPositionOption.INSERT_BOTTOM
					: CommandNewInsertPositionOption.INSERT;
		}
		mHandler.handleNew(model, clear, noMetadataUpdate, insertOption);
	}

	private void parseOcl(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.OCL, originalLine);
		mParamParser.reset(MTextCommand.OCL, originalLine, line, 5);
		String paramStr = mParamParser.nextParam(true);
		boolean sendOcl = true;
		String params = line.length() > 5 ? line.substring(5) : "";
		// Dispatch is on the first character of the keyword. Any keyword not matched inside its
		// case falls back to handleOcl with the raw parameter text.
		switch (paramStr.charAt(0)) {
		case '(': // Paper supply
			parseOclFeeder(originalLine, params);
			break;

		case '-':
			if ("-WPS-".equals(paramStr)) {
				String ori = mParamParser.nextParam(false);
				// Only .ORI with LANDSCAPE or PORTRAIT has an effect. Anything else after -WPS- is
				// ignored, and the break keeps -WPS- from reaching handleOcl.
				if (ori.length() > 0 && ori.charAt(0) == '.'
						&& ".ORI".equals(ori)) {
					String landscape = mParamParser.nextParam(true);
					if ("LANDSCAPE".equals(landscape)) {
						mHandler.handleOclLandscape(true);
					} else if ("PORTRAIT".equals(landscape)) {
						mHandler.handleOclLandscape(false);
					}
				}
				break;
			}
			// OCL command is actually forwarded to handler.
			mHandler.handleOcl(params);
			break;
		case 'B':
			if ("BAR".equals(paramStr)) {
				mHandler.handleOclBar(mParamParser.remaining());
				return;
			}
			// OCL command is actually forwarded to handler.
			mHandler.handleOcl(params);
			break;
		case 'D':
			if (paramStr.startsWith("DBL", 0)) {
				int dbl;
				try {
					// The number follows DBL directly, as in "DBL2". It is converted to twips
					// before the handler sees it.
					dbl = Integer.parseInt(paramStr.substring(3));
				} catch (NumberFormatException e) {
					throw invalidNumericParameter(MTextCommand.DBL,
							originalLine, paramStr,
							mParamParser.getLastTokenOffset());

				}
				dbl = Constants.mtextLineSpacingToTwips(dbl);
				mHandler.handleOclDbl(dbl);
				checkTooManyParameters(originalLine, 1);
				break;
			}
			// OCL command is actually forwarded to handler.
			mHandler.handleOcl(params);
			break;
		case 'G':
			if ("GRF".equals(paramStr)) {
				parseGrfCommand(originalLine);
				break;
			}
			// OCL command is actually forwarded to handler.
			mHandler.handleOcl(params);
			break;
		case 'I':
			if ("IPS".equals(paramStr)) {
				parseAfpExtension(new AfpPageSegmentHandler(), originalLine);
			} else if ("IMM".equals(paramStr)) {
				String name = parseAfpExtensionName(originalLine);
				mHandler.handleOclImm(name);
				// Two tokens: the IMM keyword and the name.
				checkTooManyParameters(originalLine, 2);
				break;
			} else {
				// OCL command is actually forwarded to handler.
				mHandler.handleOcl(params);
			}
			break;
		case 'O':
			if ("OVL".equals(paramStr)) {
				parseAfpExtension(new AfpPageOverlayHandler(), originalLine);
				break;
			}
			// OCL command is actually forwarded to handler.
			mHandler.handleOcl(params);
			break;
		case 'P':
			if ("PAGE_CONTROL".equals(paramStr)) {
				parseOclPageControl(originalLine);
				sendOcl = false;
				break;
			}
			// OCL command is actually forwarded to handler.
			mHandler.handleOcl(params);
			break;
		default:
			// OCL command is actually forwarded to handler.
			mHandler.handleOcl(params);
			break;

		}
		// Runs for every keyword except BAR, which returns early. Variables are resolved again in
		// preprocessing form so that the names still unresolved can be passed on to the OCL
		// wrapper.
		EditSet.ResolveResult resolveResult = mHandler
				.preprocessResolveVariables(MTextCommand.OCL, originalLine);
		line = resolveResult.getResolvedLine();
		params = line.length() > 5 ? line.substring(5) : "";
		// PAGE_CONTROL clears sendOcl, so those lines reach only the page-control handlers and
		// never the wrapper.
		if (sendOcl) {
			sendOcl(params, resolveResult.getUnresolvedVariables());
		}

	}

	public void sendOcl(String params, List<String> unresolvedVariables) {
		// Without a wrapper nothing is sent.
		if (mOclHandlerWrapper != null) {
			try {
				mOclHandlerWrapper.handleOCL(params, unresolvedVariables);
			} catch (ExtensionException e) {
				// A wrapper failure surfaces as an MTextFormatException of type
				// OCL_HANDLER_FAILURE, with the original exception as its cause.
				throw new MTextFormatException(
						MTextFormattingErrorType.OCL_HANDLER_FAILURE, e
								.getMessage(), e.getLocalizedMessage(), e);
			}
		}
	}

	private void parseAfpExtension(AFPExtensionHandler handler,
			String originalLine) throws MTextFormatException {
		String name = parseAfpExtensionName(originalLine);
		// The line lists posY before posX, so they are read in that order, while the handler takes
		// X first.
		int posY = parseAfpOverlayUnits(originalLine, "posY");
		int posX = parseAfpOverlayUnits(originalLine, "posX");
		handler.handleExtension(name, posX, posY);
		// Four tokens in all: IPS or OVL, name, posY and posX.
		checkTooManyParameters(originalLine, 4);
	}

	private String parseAfpExtensionName(String originalLine)
			throws MTextFormatException {
		String name = mParamParser.nextParam(true);
		return name;
	}

	private int parseAfpOverlayUnits(String originalLine, String param)
			throws MTextFormatException {
		int ofs = mParamParser.getLastTokenOffset();
		String value = mParamParser.nextAposParam(true);
		// "FFFF" is not parsed as a measure; it maps to -1.
		if ("FFFF".equals(value)) {
			return -1;
		}
		return mParamParser.parseUnitValue(originalLine, param, ofs, value,
				Constants.MTextUnit.TMM);
	}

	private void parseOclFeeder(String originalLine, String param)
			throws MTextFormatException {
		// Takes the text between the last "((" and the first "))". Example: "((TRAY1))" gives
		// start 2, end 7 and feeder "TRAY1". If "))" is missing or comes before the start,
		// substring throws and the command is only logged.
		int feederStart = param.lastIndexOf("((") + 2;
		int feederEnd = param.indexOf("))");
		String feeder = "";
		try {
			feeder = param.substring(feederStart, feederEnd);
			// Set only after the feeder was extracted, so a line that cannot be read is not marked
			// deprecated.
			mLastSupportLevel = MTextCommandSupportLevel.DEPRECATED;
		} catch (StringIndexOutOfBoundsException e) {
			Debug.message("Unknown .OCL command: " + originalLine, 3);
			return;
		}
		mHandler.handleOclPageControlPaperSource(feeder);
		checkTooManyParameters(originalLine, 1);
	}

	private void parseOclPageControl(String originalLine)
			throws MTextFormatException {
		// Every PAGE_CONTROL line is marked deprecated, including lines rejected below.
		mLastSupportLevel = MTextCommandSupportLevel.DEPRECATED;
		String commandString = mParamParser.nextEqDelimitedParam(true, true);
		boolean invalid = false;
		switch (commandString.charAt(0)) {
		case 'C':
			// COPY number of copies
			if ("COPY".equals(commandString)) {
				mHandler.handleCop(mParamParser.nextIntParam(1, true));
				break;
			}
			// COLLATE option
			if ("COLLATE".equals(commandString)) {
				mHandler
						.handleOclPageControlCollate(mParamParser
								.nextBooleanParam(true, true));
				break;
			}
			invalid = true;
			break;
		case 'D':
			// DUPLEX_MODE controller option
			if ("DUPLEX_MODE".equals(commandString)) {
				String duplexMode = mParamParser.nextParam(true);
				// invalid starts true and is cleared only by a recognised mode. An unknown value
				// or first letter throws with the list of accepted modes.
				invalid = true;
				switch (duplexMode.charAt(0)) {
				case 'D':
					if ("DUPLEX_LONG_EDGE".equals(duplexMode)) {
						mHandler
								.handleOclPageControlDuplexMode(DuplexMode.DUPLEX_LONG_EDGE);
						invalid = false;
					} else if ("DUPLEX_SHORT_EDGE".equals(duplexMode)) {
						mHandler
								.handleOclPageControlDuplexMode(DuplexMode.DUPLEX_SHORT_EDGE);
						invalid = false;
					}
					break;
				case 'S':
					if ("SEMI_DUPLEX_LONG_EDGE".equals(duplexMode)) {
						mHandler
								.handleOclPageControlDuplexMode(DuplexMode.SEMI_DUPLEX_LONG_EDGE);
						invalid = false;
					}
					if ("SEMI_DUPLEX_SHORT_EDGE".equals(duplexMode)) {
						mHandler
								.handleOclPageControlDuplexMode(DuplexMode.SEMI_DUPLEX_SHORT_EDGE);
						invalid = false;
					}
					if ("SIMPLEX".equals(duplexMode)) {
						mHandler
								.handleOclPageControlDuplexMode(DuplexMode.SIMPLEX);
						invalid = false;
					}
					break;
				default:
					break;
				}
				if (invalid) {
					throw invalidParameter(MTextCommand.OCL, originalLine,
							duplexMode, mParamParser.getLastTokenOffset(),
							new String[] { "SIMPLEX", "DUPLEX_LONG_EDGE",
									"DUPLEX_SHORT_EDGE",
									"SEMI_DUPLEX_LONG_EDGE",
									"SEMI_DUPLEX_SHORT_EDGE" });
				}
				break;
			}
			invalid = true;
			break;
		case 'O':
			// OUTPUT_TRAY option
			if ("OUTPUT_TRAY".equals(commandString)) {
				String outputTray = mParamParser.nextParam(true);
				mHandler.handleOclPageControlOutputTray(outputTray);
				break;
			}
			// ORIENTATION option
			if ("ORIENTATION".equals(commandString)) {
				String orientation = mParamParser.nextParam(true);
				invalid = true;
				// The REVERSE_ variants map to the same flag as their plain forms, so the
				// direction is not passed on.
				if ("PORTRAIT".equals(orientation)
						|| "REVERSE_PORTRAIT".equals(orientation)) {
					mHandler.handleOclLandscape(false);
					invalid = false;
				} else if ("LANDSCAPE".equals(orientation)
						|| "REVERSE_LANDSCAPE".equals(orientation)) {
					mHandler.handleOclLandscape(true);
					invalid = false;
				}
				if (invalid) {
					throw invalidParameter(MTextCommand.OCL, originalLine,
							orientation, mParamParser.getLastTokenOffset(),
							new String[] { "PORTRAIT", "REVERSE_PORTRAIT",
									"LANDSCAPE", "REVERSE_LANDSCAPE" });
				}
				break;
			}
			invalid = true;
			break;
		case 'P':
			// PAGE_SIZE <name of page size>
			if ("PAGE_SIZE".equals(commandString)) {
				mHandler.handleOclPageControlPageSize(mParamParser
						.nextParam(true));
				break;
				// PAPER_SOURCE <paper source location>
			} else if ("PAPER_SOURCE".equals(commandString)) {
				mHandler.handleOclPageControlPaperSource(mParamParser
						.nextParam(true));
				break;
				// PAGE_COPY <number of copies>
			} else if ("PAGE_COPY".equals(commandString)) {
				mHandler.handleOclPageControlPageCopy(mParamParser
						.nextIntParam(1, true));
				break;
				// PAGE_SIDE <FRONT | BACK | NEXT>
			} else if ("PAGE_SIDE".equals(commandString)) {
				String pageSide = mParamParser.nextParam(true);
				// As with DUPLEX_MODE, only FRONT, BACK or NEXT clear invalid.
				invalid = true;
				switch (pageSide.charAt(0)) {
				case 'F':
					if ("FRONT".equals(pageSide)) {
						mHandler
								.handleOclPageControlPageSide(PageSide.FRONT);
						invalid = false;
					}
					break;
				case 'B':
					if ("BACK".equals(pageSide)) {
						mHandler.handleOclPageControlPageSide(PageSide.BACK);
						invalid = false;
					}
					break;
				case 'N':
					if ("NEXT".equals(pageSide)) {
						mHandler.handleOclPageControlPageSide(PageSide.NEXT);
						invalid = false;
					}
					break;
				default:
					break;
				}
				if (invalid) {
					throw invalidParameter(MTextCommand.OCL, originalLine,
							pageSide, mParamParser.getLastTokenOffset(),
							new String[] { "FRONT", "BACK", "NEXT" });
				}
				break;
				// PAGE_POSX default offset adjustment
			} else if ("PAGE_POSX".equals(commandString)) {
				int offset = Constants.mgrafToTwips(mParamParser.nextIntParam(
						-1, true));
				mHandler.handleOclPageControlPagePosX(offset);
				break;
				// PAGE_POSY offset adjustment
			} else if ("PAGE_POSY".equals(commandString)) {
				int offset = Constants.mgrafToTwips(mParamParser.nextIntParam(
						-1, true));
				mHandler.handleOclPageControlPagePosY(offset);
				break;
			}
			invalid = true;
			break;
		case 'T':
			// TEXT_OFFSET_X
			if ("TEXT_OFFSET_X".equals(commandString)) {
				int offset = Constants.mgrafToTwips(mParamParser.nextIntParam(
						-1, true));
				mHandler.handleOclPageControlTextOffsetX(offset);
				break;
				// TEXT_OFFSET_Y
			} else if ("TEXT_OFFSET_Y".equals(commandString)) {
				int offset = Constants.mgrafToTwips(mParamParser.nextIntParam(
						-1, true));
				mHandler.handleOclPageControlTextOffsetY(offset);
				break;
			}
			invalid = true;
			break;
		default:
			invalid = true;
			break;
		}
		// Reached only for an unknown keyword. A bad value under a known keyword has already
		// thrown with its own list.
		if (invalid) {
			throw invalidParameter(MTextCommand.OCL, originalLine,
					commandString, mParamParser.getLastTokenOffset(),
					new String[] { "TEXT_OFFSET_X", "TEXT_OFFSET_Y",
							"PAGE_SIZE", "PAPER_SOURCE", "PAGE_COPY",
							"PAGE_SIDE", "PAGE_POSX", "PAGE_POSY",
							"DUPLEX_MODE", "COPY", "COLLATE", "OUTPUT_TRAY",
							"ORIENTATION" });
		}

	}

	private void parsePag(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.PAG, originalLine);
		mParamParser.reset(MTextCommand.PAG, originalLine, line, 5);

		// These values reach handlePag unchanged when no size or BREAK token appears.
		int pageSize = Integer.MIN_VALUE;
		BreakType pageBreakType = null;
		try {
			while (mParamParser.hasMore()) {
				String paramStr = mParamParser.nextParam(false);
				if (paramStr.length() > 0) {
					if ("FORCE".equals(paramStr)) {
						// FORCE ends parsing at once: later tokens are not checked and handlePag
						// is not called.
						mHandler.handlePagForce();
						return;
					} else if ("BREAK".equals(paramStr)) {
						pageBreakType = BreakType.PAGE_BREAK_FORCED;
					} else {
						try {
							// Any other token must be a page size from 1 to 200. If several are
							// given, the last one wins.
							pageSize = Integer.parseInt(paramStr);
							if (pageSize < 1 || pageSize > 200) {
								throw valueOutOfRange(MTextCommand.PAG, 
										originalLine, 
										mParamParser.getLastTokenOffset(),
										pageSize, 1, 200);
							}
						} catch (NumberFormatException e) {
							throw invalidNumericParameter(MTextCommand.PAG,
									originalLine, paramStr,
									mParamParser.getLastTokenOffset());
						}
					}
				}
			}
		} catch (MTextFormatException e) {
			// When relaxed to SYNTAX_CHECK, the handler still receives whatever was parsed before
			// the error. The exception is rethrown in every mode.
			if (isRelaxed(RelaxedModeLevel.SYNTAX_CHECK)) {
				mHandler.handlePag(pageSize, pageBreakType);
			}
			throw e;
		}
		mHandler.handlePag(pageSize, pageBreakType);
	}

	private void parsePan(String line, MTextCommand command)
			throws MTextFormatException {
		mParamParser.reset(command, line);
		// The handler runs before the parameter count is checked, so extra parameters raise an
		// error after the command has already been handled.
		mHandler.handlePan(command);
		checkTooManyParameters(line, 0);
	}

	private void parsePnn(String line, MTextCommand command)
			throws MTextFormatException {
		mParamParser.reset(command, line);
		// As in parsePan, the handler runs before the parameter check.
		mHandler.handlePnn(command);
		checkTooManyParameters(line, 0);
	}

	private void parsePos(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.POS, originalLine);
		mParamParser.reset(MTextCommand.POS, originalLine, line, 5);
		int leftInset = mParamParser.nextIntParam(Integer.MIN_VALUE, true);
		leftInset = Constants.mtextToTwipsX(leftInset, false);
		mHandler.handlePos(leftInset);
		checkTooManyParameters(originalLine, 1);
	}

	private void parsePro(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.PRO, originalLine);
		mParamParser.reset(MTextCommand.PRO, originalLine, line, 5);
		String paramStr = mParamParser.nextParam(true);
		boolean protection = true;
		if ("ON".equals(paramStr)) {
			protection = true;
		} else if ("OFF".equals(paramStr)) {
			protection = false;
		} else if ("MOSAIC".equals(paramStr) || "GENMOD".equals(paramStr)) {
			// MOSAIC and GENMOD are ignored
			return;
		} else {
			throw invalidParameter(MTextCommand.PRO, originalLine,
					paramStr, mParamParser.getLastTokenOffset(),
					new String[] { "ON", "OFF" });
		}
		ArrayList<AllowedOperation> operation = new ArrayList<AllowedOperation>();
		// The optional clause has the form allow=<op>, followed by more operations. Names are
		// upper-cased and looked up with Enum.valueOf, which throws IllegalArgumentException for
		// an unknown name. Without the clause the handler gets an empty array.
		if (mParamParser.hasMore()) {
			paramStr = mParamParser.nextEqDelimitedParam(false, true);
			if (!"allow".equals(paramStr)) {
				throw invalidParameter(MTextCommand.PRO, originalLine,
						paramStr, mParamParser.getLastTokenOffset(),
						new String[] { "allow" });
			}
			paramStr = mParamParser.nextParam(true);
			operation.add(AllowedOperation
					.valueOf(paramStr.toUpperCase()));
			while (mParamParser.hasMore()) {
				// Empty tokens between operations are skipped.
				paramStr = mParamParser.nextParam(false).trim();
				if (paramStr.length() > 0) {
					operation.add(AllowedOperation
							.valueOf(paramStr.toUpperCase()));
				}
			}
		}
		mHandler.handlePro(protection, operation
				.toArray(new AllowedOperation[operation.size()]));
	}

	private void parsePrt(String originalLine) throws MTextFormatException {
		String line = mHandler.resolveVariables(MTextCommand.PRT, originalLine);
		mParamParser.reset(MTextCommand.PRT, originalLine, line, 5);
		// PRT feeds the same page-copy handler as PAGE_CONTROL PAGE_COPY.
		mHandler.handleOclPageControlPageCopy(mParamParser
				.nextIntParam(1, true));
		checkTooManyParameters(originalLine, 1);
	}

	private int parseLogicalPageSize(MTextCommand command, String originalLine)
			throws MTextFormatException {
		String line = mHandler.resolveVariables(command, originalLine);
		mParamParser.reset(command, originalLine, line, 5);
		int pageSize = mParamParser.nextIntParam(Integer.MIN_VALUE, true);
		// The range 1 to 200 is checked on the raw value, before conversion to twips.
		if (pageSize < 1 || pageSize > 200) {
			throw valueOutOfRange(command, originalLine, mParamParser
					.getLastTokenOffset(), pageSize, 1, 200);
		}
		pageSize = Constants.mtextToTwipsY(pageSize);
		return pageSize;
	}

	private void parsePsz(String originalLine) throws MTextFormatException {
		int pageSize = parseLogicalPageSize(MTextCommand.PSZ,
				originalLine);
		mHandler.handlePsz(pageSize);
		checkTooManyParameters(originalLine, 1);
	}

}
