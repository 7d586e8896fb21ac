package de.dorrevia.mtext.convert.isis;

import de.dorrevia.mtext.convert.ConversionException;
import de.dorrevia.mtext.convert.MTextDOMBuilder;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphPropertiesMap;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used for import of isis MTEXT files.
 *
 */

public class IMPReader
{

//	------------------- constants for commands and text indicators --------------------
  private static final String COMMAND_NEWPARAGRAPH  = "NEWPARAGRAPH";
  private static final String COMMAND_FONT          = "FONT";
  private static final String COMMAND_FONT_ATTR_NORMAL = "NORMAL";
  private static final String COMMAND_FONT_ATTR_BOLD = "BOLD";
  private static final String COMMAND_FONT_ATTR_ITALIC = "ITALIC";
  private static final String COMMAND_FONT_ATTR_BOLDITALIC = "BOLDITALIC";
  private static final String COMMAND_UNDERLINE     = "UNDERLINE";
  private static final String COMMAND_ALIGN		      = "ALIGN";
  private static final String COMMAND_NEWLINE       = "NEWLINE";
  private static final String COMMAND_INDENT        = "INDENT";
  private static final String COMMAND_TABULATORS    = "TABULATORS";
  private static final String COMMAND_TAB           = "TAB";
  private static final String COMMAND_PARAGRAPHSPACE= "PARAGRAPHSPACE";
  private static final String COMMAND_BREAK         = "BREAK";


  private static final String COMMAND_EDIT          = "EDIT";
  private static final String COMMAND_LINESP        = "LINESP";

  /** The commands which change the paragraph properties. */
  private static String[] COMMANDS_CHANGING_PARAGRAPH = { COMMAND_ALIGN, 
                                                          COMMAND_INDENT,
                                                          COMMAND_TABULATORS,
                                                          COMMAND_PARAGRAPHSPACE };

  /** Text indicator */
  private static final String TEXT_INDICATOR1		    = "\"" ;
  /** Text indicator */
  private static final String TEXT_INDICATOR2		    = "'";

  /** Pattern command parameters */
  private static final Pattern PATTERN_COMMAND_PARAMETERS = Pattern.compile( "((?:,?\\(.*?\\))+)" );
  /** Pattern one parameters */
  private static final Pattern PATTERN_ONE_PARAMETER      = Pattern.compile( "\\(.*?\\)" );

  /** The user provider */
  private final DocumentUserInformationProvider mDocumentUserProvider;
	/** The default font */
	private final FontData mDefaultFont;
	/** The global settings */
	private final GlobalSettings mGlobalSettings;         
	/** The local encoding */
	private final String mLocalEncoding;            
  /** The fonts map */
  private final Map<String, String> mFontNameAliases;
	/** The source encoding */
	private final String mSourceEncoding;
	
  /** The align current */
	private ParagraphAlign align;
	/** The tabs current */		
	List<TabStop> tabsCurrent = new ArrayList<TabStop>();
	/** The paragraph properties current */
  private ParagraphPropertiesMap paragraphPropCurrent;	

  /**
   * Creates the 'IMPReader' instance with given attributes.
   * @param documentUserProvider The user info
   * @param defaultFont The default font
   * @param globalSettings The global settings
   * @param fontNameAliases This map contains the aliases names a keys and its mapping name as the value
   * @param localEncoding The local encoding
   * @param sourceEncoding The source encoding
   */
  public IMPReader( DocumentUserInformationProvider documentUserProvider,
      FontData defaultFont,
      GlobalSettings globalSettings,                    
      Map<String, String> fontNameAliases,
      String localEncoding,
      String sourceEncoding )
  {
    mDocumentUserProvider = documentUserProvider;
    mDefaultFont = defaultFont;
    mGlobalSettings = globalSettings;
    mLocalEncoding = localEncoding;
    mFontNameAliases = fontNameAliases;
    mSourceEncoding = sourceEncoding;
  }

	/**
	 * Main method for parsing an MTEXT file. 
	 * A new MText document is created and eith the 'MTextDOMBuilder' filled and then returned
	 * from an internal 'Document' object.
	 *
   * @param base The folder where the input stream is located in.
   * Can be used for using relative paths in filenames for reading other resources.
   * @param documentName The name of this document.
   * @param resourceNamePrefix A popssibly prefix for embedded resources which links from the imported document
   * should link to the imported resources.
   * @param in The input stream to read from.
	 * @return The created object.
	 * @throws java.io.IOException
	 */
	public Document read( FolderName base, DocumentName documentName, String resourceNamePrefix, InputStream in ) throws IOException
	{
    try
    {
    	MTextDOMBuilder builder = new MTextDOMBuilder( mDocumentUserProvider, documentName, base, 
          mDefaultFont, mGlobalSettings, mLocalEncoding, 
	        mFontNameAliases, false );

		  PropertyValues sectionDefaults = new PropertyValues( new PropertyValues[0] );
		  builder.setSectionProperties( sectionDefaults );    

      // Alignment and paragraph properties start fresh for each document read.
      paragraphPropCurrent = new ParagraphPropertiesMap();
			align = ParagraphAlign.ALIGN_LEFT;
			
			builder.changeCurrentFont( mDefaultFont );
			
      try
      {
        // For every line in input, parse and process the line
        Reader input = new InputStreamReader( in, mSourceEncoding );
        BufferedReader buffIn = new BufferedReader( input );
        // The same ExtendedReader goes to parseLine, whose look-ahead uses mark() and reset();
        // lines it peeks are returned again by this loop.
        ExtendedReader reader = new ExtendedReader( buffIn );
        String line;
        while( ( line = reader.readLine() ) != null )
        {
          parseLine( line, builder, reader );
        }
      }
      catch( ConversionException e )
      {
        // Conversion errors leave read() as an IOException with the original as cause.
        IOException ioe = new IOException( "Error during conversion: " + e );
        ioe.initCause( e );
        throw ioe;
      }        
			return builder.getDocument();
    }
    catch( RuntimeException e )
		{
      // Unchecked errors, e.g. a NumberFormatException from a font size, are reported and rethrown
      // as an IOException.
      Debug.reportException( "Unexpected error in isis imp resource import.", e );
      IOException ioe = new IOException( e.toString() );
      ioe.initCause( e );
      throw ioe;
		}
	}

	/**
	 * This method parses whole line for MTEXT commands.
	 * 
	 * @param aLine
	 * @param aBuilder
	 * @param aReader
	 * @throws de.dorrevia.mtext.convert.ConversionException
	 */    
  private void parseLine( String aLine, MTextDOMBuilder aBuilder, ExtendedReader aReader ) throws ConversionException
  {
    String command = null;     
    
    // Only the ends are trimmed; inside the line tokens are split at the space character alone, so
    // tabs stay part of a token.
    StringBuffer sbLine = new StringBuffer( aLine.trim() );

    // parse whole line for commands
    while( true )
    {
			// Each pass takes one token off sbLine; handlers may take further tokens or put one
			// back. The loop ends when no token is left.
			command = getNextCommand( sbLine );         
			if ( command == null )
				break;                            

      // if token is text delimited by ', then '
			if ( command.startsWith(TEXT_INDICATOR1) || command.startsWith(TEXT_INDICATOR2) )				
      {
        // The length check keeps a lone quote from counting as opened and closed. Opening and
        // closing indicators need not be the same character.
        if ( ( command.endsWith(TEXT_INDICATOR1) || command.endsWith(TEXT_INDICATOR2) )
          && command.length() > 1 )
    		{
    		  aBuilder.appendText( command.substring(1,command.length()-1) );
    		}
        else
        {
					// if the property value is between "", search for '"' in line
					int textEnd = sbLine.indexOf(TEXT_INDICATOR1);
					// if '"' not found, search for "'"
					if ( textEnd == -1 )
						textEnd = sbLine.indexOf(TEXT_INDICATOR2);

					// problem by parsing of text
					if ( textEnd == -1 )    							
					{
						// delimiter not found by parsing the text
						if ( ! command.endsWith(TEXT_INDICATOR1) && ! command.endsWith(TEXT_INDICATOR2))
							throw new ConversionException( "The text is not correctly defined! " ); 
						aBuilder.appendText( command.substring(1,command.length()-1) );
					}
					else
					{
						// Text with spaces spans several tokens. Example: for "'Hello big world'
						// NEWLINE" the token is "'Hello" and the rest " big world' NEWLINE"; the
						// closing quote is at 10, so "Hello" and " big world" are appended and the
						// rest becomes " NEWLINE". A double quote later in the line is taken as
						// the end before any single quote.
						aBuilder.appendText( command.substring(1) );
						aBuilder.appendText( sbLine.substring(0,textEnd) );
          	sbLine.delete(0, textEnd+1);						
          }       					 
        }                           
        continue;
      }
			
      // NEWPARAGRAPH only peeks at the next token; it is always put back into the line.
      if ( command.compareTo(COMMAND_NEWPARAGRAPH) == 0 )          		      
      {   
        // parse next token           
        String nextCommand = getNextCommand( sbLine );                                                            						
				if ( nextCommand != null )
        {
          // if the next command is 'NEWPARAGRAPH' or ''|', then a paragraph break                    
          if ( nextCommand.compareTo(COMMAND_NEWPARAGRAPH ) == 0 ||
               nextCommand.startsWith(TEXT_INDICATOR1 ) ||
               nextCommand.startsWith(TEXT_INDICATOR2 ) )
          {             
            aBuilder.appendBreak( BreakType.PARAGRAPH_BREAK );                    
						// Inserting the token directly restores the line, because the rest still
						// starts with the space that followed it.
						sbLine.insert( 0, nextCommand );
						continue;
					} else
					{         
						// push the unknown string to sb_line and parse for known commands
						sbLine.insert( 0, nextCommand );						
					}                 
				} 
        else
        {            
          // EOL reached, check if the next line starts with 'NEWPARAGRAPH'
          try
          {
            // At end of line the next line is only peeked; mark() and reset() let read() process
            // it again.
            aReader.mark();
            
            String tmpLine = aReader.readLine();
            // A NEWPARAGRAPH ending the last line always yields a break.
            if ( tmpLine == null )
            {
              aReader.reset();						    	
              aBuilder.appendBreak( BreakType.PARAGRAPH_BREAK );
              continue;
            }
            // A NEWPARAGRAPH on the next line gets its break right away; any other line leaves the
            // decision to the check below.
            if ( tmpLine.trim().startsWith(COMMAND_NEWPARAGRAPH) )
            {
              aBuilder.appendBreak( BreakType.PARAGRAPH_BREAK );
              aReader.reset();
              continue;
            } 
            
            aReader.reset();
          } 
          catch (IOException e) 
          {
            throw new ConversionException("Error during parsing of 'NEWPARAGRAPH' command!", e);
          }
        } 
        
        // the component needs paragraph break after NEWPARAGRAPH give parent
        // method that a break will be necessary
        if ( ! findParagraphAttributeCommands( sbLine.toString(), aReader) ) 
          aBuilder.appendBreak( BreakType.PARAGRAPH_BREAK );

        continue;
      }

      // FONT always consumes the following token; if it does not end with "PUNKT", the default
      // font is set and that token is not processed further.
      if ( command.compareTo( COMMAND_FONT ) == 0 )          		      
      {   
        // parse next token             
        command = getNextCommand( sbLine );
        // in the next token can be font_name_size_PUNKT
        if ( command != null && command.endsWith("PUNKT") ) 
        { 
          String delimiterUnderscore = "_";

          // The token is split at '_': "Arial_10_PUNKT" gives name "Arial" and size 10. A size
          // that is not a number throws NumberFormatException, which read() reports as an
          // IOException.
          String[] tokens = command.split(delimiterUnderscore);
          aBuilder.changeCurrentFont( tokens[0], Integer.parseInt(tokens[1]), null, null, 
              0, 4095 );
        } 
        else 
        {            
          // command does not end with 'PUNKT', thus copy the default font setting.
        	aBuilder.changeCurrentFont( mDefaultFont );            
        }
        continue;
      }

      // the last two arguments are the font attribute flags to set and to clear
      if ( command.compareTo( COMMAND_FONT_ATTR_NORMAL ) == 0 )          		      
      {
				// Flags as used in this method: 1 bold, 2 italic, 4 underline. Each call changes
				// one flag, and NORMAL clears both styles but not underline.
				aBuilder.changeCurrentFont( null, 0, null, null, 0, 1 );
				aBuilder.changeCurrentFont( null, 0, null, null, 0, 2 );
        continue;
      }

      if ( command.compareTo( COMMAND_FONT_ATTR_BOLD ) == 0 )          		      
      {
				// BOLD and ITALIC each clear the other style, so they do not combine; only
				// BOLDITALIC sets both.
				aBuilder.changeCurrentFont( null, 0, null, null, 1, 0 );
				aBuilder.changeCurrentFont( null, 0, null, null, 0, 2 );
        continue;
      }

      if ( command.compareTo( COMMAND_FONT_ATTR_ITALIC ) == 0 )          		      
      {
				aBuilder.changeCurrentFont( null, 0, null, null, 0, 1 );
				aBuilder.changeCurrentFont( null, 0, null, null, 2, 0 );
        continue;
      }

      if ( command.compareTo( COMMAND_FONT_ATTR_BOLDITALIC ) == 0 )          		      
      {
				aBuilder.changeCurrentFont( null, 0, null, null, 1, 0 );
				aBuilder.changeCurrentFont( null, 0, null, null, 2, 0 );
        continue;
      }
      
      // Matched by prefix: the option must be attached without a space, e.g. "UNDERLINE(ON)". A
      // bare UNDERLINE changes nothing; other options throw.
      if ( command.startsWith( COMMAND_UNDERLINE ) )
      {
				// 9 is the length of "UNDERLINE", so substring(9) is the attached option.
				if ( command.length() > 9 )
				{   
          // check if option of underlining is defined
					String param = command.substring( 9 );
					if ( param.compareTo("(ON)") == 0 ||
               param.compareTo("(WORD)") == 0 )
					{
						// underlining
						aBuilder.changeCurrentFont( null, 0, null, null, 4, 0 );
					} 
					else if ( param.compareTo("(OFF)") == 0 )
					{
						// or not underlined
						aBuilder.changeCurrentFont( null, 0, null, null, 0, 4 );
					} else
						throw new ConversionException( "UNDERLINE has wrong syntax: expected "+ 
                COMMAND_UNDERLINE+"(ON)|(WORD)|(OFF)" +
                " but found " + command + "!" );
				}
        continue;          
      }                

      if ( command.compareTo( COMMAND_ALIGN ) == 0 )          		      
      {   
        // parse next token             
        command = getNextCommand( sbLine );

			 	// The value is the next token. The alignment is kept in a field and used by every
			 	// later startParagraph until the next ALIGN.
			 	align = null;
			 	if ( "LEFT".equals( command ) )
        {
			 		align = ParagraphAlign.ALIGN_LEFT;  
				}
        if ( "RIGHT".equals( command ) )
        { 
           align = ParagraphAlign.ALIGN_RIGHT;          					    	
        }
        if ( "CENTER".equals( command ) )
        {
			 		align = ParagraphAlign.ALIGN_CENTER;     					    	
        }
			
			 	if ( align == null )
        {
          throw new ConversionException("ALIGN has wrong syntax: expected ALIGN LEFT|RIGHT|CENTER but found ALIGN " + command + "!" );
        }

        // the component needs paragraph break after ALIGN_ ...  give parent
        // method that a break will be necessary
		    if ( ! findParagraphAttributeCommands(sbLine.toString(), aReader) )
  		    aBuilder.startParagraph( "default", align, paragraphPropCurrent, tabsCurrent );          
				
        continue;			
      }                

      if ( command.compareTo( COMMAND_NEWLINE ) == 0 )          		      
      {   
		    // A line break inside the paragraph is written as the character '\r'.
		    aBuilder.appendChar( '\r' );															
        continue;
      }                

      // --------------------- changing of the paragraph properties ----------------------
      if ( command.startsWith( COMMAND_INDENT ) )
      {
  		  // Only the first parameter group is used; it must hold exactly three comma-separated
  		  // values in the order left, right, first indent.
  		  String[] params = getCommandParameters( COMMAND_INDENT, command, sbLine );
        if ( params == null )
          throw new ConversionException( "INDENT has wrong syntax: there are no parameters!" ); 

        // if present, parse the parameter of the INDENT command 
        // example: "INDENT (5 MM ,5 MM, 3 MM)" ->  (5 MM ,5 MM, 3 MM)
        int leftBracket = params[0].indexOf( "(" );
        int rightBracket = params[0].indexOf( ")" );

        // example: (5 MM ,5 MM, 3 MM) -> 5 MM ,5 MM, 3 MM
        if ( leftBracket != -1 &&  rightBracket != -1 )
        {
          String indent = params[ 0 ].substring( leftBracket + 1 , rightBracket );                              							                

          // parse any parameter into this arrays     
		      String[] parsedIndent = indent.split("," );

          if ( parsedIndent.length == 3 )
		      { 
            // errorPos selects the value named in the error message: 0 left, 1 right, 2 first.
            int errorPos=0;
            try 
            { 
        			// parse parameters representing the indentation with units
        			int left = (int)Constants.unitToTwips( parsedIndent[0].trim(), Constants.MTextUnit.MM );
			        errorPos ++;              
        			int right = (int)Constants.unitToTwips( parsedIndent[1].trim(), Constants.MTextUnit.MM );	   
			        errorPos ++;              
         			int first = (int)Constants.unitToTwips( parsedIndent[2].trim(), Constants.MTextUnit.MM );	   

              // add parameters to paragraph properties set
              paragraphPropCurrent.setLeftIndent( left );
              paragraphPropCurrent.setRightIndent( right );
              paragraphPropCurrent.setFirstIndent( first );        
            } 
            catch ( NumberFormatException e ) { 
              throw new ConversionException( "INDENT has wrong syntax: the parameter " + 
                parsedIndent[errorPos] + " not recognized!" );
            }             
          } 
          else { 
            throw new ConversionException( "INDENT has wrong syntax: expected (left units,right units," +
                " first units) but not found! " );
          } 
        }
        else
          throw new ConversionException( "INDENT has wrong syntax: the brackets are not in pair!" ); 

      	// As with ALIGN, a paragraph is started only if no further paragraph attribute command
      	// comes before the next text.
      	if ( ! findParagraphAttributeCommands(sbLine.toString(), aReader) )           
			    aBuilder.startParagraph( "default", align, paragraphPropCurrent, tabsCurrent );              
          	
        continue;
      }                                                

      if ( command.startsWith(COMMAND_TABULATORS ) )
      {
        // Each TABULATORS replaces all tab stops; one without parameters clears them.
        tabsCurrent.clear(); 
        
        // if present, parse the parameter of the TABULATORS command 
		    // example: "TABULATORS (20.0 MM LEFT)(30.0 MM LEFT)(40.0 MM LEFT)(80.0 MM LEFT)"
        // example: (20.0 MM LEFT)(30.0 MM LEFT)(40.0 MM LEFT)(80.0 MM LEFT) -> 
        //            (20.0 MM LEFT)(30.0 MM LE...
        String[] params =  getCommandParameters( COMMAND_TABULATORS, command, sbLine );
        if ( params != null )
        {
          for (int i=0; i<params.length; i++ )
          {
            // a tabulators is in the 'index' position enclosured in a pair of ( )
            // example: "(20.0 MM LEFT)" ->  20.0 MM LEFT
            int leftBracket = params[i].indexOf( "(" );
            int rightBracket = params[i].indexOf( ")" );            

            // example: (20.0 MM LEFT) -> 20.0 MM LEFT
            if ( leftBracket != -1 &&  rightBracket != -1 )
            {
              // Values inside a group are separated by commas: the position first, then the type,
              // which is read only when there are exactly two values, e.g. "(20 MM,RIGHT)";
              // otherwise the type is LEFT.
              String tab = params[ i ].substring( leftBracket + 1 , rightBracket );                              
              // parse potential the tab, units and type
    	        String[] parsedTab = tab.split( "," );                

              // at least the position with units is required
              if ( parsedTab.length == 0 )
                throw new ConversionException( "TABULATORS has wrong syntax: the tabulator " +
                      tab + " cannot be parsed!" );

    			    // parse parameters representing the position with units
    			    int tabPos = -1;
              try 
              { 
                tabPos = (int)Constants.unitToTwips( parsedTab[0].trim(), Constants.MTextUnit.MM );
			        } 
              catch (NumberFormatException e) 
              {
                throw new ConversionException( "TABULATORS has wrong syntax: the position and units " +
                    parsedTab[0] + " not recognized!" );
              }              

              // parse potential the type of the tabulator, default is LEFT
              TabStop.Type tabType = TabStop.LEFT;
              if ( parsedTab.length == 2 )
              {
		            if ( parsedTab[1].trim().compareTo("LEFT") == 0 ) 
                  tabType = TabStop.LEFT;              
		            else if ( parsedTab[1].trim().compareTo("RIGHT") == 0 )
                  tabType = TabStop.RIGHT;          
		            else if ( parsedTab[1].trim().compareTo("CENTERED") == 0 )
                  tabType = TabStop.CENTERED;
                else
                  throw new ConversionException( "TABULATORS has wrong syntax: the tab type " +
                    parsedTab[1] + " not recognized!" );
              }                             

              if ( tabPos == -1 || tabType == null )
                throw new ConversionException( "TABULATORS has wrong syntax: the tabulator " +
                      tab + " cannot be parsed!" );

              // tab found, add it in the tabulators list set
              TabStop tabStop = new TabStop( tabPos, tabType );
              tabsCurrent.add( tabStop ); 
            } 
            else
              throw new ConversionException("TABULATORS has wrong syntax: the brackets are not in pair!");         
            // end each tab parameter
          }          
        }

      	if ( ! findParagraphAttributeCommands(sbLine.toString(), aReader) )           
			    aBuilder.startParagraph( "default", align, paragraphPropCurrent, tabsCurrent );          
        continue;
      }   
                         
      // ------------------------- tabulator command ---------------------------
		  if ( command.compareTo( COMMAND_TAB ) == 0 )
      {
		    aBuilder.appendChar( '\t' );
				continue;
			}


      // ------------------- changing of the paragraph spacing -----------------
      if ( command.startsWith( COMMAND_PARAGRAPHSPACE ) )
      {
  		  String[] params = getCommandParameters( COMMAND_PARAGRAPHSPACE, command, sbLine );
        if ( params == null )
          throw new ConversionException( "PARAGRAPHSPACE has wrong syntax: there are no parameters!" ); 

        // if present, parse the parameter of the PARAGRAPHSPACE command 
        // example: "PARAGRAPHSPACE (5.735 MM)" ->  (5.735 MM)
        int leftBracket = params[0].indexOf( "(" );
        int rightBracket = params[0].indexOf( ")" );

        // example: (5.735 MM ) -> 5.735 MM
        if ( leftBracket != -1 &&  rightBracket != -1 )
        {
          String space = params[ 0 ].substring( leftBracket + 1 , rightBracket );                              							                

          try 
          { 
      		  // Only the space before the paragraph is set; the text between the brackets is
      		  // passed untrimmed.
      		  int value = (int)Constants.unitToTwips( space, Constants.MTextUnit.MM );

            // add parameters to paragraph properties set
            paragraphPropCurrent.setSpaceBefore( value );            
          } 
          catch ( NumberFormatException e ) { 
            throw new ConversionException( "PARAGRAPHSPACE has wrong syntax: the value and units " + 
                space + " not recognized!" );
          }             
        }
        else
          throw new ConversionException( "PARAGRAPHSPACE has wrong syntax: the brackets are not in pair!" ); 
                             
      	if ( ! findParagraphAttributeCommands(sbLine.toString(), aReader) )           
			    aBuilder.startParagraph( "default", align, paragraphPropCurrent, tabsCurrent );          

        continue;
      }                                                

      
      // -------------------------- ignored commands -----------------------------
      if ( command.startsWith( COMMAND_BREAK ) ) continue;
      // BREAK is matched by prefix, EDIT and LINESP only exactly; any tokens after them are parsed
      // as usual.
      if ( command.compareTo( COMMAND_EDIT ) == 0 ) continue;
      if ( command.compareTo( COMMAND_LINESP ) == 0 ) continue;
		  if ( command.length() <= 0 ) continue;

        
      // ------------------------- variable declarations -----------------------------
      {         
				// Every token not matched above, misspelled commands included, is taken as
				// variable names. '(' and '[' end the current name and start a new one, ']' and
				// ')' are dropped, and a name begun by '[' is written inside literal brackets.
				// Example: "A[B](C)" gives variable A, then "[", B, "]", then variable C.
				StringBuffer varName = new StringBuffer();
      	boolean isSquareBracket = false;

	      for ( int i=0; i<command.length(); i++ )
     		{             
     		  if ( command.charAt(i) == '(' )
					{
			      // opening marker for variable found
		  	    // write variable when it has length greater than zero
						writeVariable( aBuilder, varName.toString(), isSquareBracket );
      			// reset the variable name
      			varName.setLength( 0 );
      			isSquareBracket = false;
      		} 
     		  else if ( command.charAt(i) == '[' )
					{
			      // opening marker for variable found
		  	    // write variable when it has length greater than zero
						writeVariable( aBuilder, varName.toString(), isSquareBracket );
      			// reset the variable name
      			varName.setLength( 0 );
      			// The bracket flag lasts until the next opening marker, so "[A]B" writes the
      			// single name "AB" in brackets.
      			isSquareBracket = true;
      		}
					else if ( command.charAt(i) != ']' && command.charAt(i) != ')' )
					{
      			// closing markers are skipped, any other character belongs to the name
      			varName.append( command.charAt( i ) );						
      		}
				}         

        // if varName has length greater 0, then write variable name
        if ( varName.length() > 0 )
        	writeVariable( aBuilder, varName.toString(), isSquareBracket );

      }
       
    } // while
  }

  /** 
   * Write variable, if varName has length greater 0
   * 
   * @param aBuilder
   * @param varName
   * @param isSquareBracket
   */
  private void writeVariable( MTextDOMBuilder aBuilder, String varName, boolean isSquareBracket )
  { 
		VariableName variable = null;
		// Empty names are skipped, so a marker at the start of a token writes nothing before it.
		if ( varName.length() > 0 ) {                
      // a variable name exists, write variable in builder
      variable = VariableName.newVariableName( varName.toString(), null );
      				
      if ( isSquareBracket ) aBuilder.appendChar( '[' );
       	aBuilder.appendVariable( variable, null );

      if ( isSquareBracket ) aBuilder.appendChar( ']' );
    }  
  }


  /**
   * Parse command parameters for the given command.
   * 
   * @param commandName
   * @param commandValue
   * @param sbLine
   * @return The command parameters for the given command
   */    
  private String[] getCommandParameters( String commandName, String commandValue, StringBuffer sbLine )
  {
	  // if present, parse the parameter of the command
	  // example: "TABULATORS (20.0 MM LEFT)(30.0 MM LEFT)(40.0 MM LEFT)(80.0 MM LEFT)"
  	// example: (20.0 MM LEFT)(30.0 MM LEFT)(40.0 MM LEFT)(80.0 MM LEFT) -> (20.0 MM LE...
  	List<String> result = null;
	  int lastParam=0;
    boolean hasParams = false;
    
    if ( commandValue.length() > commandName.length() )
    {
      // there are command parameters.
      sbLine.insert(0, commandValue);
      hasParams = true;
    }
    // With no attached parameters and nothing left on the line, null is returned; following lines
    // are not searched.
    if ( sbLine.length() == 0 ) return null;

    if ( ! hasParams )
    {
      String line = sbLine.toString().trim();
      // Parameters written apart from the command must be the next text on the line; otherwise
      // sbLine is left unchanged.
      if ( line.length() == 0 || line.charAt(0) != '(' )
        return null;
    }

    // Groups must follow each other directly or with one comma between them, e.g. "(a),(b)"; each
    // group ends at its first ')'. Groups after a space are not part of the match and stay in
    // sbLine.
    Matcher matcher = PATTERN_COMMAND_PARAMETERS.matcher( sbLine );
    if ( matcher.find() && matcher.groupCount() > 0 )
    {
    	result = new ArrayList<String>();
      String params = matcher.group(1);
      lastParam = matcher.end();

	  	// search for a parameter that starts with ( and ends with ).
	  	matcher  = PATTERN_ONE_PARAMETER.matcher( params );
	  	int index = 0;
	  	while ( matcher.find(index) )
	  	{
	      result.add( matcher.group(0) );
	      index = matcher.end();
      }

    }
    else if ( hasParams )
      lastParam = commandValue.length();
    // If nothing matched, only the command token put back above is removed.
    sbLine.delete(0, lastParam);

 		return ( result == null ? null : result.toArray( new String[result.size()]) );
  }


  /**
   * Method used to find any paragraph attribute changing commands
   *  in current line or in next lines
   * 
   * @param line The command line to be proceeded
   * @param aReader The 'ExtendedReader' used for parsing the new line if not all commands are parsed
   * 
   * @return true if command attributes where found, otherwise false
   */
  private boolean findParagraphAttributeCommands( String line, ExtendedReader aReader )
	{
      // True means a paragraph attribute command comes before the next text. The caller then
      // leaves the paragraph break or startParagraph to that command, so a run like "ALIGN LEFT
      // INDENT (...)" starts one paragraph carrying all of its settings.
      boolean paragraphBreakNeccessary = false;
      try 
      { 
        aReader.mark();
              
        // A line with neither a command nor text sends the search to the next line; end of input
        // gives false.
        while ( true )
        {
          int indexCommand = -1;
              
          // search for text indicators " or '
          int indexText = line.indexOf( TEXT_INDICATOR1 );
          if ( indexText == -1 ) indexText = line.indexOf( TEXT_INDICATOR2 );         
                          
          // find the next command for changing of the paragraph properties
          for ( int i=0; i<COMMANDS_CHANGING_PARAGRAPH.length; i++ ) 
          {
            // Plain substring search, so the names are also found inside longer tokens and inside
            // text.
            int index = line.indexOf( COMMANDS_CHANGING_PARAGRAPH[i] );

            if ( index != -1 ) 
            {
              if ( indexCommand == -1 ) indexCommand = index;
              else if ( index<indexCommand ) indexCommand = index;                                                        
            }
          }

          if ( indexCommand == -1 && indexText != -1 )
          {
            // no paragraph changing command found, but text indicator is present,
            // then no break is neccessary
            paragraphBreakNeccessary = false;
            break;
          }
          if ( indexCommand != -1 && indexText == -1 )
          {      
            // break is necessary   
            paragraphBreakNeccessary = true;
            break;
          }
          if ( indexCommand < indexText )
          {      
            // break is necessary  
            paragraphBreakNeccessary = true;
            break;
          }
          if ( indexCommand != -1 || indexText != -1 )
          {
            // no paragraph break is necessary, because the text indicator is found before
            // any command for changing of the paragraph attributes
            paragraphBreakNeccessary = false;
            break;
          }

          // read the next line for more paragraph attribute changing commands
          line = aReader.readLine();
          if ( line == null ) break;
        }

        // After a break the reader is reset, so lines read during the search are read again by
        // read().
        aReader.reset();
      } 
      catch (IOException e) 
      { 
        // An I/O error is only printed; the search then counts as having found no command.
        System.err.println( "Error: " + e );
      }
    
      return paragraphBreakNeccessary;
	}

	/**
	 * This method fetches next command from a given input string.
	 * 
	 * @param sb
	 * @return The next command name
	 */        
	private String getNextCommand( StringBuffer sb )
	{
    String command = null; 
    // Returns null for a null or empty buffer and also when only spaces remain; those spaces then
    // stay in the buffer.
    if ( sb != null && sb.length() != 0 )    
		{                      
      // skip spaces before token
      int i = 0;
      while ( i < sb.length() && sb.charAt(i) == ' ' )
        i++;

      // search the end of the token
      int j = i;         			 	
      while ( j < sb.length() && sb.charAt(j) != ' ' )
        j++;

      // get the token
      if ( i<j )
      {
        // Removes the leading spaces and the token but not the space after it; reinserting tokens
        // and text spanning several tokens rely on that.
        command = sb.substring( i,j );            
        // remove token and spaces before token
        sb.delete(0, j);
      }
    }
		return command;
	}  
}
