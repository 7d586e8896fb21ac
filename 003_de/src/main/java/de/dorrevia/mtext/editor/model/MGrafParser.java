/*
 * Turns the parameter text of MGRAF graphics commands into typed values and reports each result to
 * an MGrafCommandHandler. parse picks a private method by the command's numeric ident. Most of
 * these methods split the text into chunks with EditSet.extractNextParameterChunk, read an
 * optional ID through MTextDocumentSyntaxParser.parseId, convert tokens with Constants helpers
 * (MGRAF dimensions to twips, integers with fallbacks) and usually end with one handler call.
 * Point tokens arrive with the vertical value first. The .COMB command instead uses the supplied
 * CommandParameterParser to read name=value pairs into a map. Conversion failures surface as
 * NumberFormatException or MTextFormatException, which parse logs and rethrows only when asked.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.CMYKColor;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineEnd;
import de.dorrevia.mtext.editor.device.LineJoin;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.graf.SymbolType;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The MGrafParser is a class for parsing the MGRAF string of .GRF user commands.
 * Each MGRAF command ("GRFCommand") is parsed atomically and the handler gets the parsed data passed.
 * <p>
 * The current MText standard implementation of the MGRF command parser is contained in the
 * method {@link #parse(MGrafCommand,String,CommandParameterParser)}. The parsing happens in a minimal error recovery
 * way.
 * </p>
 */
public class MGrafParser {

	/**
	 * Lowercase attribute names of the .GRF .COMB command. parseComb lowercases each name it reads
	 * and compares with equalsIgnoreCase, so these forms match whatever case the input uses.
	 */
	public static final String COMB_CHAR_COUNT_ATTRIBUTE = "characterscount";
	public static final String COMB_WIDTH_ATTRIBUTE = "width";
	public static final String COMB_END_LINE_HEIGHT_ATTRIBUTE = "endlineheight";
	public static final String COMB_START_LINE_HEIGHT_ATTRIBUTE = "startlineheight";
	public static final String COMB_INNER_LINE_HEIGHT_ATTRIBUTE = "innerlineheight";
	public static final String COMB_SEPARATOR_LINE_HEIGHT_ATTRIBUTE = "separatorlineheight";
	public static final String COMB_SEPARATOR_POSITIONS_ATTRIBUTE = "separatorpositions";
	public static final String COMB_OUTER_LINE_WIDTH_ATTRIBUTE = "outerlinewidth";
	public static final String COMB_INNER_LINE_WIDTH_ATTRIBUTE = "innerlinewidth";
	public static final String COMB_SEPARATOR_LINE_WIDTH_ATTRIBUTE = "separatorlinewidth";
	public static final String COMB_LEFT_ATTRIBUTE = "left";
	public static final String COMB_TOP_ATTRIBUTE = "top";
	public static final String COMB_TEXT_ATTRIBUTE = "text";
	public static final String COMB_COLOR_ATTRIBUTE = "color";
	public static final String COMB_TEXT_COLOR_ATTRIBUTE = "textColor";
	public static final String COMB_BACKGROUND_COLOR_ATTRIBUTE = "backgroundColor";

	/**
	 * The handler object to confirm the recognized MGRAF commands.
	 */
	private final MGrafCommandHandler mHandler;
	/**
	 * Flag to enable the logging of syntax errors.
	 */
	private final boolean mLogSyntaxErrors;
	/**
	 * The local character encoding for charactify host characters.
	 */
	private final String mLocalEncoding;

	/**
	 * The map containing the user defined aliases of font names.
	 */
	private Map<String,String> mFontNameAliases = null;

	/**
	 * Flag indicating whether hex transcribed characters (&lt;A..&gt;) should
	 * be replaced by the corresponding character.
	 */
	private boolean mConvertHexToString;
	
	  /**
	   * Creates a new MText GRF command parser.
	   * @param handler the handler of the recognized MGRAF commands
	   * @param localEncoding the local character encoding
	   * @param fontNameAliases the map containing the user defined aliases of font names
	   * @param convertHexToString  flag to enable the hex transcribed character replacement
	   * @param logSyntaxErrors  flag to enable the printing of syntax error messages
	   */
	  public MGrafParser(MGrafCommandHandler handler, String localEncoding, Map<String,String> fontNameAliases, boolean convertHexToString,
	                         boolean logSyntaxErrors) {
	    mHandler = handler;
	    mLocalEncoding = localEncoding;
	    // May be null. parseFont then uses the font name unchanged, and parseComb hands the null
	    // map on to parseFontInformation.
	    mFontNameAliases = fontNameAliases;
	    mConvertHexToString = convertHexToString;
        mLogSyntaxErrors = logSyntaxErrors;
	  }
	
	  
	/**
	 * Delegates with throwExceptions set to false, so a NumberFormatException or
	 * MTextFormatException raised while parsing is only passed to warning and never reaches the
	 * caller.
	 */
	public void parse(MGrafCommand command, String remainingParams, CommandParameterParser parameterParser) {
		parse(command,remainingParams,parameterParser,false);
	}
	 /**
	   * Parses the given command and remaining parameter string.
	   * <p>
	   * This standard method parses the given command and remaining parameter string
	   * applying the default syntax rules. It delegates immediately to the parse
	   * method of the recognized command. Syntax errors are reported as warnings
	   * and rethrown if requested.
	   * </p>
	   * @param command the recognized command
	   * @param remainingParams the trimmed remaining line without the command code
	   * @param parameterParser the command parser with already set remaining parameters string
	   * @param throwExceptions flag to rethrow syntax errors
	   */
	  public void parse(MGrafCommand command, String remainingParams, CommandParameterParser parameterParser, boolean throwExceptions) {
		  
		  // Every parse method runs inside this try, so conversion errors from any command end up
		  // in the two handlers below.
		  try {
	          // Idents with no case here fall through without any handler call. Idents 4, 6 and 5
	          // share parsePoly and differ only in the start and filled flags, for example ident 6
	          // gives start true and filled true. Only ident 22 (.COMB) receives the
	          // CommandParameterParser.
	          switch (command.getIdent()) {
	            case 0:
	              parseLineAttribute(remainingParams);
	              break;
	            case 1:
	              parseFillAttribute(remainingParams);
	              break;
	            case 2:
	              parseRoundRect(remainingParams);
	              break;
	            case 20:
	              parseSymbolChar(remainingParams);
	              break;
	            case 9:
	              parseFont(remainingParams);
	              break;
	            case 4:
	              // call poly line start command method
	              parsePoly(remainingParams,true,false);
	              break;
	              
	            case 6:
	              // call polygon command method
	              parsePoly(remainingParams,true,true);
	              break;
	            case 5:
	              // call poly line next command method
	              parsePoly(remainingParams,false,false);
	              break;
	            case 7:
	              parseCharWindow(remainingParams);
	              break;
	            case 3:
	              parseEllipse(remainingParams);
	              break;
	            case 10:
	              parseTextWindow(remainingParams);
	              break;
	            case 8:
	              parseText(remainingParams);
	              break;
	            case 16:
	              parseTextStartPosition(remainingParams);
	              break;
	            case 14:
	              parseGroupEnd(remainingParams);
	              break;
	            case 13:
	              parseGroupStart(remainingParams);
	              break;
	            case 15:
	              parseColorDefinition(remainingParams);
	              break;
	            case 23:
	            	parseCMYKColorDefinition(remainingParams);
	                break;
	            case 17:
	              parseSymbol(remainingParams);
	              break;
	            case 18:
	              parseObjectBorder(remainingParams);
	              break;
	            case 19:
	              parseImageBorder(remainingParams);
	              break;
	            case 21:
	              parseLineWidthAttribute(remainingParams);
	              break;
	            case 22:
	              parseComb(remainingParams,parameterParser);
	              break;
	          }
		  }
		  catch (NumberFormatException e) {
              warning("MGRAF: Invalid command " + command.getName() + " " + remainingParams);
              if (throwExceptions) {
                  throw MTextDocumentSyntaxParser.invalidNumericParameter(MTextCommand.GRF,
                          remainingParams,
                          parameterParser.previousParam(),parameterParser.getLastTokenOffset());
              }		  
          }

		  catch (MTextFormatException e) {
	          warning("MGRAF: Invalid command " + command.getName() + " " + remainingParams);
	          if (throwExceptions) {
	              throw e;
	          }
		  }
	  }
	  
	  /*******************************************************************************************
	   *******************************************************************************************
	   * MGRF Syntax Parse Methods
	   ******************************************************************************************
	   *******************************************************************************************/
	  
	  private void parseLineAttribute(String remainingParams) {
		    // Reads two chunks. The first holds width, pen style number and color index, and the
		    // second holds the line end and line join numbers. An absent or unparsable number
		    // becomes -1, and an absent width becomes null.
		    LineWidth lineWidth = null;
		    int colorIndex = -1;
		    int style = -1;
		    LineEnd lineEnd;
		    LineJoin lineJoin;
		    PenStyle newPenStyle;

		    ArrayList<String> res = new ArrayList<String>();
		    int pos = 0;
		    // The returned position lets the second extraction start after the first chunk.
		    pos = EditSet.extractNextParameterChunk(remainingParams,pos,res);

		    int size = res.size();
		    
		    // Width
		    lineWidth = (size>0) ? Constants.mgrafStringToLineWidth(res.get(0),0) : null;
		    // Line type
		    style = (size>1) ? Constants.safeStringToInt(res.get(1),-1) : -1;
		    // Color index
		    colorIndex = (size>2) ? Constants.safeStringToInt(res.get(2),-1) : -1;
		    // A style of -1, whether absent or unparsable, gives a null pen style instead of a
		    // lookup.
		    newPenStyle = (style>=0) ? PenStyle.getByValue(style) : null;
		    
		    // The list is cleared and reused, so size below counts only the second chunk's tokens.
		    res.clear();
		    EditSet.extractNextParameterChunk(remainingParams,pos,res);
		    
		    size = res.size();

		    // Line End
		    style = (size>0) ? Constants.safeStringToInt(res.get(0),-1) : -1;
		    // Unlike the pen style, line end and line join are looked up even when the value is
		    // -1, and whatever the lookup returns goes to the handler as is.
		    lineEnd = LineEnd.getByValue(style);
		    // Line Join
		    style = (size>1) ? Constants.safeStringToInt(res.get(1),-1) : -1;
		    lineJoin = LineJoin.getByValue(style);
		    
		    mHandler.handleLineAttribute(lineWidth,newPenStyle, colorIndex, lineEnd, lineJoin);
	  }

	  /**
	   * Reads only the first token of the first chunk. With no tokens the handler receives a null
	   * width.
	   */
	  private void parseLineWidthAttribute(String remainingParams) {
		    LineWidth lineWidth = null;

		    ArrayList<String> res = new ArrayList<String>();
		    int pos = 0;
		    pos = EditSet.extractNextParameterChunk(remainingParams,pos,res);

		    int size = res.size();
		    
		    // Width
		    lineWidth = (size>0) ? Constants.mgrafStringToLineWidth(res.get(0),0) : null;

		    mHandler.handleLineWidth(lineWidth);
	  }
	  
	  /**
	   * Defaults apply per missing or unparsable token: fill style 0, color index 6 and angle 0.
	   */
	  private void parseFillAttribute(String remainingParams) {
		    int style = 0;
		    int colorIndex = 6;
		    int angle = 0;
		    BrushStyle newBrushStyle;
		    
		    ArrayList<String> res = new ArrayList<String>();
		    int pos = 0;
		    pos = EditSet.extractNextParameterChunk(remainingParams,pos,res);

		    int size = res.size();

		    // fill style
		    style = (size>0) ? Constants.safeStringToInt(res.get(0),0) : 0;
		    // color index
		    colorIndex = (size>1) ? Constants.safeStringToInt(res.get(1),6) : 6;
		    // rotation angle
		    angle = (size>2) ? Constants.safeStringToInt(res.get(2),0) : 0;
		    
		    // The brush is built from style and angle together, while the color index is passed to
		    // the handler separately.
		    newBrushStyle = BrushStyle.getByMTextValues(style,angle);
		    
		    mHandler.handleFillAttribute(newBrushStyle, colorIndex);
	  }

	  /**
	   * Parameter layout: optional ID, then a chunk with the center (y, x), a chunk with the radii
	   * (y, x) and a chunk with start and end angles. Coordinates go through mgrafToTwips, so a
	   * bad token throws NumberFormatException to parse, while bad angles fall back to 0.
	   */
	  private void parseEllipse(String remainingParams) {
		
		// first parse ID (if any)
		MTextDocumentSyntaxParser.ParseIdResult res = MTextDocumentSyntaxParser.parseId(remainingParams);
		// The rest of the method works on the text after the ID.
		remainingParams = res.mRemainingParams;
		
		int y1 = 0;
		int x1 = 0;
		int y2 = 0;
		int x2 = 0;
		int startAngle = 0;
		int endAngle = 0;

		java.util.ArrayList<String> tres = new java.util.ArrayList<String>();
        int pos = 0;
        pos = EditSet.extractNextParameterChunk(remainingParams,pos,tres);

        int size = tres.size();
        
        // First parse the center of the ellipse
	    y1 = (size>0) ? mgrafToTwips(tres.get(0)) : 0;
	    x1 = (size>1) ? mgrafToTwips(tres.get(1)) : 0;

		// Each chunk gets a fresh list, while pos carries the read position forward.
		tres = new java.util.ArrayList<String>();
        pos = EditSet.extractNextParameterChunk(remainingParams,pos,tres);

        size = tres.size();

        // Then parse the radii (a missing x radius equals the y radius)
	    y2 = (size>0) ? mgrafToTwips(tres.get(0)) : 0;
	    // With only one radius token the ellipse is a circle, for example radius "300" gives x2 =
	    // y2.
	    x2 = (size>1) ? mgrafToTwips(tres.get(1)) : y2;

        
    	// Then parse the start and end angle
		tres = new java.util.ArrayList<String>();
        pos = EditSet.extractNextParameterChunk(remainingParams,pos,tres);

        size = tres.size();

        startAngle = (size>0) ? Constants.safeStringToInt(tres.get(0),0) : 0;
        endAngle = (size>1) ? Constants.safeStringToInt(tres.get(1),0) : 0;

		// Turns center and radii into a bounding box. For example, center y=1000, x=2000 and radii
		// y=300, x=500 give left 1500, top 700, right 2500, bottom 1300.
		mHandler.handleEllipse(x1-x2,y1-y2,x1+x2,y1+y2,startAngle,endAngle,res.mId);
	  }

	  
	  /**
	   * Fails when the key is absent or mapped to null. The line argument only feeds the error
	   * message.
	   */
	  private void checkProperty(HashMap<String,Object> props, String line, String property) {
	      Object value = props.get(property);
	      if (value == null) {
	          throw new InvalidMTextCommandException(MTextCommand.GRF,line,"Missing parameter: " + property,"");
	      }
	  }

	  /**
	   * Required keys are charactersCount, startLineHeight, position and width. parseComb stores
	   * position just before calling this, so that check always passes and only the other three
	   * can fail.
	   */
	  private void checkCombValues(HashMap<String,Object> props,String line) throws MTextFormatException {
	      String prop = "charactersCount";
          checkProperty(props,line,prop);
          prop = "startLineHeight";
	      checkProperty(props,line,prop);
	      prop = "position";
	      checkProperty(props,line,prop);
	      prop = "width";
	      checkProperty(props,line,prop);
	  }
	  /**
	   * Parses the command .GRF .COMB.
	   * @param parameters the original parameter string of the command tag
	   * @param commandParser the parser to be used for parsing the given parameter string
	   * @throws MTextFormatException
	   */
	  private void parseComb(String parameters, CommandParameterParser commandParser) {
	      commandParser.reset(MTextCommand.GRF,parameters,parameters,0);
	      int left = 0;
	      int top = 0;
	      String id = null;
	      HashMap<String,Object> result = new HashMap<String, Object>();
	      
	      try {
	          // Each pass reads one name=value pair. The loop ends only when the parser has no
	          // more input or an exception is thrown.
	          do {
	              if (!commandParser.hasMore()) {
	                  // All parameteres parsed, exit loop
	                  break;
	              }
	              // Parse attribute name
	              String next = commandParser.nextEqDelimitedParam(true,true).toLowerCase();
	              boolean accepted = false;
	              
	              // Dispatches on the first letter of the lowercased name, then compares full
	              // names case-insensitively. Under letters with several names, the checks run in
	              // sequence and each ends with break once matched.
	              switch (next.charAt(0)) {
	              case 'b':
	                  // background color
	                  if ("backgroundColor".equalsIgnoreCase(next)) {
	                      Color color = commandParser.parseColor(MTextCommand.GRF,".GRF .COMB", false);
	                      result.put("backgroundColor",color);
	                      accepted = true;
	                  }
	                  break;
	              case 'c':
	                  // characters' count
	                  if ("characterscount".equalsIgnoreCase(next)) {
	                      int charactersCount = commandParser.nextIntParam(1,true);
	                      // Only the lower bound is checked here. The range 1 to 500 is passed for
	                      // the error text.
	                      if (charactersCount < 1) {
	                          throw commandParser.invalidParameter(MTextCommand.GRF, ".GRF .COMB", Integer.toString(charactersCount), commandParser.getLastTokenOffset(), ParserToken.createRangeValue(1, 500));
	                      }
	                      result.put("charactersCount", charactersCount);
	                      accepted = true;
	                      break;
	                  }
                      if ("color".equalsIgnoreCase(next)) {
                          Color color = commandParser.parseColor(MTextCommand.GRF,".GRF .COMB", false);
                          result.put("color",color);
                          accepted = true;
                      }
	                  break;
	              case 'e':
                      // endLineHeight
	                  if ("endlineheight".equalsIgnoreCase(next)) {
	                      int endLineHeight = commandParser.parseUnitValue(".GRF .COMB", next);
	                      result.put("endLineHeight",endLineHeight);
	                      accepted = true;
	                  }
	                  break;
	              case 'f':
                      // font
	                  if ("font".equalsIgnoreCase(next)) {
	                      String value;
	                      try {
	                          // The value is read up to the right bracket. A failed read is
	                          // reported as an invalid bullet font parameter.
	                          value = commandParser.nextParamToRightBracket(false);
	                      }
	                      catch (InvalidParameterValueException e) {
	                          throw commandParser.invalidParameter(MTextCommand.GRF, ".GRF .COMB", e.getParameter(),
	                                                               commandParser.getLastTokenOffset(), 
	                                                               ParserTokenType.BULLET_FONT);
	                      }
	                      
	                      // Saved before further parsing so that prefix errors point at the start
	                      // of the font value.
	                      int fontParamOffset = commandParser.getLastTokenOffset();
	                      
	                      // Here we have a rigid parsing for a full bullet font specification
	                      // as alternative -->  ,Font Symbol,12,12,0,1000,1000,0,0
	                      
	                      int pos = value.indexOf('(');
	                      
	                      // Accepts a value starting with "(" or with "font" followed directly by
	                      // "(". For example "Font(Symbol,12)" gives pos 4 and passes.
	                      // "Fonts(...)" gives pos 5 and fails with "(" expected. A value with no
	                      // "(" gives pos -1 and fails on one of the two checks.
	                      if (pos != 0) {
	                          String prefix = value.substring(0,Math.min(4, value.length()));
	                          // Font vs. (
	                          if (!prefix.equalsIgnoreCase("font")) {
	                              throw commandParser.invalidParameter(MTextCommand.GRF, ".GRF .COMB", value, fontParamOffset, ParserTokenType.BULLET_FONT);
	                          }
	                          if (pos != 4) {
	                                throw commandParser.invalidParameter(MTextCommand.GRF, ".GRF .COMB", value, fontParamOffset, "(");
	                          }
	                      }
	                      
	                      // pos tells parseFontInformation where the bracketed list begins. The
	                      // alias map lets aliases apply to the font name.
	                      FontInformation font = commandParser.parseFontInformation(".GRF .COMB",value, commandParser.getLastTokenOffset(), pos, false, mFontNameAliases);
	                      
	                      result.put("fontInformation", font);
	                      
	                      // The closing bracket is checked after parsing, so the font information
	                      // is already in the map when this error is thrown.
	                      if (!value.endsWith(")")) {
                              throw commandParser.invalidParameter(MTextCommand.GRF, ".GRF .COMB",value,  commandParser.getPos(), ")");
	                      }
                          accepted = true;
	                  }
	                  break;
	              case 'i':
                      // innerLineHeight
	                  if ("innerlineheight".equalsIgnoreCase(next)) {
	                      int innerLineHeight = commandParser.parseUnitValue(".GRF .COMB", next);
	                      result.put("innerLineHeight",innerLineHeight);
	                      accepted = true;
	                      break;
	                  }
                      // Id
                      if ("Id".equalsIgnoreCase(next)) {
                          id = commandParser.nextAposParam(true);
                          accepted = true;
                          break;
                      }
                      // innerLineWidth
                      if ("innerlinewidth".equalsIgnoreCase(next)) {
                          int innerLineWidth = commandParser.nextIntParam(1, true);
                          result.put("innerLineWidth",innerLineWidth);
                          accepted = true;
                      }
                      break;
                      
	              case 'l':
                      // left
	                  if ("left".equalsIgnoreCase(next)) {
	                      left = commandParser.parseUnitValue(".GRF .COMB", next);
	                      accepted = true;
	                  }
	                  break;
	              case 'o':
                      // outerLineWidth
	                  if ("outerlinewidth".equalsIgnoreCase(next)) {
	                      int outerLineWidth = commandParser.nextIntParam(1, true);
	                      result.put("outerLineWidth",outerLineWidth);
	                      accepted = true;
	                  }
	                  break;
	              case 's':
                      // Start line height
                      if ("startlineheight".equalsIgnoreCase(next)) {
                          int startLineHeight = commandParser.parseUnitValue(".GRF .COMB", next);
                          result.put("startLineHeight",startLineHeight);
                          accepted = true;
                          break;
                      }
                      
                      // Separator positions (list of char positions)
                      if ("separatorpositions".equalsIgnoreCase(next)) {
                          // Reads a quoted, comma-separated list with optional blanks around
                          // commas. For example '3, 5,x,5' gives the set {3, 5}, with a warning
                          // for x and the duplicate 5 merged. An empty string adds no key at all.
                          String separatorPositionsStr = commandParser.nextAposParam(true);
                          if (separatorPositionsStr.length() > 0) {
                              Set<Integer> sp = new HashSet<Integer>();
                              String split[] = separatorPositionsStr.split("\\s*,\\s*");
                              for (int i = 0; i < split.length; i++) {
                                  try {
                                      sp.add(Integer.valueOf(split[i]));
                                  }
                                  catch(NumberFormatException e) {
                                      warning("Invalid value '" + split[i] + "' (not a number) in the separator positions list in .GRF .COMB " + parameters);
                                  }
                              }
                              result.put("separatorPositions",sp);
                          }
                          accepted = true;
                          break;
                      }

                      // Separator line height
                      if ("separatorlineheight".equalsIgnoreCase(next)) {
                          int separatorLineHeight = commandParser.parseUnitValue(".GRF .COMB", next);
                          result.put("separatorLineHeight",separatorLineHeight);
                          accepted = true;
                          break;
                      }

                      // Separator line width
                      if ("separatorlinewidth".equalsIgnoreCase(next)) {
                          int separatorLineWidth = commandParser.nextIntParam(1, true);
                          result.put("separatorLineWidth",separatorLineWidth);
                          accepted = true;
                          break;
                      }
                      break;
	              case 't':
                      // top
	                  if ("top".equalsIgnoreCase(next)) {
	                      top = commandParser.parseUnitValue(".GRF .COMB", next);
	                      accepted = true;
	                      break;
	                  }
	                  // text
	                  if ("text".equalsIgnoreCase(next)) {
	                      String text = commandParser.nextAposParam(true);
	                      result.put("text", text);
	                      accepted = true;
	                      break;
	                  }
                      // textColor
                      if ("textColor".equalsIgnoreCase(next)) {
                          Color color = commandParser.parseColor(MTextCommand.GRF,".GRF .COMB", false);
                          result.put("textColor",color);
                          accepted = true;
                      }
	                  break;
	              case 'w':
	                  if ("width".equalsIgnoreCase(next)) {
	                      int width = commandParser.parseUnitValue(".GRF .COMB", next);
	                      result.put("width", width);
	                      accepted = true;
	                      break;
	                  }
	              }
	              
	              // The offset is taken before skipRightEqPart moves past the value, so the error
	              // points at the unknown name. Skipping the value leaves the parser after this
	              // pair.
	              if (!accepted) {
                      int offset = commandParser.getLastTokenOffset();
                      commandParser.skipRightEqPart();
                      throw commandParser.invalidParameter(commandParser.getCommand(), ".GRF .COMB", next,offset,
                                                             new String[]{CommandParameterParser.PARAM_LEFT_LOWERCASE,
                                                                        	CommandParameterParser.PARAM_TOP_LOWERCASE,
																			         CommandParameterParser.PARAM_URL_LOWERCASE,
																					CommandParameterParser.PARAM_FRAME_WIDTH_LOWERCASE,
																					 CommandParameterParser.PARAM_FRAME_HEIGHT_LOWERCASE,
																					 CommandParameterParser.PARAM_ROTATION_LOWERCASE,
																					 CommandParameterParser.PARAM_BORDERED_LOWERCASE,
																					 "Role"});
	              }
	          } while (true);
	          
	          // Synchronize left/top to position
	          result.put("position", new Point(left,top));
	          
	          checkCombValues(result,".GRF .COMB");
	          
	          // The id is null when no Id attribute was given.
	          mHandler.handleComb(result,id);
	                                                 
	      } catch (MTextFormatException e) {
	          // Logs the whole command line and rethrows. parse then logs again and rethrows only
	          // when throwExceptions is set.
	          warning("Error in command line: .GRF .COMB " + parameters);
	          throw e;
	      }
	  }
	  
	  /**
	   * Checks the printing of syntax error messages for the given message.
	   * @param message the warning message
	   */
      protected void warning(String message) {
          // Messages are dropped unless logging of syntax errors was enabled in the constructor.
          if (mLogSyntaxErrors) {
              Debug.message(message,3);
          }
      }
      
      /**
       * Parses a poly line start, polygon start or poly line next command.
       * @param remainingParams the remaining parameter string
       * @param start flag whether this is a start command
       * @param filled flag whether the poly line is a filled polygon
       */
	  private void parsePoly(String remainingParams, boolean start, boolean filled)
	  {
	    // The first chunk holds the point as y then x. Tokens that cannot be converted throw
	    // NumberFormatException to parse, unless they contain an asterisk.
	    int y1 = 0, x1 = 0;
	    
		MTextDocumentSyntaxParser.ParseIdResult res = MTextDocumentSyntaxParser.parseId(remainingParams);
		remainingParams = res.mRemainingParams;
		
	    // parse the coordinates of the point
	    java.util.ArrayList<String> tres = new java.util.ArrayList<String>();
        int pos = 0;
        pos = EditSet.extractNextParameterChunk(remainingParams,pos,tres);

        int size = tres.size();
        
	    y1 = (size>0) ? mgrafToTwips(tres.get(0)) : 0;
	    x1 = (size>1) ? mgrafToTwips(tres.get(1)) : 0;
	    
	    // Only start commands carry the filled flag and the ID. Next commands pass just the point
	    // and the relative flag.
	    if (start) {
	      mHandler.handlePolyLineStart(x1,y1,filled,res.mId);
	    }
	    else
	    {
	    	// Check for the extra parameter "RE" in PolyNext command
    		boolean lRelative = false;
            StringBuilder s = new StringBuilder();
            // Reads the token after the point chunk. The comparison with "RE" is case-sensitive
            // here, unlike in parseRoundRect.
            pos = EditSet.extractNextParameter(remainingParams,pos,true,s);
            if ("RE".equals(s.toString())) {
                lRelative = true;
            }
	      mHandler.handlePolyLineNext(x1,y1,lRelative);
	    }
	  }
	  
	  /**
	   * Layout: optional ID, then a chunk with y, x and rotation, then a chunk with height and
	   * width. Missing tokens give 0, and only the rotation falls back to 0 when unparsable.
	   */
	  private void parseCharWindow(String remainingParams)  {
	    int y1, x1, iRotation, width, height;
	    
	    // Parse start coordinates
	    // parse ID (if any)
	    MTextDocumentSyntaxParser.ParseIdResult res = MTextDocumentSyntaxParser.parseId(remainingParams);
	    remainingParams = res.mRemainingParams;

	    // parse the upper-left coordinates of the area
	    java.util.ArrayList<String> tres = new java.util.ArrayList<String>();
        int pos = 0;
        pos = EditSet.extractNextParameterChunk(remainingParams,pos,tres);

        int size = tres.size();

	    y1 = (size>0) ? mgrafToTwips(tres.get(0)) : 0;
	    x1 = (size>1) ? mgrafToTwips(tres.get(1)) : 0;
	    iRotation = (size>2) ? Constants.safeStringToInt(tres.get(2),0) : 0;

	    // parse the size of the area
	    tres = new java.util.ArrayList<String>();
        pos = EditSet.extractNextParameterChunk(remainingParams,pos,tres);
	    
        size = tres.size();

	    height = (size>0) ? mgrafToTwips(tres.get(0)) : 0;
	    width = (size>1) ? mgrafToTwips(tres.get(1)) : 0;
		
	    // The handler receives x before y and width before height, the reverse of the token order.
	    mHandler.handleCharWindow(x1,y1,iRotation,width, height,res.mId);
	  }
	  
	  
	  /**
	   * Converts the given dimension string to twips. This is a local version only for MGRF values.
	   * 
	   * Additionally to the dimension strings supported by the appropriate utility method
	   * this one accepts dimension values containing an asterisk, which are converted to 0.
	   * @param value  the dimension string to convert
	   * @return the dimension value in twips
	   * @throws NumberFormatException  if the given string is not a valid dimension string
	   */
	  private int mgrafToTwips(String value) {
	    // Falls back only when normal conversion fails. For example "*" or "12*" give 0 when
	    // Constants.mgrafStringToTwips rejects them, while an invalid string without "*" still
	    // throws to the caller.
	    try {
	      return Constants.mgrafStringToTwips(value);
	    } catch (NumberFormatException ex) {
	      if (value.indexOf('*')>-1) {
	        return 0;
	      }
	      else {
	        throw ex;
	      }
	    }
	  }

	  
	  /****************************************************************
	   * parseText
	   ****************************************************************/
	  private void parseText(String line) {
	    // The whole line is text. Inline codes are resolved by parseInputString and its style bit
	    // mask goes to the handler with the plain text.
	    StringBuffer text = new StringBuffer();
	    int style = parseInputString(text,line,mLocalEncoding,mConvertHexToString);
        mHandler.handleTextLine(style, text.toString());
	  }
	  
	  
	  /****************************************************************
	   * parseInputString
	   * Convert a MGF string to a standard string
	   ****************************************************************/
	  public static int parseInputString(StringBuffer outString, String s, String localEncoding, boolean convertHexToString) {
	    // State machine over the input: 0 is plain text, 1 follows "<", 2 follows <F, <K or <U and
	    // waits for ">", 3 follows other known codes and waits for ">", and 4 collects hex digits
	    // after <A. F, K and U set bits 1, 2 and 4 only while no text has been written. For
	    // example "<F><K>Hi" gives "Hi" and returns 3, while "Hi<F>" gives "Hi" and returns 0.
	    int state = 0;
	    String sHex = "";
	    char c;
	    char lastChar = ' ';
	    int i;  
	    int newFontStyle = 0;
	    int fontStyleBuffer = 0;
	    boolean hadChars = false;
	    
	    for (i = 0; i < s.length(); i++)
	    {
	      switch (state)
	      {
	        case 0:
	          if (s.charAt(i) == '<')
	            state = 1;
	          else
	          {
	            outString.append(s.charAt(i));
	            hadChars = true;
	          }
	          break;
	        
	        case 1:
	          lastChar = s.charAt(i);
	          switch (s.charAt(i))
	          {
	            case 'A':
	              // With conversion off, "<A" is written as literal text and the following digits
	              // are copied as plain characters.
	              if (convertHexToString)
	              {
	                state = 4;
	                sHex = "";
	                // Set at once, so style codes after an <A sequence no longer add style bits.
	                hadChars = true;
	              }
	              else {
	                outString.append('<');
	                outString.append(lastChar);
	                state = 0;
	              }
	              break;
	            case 'S':
	            case 'N':
	            case 'J': 
	            case 'R': 
	            case 'G': 
	            case 'C': 
	            case 'D':
	              // These codes are accepted and dropped: "<S>" produces no output.
	              state = 3;
	              break;
	            case 'K':
	              state = 2;
	              newFontStyle = 2;
	              break;
	            case 'U':
	              state = 2;
	              newFontStyle = 4;
	              break;
	            case 'F':
	              state = 2;
	              newFontStyle = 1;
	              break;
	            // Unknown codes are kept literally, for example "<X" is copied as is.
	            default:
	              outString.append('<');
	              outString.append(lastChar);
	              state = 0;
	              break;
	          };
	          break;
	        
	        case 2:
	          if (s.charAt(i) == '>')
	          {
	            // Style codes appearing after text are consumed without effect.
	            if (!hadChars) {
	              switch (newFontStyle)
	              {
	                case 1:
	                  fontStyleBuffer |= 1;
	                  break;
	                case 2:
	                  fontStyleBuffer |= 2;
	                  break;
	                case 4:
	                  fontStyleBuffer |= 4;
	                  break;
	              }
	            }
	          }
	          else
	          {
                // A style letter not followed by ">" counts as text, for example "<Fx" is copied
                // as is.
                hadChars = true;
	            outString.append('<');
	            outString.append(lastChar);
	            outString.append(s.charAt(i));
	          }
	          // Reset for every character that leaves state 2, so only one pending style is ever
	          // tracked.
	          newFontStyle = 0;
	          state = 0;
	          break;
	        
	        case 3: 
	          // For example "<Sx" is kept as text, while "<S>" disappears.
	          if (s.charAt(i) != '>')
	          {
	            outString.append('<');
	            outString.append(lastChar);
	            outString.append(s.charAt(i));
	          }
	          state = 0;
	          break;
	        
	        case 4: 
	          c = s.charAt(i);
	          if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'F')) || ((c >= 'a') && (c <= 'f')))
	            sHex = sHex + c;
	          else
	          {
	            switch (c)
	            {
	              case '>':
	                {
	                  // Digits were collected case-insensitively. For example "<A7E>" appends the
	                  // char with code 126, and "<A>" with no digits appends char 0.
	                  int iHex = hex2int(sHex);
	                  outString.append((char)iHex);
	                  state = 0;
	                }
	                break;
	              case '<':
	                {
	                  // The "<" itself is not consumed as text. State 1 lets it open a new code.
	                  outString.append("<A");        // we have a dangling <A
	                  outString.append(sHex);        // thus append it without processing
	                  state = 1;
	                }
	                break;
	              default:
	                {
	                  outString.append("<A");        // the content should be appended without processing
	                  outString.append(sHex);
	                  outString.append(c);
	                  state = 0;
	                }
	                break;
	            }
	          }
	          break;
	      }
	    }
	    
	    // Codes still open at the end of the input are written back literally, for example a
	    // trailing "<K" stays as "<K".
	    switch (state)
	    {
	      case 1:
	        outString.append('<');
	        break;
	      case 2:
	        outString.append('<');
	        outString.append(lastChar);
	        break;
	      case 3:
	        outString.append('<');
	        outString.append(lastChar);
	        break;
	      case 4:
	        outString.append("<A");
	        outString.append(sHex);
	        break;
	    }
	    return fontStyleBuffer;
	  }
	 
	  /**
	   * Builds the value from the rightmost digit, multiplying the weight by 16 at each step. For
	   * example "1F" gives 15 + 1*16 = 31. The only caller passes hex digits only, so indexOf
	   * never returns -1 here. More than 8 digits overflow int.
	   */
	  private static int hex2int(String strHexNumber)
	  {
	    String strHex = "0123456789ABCDEF";
	    int val = 0;
	    int n = 1;
	    String str = strHexNumber.toUpperCase();
	    int i;
	    for (i = str.length() - 1; i >= 0; i--)
	    {
	      val += n * strHex.indexOf(str.charAt(i));
	      n *= 16;
	    }
	    return val;
	  }


	  // Safe getter from a list of strings.
	  // Avoids crashes
	  // Searches for the character at the given index
	  // If this is not found the defaultChar is returned.
	  
	  private char safeGetChar(List list,int index,char defaultChar) {
		  
	    // A null list, an index past the end, or a null or empty item all yield the default.
	    if ((list==null) || (index>=list.size())) {
	      return defaultChar;
	    }
	    
	    String item = (String) list.get(index);
	    
	    if ((item == null) || item.length() <= 0) {
	      return defaultChar;
	    }
	    
	    return item.charAt(0);
	  }

	  /**
	   * The first token gives the vertical code (default 'U') and the second the horizontal code
	   * (default 'L'). Only each token's first character is used, and the constructor takes them
	   * in x, y order.
	   */
	  private void parseTextStartPosition(String remainingParams) {
	        char yp, xp;
	        
            ArrayList list = new ArrayList();
            int pos = 0;
            pos = EditSet.extractNextParameterChunk(remainingParams,pos,list);

	        yp = safeGetChar(list,0,'U');
	        xp = safeGetChar(list,1,'L');

	        TextStartPosition tsp = new TextStartPosition(xp, yp);
	        
	        mHandler.handleTextStartPosition(tsp);
	        
	  }
	  
	  /**
	   * Layout: optional ID, then a chunk with y1, x1, then a chunk with y2, x2 and corner
	   * rounding, then an optional RE token. Coordinates throw NumberFormatException on bad input,
	   * as in mgrafToTwips.
	   */
	  private void parseRoundRect(String remainingParams) {
	    int y1 = 0, x1 = 0, y2 = 0, x2 = 0, lRound = 0;
	    
		MTextDocumentSyntaxParser.ParseIdResult res = MTextDocumentSyntaxParser.parseId(remainingParams);
		remainingParams = res.mRemainingParams;

	    ArrayList<String> tres = new ArrayList<String>();
        int pos = 0;
        pos = EditSet.extractNextParameterChunk(remainingParams,pos,tres);
        
        int size = tres.size();

	    y1 = (size>0) ? mgrafToTwips(tres.get(0)) : 0;
	    x1 = (size>1) ? mgrafToTwips(tres.get(1)) : 0;

	    tres = new ArrayList<String>();
        pos = EditSet.extractNextParameterChunk(remainingParams,pos,tres);
        
        size = tres.size();

        y2 = (size>0) ? mgrafToTwips(tres.get(0)) : 0;
        x2 = (size>1) ? mgrafToTwips(tres.get(1)) : 0;
	    lRound = (size>2) ? mgrafToTwips(tres.get(2)) : 0;
	    
        // Check for the extra parameter "RE": the second point is relative to the first one
        StringBuilder s = new StringBuilder();
        pos = EditSet.extractNextParameter(remainingParams,pos,true,s);
        // Case-insensitive. With RE the second point is an offset from the first, for example
        // x1=100, y1=200, x2=50, y2=60 gives the corner (150, 260).
        if ("RE".equals(s.toString().toUpperCase()))
        {
          x2 += x1;
          y2 += y1;
        }
        
        mHandler.handleRoundRectangle(x1,y1,x2,y2,lRound,res.mId);
	  }
	  
	  private void parseFont(String remainingParams) {
		  
	    StringBuilder sb = new StringBuilder();
	    int pos = 0;
        // Only the first parameter is read. The trimmed value is either a font name or one of the
        // numeric codes below.
        EditSet.extractNextParameter(remainingParams,pos,true,sb,true);
	    String s = sb.toString();

	    s = s.trim();
	    
	    // numeric font numbers
	    if ("0".equals(s)) {
	      s = "Courier New";
	    }
	    else if ("50".equals(s)) {
	      s = "Times New Roman";
	    }
	    else if ("60".equals(s)) {
          s = "Arial";
        }

	    // Check the alias name
	    String fontName = null;
	    // The lookup uses the name after numeric mapping, so "50" is looked up as "Times New
	    // Roman". Without an alias, both handler arguments are the same string.
	    if (mFontNameAliases!=null) {
	        fontName = mFontNameAliases.get(s);
	    }
	    if (fontName==null) {
            fontName = s;
	    }
	    
	    mHandler.handleFontName(s,fontName);
	  }
	  
	  /**
	   * Same token layout as the char window, but coordinates use Constants.safeMgrafStringToTwips
	   * with 0 as fallback instead of mgrafToTwips.
	   */
	  private void parseTextWindow(String remainingParams)  {
	    int y1, x1, iRotation, width = 0, height = 0;
	  
		MTextDocumentSyntaxParser.ParseIdResult res = MTextDocumentSyntaxParser.parseId(remainingParams);
		remainingParams = res.mRemainingParams;
		
	    // parse the upper-left coordinates of the area
	    java.util.ArrayList<String> tres = new java.util.ArrayList<String>();
        int pos = 0;
        pos = EditSet.extractNextParameterChunk(remainingParams,pos,tres);

        int size = tres.size();
        
        // First parse the upper-left coordinates of the area
	    y1 = (size>0) ? Constants.safeMgrafStringToTwips(tres.get(0),0) : 0;
	    x1 = (size>1) ? Constants.safeMgrafStringToTwips(tres.get(1),0) : 0;
	    iRotation = (size>2) ? Constants.safeStringToInt(tres.get(2),0) : 0;

	    tres = new java.util.ArrayList<String>();
        pos = EditSet.extractNextParameterChunk(remainingParams,pos,tres);

        size = tres.size();
        
        // Then parse the size of the area
	    height = (size>0) ? Constants.safeMgrafStringToTwips(tres.get(0),0) : 0;
	    width = (size>1) ? Constants.safeMgrafStringToTwips(tres.get(1),0) : 0;
		
	    // The argument order differs from handleCharWindow, with rotation passed last here.
	    mHandler.handleTextWindow(x1,y1,width,height,iRotation,res.mId);
	  }
	  
	  /**
	   * The first chunk is the start point (y, x) in twips with fallback 0. The second chunk is
	   * the group size (y, x) read as plain integers, not converted to twips.
	   */
	  private void parseGroupStart(String remainingParams) {
	        int groupStartY, groupStartX, groupSizeY, groupSizeX;

	        MTextDocumentSyntaxParser.ParseIdResult res = MTextDocumentSyntaxParser.parseId(remainingParams);
	        remainingParams = res.mRemainingParams;

	        // First read the point specification of the group start point
	        ArrayList<String> tres = new java.util.ArrayList<String>();
            int pos = 0;
            pos = EditSet.extractNextParameterChunk(remainingParams,pos,tres);

            int size = tres.size();

            groupStartY = (size>0) ? Constants.safeMgrafStringToTwips(tres.get(0),0) : 0;
	        groupStartX = (size>1) ? Constants.safeMgrafStringToTwips(tres.get(1),0) : 0;

	        // Next read the maximum size of the group
	        tres = new java.util.ArrayList<String>();
            pos = EditSet.extractNextParameterChunk(remainingParams,pos,tres);

            size = tres.size();
            
            groupSizeY = (size>0) ? Constants.safeStringToInt(tres.get(0),100) : 100;
	        groupSizeX = (size>1) ? Constants.safeStringToInt(tres.get(1),100) : 100;

	        // Just to be sure that the group size is positive
	        if (groupSizeX<=0) {
	          groupSizeX = 100;
	        }
	        
	        if (groupSizeY<=0) {
              groupSizeY = 100;
	        }
	        
	        // The handler receives x before y, the reverse of the token order.
	        mHandler.handleGroupStart(groupStartX,groupStartY,groupSizeX,groupSizeY,res.mId);
	  }
	  
	  private void parseGroupEnd(String remainingParams) {
	        // Just handle this as whole
	        mHandler.handleGroupEnd();
	  }
	  
      /**
       * The first chunk selects the target: TEXT (case-insensitive) or a palette slot 0 to 15,
       * with "0" when absent. The second chunk holds up to four components in order. Components
       * beyond four are ignored, and missing ones stay 1.
       */
      private void parseCMYKColorDefinition(String remainingParams) throws MTextFormatException {
          
	        int nr = -1;
	        String cmd;
	        float arg;
	        int i;
	        
            ArrayList<String> list = new ArrayList<String>();
            int pos = 0;
            pos = EditSet.extractNextParameterChunk(remainingParams,pos,list);

            int size = list.size();

	        cmd = (size>0) ? list.get(0) : "0"; // PALETTE|TEXT

            list = new ArrayList<String>();
            pos = EditSet.extractNextParameterChunk(remainingParams,pos,list);
	        
            size = list.size();
            
	        // set default values
	        float[] cmyk = new float[]{1, 1, 1, 1};
            
	        for (i=0; i < list.size(); i++) {
	            String s = list.get(i).toString().trim();
	            // A percent value is read as an integer and scaled, for example "50%" gives 0.5,
	            // and an unparsable percent falls back to 100, giving 1.0. Plain values are read
	            // as floats with fallback 1.0. No range is enforced.
	            if (s.endsWith("%")) {
	                s = s.substring(0,s.length()-1);
	                arg = Constants.safeStringToInt(s, 100) / 100.0f;
	            } 
	            else {
	                arg = Constants.safeStringToFloat(s,1.0f);
	            }
	            if (i<cmyk.length) {
	                cmyk[i]= arg;
	            }
	        }
	        
	        if ("TEXT".equals(cmd.toUpperCase())) {
	            // When this is a colour change for the text, we have a
	            // direct passing of the color to the adapter.
	            
	            mHandler.handleTextColor(new CMYKColor(cmyk));
	        }
	        else {
	            // A non-numeric slot gives -1, and any slot outside 0 to 15 ends the method
	            // without a handler call.
	            nr = Constants.safeStringToInt(cmd,-1);
	            
	            // We support 16 palette slots
	            if ((nr<0) || (nr>15)) {
	                // Just ignore invalid numbers
	                return;
	            }
	            mHandler.handlePaletteColor(nr,new CMYKColor(cmyk));  
	        }
      }
      
	  /**
	   * Same target rules as the CMYK variant, but with three integer components (r, g, b) that
	   * default to 0 when missing or unparsable. Their range is not checked here.
	   */
	  private void parseColorDefinition(String remainingParams) throws MTextFormatException {
	        int nr = -1;
	        String cmd;
	        int r,g,b;
	        
            ArrayList<String> list = new ArrayList<String>();
            int pos = 0;
            pos = EditSet.extractNextParameterChunk(remainingParams,pos,list);

            int size = list.size();

	        cmd = (size>0) ? list.get(0) : "0"; // PALETTE|TEXT

            list = new ArrayList<String>();
            pos = EditSet.extractNextParameterChunk(remainingParams,pos,list);
            
            size = list.size();

	        r = (size>0) ? Constants.safeStringToInt(list.get(0),0) : 0;
            g = (size>1) ? Constants.safeStringToInt(list.get(1),0) : 0;
            b = (size>2) ? Constants.safeStringToInt(list.get(2),0) : 0;

            if ("TEXT".equals(cmd.toUpperCase())) {
	            // When this is a colour change for the text, we have a
	            // direct passing of the color to the adapter.
	            
	            mHandler.handleTextColor(new Color(r,g,b));
	        }
	        else {
	            nr = Constants.safeStringToInt(cmd,-1);
	            
	            // We support 16 palette slots
	            if ((nr<0) || (nr>15)) {
	                // Just ignore invalid numbers
	                return;
	            }
	            mHandler.handlePaletteColor(nr,new Color(r,g,b));  
	        }
	  }

	  
	  private void parseSymbol(String remainingParams) {
	        int xc = 0, yc = 0, xhalf = -1, yhalf = -1;
	        SymbolType symType;
	        ArrayList<String> list = new ArrayList<String>();
            int pos = 0;
            pos = EditSet.extractNextParameterChunk(remainingParams,pos,list);

            int size = list.size();

	        // Without a first chunk the type is SYMTYP_NONE. Otherwise the result of the name
	        // lookup is used as is.
	        symType = (size>0) ? SymbolType.getByName(list.get(0)) : SymbolType.SYMTYP_NONE;
	        
	        list = new ArrayList<String>();
	        pos = EditSet.extractNextParameterChunk(remainingParams,pos,list);
	        
	        size = list.size();

	        // Center tokens are y then x. Bad coordinates throw NumberFormatException to parse.
	        yc = (size>0) ? mgrafToTwips(list.get(0)) : 0;
	        xc = (size>1) ? mgrafToTwips(list.get(1)) : 0;

            list = new ArrayList<String>();
            pos = EditSet.extractNextParameterChunk(remainingParams,pos,list);

            size = list.size();
            
	        // -1 marks a half size that was not given. A given value is converted to twips.
	        yhalf = (size>0) ? mgrafToTwips(list.get(0)) : -1;
	        xhalf = (size>1) ? mgrafToTwips(list.get(1)) : -1;
	        
	        mHandler.handleSymbol(symType,xc,yc,xhalf,yhalf);
	  }

	  private void parseObjectBorder(String remainingParams) {
	        // Valid values seem to be the String "OFF", then we handle this as false
	        // All other values including "ON" are handled here as a true flag
	        // This seems to be compliant with the MGRAF standard.
	        
            ArrayList<String> list = new ArrayList<String>();
            int pos = 0;
            pos = EditSet.extractNextParameterChunk(remainingParams,pos,list);

            int size = list.size();

	        String sw = (size>0) ? list.get(0) : null; // ON|OFF
	        // A missing switch leaves sw null. equalsIgnoreCase then returns false, so the border
	        // is switched on.
	        boolean value = !"OFF".equalsIgnoreCase(sw);
	        mHandler.handleObjectBorder(value);
	  }

	  private void parseImageBorder(String remainingParams) {  
	       // The parameter text is ignored.
	       mHandler.handlePictureFrame();
	  }

	  private void parseSymbolChar(String remainingParams) {
	        int charNr = Constants.safeStringToInt(remainingParams,-1);
	        mHandler.handleCharacter((char)charNr);
	  }


}
