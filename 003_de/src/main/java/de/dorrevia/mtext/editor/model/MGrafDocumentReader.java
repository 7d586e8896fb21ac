/*
 * Interprets .GRF drawing commands one at a time. Shape commands become graphic objects collected
 * in a VectorImageData, and attribute commands change the current pen, fill, palette, font, text
 * window and symbol state that later shapes pick up. parse dispatches on the command ident and
 * catches number and format errors, so a bad command is skipped without aborting the picture; it
 * also records the command's text line. New objects go into the open group if there is one,
 * otherwise straight into the image data. popVectorImageData closes any open group, attaches the
 * collected variables and hands the finished image over, leaving a fresh one behind.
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
import de.dorrevia.mtext.editor.model.graf.Comb;
import de.dorrevia.mtext.editor.model.graf.Ellipse;
import de.dorrevia.mtext.editor.model.graf.ExtraChar;
import de.dorrevia.mtext.editor.model.graf.GrafObject;
import de.dorrevia.mtext.editor.model.graf.Group;
import de.dorrevia.mtext.editor.model.graf.PaintAttributes;
import de.dorrevia.mtext.editor.model.graf.PaintPalette;
import de.dorrevia.mtext.editor.model.graf.Poly;
import de.dorrevia.mtext.editor.model.graf.PolyLine;
import de.dorrevia.mtext.editor.model.graf.Polygon;
import de.dorrevia.mtext.editor.model.graf.RoundRectangle;
import de.dorrevia.mtext.editor.model.graf.Symbol;
import de.dorrevia.mtext.editor.model.graf.SymbolType;
import de.dorrevia.mtext.editor.model.graf.TextAttributes;
import de.dorrevia.mtext.editor.model.graf.TextObject;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Klasse zum Auswerten von mgrafs. <br>
 Legt zu den mgraf-Befehlen die entspr. Grafikobjekte an und sammelt diese in den VectorImageData.<br>
   Fehlerbehandlung:<br>
   Wenn Fehler auftritt, wird nur das Kommando ignoriert, nicht die ganze Clip-Art.<br> */
public class MGrafDocumentReader {
	public static final String DEFAULT_FONT_NAME = "Arial";
	private final FontManager mFontManager;
	/**
	 * Raw text of each processed command, rebuilt as ".GRF name params" in parse; storeGrfLines
	 * drains it into the current image data.
	 */
	private ArrayList mGrfLines = new ArrayList();
    /**
     * Object-border switch set by parseObjectBorder; its value is passed as the visibility
     * argument on every line and fill attribute change.
     */
    private Boolean s_APV = Boolean.TRUE;

    /**
     * Picture-frame flag. The constructors run init, which sets it to false, so this initializer
     * does not survive construction.
     */
    private boolean s_PFR = true;
    private PaintAttributes mPaintAttributes = new PaintAttributes(); // current paint attributes 

    private PaintPalette s_LinePalette = new PaintPalette();    
	private PaintPalette s_FillPalette = new PaintPalette(); 
	
	/**
	 * Poly that continuation point commands append to; stays set after a new poly starts, and
	 * addPolyPoint ignores points while it is null.
	 */
	private Poly s_Poly=null;
	
    private TextAttributes mGrfTextAttributes;
	
	// .GRF TSP Parameters
	private TextStartPosition s_GrfTextStartPosition = new TextStartPosition();

	// .GRF NFB Parameter
	private FontInformation s_GrfFontInformation = null;	

	/** Hier wird der Text-Absatz zwischengespeichert */
	private TextObject s_TextObject = null;
		
	/** Gibt an, dass bei der aktuellen TEXT-Zeile eine neue Textzeile ("Absatz") begonnen wird oder ob es nur ein Zeilenumbruch ist */
	private boolean s_SameGrPar = false;
	
	/** Gr??e des Symbols von .GRF SYM */
	private Point s_SymbolSize = new Point(500,250);			
	
	/** Aktuell offene Gruppe */
	private Group s_GrfGroup=null;
	
	private VectorImageData mVectorImageData = new VectorImageData();
	
	private Map mFontNameAliases = null;
	
	private String mLocalEncoding;
	
	/**
	 * Only assigned by the four-argument constructor; otherwise it stays null when handed to
	 * TextLineParser.
	 */
	private DocumentBuilderState mState;
	
	/** in this list, all variables are collected which are used in text lines. Then
	 * the complete list is added to the vector image data.
	 */
	private List<Variable> mUsedVariables = new ArrayList<Variable>();
	
	/**
	 * Shared parameter parser handed to the nested MGrafParser that reads comb commands.
	 */
	private CommandParameterParser mCommandParameterParser = new CommandParameterParser();

	/**
	 * Constructor.
	 * @param fontNameAliases Optionale Map mit Umsetzungswerten f?r Schriftartnamen
	 */
	public MGrafDocumentReader(final FontManager fontManager, final Map fontNameAliases, final String localEncoding) {
		mFontManager = fontManager;
		mFontNameAliases = fontNameAliases;
		mLocalEncoding = localEncoding;
		init();
	}
 
	/** Creates a new instance with no font manager and no font name aliases. */
	public MGrafDocumentReader() {
		this(null, null, "UTF-8");
	}
	
    /** Constructor.
     * @param fontManager Font-Manager to use
     * @param fontNameAliases User defined font name aliases
     * @param localEncoding Text encoding of local MTEXT lines. Example "Cp1252"
     */
    public MGrafDocumentReader(final FontManager fontManager, final Map<String,String> fontNameAliases, 
    		final String localEncoding, final AbstractDocumentBuilderState builderState) {
    	this(fontManager, fontNameAliases, localEncoding);
    	// The cast requires builderState to be a DocumentBuilderState; any other subclass throws
    	// ClassCastException here.
    	mState = (DocumentBuilderState) builderState;
    }	

     
	/**
	 * Resets all drawing state to the start-of-document defaults, including a 12 pt default font
	 * with line spacing 240. The recorded grf lines and the used-variable list are not touched
	 * here.
	 */
	public void init() {
		s_APV = Boolean.TRUE;
		mGrfTextAttributes = new TextAttributes(0,0,0,0,0,0);
		s_GrfGroup = null;
		s_TextObject = null;
		s_Poly=null;
		s_GrfTextStartPosition = new TextStartPosition();
		s_PFR = false;
		s_SymbolSize = new Point(500,250);
		s_SameGrPar = false;
		s_LinePalette = new PaintPalette();
	   	s_FillPalette = new PaintPalette();
	  	mPaintAttributes = new PaintAttributes();
	  	s_GrfFontInformation = new FontInformation(DEFAULT_FONT_NAME, DEFAULT_FONT_NAME, DEFAULT_FONT_NAME, 12.0, Color.BLACK,
	  			null, 0, 240, 0, null, null, true);
	  	mVectorImageData=new VectorImageData();
	}

    /** Liefert eine Kopie des aktuellen Objekts mit den Grafik-Attributen 
     * @return Objekt mit den Grafik-Attributen
     */
    MGrafDocumentReader copy() {
    	// The new instance runs init, so its font information is the default font, not this
    	// reader's current font; recorded lines and used variables start empty.
    	MGrafDocumentReader result = new MGrafDocumentReader(mFontManager, mFontNameAliases, mLocalEncoding);
    	// References are assigned, not cloned: both readers then share the same group, poly, text
    	// object, palettes and image data, so components added through either one land in the same
    	// objects.
    	result.mPaintAttributes = mPaintAttributes;
    	result.s_APV = s_APV;
    	result.s_PFR = s_PFR;
    	result.s_LinePalette = s_LinePalette;
    	result.s_FillPalette = s_FillPalette;
    	result.s_Poly = s_Poly; 
    	result.mGrfTextAttributes = mGrfTextAttributes;
    	result.s_GrfTextStartPosition = s_GrfTextStartPosition;
    	result.s_TextObject = s_TextObject;
    	result.s_SameGrPar = s_SameGrPar;
    	result.s_SymbolSize = s_SymbolSize;
    	result.s_GrfGroup = s_GrfGroup;
    	result.mVectorImageData = mVectorImageData;    	
    	return result;
    }

    private void modifyLineAttributes(final LineWidth newLineWidth, final PenStyle newPenStyle,
    		final Color newLineColor, final Boolean newVisible, final LineEnd newLineEnd, final LineJoin newLineJoin) {
    	// The attribute object is replaced by the result of getModified rather than changed in
    	// place, so objects that already hold the old attributes keep them.
    	mPaintAttributes = mPaintAttributes.getModified(newLineWidth, newPenStyle, newLineColor, newVisible, newLineEnd, newLineJoin);
    }
     
    private void modifyFillAttributes(final BrushStyle newBrushStyle, final Color newColor, final Boolean apv) {
    	mPaintAttributes = mPaintAttributes.getModified(newBrushStyle, newColor, apv);
    }
	
	private PaintAttributes getPaintAttributes() {
		return mPaintAttributes;
	}
	
	private TextAttributes getTextAttributes() {
		return mGrfTextAttributes;
	}
	
	private void modifyTextAttributes(final Integer x, final Integer y, final Integer w, 
			final Integer h, final Integer ang, final Integer characterSpacing) {
		mGrfTextAttributes = mGrfTextAttributes.getModified(x, y, w, h, ang, characterSpacing);
	}

	private void modifyGrfFontInformation(final String fontName, final String fontFamily, final String mtextName, 
			final Double pointSize, final Color color, final Color bgColor, 
			final Integer attributes, final Integer lineSpacing, final Integer density) {

		// The last two arguments to getModified are always null from this overload; the narrower
		// overloads below pass null for every field they do not set.
		s_GrfFontInformation = s_GrfFontInformation.getModified(fontName, fontFamily, mtextName, pointSize,
				color, bgColor, attributes, lineSpacing, density, null, null);
	}
	
	private void modifyGrfFontInformation(final Color color) {
		modifyGrfFontInformation(null, null, null, null, color, null, null, null, null);
	}
	
	private void modifyGrfFontInformation(final String fontName, final String fontFamily, final String mtextName) {
		modifyGrfFontInformation(fontName, fontFamily, mtextName, null, null, null, null, null, null);
	}

	private void modifyGrfFontInformation(final int newStyle) {
		modifyGrfFontInformation(null, null, null, null, null, null, new Integer(newStyle), null, null);
	}
	
	private TextObject getTextObject() {
		return s_TextObject;
	}
	
	private void setTextColor(final Color color) throws MTextFormatException {
		// Text colour can only be applied to existing font information. Without it, the command is
		// rejected with a CMYK or RGB specific message, which parse catches and logs.
		if (s_GrfFontInformation != null) {
			// Wenn FontInformation schon angelegt, nur die Farbe modifizieren
	    	modifyGrfFontInformation(color);
		} else	{	
			if ((color instanceof CMYKColor)) {
				throw new InvalidMTextCommandException(MTextCommand.GRF,
					".GRF CMYK TEXT ");
			} else {
				throw new InvalidMTextCommandException(MTextCommand.GRF,
					".GRF RGB TEXT ");
			}
		}
	}
	
	private void setTextObject(final TextAttributes attribs, final TextStartPosition tsp) {
		// Captures the current font information and resolved font at creation time; later font
		// commands affect only text objects created afterwards.
		s_TextObject=new TextObject(attribs, getCurrentGrfFontInformation(), getCurrentGrfFont(), tsp);
	}
	
	private boolean isSameGrPar() {
		return s_SameGrPar;
	}
	
	private void setSameGrPar(final boolean sameGrPar) {
		s_SameGrPar = sameGrPar;
	}

	private void setTextStartPosition(final char horiz, final char vert) {
		s_GrfTextStartPosition = new TextStartPosition(horiz, vert);
	}
	
	private TextStartPosition getTextStartPosition() {
		return s_GrfTextStartPosition;
	}
	
	private Point getSymbolSize() {
		return s_SymbolSize;
	}
	
	private void setSymbolSize(final int x, final int y) {
		s_SymbolSize = new Point(x,y);
	}
	
	private Group createGroup(final int px, final int py, final int sx, final int sy) {
		// Replaces the open-group reference; the group is not added to the image until finishGroup
		// runs.
		s_GrfGroup = new Group(px, py, sx, sy);
		return s_GrfGroup;
	}
	
	/** Beendet die Gruppe, loescht die s_GrfGroup, falls keine in Arbeit ist, wird null zurueckgeliefert.
	 * @return Group
	 */
	private Group finishGroup() {
		// Returns null without side effects when no group is open.
		if (s_GrfGroup != null) {
			s_GrfGroup.refreshBoundingBox();
			final Group group = s_GrfGroup;
			// The field must be cleared before adding, otherwise addVectorImageComponent would add
			// the group to itself instead of to the image data.
			s_GrfGroup=null;
			addVectorImageComponent(group);
			return group;
		}
		return null;
	}
	
	public VectorImageData popVectorImageData() {
		// An unterminated group is closed here so its contents are not lost from the returned
		// image.
		finishGroup();
		mVectorImageData.refreshBoundingBox();
		mVectorImageData.addUsedVariables(mUsedVariables);
		// Both the variable list and the image data are replaced, so the next picture starts empty
		// while the returned object keeps what was collected.
		mUsedVariables = new ArrayList<Variable>();
		final VectorImageData result=mVectorImageData;
		mVectorImageData = new VectorImageData();
		return result;
	}
	
	private Group getGroup() {
		return s_GrfGroup;
	}
	
	void addVectorImageComponent(final GrafObject obj) {
		// Routes every new object into the open group, if any; groups are not nested here, because
		// finishGroup clears the field before adding the group.
		if (s_GrfGroup != null) 
			s_GrfGroup.addComponent(obj);		
		else 
			mVectorImageData.addComponent(obj);
	}
	
	void addGrfLine(final String line) {
		mGrfLines.add(line);
	}

	public void storeGrfLines() {
		// popGrfLines empties the buffer, so calling this twice leaves an empty array on the image
		// data.
		mVectorImageData.setGrfLines(popGrfLines());
		mVectorImageData.setGrfLinesEncoding(mLocalEncoding);
		mVectorImageData.setFontNameAliases(mFontNameAliases);
	}
	
	String[] popGrfLines() {
		final String[] result = (String[]) mGrfLines.toArray(new String[mGrfLines.size()]);
		mGrfLines = new ArrayList();
		return result;
	}
	
	/** Liefert das Font zur aktuellen GRF-Fontinformation (null ohne Font-Manager) 
	 * @return FontData
	 */	
	private FontData getCurrentGrfFont() {
		// Yields null when no font manager was supplied, as with the no-argument constructor.
		return getFont(getCurrentGrfFontInformation());
	}
	
	private FontInformation getCurrentGrfFontInformation() {
		return s_GrfFontInformation;
	}
	
	/** Startet die Behandlung eines Poly,
	 * <br>
	 * legt ein Poly an, merkt es sich als aktuelles Poly
	 * und fuegt es den Bildkomponenten hinzu.
	 * @param inFill True wenn gefuelltes Polygon, sonst False
	 * @return Poly
	 */
	Poly startPoly(final int x1, final int y1,final boolean inFill, final PaintAttributes attributes) {
		// The poly is added to the image immediately, with just its first point; later points are
		// appended to the same object through s_Poly.
		if (inFill)
			s_Poly=new Polygon(x1,y1,attributes);
		else
			s_Poly=new PolyLine(x1,y1,attributes);
		
		addVectorImageComponent(s_Poly);
		return s_Poly;
	}
	
	void addPolyPoint(int x1, int y1, final boolean uneven) {
		// A point command before any start command is ignored.
		if (s_Poly == null) 
			return;
		if (uneven) {
			// Koordinaten relativ zum letzten Punkt
			x1 = x1 + s_Poly.getLastPoint().x();
			y1 = y1 + s_Poly.getLastPoint().y();
		}
		s_Poly.addPoint(x1, y1);
	}
	
	private Boolean getAPV() {
		return s_APV;
	}
	
	private void setAPV(final boolean b) {
		s_APV = new Boolean(b);
	}
		
	/** Liefert zur?ck ob Bild in Box gezeichnet wird oder nicht
	 * @return boolean
	 */
	public boolean getPictureFrame() {
		return s_PFR;
	}
	
	private void setPictureFrame(final boolean b) {
		s_PFR = b;
	}

    void resetPictureFrame() {
		s_PFR = false;
	}
	
	PaintPalette getLinePalette() {
		return s_LinePalette;
	}
	
	PaintPalette getFillPalette() {
		return s_FillPalette;
	}
	
    private FontData getFont(final FontInformation fontInfo) {
    	if (mFontManager != null) {
    		// Font lookup is delegated entirely to the manager with the full font information.
    		return mFontManager.getFont(fontInfo);
    	}
    	else {
    		return null;
    	}
    }
	   
    
    private RoundRectangle parseRoundRect(final String remainingParams)  {
 	    // Parameters arrive as chunks: the first holds y1,x1 (y comes first), the second y2,x2 and
 	    // the corner size, and a final keyword may follow. Missing values become 0.
 	    ArrayList list = new ArrayList();
	    int pos = 0;

		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);
	    int size = list.size();
			
		// Koordinaten einlesen
	    int y1 = (size > 0) ? Constants.mgrafStringToTwips((String) list.get(0)) : 0;
		int x1 = (size > 1) ? Constants.mgrafStringToTwips((String) list.get(1)) : 0;
		
		list = new ArrayList();
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);
		size = list.size();
		
		int y2 = (size > 0) ? Constants.mgrafStringToTwips((String) list.get(0)) : 0;
		int x2 = (size > 1) ? Constants.mgrafStringToTwips((String) list.get(1)) : 0;
		int lRound = (size > 2) ? Constants.mgrafStringToTwips((String) list.get(2)) : 0;

		StringBuilder s = new StringBuilder();
		pos = EditSet.extractNextParameter(remainingParams, pos, true, s);
		// With "RE" (compared case-insensitively) the second point is an extent from the first,
		// e.g. x1=100, x2=50 gives x2=150.
		if ("RE".equals(s.toString().toUpperCase())) {
			x2+=x1;
			y2+=y1;
		}
		
		// The corner value is halved before being passed on; e.g. 200 twips becomes 100.
		RoundRectangle lRect = new RoundRectangle(x1,y1,x2,y2,lRound/2, getPaintAttributes());
		addVectorImageComponent(lRect);
		return lRect;
	}	

	private void parseLineAttribute(final String remainingParams) {
  	    ArrayList list = new ArrayList();
	    int pos = 0;
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);

	    int size = list.size();
	    // Absent or non-numeric style, colour, end and join values become -1 and are then passed
	    // to getModified as null; only the width is converted to an absolute unit here.
	    LineWidth iLineWidth = (size > 0) ? Constants.mgrafStringToLineWidth((String) list.get(0),0).toAbsoluteUnit() : null;
	    int iStyle = (size > 1) ? Constants.safeStringToInt(list.get(1),-1) : -1;
	    int iColorIndex = (size > 2) ? Constants.safeStringToInt(list.get(2),-1) : -1;

	    list = new ArrayList();
	    pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);
	    size = list.size();
	    
	    int iLineEnd = (size > 0) ? Constants.safeStringToInt(list.get(0),-1) : -1;
	    int iLineJoin = (size > 1) ? Constants.safeStringToInt(list.get(1),-1) : -1;

	    PenStyle newPenStyle = (iStyle >= 0) ? PenStyle.getByValue(iStyle) : null;
	    // Only palette indices 0 to 15 select a line colour; anything else passes null.
	    Color newColor = (iColorIndex >= 0 && iColorIndex < 16) ? getLinePalette().getColor(iColorIndex) : null;
	    
	    LineEnd newLineEnd = (iLineEnd >= 0) ? LineEnd.getByValue(iLineEnd) : null;
	    LineJoin newLineJoin = (iLineJoin >= 0) ? LineJoin.getByValue(iLineJoin) : null;
	    
	    modifyLineAttributes(iLineWidth, newPenStyle, newColor, getAPV(), newLineEnd, newLineJoin);
	}

	private void parseLineWidthAttribute(final String remainingParams) {
  	    ArrayList list = new ArrayList();
	    int pos = 0;
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);

	    int size = list.size();
	    // Unlike parseLineAttribute, the width is passed on without toAbsoluteUnit conversion, and
	    // only the width changes.
	    LineWidth iLineWidth = (size > 0) ? Constants.mgrafStringToLineWidth((String) list.get(0),0) : null;
	    modifyLineAttributes(iLineWidth, null, null, getAPV(), null, null);
	}

	
	private void parseFillAttribute(final String remainingParams) {
  	    ArrayList list = new ArrayList();
	    int pos = 0;
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);

	    int size = list.size();
	    int iStyle = (size > 0) ? Constants.safeStringToInt(list.get(0),0) : 0;
	    // When the style is above 1 and no colour index is given, index 6 is used; otherwise the
	    // default is 0. E.g. "2" alone yields style 2 with colour index 6.
	    int defaultColor = (iStyle > 1) ? 6 : 0;
	    int iColorIndex = (size > 1) ? Constants.safeStringToInt(list.get(1),defaultColor) : defaultColor;
	    int iRotation = (size > 2) ? Constants.safeStringToInt(list.get(2),0) : 0;

	    // Only a negative index yields null here; there is no upper bound check as in the line
	    // attribute case.
	    Color newColor = (iColorIndex >= 0) ? getFillPalette().getColor(iColorIndex) : null;
	    BrushStyle newBrushStyle = BrushStyle.getByMTextValues(iStyle, iRotation);
	    modifyFillAttributes(newBrushStyle, newColor, getAPV());
 	}
	
	private Ellipse parseEllipse(final String remainingParams) {
  	    ArrayList list = new ArrayList();
	    int pos = 0;
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);

	    int size = list.size();	
		// First chunk is the centre (y then x), second the radii (y then x), third the start and
		// end angles, which default to 0.
		int y1 = (size > 0) ? Constants.mgrafStringToTwips((String) list.get(0)) : 0;
		int x1 = (size > 1) ? Constants.mgrafStringToTwips((String) list.get(1)) : 0;

		list = new ArrayList();
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);
	    size = list.size();

		int y2 = (size > 0) ? Constants.mgrafStringToTwips((String) list.get(0)) : 0;
		// With only one radius given, the ellipse becomes a circle.
		int x2 = (size > 1) ? Constants.mgrafStringToTwips((String) list.get(1)) : y2;	// falls x2 nicht angegeben wurde, wird y2 genommen
	
		list = new ArrayList();
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);
		size = list.size();
		int iStartAngle = (size > 0) ? Constants.safeStringToInt(list.get(0),0) : 0;
		int iEndAngle = (size > 1) ? Constants.safeStringToInt(list.get(1),0) : 0;
		
		// The centre and radii become a bounding box; e.g. centre y=500, x=1000 and radius 200
		// gives x 800..1200 and y 300..700.
		Ellipse lEllipse = new Ellipse(x1-x2, y1-y2, x2+x1, y2+y1, iStartAngle, iEndAngle, getPaintAttributes());
		addVectorImageComponent(lEllipse);		
		return lEllipse;
  	}	

	private class MGrafCommandHandlerImpl extends MGrafCommandHandlerAdapter {
		/**
		 * Holds the comb from the most recent handleComb callback; it stays null if the nested
		 * parse produces none.
		 */
		private Comb mComb;

		@Override
		public void handleComb(final HashMap<String, Object> properties, final String id) {
			mComb = new Comb(properties, mFontManager);
		}
		
		public Comb getComb() {
			return mComb;
		}
		
	}
		
	private Comb parseComb(final String remainingParams) {
		final MGrafCommandHandlerImpl handler = new MGrafCommandHandlerImpl();
		// Comb parameters are parsed by a nested MGrafParser that reports back through the handler
		// above, using this reader's encoding and font aliases.
		final MGrafParser grafParser = new MGrafParser(handler, mLocalEncoding, mFontNameAliases, true, true);
		grafParser.parse(MGrafCommand.COMB, remainingParams, mCommandParameterParser);
  	    final Comb comb = handler.getComb();
		// Nothing is added when the nested parse delivered no comb, and null is then returned.
		if (comb != null) {
			addVectorImageComponent(comb);
		}
  	    return comb;
	}
		
	private Poly parsePoly(final String remainingParams, final boolean start, final boolean filled ) {
  	    ArrayList list = new ArrayList();
	    int pos = 0;
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);

	    int size = list.size();
		// Coordinates come y first, then x, defaulting to 0.
		int y1 = (size > 0) ? Constants.mgrafStringToTwips((String) list.get(0)) : 0;
	    int x1 = (size > 1) ? Constants.mgrafStringToTwips((String) list.get(1)) : 0;
	    
		// Start commands create a new poly (filled or open); continuation commands add a point to
		// the current poly and return it, or null if none exists.
		if (start)
			return startPoly(x1, y1, filled, getPaintAttributes());
		else	{
			StringBuilder s = new StringBuilder();
			boolean lRelative=false;

			pos = EditSet.extractNextParameter(remainingParams, pos, true, s);
			// Here the relative keyword must be uppercase "RE"; the round rectangle check
			// upper-cases its input first.
			if ("RE".equals(s.toString()))
				lRelative=true;
			addPolyPoint(x1, y1, lRelative);
		}
		return s_Poly;
  	}	
		
  	private void parseCharWindow(final String remainingParams) {
	    ArrayList list = new ArrayList();
	    int pos = 0;
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);

	    int size = list.size();
		// Sets the text position (y then x) and angle from the first chunk, and height and
		// character spacing from the second.
		int y1 = (size > 0) ? Constants.mgrafStringToTwips((String) list.get(0)) : 0;
	    int x1 = (size > 1) ? Constants.mgrafStringToTwips((String) list.get(1)) : 0;
	    int angle = (size > 2) ? Constants.safeStringToInt(list.get(2),0) : 0;

	    list = new ArrayList();
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);
		size = list.size();
			
		int height = (size > 0) ? Constants.mgrafStringToTwips((String) list.get(0)) : 0;
	    int characterSpacing = (size > 1) ? Constants.mgrafStringToTwips((String) list.get(1)) : 0;

	    // A height of 0 is passed as null, and the width is set to 0.
	    Integer iHeight = (height == 0) ? null : new Integer(height);
	    modifyTextAttributes(new Integer(x1), new Integer(y1), new Integer(0), iHeight, new Integer(angle),
	    		new Integer(characterSpacing));
	    // Ends the current paragraph, so the next TEXT line starts a new text object at the new
	    // position.
	    setSameGrPar(false);
	}	
	
 	private TextObject parseText(final String originalLine) {
 		final TextObject.TextLine line = new TextObject.TextLine();
 		// A style change inside the line forces a new text object, because the running object was
 		// built with the old font information.
 		if (parseTextLine(line, originalLine)) { 
 			setSameGrPar(false);
 		}
		final TextAttributes attrs = getTextAttributes();

		// A new text object takes a snapshot of the current text attributes, font and start
		// position.
		if (!isSameGrPar()) {
			// neues Textobjekt starten
			setTextObject(attrs, getTextStartPosition());
		}

		final TextObject textObject = getTextObject();
		// Lines added while the same-paragraph flag is set join the previous object, so
		// consecutive TEXT commands form one multi-line object.
		textObject.addTextLine(line);

		// Position fuer die naechste Zeile um die Zeilenhoehe verschieben
		int y = attrs.getPosition().y();
		// The next line moves down by the object's line height, e.g. y=1000 with line height 240
		// puts the next line at y=1240; width is reset to 0.
		final int h = textObject.getLineHeight();
		modifyTextAttributes(null, new Integer(y+h), new Integer(0), null, null, null);
			
		// Objects that continue a paragraph are already in the image, so they are added only when
		// first created.
		if (!isSameGrPar()) {
			// nur bei neuem Objekt anfuegen
			addVectorImageComponent(textObject);
		}
		// Stays set until a window, font, start-position or style change clears it.
		setSameGrPar(true);
		return textObject;
 	}

 	/** Parsed next text line of .GRF TEXT
 	 * @param line Next text line
 	 * @param originalLine Original line to parse
 	 * @return true, if the font style has changed
 	 */
 	private boolean parseTextLine(final TextObject.TextLine line, final String originalLine) {
 		// The parser records used variables into the shared list and has access to the current
 		// image data; its return value is the style in effect after the line.
 		final TextLineParser parser = new TextLineParser(mState, mUsedVariables, mVectorImageData);
 		final int oldStyle = getCurrentGrfFontInformation().getStyle();
		int newStyle = parser.parse(line, originalLine);
		// The style is compared with the current font information before any change; e.g. old
		// style 0 and new style 1 updates the font and returns true.
		if (oldStyle != newStyle) {
			// Style wurde in der Zeile geaendert
			modifyGrfFontInformation(newStyle);
			return true;
		}
		return false;
 	}
 
 /**
  * Each digit is weighted by increasing powers of 16 from the right, case-insensitively; e.g. "1f"
  * gives 15*1 + 1*16 = 31.
  */
 public static int hex2int(final String strHexNumber)
 {
  String strHex = "0123456789ABCDEF";
  int val = 0;
  int n = 1;
  String str = strHexNumber.toUpperCase();
  for (int i=str.length()-1 ; i>=0 ; i--)
  {
   val += n* strHex.indexOf(str.charAt(i));   
   n *= 16;
  }
  return val;
 }
 
	private void parseTextStartPosition(final String remainingParams) {
		final ArrayList list = new ArrayList();
	    int pos = 0;
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);

	    final int size = list.size();
		// The first item is the vertical position and the second the horizontal one; each uses
		// only its first character and defaults to 'L'.
		final char yp = (size > 0) ? ((String)list.get(0)).charAt(0) : 'L';		
		final char xp = (size > 1) ? ((String)list.get(1)).charAt(0) : 'L';		
		setTextStartPosition(xp, yp);
		// A changed start position applies only to text objects created later, so the paragraph is
		// ended.
		setSameGrPar(false);
	}
	
	/** Parst und setzt die Defaultdaten, wie es beim Beginn des .GRF mgraf-Dokuments
	 * relevant sind
	 * @param params Parameter-Zeile nach dem "TSP"
	 */
	public void setDefaultTSP(final String params) {
		parseTextStartPosition(params);
	}
	
	/** Parst und setzt die Defaultdaten, wie es beim Beginn des .GRF mgraf-Dokuments
	 * relevant sind
	 * @param params Parameter-Zeile nach dem "NFB"
	 */
	public void setDefaultFont(final String params) {
		parseFont(params);
	}

	private void parseFont(final String remainingParams) {
		final StringBuilder sb = new StringBuilder();
		int pos = 0;
		
		final String s = parseFontName(remainingParams, sb, pos);
		
		String fontName = null;
		// Aliases are looked up by the parsed name; without a map or a matching entry, the name
		// itself is used.
		if (mFontNameAliases != null) {
			fontName = (String) mFontNameAliases.get(s);
		}
		if (fontName == null) {
			fontName = s;
		}
		// The resolved name serves as both font name and family, while the name as written in the
		// command is kept as the third value.
		modifyGrfFontInformation(fontName, fontName, s);
		// Ends the paragraph so the next TEXT line uses the new font in a new object.
		setSameGrPar(false);
	}
	
	/**
	 * Parst den Namenteil des Font-Befehlsparameters
	 * @param remainingParams Parameter als String
	 * @param sb StringBuilder mit Text
	 * @param pos Position
	 * @return Parsed Font name
	 */
	public static String parseFontName(final String remainingParams, final StringBuilder sb, final int pos) {
		EditSet.extractNextParameter(remainingParams, pos, true, sb, true);		
		String s = sb.toString();
		// The raw parameter is trimmed, and the numeric codes 0, 50 and 60 are replaced by fixed
		// font names; any other text is returned unchanged.
		s = s.trim();
		// Fonts nach Code unterscheiden
		if (("0").equals(s)) {
			s = "Courier New";
		} else if (("50").equals(s)) {
			s = "Times New Roman"; 
		} else if (("60").equals(s)) {
			s = "Arial"; 
		}
		return s;
	}	
	
	private void parseTextWindow(final String remainingParams) {
		ArrayList list = new ArrayList();
	    int pos = 0;
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);

	    int size = list.size();
	    // Uses the safe conversions, so unparsable values become 0 instead of throwing; a height
	    // of 0 is kept as 0 here, unlike in the char window.
	    int y1 = (size > 0) ? Constants.safeMgrafStringToTwips(list.get(0),0) : 0;
		int x1 = (size > 1) ? Constants.safeMgrafStringToTwips(list.get(1),0) : 0;
		int angle = (size > 2) ? Constants.safeStringToInt(list.get(2),0) : 0;

	    list = new ArrayList();
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);
		size = list.size();
		
		int height = (size > 0) ? Constants.safeMgrafStringToTwips(list.get(0),0) : 0;
		int width = (size > 1) ? Constants.safeMgrafStringToTwips(list.get(1),0) : 0;

	    // Sets width and height for the text area and resets character spacing to 0.
	    modifyTextAttributes(new Integer(x1), new Integer(y1), new Integer(width),
	    		new Integer(height), new Integer(angle),new Integer(0));
	    setSameGrPar(false);
	}		

	private Group parseGroupStart(final String remainingParams) {
	    ArrayList list = new ArrayList();
	    int pos = 0;
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);

	    int size = list.size();
		// Group offset comes y first, then x, defaulting to 0.
		int iGroupStartY = (size > 0) ? Constants.safeMgrafStringToTwips(list.get(0),0) : 0;
		int iGroupStartX = (size > 1) ? Constants.safeMgrafStringToTwips(list.get(1),0) : 0;

		list =new ArrayList();
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);
		size = list.size();

		// Sizes default to 100, and zero or negative sizes are also forced to 100.
		int iGroupSizeY = (size > 0) ? Constants.safeStringToInt(list.get(0),100) : 100;
		int iGroupSizeX = (size > 1) ? Constants.safeStringToInt(list.get(1),100) : 100;
		if (iGroupSizeX <= 0)
			iGroupSizeX = 100;
		if (iGroupSizeY <= 0)
			iGroupSizeY = 100;

		return createGroup(iGroupStartX, iGroupStartY, iGroupSizeX, iGroupSizeY);
	}
	
	private Group parseGroupEnd(final String remainingParams) {
    	// An end command without an open group returns null and changes nothing.
    	if (getGroup() == null)
    		return null;
	    return finishGroup();
	}

	/** Parst CMYK-Farbdefinition
	 * @param remainingParams String mit den Restparametern
	 * @throws MTextFormatException Wenn Parameter falsch
	 */
	private void parseCMYKColorDefinition(final String remainingParams) throws MTextFormatException {
	   	ArrayList list =new ArrayList();
	    int pos = 0;
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);
	    int size = list.size();
	    // The first chunk names the target: "TEXT" (any case) for the text colour, otherwise a
	    // palette number.
	    String cmd = (size > 0) ? (String) list.get(0) : "0";
	    
		list =new ArrayList();
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);
		size = list.size();
		// Components not given keep the value 1; values beyond the fourth are read but ignored.
		float[] cmyk = {1, 1, 1, 1};
		for (int i = 0; i < list.size(); i++) {
			final String s = list.get(i).toString().trim();
			float arg;
			// A trailing percent sign scales the integer by 1/100, e.g. "50%" gives 0.5; a
			// non-numeric percent value falls back to 100, i.e. 1.0.
			if (s.endsWith("%")) {
				final String numberStr = s.substring(0, s.length() - 1);
				final int value = Constants.safeStringToInt(numberStr, 100);
				arg = value / 100f;
			} else {
				arg = Constants.safeStringToFloat(s, 1.0f);
			}
			if (i < cmyk.length) {
				cmyk[i] = arg;
			}
		}

	    // Text colour goes through setTextColor, which can throw a format exception that parse
	    // catches.
	    if ("TEXT".equals(cmd.toUpperCase())) {	
			setTextColor(new CMYKColor(cmyk));
		} else {
			// Palettennummer 0..15
			int nr = Constants.safeStringToInt(cmd, -1);
			// A palette number outside 0 to 15, or a non-numeric target, leaves everything
			// unchanged.
			if (nr < 0 || nr > 15) {
				return;										
			}

			// The same colour is written to both the fill and the line palette, so later line and
			// fill commands with this index share it.
			getFillPalette().setColor(nr, new CMYKColor(cmyk));
			getLinePalette().setColor(nr, new CMYKColor(cmyk));
		}			
	}

	/** Parst Farbdefinition
	 * @param remainingParams String mit den Restparametern
	 * @throws MTextFormatException Wenn Parameter falsch
	 */
	private void parseColorDefinition(final String remainingParams) throws MTextFormatException {
	   	ArrayList list =new ArrayList();
	    int pos = 0;
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);

	    int size = list.size();
	    // The target is "TEXT" or a palette number, as in the CMYK variant.
	    String cmd = (size > 0) ? (String) list.get(0) : "0";
	    
		list =new ArrayList();
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);
		size = list.size();

		// Missing or non-numeric components become 0.
		int r = (size > 0) ? Constants.safeStringToInt(list.get(0),0) : 0;
		int g = (size > 1) ? Constants.safeStringToInt(list.get(1),0) : 0;
		int b = (size > 2) ? Constants.safeStringToInt(list.get(2),0) : 0;
		
	    // Text colour changes only the font information; palette entries are untouched.
	    if ("TEXT".equals(cmd.toUpperCase())) {	
	    	setTextColor(new Color(r,g,b));
		} else {
			// Palettennummer 0..15
			int nr = Constants.safeStringToInt(cmd, -1);
			if (nr < 0 || nr > 15) {
				return;										
			}

			getFillPalette().setColor(nr,new Color(r,g,b));
			getLinePalette().setColor(nr,new Color(r,g,b));
		}	
	}
	
	private Symbol parseSymbol(final String remainingParams) {
	    ArrayList list = new ArrayList();
	    int pos = 0;
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);

	    int size = list.size();
		// Without a first chunk, the symbol type is SYMTYP_NONE.
		final SymbolType symType = (size > 0) ? SymbolType.getByName((String) list.get(0)) : SymbolType.SYMTYP_NONE;

		list=new ArrayList();
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);
		size = list.size();
    	
		int yc = (size > 0) ? Constants.mgrafStringToTwips((String) list.get(0)) : 0;
    	int xc = (size > 1) ? Constants.mgrafStringToTwips((String) list.get(1)) : 0;

		
	    list=new ArrayList();
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);
		size = list.size();

		// Half sizes default to the last symbol size, which starts at x=500, y=250.
		int yhalf = (size > 0) ? Constants.mgrafStringToTwips((String) list.get(0)) : getSymbolSize().getY();
		int xhalf = (size > 1) ? Constants.mgrafStringToTwips((String) list.get(1)) : getSymbolSize().getX();

    	// A zero x half size reuses the y half size, making the symbol square.
    	if (xhalf == 0)  
    		// bei x-Groesse 0 die y-Groesse verwenden
    		xhalf = yhalf;
    	
    	// The size is remembered, so later symbol commands without a size reuse it.
    	setSymbolSize(xhalf, yhalf);
    	
    	// Centre plus and minus the half sizes gives the box; e.g. centre x=1000, y=2000 with
    	// defaults gives x 500..1500 and y 1750..2250.
    	final Symbol symbol = new Symbol(xc - xhalf, yc - yhalf, xc + xhalf, yc + yhalf, symType, getPaintAttributes());
    	addVectorImageComponent(symbol); 
    	return symbol;
   	}

	/** Parameter fuer Objekt-Randlinie an oder abschalten
	 * @param remainingParams String mit den Restparametern
	 */  
  	private void parseObjectBorder(final String remainingParams) {
		final ArrayList list = new ArrayList();
	    int pos = 0;
		pos = EditSet.extractNextParameterChunk(remainingParams, pos, list);
	    final int size = list.size();

	    final String sw = (size > 0) ? (String) list.get(0) : null;
		// Only "OFF" in any case switches the border off; any other value, or none, switches it
		// on.
		if ("OFF".equalsIgnoreCase(sw)) {
			setAPV(false);
		} else {
			setAPV(true);
		}
		// Only the visibility attribute is changed, and the new flag also applies to later fill
		// changes.
		modifyLineAttributes(null , null, null, getAPV(), null, null);
		}


  	/** Bildrand einschalten
	 * @param remainingParams String mit den Restparametern
	 */  
  	private void parseImageBorder(final String remainingParams) {
  		// Parameters are ignored; parse does not record this command among the grf lines.
  		setPictureFrame(true);
			}

  	private ExtraChar parseSymbolChar(final String remainingParams) {
  		// The whole parameter string is taken as the character code, with -1 for non-numeric
  		// input.
  		final int iCharNr = Constants.safeStringToInt(remainingParams, -1);
		final TextAttributes attrs = getTextAttributes();

  		// Character mit aktuellen Positionsdaten etc. anlegen
  		final ExtraChar lChar = new ExtraChar(attrs,
  				getCurrentGrfFontInformation(), getCurrentGrfFont(), getTextStartPosition(), (char) iCharNr);
  		// Click Position erh?hen fuer naechsten Char:
		final int x = attrs.getPosition().x();
  		// The next character's x position is advanced by the value of getLineHeight; width is
  		// reset to 0.
  		final int w = lChar.getLineHeight();  		
  		modifyTextAttributes(null, new Integer(x + w), new Integer(0), null, null, null);
  		// Each symbol character becomes its own component.
  		addVectorImageComponent(lChar);
		return lChar;
	  }
	
	/** Parst den Mgraf-Befehl
	 * @param command Mgraf-Command
	 * @param remainingParams Parameter als String
	 * @param originalLine Originalzeile fuer TEXT
	 * @param parameterParser parser for the command parameters
	 * @return das zugehoerige geparste GrafObjekt oder null, 
	 * falls Befehl nicht erkannt wurde 
	 * (nicht erkannte Befehle werden ignoriert)
	 */
	public GrafObject parse(final MGrafCommand command, final String remainingParams, 
			final String originalLine, final CommandParameterParser parameterParser) {
		// Cleared only for the image-border command, whose line is then not recorded.
		boolean addCommand = true;
		try  {
			// The command ident picks the handler; shape commands return their object, while
			// attribute commands break and fall through to the final null.
			switch (command.getIdent()) {
				case 2:
					return parseRoundRect(remainingParams);
				case 22:
					return parseComb(remainingParams);
				case 0:
					parseLineAttribute(remainingParams);
					break;
				case 21:
					parseLineWidthAttribute(remainingParams);
					break;
				case 1:
					parseFillAttribute(remainingParams);
					break;
				case 3:
					return parseEllipse(remainingParams);
				case 4:
					return parsePoly(remainingParams, true, false);
				case 5:
					return parsePoly(remainingParams, false, false);
				case 6:
					return parsePoly(remainingParams, true, true );
				case 7:
					parseCharWindow(remainingParams);
					break;
				case 8:
					return parseText(originalLine);
				case 9:
					parseFont(remainingParams);
					break;
				case 10:
					parseTextWindow(remainingParams);
					break;
				case 16:
					parseTextStartPosition(remainingParams);
					break;
				case 15:
					parseColorDefinition(remainingParams);
					break;
				case 23:
					parseCMYKColorDefinition(remainingParams);
					break;
				case 17:
					return parseSymbol(remainingParams);
				case 20:
					return parseSymbolChar(remainingParams);
				case 13:
					return parseGroupStart(remainingParams);
				case 14:
					return parseGroupEnd(remainingParams);
				case 18:
					parseObjectBorder(remainingParams);
					break;
				case 19:
					parseImageBorder(remainingParams);
					// Excluded from the recorded lines, so the picture frame is not stored with
					// them.
					addCommand = false;
					break;
				// Unknown idents return null but still pass through finally, so their line is
				// recorded too.
				default:
					return null;
			}
		} catch (NumberFormatException e) {
			Debug.message("MGRAF: Invalid command " + command.getName(), 3);
		} catch (MTextFormatException e) {
			Debug.message("MGRAF: Invalid command " + command.getName(), 3);
		} finally {
			// The finally block runs on every return path above, including successful returns and
			// exceptions that are not caught here.
			if (addCommand) {
				addGrfLine(".GRF " + command.getName() + " " + remainingParams);
			}
		}
		// Reached after attribute commands and caught errors.
		return null;
	}
	
    /** Liefert die Daten des aktuell geparsten Bildes (durch <code>popVectorImageData</code> zur?ckgesetzt)
     * @return VectorImageData
     */
    public VectorImageData getVectorImageData() {
    	// Returns the live object that further commands keep adding to, not a snapshot.
    	return mVectorImageData;
    }
}
