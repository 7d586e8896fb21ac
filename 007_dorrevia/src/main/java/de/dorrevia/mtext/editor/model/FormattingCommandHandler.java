/*
 * Declares one method per formatting command or command variant, each taking that command's
 * arguments as typed values such as coordinates, colour arrays, tab stops or property maps.
 * HANDLED_COMMANDS lists the command types the interface covers. Most methods throw
 * MTextFormatException; handleSection, handleLayout, handleFormField, handleForm, handleNoteStart
 * and handleNoteEnd declare no checked exception.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.format.FormFieldProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface FormattingCommandHandler
{
	/**
	 * Holds 35 MTextCommand values: the three-letter commands plus SECTION, PAR, IMAGE, LAYOUT,
	 * FORMFIELD and NOTE.
	 */
	public static final MTextCommand[] HANDLED_COMMANDS = { MTextCommand.ABS, MTextCommand.BOT, MTextCommand.BOX, MTextCommand.CEN,
			MTextCommand.CLM, MTextCommand.COL, MTextCommand.COM, MTextCommand.COP, MTextCommand.DBL, MTextCommand.DUP, MTextCommand.EST,
			MTextCommand.FON, MTextCommand.GRF, MTextCommand.HYP, MTextCommand.LIN, MTextCommand.MOV, MTextCommand.OCL,
			MTextCommand.PAG, MTextCommand.PSZ, MTextCommand.SIZ, MTextCommand.SPC, MTextCommand.STF, MTextCommand.STR, MTextCommand.TAB,
			MTextCommand.SYN, MTextCommand.POS, MTextCommand.STK, MTextCommand.PUT, MTextCommand.TOP, MTextCommand.SECTION,
			MTextCommand.PAR, MTextCommand.IMAGE, MTextCommand.LAYOUT, MTextCommand.FORMFIELD, MTextCommand.NOTE };
	
	/**
	 * ABS arrives through three methods: a coordinate pair here, an on/off switch in
	 * handleAbsOnOff, and a start flag with a line number in handleAbsRange.
	 */
	void handleAbs( int x, int y ) throws MTextFormatException;
	
	void handleAbsOnOff( boolean absolute) throws MTextFormatException;

	void handleAbsRange( boolean absoluteStart, int startLine) throws MTextFormatException;

	void handleBotInline( boolean inline ) throws MTextFormatException;
	
	void handleBotModel( String model ) throws MTextFormatException;
	
	void handleBotExit( String exit ) throws MTextFormatException;

	void handleBoxAuto( boolean onOff ) throws MTextFormatException;

	void handleBoxBot() throws MTextFormatException;

	void handleBoxEnd() throws MTextFormatException;

	/**
	 * Thickness and fill are each passed as a single char.
	 */
	void handleBoxChr( char thickness, char fill ) throws MTextFormatException;

	void handleBoxLine( String points ) throws MTextFormatException;

	void handleBoxTop() throws MTextFormatException;

	void handleCen( int columns ) throws MTextFormatException;

	void handleCenEnd() throws MTextFormatException;

	void handleClm( int[] widths) throws MTextFormatException;

	/**
	 * handleCol takes a start/end flag together with a colour array, while handleCol2 gets a
	 * single int colour value.
	 */
	void handleCol( boolean startOrEnd, int[] colorValue ) throws MTextFormatException;

	void handleCol2( int colorValue ) throws  MTextFormatException;
	
	void handleCom( boolean isOn ) throws MTextFormatException;
	
	void handleCop( int copies ) throws MTextFormatException;

	void handleDbl( int columns ) throws MTextFormatException;

	void handleDup( String text ) throws MTextFormatException;

	void handleEst( int columns ) throws MTextFormatException;

	/**
	 * Font id, size as a double, option, x and y factors and shift all arrive together in one
	 * call.
	 */
	void handleFon( String fontId, double fontSize, FontCommandOption fontOption, int xFactor, int yFactor, int shift )
		throws MTextFormatException;

	/**
	 * Unlike the other methods, this one also gets the CommandParameterParser as remainingParser,
	 * which leaves the remaining parameters for the implementation to read; handleGrfFile and
	 * handleGrfMgraf instead take an ImagePropertyMap.
	 */
	void handleGrf( MGrafCommand command, String fileName, String fileType, CommandParameterParser remainingParser )
		throws MTextFormatException;

	void handleGrfFile( String fileName, ImagePropertyMap properties, String string1 ) throws MTextFormatException;
	
	void handleGrfMgraf( ImagePropertyMap properties ) throws MTextFormatException;
	
	void handleHyp( String text ) throws MTextFormatException;

	void handleLin( int value ) throws MTextFormatException;

	/**
	 * x and y each come with their own absolute flag, plus a control point string; handleMovEnd
	 * takes no arguments.
	 */
	void handleMov( boolean absoluteX, int x, boolean absoluteY, int y, String controlPoint ) throws MTextFormatException;

    void handleMovEnd() throws MTextFormatException;

	void handleOcl( String string ) throws MTextFormatException;

	void handleOclBar( String string ) throws MTextFormatException;
	
	void handleOclDbl( int dblValue ) throws MTextFormatException;
	
	/**
	 * Each page control setting has its own method taking one value, with duplex mode and page
	 * side passed as DuplexMode and PageSide.
	 */
	void handleOclPageControlTextOffsetX( int offsetX) throws MTextFormatException;
	
	void handleOclPageControlTextOffsetY( int offsetY) throws MTextFormatException;
	
	void handleOclPageControlPagePosX( int offsetX) throws MTextFormatException;
	
	void handleOclPageControlPagePosY( int offsetY) throws MTextFormatException;
	
	void handleOclPageControlPageSize( String pageSize) throws MTextFormatException;
	
	void handleOclPageControlDuplexMode( DuplexMode duplexMode) throws MTextFormatException;
	
	void handleOclPageControlOutputTray( String outputTray) throws MTextFormatException;
	
	void handleOclPageControlPageCopy( int count) throws MTextFormatException;
		
	void handleOclPageControlCollate( boolean collate) throws MTextFormatException;
	
	void handleOclPageControlPaperSource( String paperSource) throws MTextFormatException;
	
	void handleOclPageControlPageSide( PageSide pageSide) throws MTextFormatException;
	
	void handleOclLandscape( boolean landscape) throws MTextFormatException;
	
	/**
	 * handleOclOvl and handleOclIps share one signature: a column name, an int offset or position,
	 * and a column width.
	 */
	void handleOclOvl( String colName, int intColumnOffsetOrPos, int colWidth) throws MTextFormatException;

	void handleOclIps( String colName, int intColumnOffsetOrPos, int colWidth) throws MTextFormatException;

	void handleOclImm( String stringColMode ) throws MTextFormatException;

	/**
	 * PAG passes a number or value with a BreakType; handlePagForce takes no arguments.
	 */
	void handlePag( int pageNumberOrValue, BreakType newPageOrForce ) throws MTextFormatException;
	
	void handlePagForce() throws MTextFormatException;

	void handlePos( int position ) throws MTextFormatException;

	void handlePsz( int columns ) throws MTextFormatException;

	void handleSiz( int fontSize ) throws MTextFormatException;

	void handleSpc( int value ) throws MTextFormatException;

	void handleStf( int[] colorValue ) throws MTextFormatException;

	void handleStr( int[] colorValue ) throws MTextFormatException;

	void handleSyn( ) throws MTextFormatException;

	/**
	 * TAB is overloaded: one form takes no arguments, the other an array of TabStop values.
	 */
	void handleTab() throws MTextFormatException;

	void handleTab( TabStop[] stops) throws MTextFormatException;
	
	void handleTabTyp( int value ) throws MTextFormatException;

    /**
     * STK uses three methods: one taking an int value, and handleStkClr and handleStkEnd taking
     * none.
     */
    void handleStk( int value) throws MTextFormatException;

    void handleStkClr() throws MTextFormatException;

    void handleStkEnd() throws MTextFormatException;
	
	void handlePut( int index, boolean isPut ) throws MTextFormatException;
	
	void handleTopInline( boolean inline ) throws MTextFormatException;
	
	void handleTopModel( String model ) throws MTextFormatException;
	
	void handleTopExit( String exit ) throws MTextFormatException;

	/**
	 * handlePar takes tab stops as a List and style properties as a Map keyed by String;
	 * handleStyle adds a style name and a basedOn name and requires a HashMap.
	 */
	void handlePar( String parName, ParagraphAlign alignment, List<TabStop> tabStops, Map<String, Object> styleProperties )
		throws MTextFormatException;

	void handleStyle( String styleName, String basedOn, ParagraphAlign alignment, List<TabStop> tabStops,
		HashMap<String, Object> styleProperties ) throws MTextFormatException;
	
	/**
	 * Section and layout settings arrive as PropertyValues; handleLayout also gets the field
	 * command and the unexpectedFieldValue string.
	 */
	void handleSection( PropertyValues properties );

	void handleImage( String imageName, ImagePropertyMap properties, String imageData )
		throws MTextFormatException;
	
	void handleLayout( String unexpectedFieldValue, String fieldCommand, PropertyValues fieldValues );

	/**
	 * Properties arrive as a map keyed by FormFieldProperty, the same type whose constants
	 * FormFieldGroupSerializer writes as property names.
	 */
	void handleFormField( FormFieldControlType fieldType, Map<FormFieldProperty, Object> propertyValues );

	void handleForm( Map<FormFieldProperty, Object> propertyMap );
	
	/**
	 * Notes use two callbacks: handleNoteStart with type, text and name, and handleNoteEnd with no
	 * arguments.
	 */
	void handleNoteStart( NoteType noteType, String noteText, String name );

	void handleNoteEnd();

	
}
