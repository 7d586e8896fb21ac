/*
 * Serializes an in-memory Document into MText command text, line by line, through a single Writer
 * that is held only while saveDocument runs. Header commands come first, then style, layout and
 * note definitions, and then a recursive walk over sections, tables, rows, cells, paragraphs and
 * images, each turned into dot commands and wrapped text lines. Mutable fields carry state across
 * that walk: font slots 0 to 9 plus slot 10 for the paragraph default font, a reverse map from
 * font to slot, the current font and colours, and flags for being inside a model, include, foreach
 * or OCL COF block. While any of those flags is set, mayWriteDefs is false and definition and
 * structure commands are not written. writeParagraph calls defineFonts first, so the needed .FON
 * lines come before the paragraph text that refers to them by number.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.prop.Property;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.editor.model.prop.PropertyValuesWriter;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Converts a document instance to a valid MText-document string
 * @see de.dorrevia.mtext.editor.model.Document
 */
public class MTextDocumentWriter6 implements MTextRawDocumentWriter, ParagraphColorStyles.ParagraphStyleWriter
{
   /** 
    * constant for default paragraph font index. 
    * The defaultParagraph font is stored at this index for quick reaccess.
    */
   static final int DEFAULT_PARAGRAPH_FONT_INDEX = 10;
   /** number of font definitions, '0'..'9' and default */
   public static final int FONT_DEF_COUNT = 11;
   
    /** internal abbreviation for empty string */
   private static final String EMPTY_STRING = "";
   /** blank constant */
   private static final String BLANK = " ";
   
   /** string containing the protected blank character */
   private static final String PROTECTED_BLANK_STRING = new StringBuilder().append('^').toString();

   /** set if the last written inline command was invalid */
   private boolean mInvalidInlineCommand;
	/** the output writer */
	private Writer mOutput;
	/** the writer configuration */
	private final MTextDocumentWriter6Configuration mConfiguration;
	/** the current font data, can be compared to current font index or current paragraph font index */
	private FontData mCurrentFont;
	/** foreground color of current font */
	private Color mCurrentColor = Color.BLACK;
	/** background color of current font */
   private Color mCurrentBgColor = FontInformation.DEFAULT_BACKGROUND_COLOR;
	/** indicates if we are inside a model definition. Contains the model start mark */
	private ModelStartMark mInsideModel = null;
   /** indicates if we are inside a sequence definition. Contains total nesting count */
   private int mInsideForeach;
	/** indicates if we are inside an include definition */
	private boolean mInsideInclude = false;
	/** indicates if we are inside an oclcof block */
	private boolean mInsideOclCof = false;
	/** contains the definitions allready written to the document header .FON 0-9 */
	private FontData[] mDefinedFonts;
	/** maps the defined fonts to their font numbers */
	private HashMap<FontData, Integer> mFontNumbers;
	/** temporary maps printable fonts to their numbers inside a plain model */ 
	private HashMap<FontData, Integer> mPlainFontNumbers;
	/** mapping table containing defined field name usage for offer at first usage fields */
   private HashMap mFirstFieldUsage;
   /** contains properties of the current section */
   private PropertyValues mCurrentSectionProperties = new PropertyValues();
   /** contains current style defaults as paragraph properties */
   private Map<String, Object> mCurrentStyleDefaults = new HashMap<String, Object>();
   /** registry for paragraph styles */
   private ParagraphStyleManager mStyles = new ParagraphStyleManager();
   /** registry for color based paragraph styles */
   private ParagraphColorStyles mParagraphColorStyles = new ParagraphColorStyles(this, mStyles);
	/** indicates if inside table header definition */
	private boolean mInTableHeader;
	/** indicates if inside table footer definition */
	private boolean mInTableFooter;
	/** indicates if first paragraph was already passed (for shift protection) */
	private boolean mFirstParagraphPassed;
	/** indicates if inside a texframe definition */
	private boolean mInsideTextFrame;
	/** maximum length of regular text lines */
	private int mMaxNormalLineLegth = 72;
	/** maximum length of nowrap text lines */
	private int mMaxNowrapLineLegth = 255;
   /** indicates that only table header and footer rows are written */
   private boolean mWrittingTableHeaderFooter;

   /**
    * Creates a new document writer.
    */
	public MTextDocumentWriter6(MTextDocumentWriter6Configuration configuration)
	{
		// Font slots are allocated before the configuration is read because initFontDefs touches
		// only the font fields; with a null configuration the line limits stay at 72 and 255.
		initFontDefs();
		mConfiguration = configuration;
		if (configuration != null)
		{
		   // The suffix is set before any paragraph is written, because findParagraphStyle may ask
		   // this manager to create automatic styles at any point of the walk.
		   mStyles.setAutomaticStyleSuffix(configuration.getAutomaticStyleSuffix());
		   // These limits are read only by writeWord, which wraps LINE_END_AUTOMATIC output at the
		   // normal limit and LINE_END_AUTOMATIC_NOWRAP output at the nowrap limit.
		   mMaxNormalLineLegth = configuration.getMaxNormalLineLen();
		   mMaxNowrapLineLegth = configuration.getMaxNowrapLineLen();
		}
		// Cleared so the first CommandWith in a paragraph can be treated as a foreach start;
		// writeCommand(Paragraph, ...) sets this flag again after each inline command.
		mInvalidInlineCommand = false;
	}
	
	/**
	 * Writes the passed document to an output stream.
	 * 
    * @param document the document
	 * @param output the output stream
    * @param outputStreamEncoding name of the document encoding according to the description 
    *        of the constants in {@link java.nio.charset.Charset}
	 * @throws IOException
	 */
	@Override
	public void saveDocument(Document document, OutputStream output, final String outputStreamEncoding) throws IOException
	{
		// The stream is buffered and wrapped in a writer for the named encoding. The buffered
		// bytes reach the target when saveDocument(Document, Writer) flushes at its end, and the
		// stream is not closed here.
		Writer writer = CharsetHelper.newOutputStreamWriter(new BufferedOutputStream(output), outputStreamEncoding);
		saveDocument(document, writer);
	}
	

	/**
	 * Writes the passed document to an Writer.
	 * 
    * @param document the document to write
	 * @param output the target output writer
	 */
	@Override
	public void saveDocument(Document document, Writer output) throws IOException
	{
		// Every writeString call goes to this field, so the helper methods produce output only
		// between this assignment and the reset at the end of this method.
		mOutput = output;
		
      // first add baseline command
      if (document.isBaseSet())
      {
         // .BASE is written before every other header command. After it come uses, fragment,
         // scripts, serial, signatures, description, password, copies and duplicates, and only
         // then styles, layouts, notes and section content.
         writeBase(document.getBase());
      }
      
		// write out uses command lines
		List<UsesDef> usesDefs = document.getUsesDefs();
      // Each uses definition produces one command line from its own toMTextString form.
      for (UsesDef usesDef : usesDefs)
      {
         writeCommand(usesDef.toMTextString());
      }
		
      // write fragment definition
      if (document.isFragmentSet())
      {
      	// The fragment definition string is written unchanged as a single command line.
      	writeCommand(document.getFragmentDef());
      }
		
		// write out script definitions that are not moved inside the model
		List<ScriptDef> scriptDefs = document.getScriptDefs();
      for (ScriptDef scriptDef : scriptDefs)
      {
      	// Scripts flagged as defined in the model are left out here, so only the document's own
      	// script definitions appear in the header.
      	if (!scriptDef.isDefinedInModel())
      		writeCommand(scriptDef.toMTextString());
      }
		
		// write serial definition
      SerialDef serialDef = document.getSerialDef();
		// A serial definition is written only when one exists and it was not taken from the model.
		if (serialDef != null && !serialDef.isFromModel())
			writeCommand(serialDef.toMTextString());
		
		// add signatures
      int signatureCount = document.getSignatureCount();
      // Signatures are written in index order, one #SGN line each.
      for (int i = 0; i < signatureCount; i++)
		{
			writeSignature(document.getSignature(i));
		}
      
      // write extensions header
      writeDescription((String)document.getPropertyValue(DocumentProperty.DESCRIPTION, null));
      
      // write out password command
      writePassword(document.getPassword());
      
      // as last comand in header write copyies and duplicate definitions
      if (!document.isPropertySetFromModel(DocumentProperty.COPIES))
         writeCopies(document.getPropertyValue(DocumentProperty.COPIES, null));
      // The property value is cast to a DuplicateLabel array, and null means no .DUP lines at all.
      DuplicateLabel[] duplicates = (DuplicateLabel[])document.getPropertyValue(DocumentProperty.DUPLICATES, null);
      if (duplicates != null)
      	writeDuplicates(duplicates);
      
      // write out paragraph styles
      Iterator<ParagraphStyle> styles = document.getStyles();
      // The colour style registry was built with this writer as its ParagraphStyleWriter, so it
      // writes the .STYLE lines back through writeParagraphStyle. An empty iterator writes
      // nothing.
      if (styles.hasNext())
      {
         // The document is passed on so that each style line can also carry the GUI visibility
         // .DSC line built in writeParagraphStyle(Document, ParagraphStyle).
         mParagraphColorStyles.writeParagraphStyles(document, styles);
      }
      
      // write out section layouts
      Iterator<SectionLayout> layouts = document.getSectionLayouts();
      if (layouts.hasNext())
      {
         // Layouts generated by the model are skipped inside writeSectionLayouts.
         writeSectionLayouts(layouts);
      }
         
      // write out note definitions
      Iterator notes = document.getNoteManager().getNotes().iterator();
      if (notes.hasNext())
      {
         // Note definitions are written once, in the header, before any section content.
         writeNoteDefinitions(notes);
      }
      
      // set inset properties for section document
      if (mConfiguration != null && mConfiguration.getGlobalSettings() != null)
      {
         // mCurrentSectionProperties is the reference set passed to PropertyValuesWriter.write in
         // writeSection, so these global text offsets are part of that comparison from the first
         // section on.
         mCurrentSectionProperties.setValue(DocumentSectionProperty.TOP_INSET, Integer.valueOf(mConfiguration.getGlobalSettings().getDefaultTextOffsetTop()));
         mCurrentSectionProperties.setValue(DocumentSectionProperty.LEFT_INSET, Integer.valueOf(mConfiguration.getGlobalSettings().getDefaultTextOffsetLeft()));
      }
      
      // write document sections
      int cnt = document.getChildCount();
      // Only DocumentSection and Table children are written at the top level. Any other child type
      // is passed over without output.
      for (int i = 0; i < cnt; i++)
      {
         AbstractDocumentSection section = document.getSection(i);
         if (section instanceof DocumentSection)
         {
            writeSection((DocumentSection)section);
         }
         else if (section instanceof Table)
         {
            writeTable((Table)section);
         }
      }
		
		// The writer is flushed but not closed, so the caller keeps ownership of the stream. The
		// field is then cleared so later writes cannot reach a finished output.
		mOutput.flush();
		mOutput = null;
	}
	
	/**
    * Writes the base command to the output writer.
    * @param base the base project name
    * @throws IOException if the base command could not be writen
    */
   private void writeBase(FolderName base) throws IOException
   {
      // The project name is written after the keyword without any quoting.
      writeCommand(".BASE " + base.getProjectName());
   }
	
	/**
	 * Each label not set from the model becomes one ".DUP label" line, in array order.
	 */
	private void writeDuplicates(DuplicateLabel[] labels) throws IOException
	{
		for (int i = 0; i < labels.length; i++)
		{
			if (!labels[i].isSetFromModel())
				writeCommand(".DUP " + labels[i].getLabel());
		}
	}

	/**
	 * Only an Integer value produces output. For example a value of 2 gives ".COP 2", while null
	 * or any other type writes nothing.
	 */
	private void writeCopies(Object propertyValue) throws IOException
	{
		if (propertyValue == null)
			return;
		if (!(propertyValue instanceof Integer))
			return;
		writeCommand(".COP " + ((Integer)propertyValue).intValue());
	}
   
   /**
    * Returns false inside a model, an OCL COF block, an include or a foreach, and in those regions
    * the callers suppress definition, structure and box commands.
    */
   private boolean mayWriteDefs()
   {
      if (isInsideModel() || mInsideOclCof || mInsideInclude || isInsideForeach())
         return false;
      return true;
   }

   /**
    * A null value appends nothing. Otherwise the result is " name=" followed by the value's MText
    * form, for example " frameLeft=" plus the border text.
    */
   private void appendFramePropertyValue(StringBuilder result, String name, IPropertyValue value)
   {
      if (value != null)
      {
         result.append(' ');
         result.append(name);
         result.append('=');
         result.append(value.toMTextString());
      }
   }
   
   /**
    * Works in one of two modes. A section with a text frame position gets fresh font slots and
    * trimmed style registries for the frame and is wrapped in .TEXTFRAME ... .TEXTFRAME END, and
    * the outer state is restored in the finally block. Any other section writes box start, inline
    * header and footer, and a .SECTION line with changed properties, then its content, then box
    * end.
    */
   private void writeSection(DocumentSection section) throws IOException
   {
      // A non-null position is what selects the text frame mode for the whole method.
      Point position = section.getTextFramePosition();
      // These locals hold the saved outer state. Each stays null unless the text frame branch
      // saved it, and the finally block restores only the non-null ones.
      FontData currentFont = null;
      FontData[] definedFonts = null;
      HashMap<FontData, Integer> fontNumbers = null;
      ParagraphStyleManager styles = null;
      HashMap<FontColorKey, ParagraphStyle> colorStyles = null;
      try
      {
         if (position != null)
         {
   			// The outer font tables are kept, and initFontDefs gives the frame empty slots. Fonts
   			// defined inside the frame therefore start at slot 0 again, and the outer numbering
   			// comes back in finally.
   			definedFonts = mDefinedFonts;
   			fontNumbers = mFontNumbers;
            currentFont = mCurrentFont;
            initFontDefs();
            
            // replace automatic style definitions by dummies, keep user defined styles
            styles = mStyles;
            // A new manager is installed for the frame, so styles created inside it are registered
            // there and not in the outer manager.
            mStyles = new ParagraphStyleManager();
            Iterator<ParagraphStyle> it = styles.getStyles();
            while (it.hasNext())
            {
               ParagraphStyle next = it.next();
               // An automatic style is replaced by a placeholder of the same name with left indent
               // Integer.MIN_VALUE. The name stays taken in the frame's manager, but its
               // properties no longer equal those of the original style.
               if (next.isAutomatic())
               {
                  ParagraphStyle dummy = new ParagraphStyle(null, next.getName(), true, 0);
                  dummy.getProperties().setLeftIndent(Integer.MIN_VALUE);
                  mStyles.putStyle(next.getName(), dummy);
               }
               else if (!next.isBuiltIn())
               {
                  mStyles.putStyle(next.getName(), next);
               }
            }
            
            // The outer colour style map is saved before a new empty map is installed with the
            // frame's style manager.
            colorStyles = mParagraphColorStyles.getColorStyles();
            mParagraphColorStyles.setColorStyles(new HashMap<FontColorKey, ParagraphStyle>(), mStyles);
            if (colorStyles != null)
            {
               for (Map.Entry<FontColorKey, ParagraphStyle> e: colorStyles.entrySet())
               {
                  // Only non-automatic colour styles are copied back in, mirroring the paragraph
                  // style filter above.
                  if (!e.getValue().isAutomatic())
                     mParagraphColorStyles.getColorStyles().put(e.getKey(), e.getValue());
               }
            }
            
            // section is moved to an absolute position, ignore section defs
            if (!section.isPropertySetFromModel(DocumentSectionProperty.TEXTFRAME_POSITION))
            {
               StringBuilder movCmd = new StringBuilder(".TEXTFRAME");
               
               // anchors
               Anchor anchor = section.getTextFrameAnchor();
               // An anchor is written only when it is not ABSOLUTE, as the enum constant's name,
               // for example " AnchorY=" plus the vertical anchor name.
               if (!Anchor.Vertical.ABSOLUTE.equals(anchor.getVertical()))
               {
                  movCmd.append(' ');
                  movCmd.append("AnchorY");
                  movCmd.append('=');
                  movCmd.append(anchor.getVertical().name());
               }
               if (!Anchor.Horizontal.ABSOLUTE.equals(anchor.getHorizontal()))
               {
                  movCmd.append(' ');
                  movCmd.append("AnchorX");
                  movCmd.append('=');
                  movCmd.append(anchor.getHorizontal().name());
               }
               
               // position
               movCmd.append(' ');
               movCmd.append("Top");
               movCmd.append('=');
               movCmd.append(Constants.twipsToMGraf(position.getY()));
               movCmd.append(' ');
               movCmd.append("Left");
               movCmd.append('=');
               movCmd.append(Constants.twipsToMGraf(position.getX()));
               
               Integer width = section.getTextFrameWidth();
               if (width != null)
               {
                  movCmd.append(' ');
                  movCmd.append("Width");
                  movCmd.append('=');
                  int val = (width).intValue();
                  // Width has two special values: -1 is written as "auto" and 0 as "parent". Any
                  // other value is converted from twips.
                  if (val == -1)
                     movCmd.append("auto");
                  else if (val == 0)
                     movCmd.append("parent");
                  else
                     movCmd.append(Constants.twipsToMGraf(val));
               }
               Integer height = section.getTextFrameHeight();
               if (height != null)
               {
                  movCmd.append(' ');
                  movCmd.append("Height");
                  movCmd.append('=');
                  // Height has no special values and is always converted from twips when present.
                  movCmd.append(Constants.twipsToMGraf(height.intValue()));
               }
               // appendVAlign writes nothing for a null alignment.
               appendVAlign(movCmd, section.getTextFrameVerticalAlignment());
               if (section.getParagraphStyle() != null)
               {
                  movCmd.append(' ');
                  movCmd.append("parStyle");
                  movCmd.append('=');
                  // appendStyleName quotes a name that contains a blank, for example 'Body Text'.
                  appendStyleName(movCmd, section.getParagraphStyle());
               }
               ElementRoleType role = section.getRole();
               if (role != null)
               {
                  movCmd.append(' ');
                  movCmd.append("Role");
                  movCmd.append('=');
                  movCmd.append(role.getAsString());
               }
               
               // Each frame border and the background are appended only when their value is
               // non-null.
               appendFramePropertyValue(movCmd, "frameLeft",            section.getFrameLeft());
               appendFramePropertyValue(movCmd, "frameRight",           section.getFrameRight());
               appendFramePropertyValue(movCmd, "frameTop",             section.getFrameTop());
               appendFramePropertyValue(movCmd, "frameBottom",          section.getFrameBottom());
               appendFramePropertyValue(movCmd, "frameBackgroundColor", section.getFrameBackgroundColor());
               
               // The whole frame definition goes out as a single command line.
               writeCommand(movCmd.toString());
            }
         }
         else
         {
            // Box start is written only where definitions are allowed and only when the box was
            // not set from the model.
            if (mayWriteDefs())
            {
               // box start properties
               CommandBox box = section.getBoxStart();
               if (box != null && !section.isPropertySetFromModel(DocumentSectionProperty.BOX_START))
               {
                  FontData boxFont = box.getFont();
                  // A proportional box font that differs from slot 0 takes over slot 0. If no
                  // current font is known it becomes current; if the current font equals slot 0 it
                  // is replaced by the box font carrying the current style. The forced defineFont
                  // call then writes the .FON line for slot 0.
                  if (!boxFont.isFixedPitch() && !boxFont.equals(mDefinedFonts[0], false))
                  {
                     boxFont = boxFont.getModifiedDefault();
                     if (mCurrentFont == null)
                        setCurrentFont(boxFont);
                     else if (mCurrentFont.equals(mDefinedFonts[0], false))
                        setCurrentFont(boxFont.getModifiedStyle(mCurrentFont.getStyle(), 0));
                     defineFont(boxFont, 0, true, false, null);
                  }
                  // The box command is rendered with the configured line separator, because it may
                  // span several lines.
                  writeCommand(box.toMTextString(mConfiguration.getCrlf()));
               }
            }
               
            // inline page header?
            if (section.isPageHeaderSet())
            {
               // write page header
               PageHeader hdr = section.getPageHeader();
               // An inline header is written only when it is not from the model. It is recorded in
               // the section properties even when definitions are suppressed, so later .SECTION
               // comparisons treat it as already current.
               if (!section.isPropertySetFromModel(DocumentSectionProperty.HEADER) && hdr != null && hdr.isInline())
               {
                  if (mayWriteDefs())
                  {
                     writeInlineHeader(DocumentSectionProperty.HEADER, ".TOP", hdr);
                  }
                  mCurrentSectionProperties.setValue(DocumentSectionProperty.HEADER, hdr);
               }
            }
            
            // inline page footer?
            PageFooter footer = section.getPageFooter();
            // Footers follow the same rules as headers, using .BOT in place of .TOP.
            if (!section.isPropertySetFromModel(DocumentSectionProperty.FOOTER) && footer != null && footer.isInline())
            {
               if (mayWriteDefs())
               {
                  writeInlineHeader(DocumentSectionProperty.FOOTER, ".BOT", footer);
               }
               mCurrentSectionProperties.setValue(DocumentSectionProperty.FOOTER, footer);
            }
            
            // set layout, if changed
            SectionLayoutProperty layout = section.getLayout();
            if (!section.isPropertySetFromModel(DocumentSectionProperty.LAYOUT))
            {
               // When the layout changes, every property allowed in layouts is cleared from the
               // reference set, and EMPTY_BACK_PAGE_LAYOUT is cleared together with LAYOUT. The
               // following .SECTION comparison then no longer treats the old layout values as
               // current.
               if (layout != null && !layout.equals(mCurrentSectionProperties.get(DocumentSectionProperty.LAYOUT)))
               {
                  DocumentSectionProperty[] allProperties = DocumentSectionProperty.listAllProperties();
                  for (int i = 0; i < allProperties.length; i++)
                  {
                     DocumentSectionProperty property = allProperties[i];
                     if (property.isAllowedInLayout())
                     {
                        mCurrentSectionProperties.setValue(property, null);
                        if (DocumentSectionProperty.LAYOUT.equals(property))
                        {
                           mCurrentSectionProperties.setValue(DocumentSectionProperty.EMPTY_BACK_PAGE_LAYOUT, null);
                        }
                     }
                  }
               }
            }
            
            // attachment sections without visible content
            if (mayWriteDefs() && section.isAttachmentURLSet() && !section.hasVisibleContent() && !section.hasVisibleAttachment())
            {
               // nothing to do
               return;
            }
            
            // add section command
            StringBuilder result = new StringBuilder();
            result.append(".SECTION");
            PropertyValuesWriter writer = new PropertyValuesWriter();
            // PropertyValuesWriter compares the section properties with mCurrentSectionProperties.
            // The .SECTION line is written only when write returns true and definitions are
            // allowed.
            if (writer.write(result, section.getProperties(), mCurrentSectionProperties))
            {
               if (mayWriteDefs())
                  writeCommand(result.toString());
            }
         }
   
         // Content is written in both modes. Text frame content is therefore written with the
         // frame's own font slots and style registries.
         writeSectionContent(section, null);
   
         // Uses the same condition as the .TEXTFRAME start, so start and end lines always come in
         // pairs.
         if (position != null && !section.isPropertySetFromModel(DocumentSectionProperty.TEXTFRAME_POSITION))
         {
         	writeCommand(".TEXTFRAME END");
         }
         else if (mayWriteDefs())
         {
            // box end properties
            CommandBox box = section.getBoxEnd();
            // Box end uses the same model check as box start, but it is reached only for sections
            // without a text frame position.
            if (box != null && !section.isPropertySetFromModel(DocumentSectionProperty.BOX_END))
            {
               writeCommand(box.toMTextString(mConfiguration.getCrlf()));
            }
         }
      }
      finally
      {
         // Restoring in finally means an IOException inside a frame still leaves the outer font
         // and style state in place. Nested frames each keep their saved state in their own call's
         // locals.
         if (fontNumbers != null)
      		mFontNumbers = fontNumbers;
      	if (definedFonts != null)
      		mDefinedFonts = definedFonts;
      	if (currentFont != null)
         {
            setCurrentFont(currentFont);
         }
         if (styles != null)
            mStyles = styles;
         if (colorStyles != null)
            mParagraphColorStyles.setColorStyles(colorStyles, mStyles);
      }
   }

   /**
    * Every change of the current font goes through this setter, apart from a few direct
    * assignments in writeParagraph.
    */
   private void setCurrentFont(FontData font)
   {
      mCurrentFont = font;
   }
   
	/**
	 * Initialize defined font structures
	 */
	private void initFontDefs()
	{
		// Eleven slots are created: indices 0 to 9 match .FON numbers and index 10 holds the
		// paragraph default font. The reverse map and the current font are reset together so they
		// stay consistent with the empty slots.
		mDefinedFonts = new FontData[FONT_DEF_COUNT];
		mFontNumbers = new HashMap<FontData, Integer>();
		mCurrentFont = null;
	}

	private void writeInlineHeader(Property propertyName, String command, AbstractPageHeader hdr) throws IOException
	{
      // Setting the header here and again in writeSection records it as current before any line is
      // written.
      mCurrentSectionProperties.setValue(propertyName, hdr);
	   String cmdLine = command + " START";
	   writeCommand(cmdLine);
      // The header's stored lines are read back one at a time, and each becomes a command line
      // between "command START" and "command END". The reader is closed in finally even when a
      // write fails.
      DocumentContent lines = new DocumentContent(cmdLine, hdr.getLines());
      try
      {
         String line = null;
         while ((line = lines.readLine()) != null)
            writeCommand(line);
      }
      finally
      {
         lines.close();
      }
		writeCommand(command + " END");
	}

   /**
    * Children are dispatched on their element type identifier to the matching writer, with the
    * cast chosen by the case. tableProps is passed down to rows and cells so they can leave out
    * values equal to the table's. Images are written only where definitions are allowed, and any
    * other type throws MTextDocumentWriterException.
    */
   private void writeSectionContent(AbstractDocumentSection section, StoredTableProperties tableProps) throws IOException
	{
		int cnt = section.getChildCount();
		for (int i = 0; i < cnt; i++)
		{
			Element element = section.getChild(i);
			switch (element.getType().getIdent())
			{
			case 1:
				writeSection((DocumentSection)element);
				break;
			case 2:
				writeParagraph((Paragraph)element);
				break;
			case 9:
				writeTable((Table)element);
				break;
			case 10:
			   writeTableRow((TableRow)element, tableProps);
			   break;
			case 11:
			   writeTableCell((TableCell)element, tableProps);
			   break;
			case 14:
		      if (mayWriteDefs())
		      {
      			writeImage((Image)element);
		      }
			   break;
			default:
				throw new MTextDocumentWriterException("Unexpected element type in section. Type=" + element.getType().toString());
			}
		}
	}
	
	/**
	 * Reuses the caller's builder: it is emptied and refilled with the command value followed by "
	 * END". The caller's own text is lost from the builder afterwards.
	 */
	private String prepareEndCommand(StringBuilder cmd, MTextCommand command)
	{
	   cmd.setLength(0);
	   cmd.append(command.getValue());
	   cmd.append(" END");
	   return cmd.toString();
	}
	
	/**
	 * Only a non-null, non-empty password produces a ".PWD password" line.
	 */
	private void writePassword(String password) throws IOException
	{
		if (password != null && password.length() > 0)
		{
			StringBuffer command = new StringBuffer(".PWD");
			command.append(BLANK);
			command.append(password);
			writeCommand(command.toString());
		}
	}
	
	/**
	 * Attachment page images produce no output. Type 1 writes a bitmap command, a barcode
	 * definition expanded line by line, or the barcode's image command. Type 2 writes the vector's
	 * grf lines before the image command, type 3 writes the serialized form field commands, and
	 * any other type throws.
	 */
	private void writeImage(Image image) throws IOException
	{
	   if (image.isAttachmentPageImage())
	      return;
		
      ImageData imageData = image.getImageData();
		int imDataType = imageData.getImageDataType();
		switch (imDataType)
		{
		case 1:
			// Type 1 data that is neither bitmap nor barcode data writes nothing.
			if (imageData instanceof BitmapImageData)
			{
				// write BITMAP command
				writeCommand(image.getMTextOutputString());
			}
		   else if (imageData instanceof BarcodeImageData)
		   {
		      if (image.isBarcodeDefinition())
		      {
               BarcodeImageData data = (BarcodeImageData)imageData;
   				// The original barcode object takes the image's position before
   				// BarcodeLinesParserWriter turns it into command lines, so the written lines carry
   				// the current placement.
   				Barcode barcode = data.getOriginal();
   				barcode.setPositionTwips(image.getPosition());
   				ArrayList savedLines = BarcodeLinesParserWriter.writeBarcode(barcode);
   				for (int i = 0; i < savedLines.size(); i++)
   				{
   					writeCommand((String)savedLines.get(i));
   				}
		      }
		      else
               writeCommand(image.getMTextOutputString());
		   }
			break;
		case 2:
			// write grf commands first
			VectorImageData vector = (VectorImageData)imageData;
			String[] lines = vector.getGrfLines();
			for (int i = 0; i < lines.length; i++)
				writeCommand(lines[i]);
			// write image command
			writeCommand(image.getMTextOutputString());
			break;
		case 3:
		   FormFieldGroup group = ((FormFieldImageData)imageData).getFormFieldGroup();
		   FormFieldGroupSerializer serializer = new FormFieldGroupSerializer();
		   for (String command: serializer.serialize(group))
		   {
            writeCommand(command);
		   }
		   break;
		default:
			throw new MTextDocumentWriterException("Unexpected ImageData type. Type=" + imDataType);
		}
	}
	
	
	/**
	 * The description line is always written. A null description gives ".DSC " followed by
	 * nothing.
	 */
	private void writeDescription(String description) throws IOException
	{
	   if (description == null)
	      description = EMPTY_STRING; 
	   StringBuffer descrLine = new StringBuffer(".DSC");
	   descrLine.append(BLANK);
	   descrLine.append(description);
	   writeCommand(descrLine.toString());
	}
	
	/**
	 * Fields are written in a fixed order, joined by ';': signature type character, user login,
	 * date, time and user name.
	 */
	private void writeSignature(Signature signature) throws IOException
	{
		StringBuffer signModel = new StringBuffer("#SGN");
		signModel.append(';');
		signModel.append(signature.getType().getMTextChar());
		signModel.append(';');
		signModel.append(signature.getUserLogin());
		signModel.append(';');
		signModel.append(signature.getDate());
		signModel.append(';');
		signModel.append(signature.getTime());
		signModel.append(';');
		signModel.append(signature.getUserName());
		writeCommand(signModel.toString());
	}

	/**
	 * A table without children writes nothing at all. Otherwise the .TABLE line carries only
	 * values that differ from defaults, header and footer rows are written in a first pass, and
	 * the body follows in a second pass. StoredTableProperties records the table's column count,
	 * colour and alignment so rows and cells can leave out matching values.
	 */
	private void writeTable(Table table) throws IOException
	{
		int childCount = table.getChildCount();
		if (childCount > 0)
		{
		   // An inplace plain model marker found at the head of the table is written before the
		   // .TABLE line.
		   checkInplaceStart(table);
		   
		   StoredTableProperties props = new StoredTableProperties();
			StringBuilder cmd = new StringBuilder(".TABLE");
			// The permission is captured at the start. The end line also requires it at the end,
			// because content such as an OCL command can change it in between.
			boolean mayWrite = mayWriteDefs();
			if (mayWrite)
			{
   	         TableHeader header = table.getHeader();
   		   	int cols = header.getColumnCount();
   		   	AbstractDocumentSection section = (AbstractDocumentSection)table.getParent();
   		   	// The left position is relative to the parent section's inset. For example, an outer
   		   	// left of 1500 twips with an inset of 500 is written as l= with twipsToMGraf(1000).
   		   	int tableLeft = table.getOuterLeft() - section.getLeftInset();
   		   if (cols > 0)
   		   {
   		   	cmd.append(" c=");
   		   	cmd.append(cols);
   		   	// The column count is stored only when positive, and a row later writes its own c=
   		   	// only when its cell count differs from this stored value.
   		   	props.setCols(table, cols);
   		   }
   		   cmd.append(" l=");
   		   cmd.append(Constants.twipsToMGraf(tableLeft));
   			int spaceBefore = Constants.twipsToMGraf(table.getSpaceBefore());
   			// Space before and after are compared after conversion, so only values whose converted
   			// form differs from the Constants defaults are written.
   			if (spaceBefore != Constants.DEFAULT_TABLE_SPACE_BEFORE)
   			{
   				cmd.append(" b=");
   				cmd.append(spaceBefore);
   			}
   			int spaceAfter = Constants.twipsToMGraf(table.getSpaceAfter());
   			if (spaceAfter != Constants.DEFAULT_TABLE_SPACE_AFTER)
   			{
   				cmd.append(" a=");
   				cmd.append(spaceAfter);
   			}
   			if (cols > 0)
   			{
   				// Explicit widths are written as a list such as w=(a,b,c), one converted width for
   				// each column.
   				if (header.isExplicitColumnWidths())
   				{
	   				cmd.append(" w=(");
	   				for (int i = 0; i < cols; i++)
	   				{
	   					cmd.append(Constants.twipsToMGraf(header.getColumnWidth(i)));
	   					if (i + 1 < cols)
	   						cmd.append(',');
	   			   }
	   				cmd.append(")");
   				}
   			}
   			
   			Color bgColor = table.getBackgroundColor();
   			Color[] colors = table.getColumnColors();
   			// Without a table colour or column colours, the most frequent cell background becomes
   			// the table colour. Null backgrounds are counted too, so a majority of uncoloured
   			// cells leaves bgColor null.
   			if (bgColor == null && colors == null)
   			{
               ColorCounter mostUseful = countTableColors(table);
               bgColor = mostUseful.getMax();
	         }
            // The colour is stored even when null, so rows and cells compare against the colour
            // actually chosen here.
            props.setBackgroundColor(table, bgColor);
            
            if (bgColor != null)
	         {
   				cmd.append(" bgColor=");
   				cmd.append(bgColor.getName());
	         }
   			if (colors != null && colors.length > 0)
   			{
   				cmd.append(' ');
   				cmd.append("columnColors");
   				cmd.append("=(");
   				for (int i = 0; i < colors.length; i++)
   				{
						if (i > 0)
							cmd.append(',');
   					// A null entry in the column colour list is written as "default", which keeps
   					// the other entries in their column positions.
   					if (colors[i] == null)
   						cmd.append("default");
   					else
   						cmd.append(colors[i].getName());
   			   }
   				cmd.append(')');
   			}
   			ParagraphStyle[] styles = table.getColumnParagraphStyles();
   			if (styles != null && styles.length > 0)
   			{
   				cmd.append(' ');
   				cmd.append("columnParStyles");
   				cmd.append("=(");
   				for (int i = 0; i < styles.length; i++)
   				{
						if (i > 0)
							cmd.append(',');
						appendStyleName(cmd, styles[i]);
   			   }
   				cmd.append(')');
   			}
   			if (table.getBindWithNext())
   			{
   				cmd.append(" kn=true");
   			}
   			if (table.getBindWithPrevious())
   			{
   				cmd.append(" kp=true");
   			}
   			if (table.getBindLines())
   			{
   				cmd.append(" keep=true");
   			}
   			// Orphans and widows are written only when set and greater than zero.
   			if (table.getOrphans() != null && table.getOrphans().intValue() > 0)
   			{
   				cmd.append(" orphans=");
   				cmd.append(table.getOrphans().intValue());
   			}
   			if (table.getWidows() != null && table.getWidows().intValue() > 0)
   			{
   				cmd.append(" widows=");
   				cmd.append(table.getWidows().intValue());
   			}
   			if (table.getParagraphStyle() != null)
   			{
               cmd.append(" parStyle=");
               appendStyleName(cmd, table.getParagraphStyle());
   			}
   			VerticalAlignment vAlign = table.getVAlign();
   			// The alignment is stored even when it is TOP, so rows compare against it. The line
   			// itself is written only for non-TOP values and uses getVAlignValue.
   			props.setVAlign(table, vAlign);
   			if (!VerticalAlignment.TOP.equals(vAlign))
   			{
               appendVAlign(cmd, table.getVAlignValue());
   			}
   			if (table.getRole() != null)
   			{
   				cmd.append(" role=");
   				cmd.append(table.getRole().getAsString());
   			}
   			TableBorderStyle style = table.getBorderStyle();
   			if (style != null)
   			{
   				cmd.append(" style=");
   				cmd.append(style.toString());
   			}
               // Id is quoted when it contains a blank. minspace is converted from internal units
               // to a centimetre string and is never quoted.
               appendStringProperty(cmd, "Id", table.getId(), true);
   				Integer minSpace = table.getMinimumSpace();
   				if (minSpace != null)
   				{
   					UnitValue v = new UnitValue(minSpace.intValue(), UnitValue.INTERNAL);
                  appendStringProperty(cmd, "minspace", v.toString(UnitValue.CM), false);
   			   	}
   			// add table properties command
   			writeCommand(cmd.toString());
			}
			
			// Rows are written in two passes. writeTableHeaderFooter emits only header and footer
			// rows and then clears the flag, so the second pass skips those rows in writeTableRow.
			// The outer flag is put back afterwards, so a table nested inside a row keeps the
			// enclosing table's pass state.
			boolean outerHeaderFooterPass = mWrittingTableHeaderFooter;
			writeTableHeaderFooter(table, props);
         try
         {
            writeSectionContent(table, props);
         }
         finally
         {
            mWrittingTableHeaderFooter = outerHeaderFooterPass;
         }

			if (mayWrite && mayWriteDefs())
   			writeCommand(prepareEndCommand(cmd, MTextCommand.TABLE));
		}
	}
	
	/**
	 * Walks rows by index with the flag set, so writeTableRow returns at once for body rows.
	 */
	private void writeTableHeaderFooter(Table table, StoredTableProperties props) throws IOException
   {
      mWrittingTableHeaderFooter = true;
      try
      {
         for (int i = 0; i < table.getRowCount(); i++)
         {
            writeTableRow(table.getRow(i), props);
         }
      }
      finally
      {
         // Clearing in finally leaves the flag off even if a row fails to write.
         mWrittingTableHeaderFooter = false;
      }
   }

   /**
    * Tallies cell background colours for a table or a row through the cell visitor. The map
    * accepts null, so uncoloured cells form their own count.
    */
   private static class ColorCounter implements Table.ForEachCell
   {
      private final HashMap<Color, Integer> mCounts = new HashMap<Color, Integer>();
      void add(Color color)
      {
         // For example, adding red, red and null gives {red=2, null=1}.
         Integer prev = mCounts.get(color);
         mCounts.put(color, prev == null ? 1 : prev.intValue() + 1);
      }
      
      /**
       * Only a strictly larger count replaces the current winner, so among equal counts the first
       * entry reached in HashMap order wins. An empty tally returns null, and so does a tally led
       * by null.
       */
      Color getMax()
      {
         Color result = null;
         int max = 0;
         for (Map.Entry<Color, Integer> e: mCounts.entrySet())
         {
            Color color = e.getKey();
            int cnt = e.getValue().intValue();
            if (cnt > max)
            {
               result = color;
               max = cnt;
            }
         }
         return result;
      }

      @Override
      public void op(TableCell cell)
      {
         add(cell.getBackgroundColor());
      }
   }

   /**
    * Every cell of the table is visited.
    */
   private ColorCounter countTableColors(Table table)
   {
      ColorCounter result = new ColorCounter();
      table.forEachCell(result);
      return result;
   }

   /**
    * Counts only the cells of one row, as the row colour fallback in writeTableRow needs.
    */
   private ColorCounter countRowColors(TableRow row)
   {
      ColorCounter result = new ColorCounter();
      row.forEachCell(result);
      return result;
   }
   
	/**
	 * A null style appends nothing. A name containing a blank is wrapped in single quotes, so My
	 * Style becomes 'My Style'.
	 */
	private void appendStyleName(StringBuilder cmd, ParagraphStyle paragraphStyle)
   {
	   if (paragraphStyle != null)
      {
	      String name = paragraphStyle.getName();
         boolean appos = name.indexOf(' ') > -1;
         if (appos)
            cmd.append('\'');
         cmd.append(name);
         if (appos)
            cmd.append('\'');
      }
   }

	/**
	 * A null value appends nothing. Quotes are added only when checkAppos is set and the value
	 * contains a blank, so key Id with value "a b" gives " Id='a b'".
	 */
	private void appendStringProperty(StringBuilder cmd, String key, String value, boolean checkAppos)
   {
      if (value != null)
      {
         boolean appos = checkAppos ? value.indexOf(' ') > -1 : false;
         cmd.append(" ");
         cmd.append(key);
         cmd.append("=");
         if (appos)
            cmd.append('\'');
         cmd.append(value);
         if (appos)
            cmd.append('\'');
      }
   }

   /**
    * Writes one row as ".ROW ..." with content and ".ROW END". Consecutive header rows are
    * bracketed by a single .TABLEHEADER block and footer rows by a single .TABLEFOOTER block,
    * tracked across calls by mInTableHeader and mInTableFooter. Column count, colour and alignment
    * are written only when they differ from the table's stored values.
    */
   private void writeTableRow(TableRow row, StoredTableProperties tableProps) throws IOException
	{
	   // During the header and footer pass, body rows are skipped completely, content included.
	   if (mWrittingTableHeaderFooter && !row.isInFooter() && !row.isInHeader())
	      return;
	   
	   checkInplaceStart(row);
	   
      StringBuilder cmd = new StringBuilder(".ROW");
      // write cmd only if any cells
	   int cols = row.getCellCount();
      // A row without cells writes no .ROW or END line, but its content is still walked further
      // down.
      boolean mayWrite = mayWriteDefs() && cols > 0;
      // In the header and footer pass, a model-aligned row writes neither .ROW nor content, though
      // the header and footer closing below still runs.
      boolean headerFooterModel = mWrittingTableHeaderFooter && row.isModelAligned();
	   if (mayWrite && !headerFooterModel)
		{
   	   // In the body pass, header and footer rows return here, before content, because the first
   	   // pass has already written them.
   	   if (!mWrittingTableHeaderFooter && (row.isInFooter() || row.isInHeader()))
   	   {
   	      return;
   	   }
   	   
   	   // In the header and footer pass, only the header and footer rows marked as definitions are
   	   // written.
   	   if (mWrittingTableHeaderFooter && (row.isInFooter() || row.isInHeader()) && !row.isHeaderFooterDefinition())
   	   {
   	      return;
   	   }
   	   
   	   if (row.isHeaderFooterDefinition() && row.isInHeader())
   	   {
   	      // The block opens once for a run of header rows. headerOnFirstPage=false is written only
   	      // when the row's value is explicitly FALSE, not when it is null.
   	      if (!mInTableHeader)
   	      {
      	      writeCommand(".TABLEHEADER" + 
      	            (Boolean.FALSE.equals(row.getOnFirstLastPage()) ? " headerOnFirstPage=false" : ""));
   	      }
   	      mInTableHeader = true;
   	   }
   	   else
   	   {
   	      mInTableHeader = false;
   	   }
   	   
   	   if (row.isHeaderFooterDefinition() && row.isInFooter())
   	   {
   	      if (!mInTableFooter)
   	      {
      	      // Footer blocks follow the same once-per-run rule, and footerOnLastPage=false is
      	      // written only for an explicit FALSE.
      	      writeCommand(".TABLEFOOTER" + 
      	            (Boolean.FALSE.equals(row.getOnFirstLastPage()) ? " footerOnLastPage=false" : ""));
   	      }
   	      mInTableFooter = true;
   	   }
   	   else
   	   {
   	      mInTableFooter = false;
   	   }
   	   
   	   // A page break before the row is written as .PAG only outside a table header.
   	   if (!mInTableHeader)
   	   {
            if (BreakType.isPageBreak(row.getBreakBefore()))
      		{
      			writeCommand(".PAG");
      		}
   	   }
   	   
   		Integer tableCols = tableProps.getCols(row.getTable());
			// c= is written when the table stored no count or the counts differ. For example, a
			// table with c=4 and a row of 3 cells writes " c=3".
			if (tableCols == null || tableCols.intValue() != cols)
			{
				cmd.append(" c=");
				cmd.append(cols);
			}
			
			Color bgColor = row.getBackgroundColor();
			// Without a row colour, the most frequent cell colour stands in. It is stored for the
			// cells and written only when it differs from the table colour.
			if (bgColor == null)
			{
			   ColorCounter mostUseful = countRowColors(row);
			   bgColor = mostUseful.getMax();
			}
			tableProps.setBackgroundColor(row, bgColor);
			if (bgColor != null)
			{
			   if (!bgColor.colorEquals(tableProps.getBackgroundColor(row.getTable())))
			   {
               cmd.append(" bgColor=");
               cmd.append(bgColor.getName());
			   }
			}
			boolean keepWithNext = row.getBindWithNext();
			if (keepWithNext)
			{
				cmd.append(" kn=true");
			}
			boolean keepWithPrevious = row.getBindWithPrevious();
			if (keepWithPrevious)
			{
				cmd.append(" kp=true");
			}
			if (row.getParagraphStyleValue() != null)
			{
            cmd.append(" parStyle=");
            appendStyleName(cmd, row.getParagraphStyleValue());
			}

			VerticalAlignment vAlign = row.getVAlign();
			VerticalAlignment tableAlign = tableProps.getVAlign(row.getTable());
			// The row alignment is written only when it differs from the table's, but it is always
			// stored so cells compare against the row.
			if (!vAlign.equals(tableAlign))
			{
			   appendVAlign(cmd, vAlign);
			}
			
			tableProps.setVAlign(row, vAlign);
			if (row.getRole() != null)
			{
				cmd.append(" role=");
				cmd.append(row.getRole().getAsString());
			}
			TableBorderStyle style = row.getBorderStyle();
			if (style != null)
			{
				cmd.append(" style=");
				cmd.append(style.toString());
			}
			
			appendStringProperty(cmd, "Id", row.getId(), true);
	
			// add row properties command
			writeCommand(cmd.toString());
		}
	   // Content is written for every row that got past the early returns, except model-aligned
	   // rows in the header and footer pass.
	   if (!headerFooterModel)
	      writeSectionContent(row, tableProps);

	   if (mayWrite && mayWriteDefs())
		{
         if (!headerFooterModel)
            writeCommand(prepareEndCommand(cmd, MTextCommand.ROW));

         // add to end of header/footer if necessary
   		Table table = row.getTable();
   		// For example, the row at index 2 of a 3-row table gives 3, which closes any open header
   		// or footer block after it.
   		int nextRowIndex = table.getRowIndex(row) + 1;

   		// The block is closed when no next row exists or the next row is not a header row, and the
   		// flag is reset so the next run opens a new block.
   		if (mInTableHeader && (nextRowIndex >= table.getRowCount() || !table.getRow(nextRowIndex).isInHeader()))
   		{
      		writeCommand(prepareEndCommand(new StringBuilder(), MTextCommand.TABLEHEADER));
   			mInTableHeader = false;
   		}
   		if (mInTableFooter && (nextRowIndex >= table.getRowCount() || !table.getRow(nextRowIndex).isInFooter()))
   		{
      		writeCommand(prepareEndCommand(new StringBuilder(), MTextCommand.TABLEFOOTER));
   			mInTableFooter = false;
   		}
		}
	}
   
   /**
    * Writes the enum constant's name. A null alignment appends nothing.
    */
   private void appendVAlign(StringBuilder cmd, VerticalAlignment valign)
   {
      if (valign != null)
      {
         cmd.append(' ');
         cmd.append("vAlign");
         cmd.append('=');
         cmd.append(valign.name());
      }
   }

	/**
	 * A cell of zero width writes nothing itself and only raises the span of the next visible
	 * cell. For example, two zero-width cells store 2 and then 3, and the next cell writes "
	 * span=3" and clears the count. Borders, width, colour, style and alignment are then written
	 * only where set or different from the row.
	 */
	private void writeTableCell(TableCell cell, StoredTableProperties tableProps) throws IOException
	{
		// cells with zero length are treated as span definitions
		Integer span = tableProps.getColSpan(cell.getRow());
		if (cell.getOuterWidth() == 0)
		{
			tableProps.setColSpan(cell.getRow(), span == null ? Integer.valueOf(2) : Integer.valueOf((span.intValue() + 1)));
		}
		else
		{
			tableProps.setColSpan(cell.getRow(), null);
   		checkInplaceStart(cell);
			StringBuilder cmd = new StringBuilder(".CELL");
   		boolean mayWrite = mayWriteDefs();
   		if (mayWrite)
   		{
   			if (span != null)
   			{
   				cmd.append(" span=");
   				cmd.append(span.intValue());
   			}
   			TableCellBorders borders = cell.getBorders();
   			Border leftBorder = borders.getLeft();
   			Border rightBorder = borders.getRight();
			   // w= is written only for an explicitly set width, not for a width derived from the
			   // table.
			   if (cell.isOuterWidthSet())
			   {
					cmd.append(" w=");
					cmd.append(Constants.twipsToMGraf(cell.getOuterWidth()));
				}
   			if (leftBorder != null)
   			{
   				cmd.append(" l=");
   				cmd.append(leftBorder.toMTextString());
   			}
   			if (rightBorder != null)
   			{
	   			cmd.append(" r=");
	   			cmd.append(rightBorder.toMTextString());
   			}
   			Border topBorder = borders.getTop();
   			if (topBorder != null)
   			{
   				cmd.append(" t=");
   				cmd.append(topBorder.toMTextString());
   			}
   			Border bottomBorder = borders.getBottom();
   			if (bottomBorder != null)
   			{
   				cmd.append(" b=");
   				cmd.append(bottomBorder.toMTextString());
   			}
            Color bgColor = cell.getBackgroundColor();
            Color colColor = cell.getColumnColor();
            // When the column colour equals the cell colour, nothing is written. Otherwise the
            // reference is the row colour, or the table colour if the row has none. An uncoloured
            // cell with a coloured reference is written as Color.NONE, and a colour is written
            // only when it differs from the reference.
            if (colColor == null || !colColor.colorEquals(bgColor))
            {
               Color rowColor = tableProps.getBackgroundColor(cell.getRow());
               if (rowColor == null)
                  rowColor = tableProps.getBackgroundColor(cell.getTable());
               if (rowColor != null && bgColor == null)
                  bgColor = Color.NONE;
               if (bgColor != null && (!bgColor.colorEquals(rowColor)))
               {
                  cmd.append(" bgColor=");
                  cmd.append(bgColor.getName());
               }
            }
   			if (cell.getParagraphStyleValue() != null)
   			{
	            cmd.append(" parStyle=");
	            appendStyleName(cmd, cell.getParagraphStyleValue());
   			}
   			VerticalAlignment vAlign = cell.getVAlign();
            VerticalAlignment rowAlign = tableProps.getVAlign(cell.getRow());
   			// The cell alignment is compared with the row alignment stored by writeTableRow, and
   			// only a difference is written.
   			if (!vAlign.equals(rowAlign))
   			{
               appendVAlign(cmd, vAlign);
   			}
   			if (cell.getRole() != null)
   			{
   				cmd.append(" role=");
   				cmd.append(cell.getRole().getAsString());
   			}
		      appendStringProperty(cmd, "Id", cell.getId(), true);
   			// add cell properties command
   			writeCommand(cmd.toString());
   		}
			
			// Cell content gets null table properties, so a table nested in the cell starts with
			// its own StoredTableProperties.
			writeSectionContent(cell, null);
			
   		if (mayWrite && mayWriteDefs())
   			writeCommand(prepareEndCommand(cmd, MTextCommand.CELL));
		}
	}

	/**
	 * appends a character to a word
    * @param mayWriteHex indicates if we may write a typographical hex sequence
	 */
	private void appendCharacter(char c, StringBuffer result, boolean mayWriteHex)
	{
	   // When escaping is allowed, # * ; < ^ _ are written as four-digit hex sequences, for
	   // example '#' as <A0023>. Any other character is appended as is.
	   if (mayWriteHex)
	   {
   		switch (c)
   		{
   		case '#':
   			result.append("<A0023>");
   			break;
   		case '*':
   			result.append("<A002A>");
   			break;
   		case ';':
   			result.append("<A003B>");
   			break;
   		case '<':
   			result.append("<A003C>");
   			break;
   		case '^':
   			result.append("<A005E>");
   			break;
   		case '_':
   			result.append("<A005F>");
   			break;
   		// U+F020 is always written as '^', the protected blank of the output, whether or not
   		// escaping is allowed.
   		case '\uf020':
   			result.append('^');
   			break;
   		default:
   			result.append(c);
   		}
	   }
	   else
	   {
   		if (c == '\uf020')
   			result.append('^');
   		else
   			result.append(c);
	   }
	}

	/**
	 * returns the font that must be set at the end of the paragraph.
	 * May return null to signalize that no terminating font setting is neccessary.
	 */
	private FontData needCloseFontAttributes(Paragraph paragraph)
	{
	   // Finds the first element after the paragraph's end that is not a command, skipping
	   // commands one offset at a time. The end of the document or a null element gives null.
	   int offset = paragraph.getEndOffset();
	   Document document = paragraph.getDocument();
	   Element e = null;
	   while (offset < document.getLength())
	   {
   		e = document.getElementAt(offset);
   		
   		if (e == null)
   		   return null;
   		
   		// skip commands
   		if (!(e instanceof Command))
   		   break;
   		offset++;
	   }
	   
	   if (e == null)
	      return null;

	   char character = e.getCharacter();
		// A model start after the paragraph gives its own font. A line break or U+F024/U+F023
		// gives this paragraph's element font. If the next part is not a paragraph, or is a
		// paragraph without text, the matching element font is returned; a following paragraph
		// with text gives null.
		if (e instanceof ModelStartMark)
		{
			// model starts at line end
			return e.getFont();
		}
		else if (character == '\n')
		{
			return paragraph.getElementFont();
		}
		else if (character == '\uf024' || character == '\uf023')
		{
         return paragraph.getElementFont();
		}
		else
		{
		   AbstractDocumentPart part = document.getPartAtPosition(offset); 
		   if (!(part instanceof Paragraph))
		   {
		      return paragraph.getElementFont();
		   }
		   if (!((Paragraph)part).containsAnyText(true))
		   {
		      return ((Paragraph)part).getElementFont();
		   }
		}
		return null;
	}
	
	/**
	 * Returnes true if the character may be written as hex code.
    * @param paragraph the paragraph the character belongs to. used to have a look at the next/last characters
	 */
	private boolean checkMayWriteHex(char currentChar, Paragraph paragraph, int index, int childCount)
	{
	   // '_' is not escaped when the letter before or after it is also '_'. '*' and '<' are not
	   // escaped when the next letter is the same character. Every other character may be escaped;
	   // for example "a_b" escapes its '_' but "__" escapes neither.
	   boolean checkPrevious; 
	   boolean checkNext;
	   switch (currentChar)
	   {
	   case '_':
	      checkPrevious = true;
	      checkNext = true;
	      break;
	   case '*':
	   case '<':
         checkPrevious = false;
         checkNext = true;
	      break;
	   default:
	      return true;
	   }
	   
	   // Only Letter neighbours are compared. A variable or command next to the character does not
	   // prevent escaping.
	   if (index > 0 && checkPrevious)
	   {
	      Element prev = paragraph.getChild(index - 1);
         if (prev instanceof Letter)
         {
            if (((Letter)prev).getCharacter() == currentChar)
               return false;
         }
	   }
      if (checkNext && index < childCount - 1)
      {
         Element next = paragraph.getChild(index + 1);
         if (next instanceof Letter)
         {
            if (((Letter)next).getCharacter() == currentChar)
               return false;
         }
      }
      return true;
	}
	
	/**
	 * Writes " property=" plus the formatter's text, for example " style=Body" via the default
	 * formatter.
	 */
	private void appendParagraphPropertyValue(StringBuffer result, String property, Object value, ParagraphPropertyFormatter formatter)
	{
      result.append(' ');
      result.append(property);
      result.append('=');
      result.append(formatter.valueToString(this, value));
	}
	
	/**
	 * A property is considered only when set locally and not from the model. INDENT_FIRST is
	 * forced whenever INDENT_LEFT is set that way. With a parent style, any value differing from
	 * the parent is forced, so it is written even when it equals the table default.
	 */
	private void appendParagraphProperty(StringBuffer result, ParagraphProperties paragraph, ParagraphStyle parentStyle, 
	      ParagraphPropertyDef property, ParagraphPropertyFormatter formatter)
	{
      String propertyName = property.getPropertyName();
      boolean force = "INDENT_FIRST".equals(propertyName) &&
                     paragraph.isPropertySet("INDENT_LEFT") &&
                     !paragraph.isPropertySetFromModel("INDENT_LEFT");
      if (force || paragraph.isPropertySet(propertyName) && !paragraph.isPropertySetFromModel(propertyName))
		{
			Object value = paragraph.getPropertyValue(propertyName);
			if (parentStyle != null)
         {
			   if (force)
			   {
			      Object leftValue = paragraph.getPropertyValue("INDENT_LEFT");
			      // Worked case: parent left=500 first=0 and style left=700 first=0. Left differs,
			      // so it is written, and first stays forced and is written as 0 although it
			      // matches the parent.
			      force = !parentStyle.compare("INDENT_LEFT", leftValue);
			   }
            
			   if (!force && parentStyle.compare(propertyName, value))
			      return;
            
			   force = true;
         }
			// unwrap runs before the null check, so a graphics bullet with no data falls back to
			// the map default only when forced.
			value = formatter.unwrap(value);
			if (force && value == null)
         {
            value = ParagraphPropertiesMap.getDefaultValue(propertyName);
         }
         if (force || formatter.useProperty(property, value))
			{
			   appendParagraphPropertyValue(result, property.getAttribute(), value, formatter);
			}
		}
	}

   /**
    * Pairs the output attribute name with the paragraph property key, the formatter and an
    * optional default. Where a default is given, a value equal to it is left out unless forced.
    */
   private static class ParagraphPropertyDef
	{
		private final String mAttribute;
		private final String mPropertyName;
		private final ParagraphPropertyFormatter mValueFormatter;
		private final Object mDefaultValue;
		
		ParagraphPropertyDef(String attribute, String propertyName, ParagraphPropertyFormatter valueFormatter)
		{
			this(attribute, propertyName, valueFormatter, null);
		}
		ParagraphPropertyDef(String attribute, String propertyName, ParagraphPropertyFormatter valueFormatter, Object defaultValue)
		{
			mAttribute = attribute;
			mPropertyName = propertyName;
			mValueFormatter = valueFormatter;
			mDefaultValue = defaultValue;
		}
		public String getAttribute()
		{
			return mAttribute;
		}
		public String getPropertyName()
		{
			return mPropertyName;
		}
		public ParagraphPropertyFormatter getValueFormatter()
		{
			return mValueFormatter;
		}
   	public Object getDefaultValue()
   	{
   		return mDefaultValue;
   	}
	}
	
	private static abstract class ParagraphPropertyFormatter
	{
		abstract String valueToString(MTextDocumentWriter6 state, Object value);
		/**
		 * With a default, only a non-null value different from it is used; without one, any
		 * non-null value is used. For example, spaceBefore 0 equals the Integer 0 default and is
		 * omitted.
		 */
		boolean useProperty(ParagraphPropertyDef propertyDef, Object value)
      {
         Object defaultValue = getDefaultValue(propertyDef);
   			if (defaultValue != null)
   			{
   				if (value != null && !defaultValue.equals(value))
   					return true;
   				else
   					return false;
   			}
   			if (value != null)
   				return true;
   			else
   				return false;
      }
      /**
       * Subclasses override this to supply a default different from the one in the definition.
       */
      Object getDefaultValue(ParagraphPropertyDef property)
      {
         return property.getDefaultValue();
      }
      /**
       * Subclasses override this to extract the part of a composite value they format.
       */
      Object unwrap(Object value)
      {
         return value;
      }
	}

	private static final ParagraphPropertyFormatter DEFAULT_PROPERTY_FORMATTER = new ParagraphPropertyFormatter()
	{
		@Override
		public String valueToString(MTextDocumentWriter6 state, Object value)
		{
			// Empty text or text containing a blank is quoted, so "" becomes '' and "a b" becomes
			// 'a b'.
			String text = value.toString();
			if (text.length() == 0 || text.indexOf(' ') > -1)
				return "'" + text + "'";
			return text;
		}
	};
	
	private static final ParagraphPropertyFormatter SIZE_PROPERTY_FORMATTER = new ParagraphPropertyFormatter()
	{
		@Override
		public String valueToString(MTextDocumentWriter6 state, Object value)
		{
			// The value must be an Integer in twips, and it is converted with
			// Constants.twipsToMGraf.
			int intValue = ((Integer)value).intValue();
			StringBuffer result = new StringBuffer();
			result.append(Constants.twipsToMGraf(intValue));
			return result.toString();
		}
	};
	
	private static final ParagraphPropertyFormatter BULLET_NUMBER_PROPERTY_FORMATTER = new ParagraphPropertyFormatter()
	{
		@Override
		public String valueToString(MTextDocumentWriter6 state, Object value)
		{
		   return Constants.bulletNumberValue(value);
		}
	};

   private static final ParagraphPropertyFormatter LINK_STYLE_FORMATTER = new ParagraphPropertyFormatter()
   {
      @Override
      public String valueToString(MTextDocumentWriter6 state, Object value)
      {
         return value.toString();
      }
   };
	
	private static final ParagraphPropertyFormatter BULLETFONT_PROPERTY_FORMATTER = new ParagraphPropertyFormatter()
	{
		@Override
		public String valueToString(MTextDocumentWriter6 state, Object value)
		{
			// Builds Font(name,points,linespacing) and then one flag per set attribute, in a fixed
			// order: bold, italic, underline, reverse, subscript, superscript. A name with a blank
			// is quoted.
			FontData font = (FontData)value;
			StringBuffer result = new StringBuffer();
			result.append("Font(");
			
			String fontName = font.getMTextName();
	      boolean blank = fontName.indexOf(' ') > -1;
	      if (blank)
            result.append('\'');
	      result.append(fontName);
	      if (blank)
	         result.append('\'');
			result.append(',');
			result.append(font.getPointSize());
			result.append(',');
			result.append(Constants.twipsToMTextLineSpacing(font.getLineSpacing()));
			if (font.isBold())
			{
				result.append(',');
				result.append("bold");
			}
			if (font.isItalic())
			{
				result.append(',');
				result.append("italic");
			}
			if (font.isUnderlined())
			{
				result.append(',');
				result.append("underline");
			}
			if (font.isReversed())
			{
				result.append(',');
				result.append("reverse");
			}
			if (font.isSubscript())
			{
				result.append(',');
				result.append("subscript");
			}
			if (font.isSuperscript())
			{
				result.append(',');
				result.append("superscript");
			}
			result.append(')');
			return result.toString();
		}
	};

	private static final ParagraphPropertyFormatter LANGUAGE_PROPERTY_FORMATTER = new ParagraphPropertyFormatter()
	{
		@Override
		String valueToString(MTextDocumentWriter6 state, Object value)
		{
			Locale locale = (Locale)value;
			return Constants.localeToLanguage(locale);
		}
	};

	private static final ParagraphPropertyFormatter GRAPHICAL_BULLET_PROPERTY_FORMATTER = new ParagraphPropertyFormatter()
	{
		@Override
		String valueToString(MTextDocumentWriter6 state, Object value)
		{
		   // Formats only the bullet type's name, because unwrap has already reduced the graphics
		   // data to its type.
		   GraphicsBulletType data = (GraphicsBulletType)value;
			return data.getName();
		}
		@Override
		Object unwrap(Object value)
      {
         GraphicsBulletData data = (GraphicsBulletData)value;
         return data == null ? null : data.getType();
      }
	};
   private static final ParagraphPropertyFormatter COLOR_FORMATTER = new ParagraphPropertyFormatter()
   {
      @Override
      String valueToString(MTextDocumentWriter6 state, Object value)
      {
         Color color = (Color)value;
         return color.getName();
      }
   };
   private static final ParagraphPropertyFormatter GRAPHICAL_BULLET_SIZE_FORMATTER = new ParagraphPropertyFormatter()
   {
      @Override
      String valueToString(MTextDocumentWriter6 state, Object value)
      {
         return value.toString();
      }
      @Override
      Object unwrap(Object value)
      {
         // Reduces the graphics data to its size as a Double. With the overridden default of 12.0,
         // a size of 12 is not written unless forced.
         GraphicsBulletData data = (GraphicsBulletData)value;
         return data == null ? null : Double.valueOf(data.getSize());
      }
      @Override
      Object getDefaultValue(MTextDocumentWriter6.ParagraphPropertyDef propertyDef)
      {
         return Double.valueOf(12.0);
      }
   };
      
   private static final ParagraphPropertyFormatter BORDER_PROPERTY_FORMATTER = new ParagraphPropertyFormatter()
   {
      @Override
      String valueToString(MTextDocumentWriter6 state, Object value)
      {
         Border data = (Border)value;
         return data.toMTextString();
      }
   };

	/**
	 * The order of this table is the attribute order in every .STYLE line. BULLET_GRAPHICS_DATA
	 * appears twice, and its two formatters write the bullet type and the size from the same
	 * value.
	 */
	private static final ParagraphPropertyDef[] PARAGRAPH_PROPERTIES =
	{
		new ParagraphPropertyDef("left", "INDENT_LEFT", SIZE_PROPERTY_FORMATTER),
		new ParagraphPropertyDef("right", "INDENT_RIGHT", SIZE_PROPERTY_FORMATTER),
		new ParagraphPropertyDef("first", "INDENT_FIRST", SIZE_PROPERTY_FORMATTER),
		new ParagraphPropertyDef("bullet", "BULLET_TYPE", DEFAULT_PROPERTY_FORMATTER, BulletType.NONE),
		new ParagraphPropertyDef("bulletchar", "BULLET_CHAR", DEFAULT_PROPERTY_FORMATTER),
		new ParagraphPropertyDef("bulletlevel", "BULLET_LEVEL", DEFAULT_PROPERTY_FORMATTER),
		new ParagraphPropertyDef("bulletvalue", "BULLET_NUMBER_VALUE", BULLET_NUMBER_PROPERTY_FORMATTER),
		new ParagraphPropertyDef("bulletprefix", "BULLET_PREFIX", DEFAULT_PROPERTY_FORMATTER, ""),
		new ParagraphPropertyDef("bulletsuffix", "BULLET_POSTFIX", DEFAULT_PROPERTY_FORMATTER, ""),
		new ParagraphPropertyDef("bulletfont", "BULLET_FONT", BULLETFONT_PROPERTY_FORMATTER),
		new ParagraphPropertyDef("keep", "BIND_LINES", DEFAULT_PROPERTY_FORMATTER, Boolean.FALSE),
		new ParagraphPropertyDef(MTextDocumentSyntaxParser.PAR_KEEPWITHNEXT_ATTRIBUTE, "BIND_WITH_NEXT", DEFAULT_PROPERTY_FORMATTER, Boolean.FALSE),
		new ParagraphPropertyDef(MTextDocumentSyntaxParser.PAR_KEEPWITHPREVIOUS_ATTRIBUTE, "BIND_WITH_PREVIOUS", DEFAULT_PROPERTY_FORMATTER, Boolean.FALSE),
		new ParagraphPropertyDef("spaceBefore", "SPACE_BEFORE", SIZE_PROPERTY_FORMATTER, Integer.valueOf(0)),
		new ParagraphPropertyDef("spaceAfter", "SPACE_AFTER", SIZE_PROPERTY_FORMATTER, Integer.valueOf(0)),
		new ParagraphPropertyDef("spaceBeforeResolution", "SPACE_BEFORE_RESOLUTION", DEFAULT_PROPERTY_FORMATTER),
		new ParagraphPropertyDef("spaceAfterResolution", "SPACE_AFTER_RESOLUTION", DEFAULT_PROPERTY_FORMATTER),
		new ParagraphPropertyDef("language", "LOCALE", LANGUAGE_PROPERTY_FORMATTER),
      new ParagraphPropertyDef("bulletgraphic", "BULLET_GRAPHICS_DATA", GRAPHICAL_BULLET_PROPERTY_FORMATTER),
      new ParagraphPropertyDef("bulletcolor", "BULLET_COLOR", COLOR_FORMATTER),
      new ParagraphPropertyDef("bulletbgcolor", "BULLET_BG_COLOR", COLOR_FORMATTER),
      new ParagraphPropertyDef("bulletsize", "BULLET_GRAPHICS_DATA", GRAPHICAL_BULLET_SIZE_FORMATTER),
      new ParagraphPropertyDef("orphans", "ORPHANS", DEFAULT_PROPERTY_FORMATTER, Integer.valueOf(2)),
      new ParagraphPropertyDef("widows", "WIDOWS", DEFAULT_PROPERTY_FORMATTER, Integer.valueOf(2)),
      new ParagraphPropertyDef("minspace", "MINIMUM_SPACE", SIZE_PROPERTY_FORMATTER, Integer.valueOf(0)),
      new ParagraphPropertyDef("prevwidows", "PREV_WIDOWS", DEFAULT_PROPERTY_FORMATTER, Integer.valueOf(0)),
      new ParagraphPropertyDef("font", "DEFAULT_FONT", BULLETFONT_PROPERTY_FORMATTER),
      new ParagraphPropertyDef("color", "DEFAULT_COLOR", COLOR_FORMATTER),
      new ParagraphPropertyDef("textbgcolor", "BACKGROUND_COLOR", COLOR_FORMATTER),
      new ParagraphPropertyDef("underlineInTabs", "UNDERLINE_THROUGH_TABS", DEFAULT_PROPERTY_FORMATTER),
      new ParagraphPropertyDef("TopDistance", "TOP_LINE_DISTANCE", SIZE_PROPERTY_FORMATTER, Integer.valueOf(0)),
      new ParagraphPropertyDef("firstIndentCompatibility", "FIRST_INDENT_COMPATIBILITY", DEFAULT_PROPERTY_FORMATTER, Boolean.FALSE),
      new ParagraphPropertyDef("ReduceMultipleBlanks", "REDUCE_MULTIPLE_BLANKS", DEFAULT_PROPERTY_FORMATTER, Boolean.FALSE),
      new ParagraphPropertyDef("breakBefore", "BREAK_BEFORE", DEFAULT_PROPERTY_FORMATTER, BreakType.NONE),
      new ParagraphPropertyDef("breakAfter", "BREAK_AFTER", DEFAULT_PROPERTY_FORMATTER, BreakType.NONE),
      new ParagraphPropertyDef("nextCaseCorrection", "NEXT_CASE_CORRECTION", DEFAULT_PROPERTY_FORMATTER, BreakType.NONE),
      new ParagraphPropertyDef("textThroughEmptyTabs", "TEXT_THROUGH_EMPTY_TABS", DEFAULT_PROPERTY_FORMATTER, Boolean.FALSE),
      new ParagraphPropertyDef("lineSpacing", "LINE_SPACING", DEFAULT_PROPERTY_FORMATTER),
      new ParagraphPropertyDef("hyphenation", "HYPHENATION", DEFAULT_PROPERTY_FORMATTER),
      new ParagraphPropertyDef("spellcheck", "SPELLCHECK", DEFAULT_PROPERTY_FORMATTER),
      new ParagraphPropertyDef("Role", "ROLE", DEFAULT_PROPERTY_FORMATTER),
      new ParagraphPropertyDef("RemoveBlanksInfrontPunctuation", "REMOVE_BLANKS_INFRONT_PUNCTUATION", DEFAULT_PROPERTY_FORMATTER, Boolean.FALSE),
      new ParagraphPropertyDef("frameBottom", "FRAME_BOTTOM", BORDER_PROPERTY_FORMATTER, Boolean.FALSE),
      new ParagraphPropertyDef("frameTop", "FRAME_TOP", BORDER_PROPERTY_FORMATTER, Boolean.FALSE),
      new ParagraphPropertyDef("frameLeft", "FRAME_LEFT", BORDER_PROPERTY_FORMATTER, Boolean.FALSE),
      new ParagraphPropertyDef("frameRight", "FRAME_RIGHT", BORDER_PROPERTY_FORMATTER, Boolean.FALSE),
      new ParagraphPropertyDef("frameBackgroundColor", "FRAME_BACKGROUND_COLOR", COLOR_FORMATTER, Color.NONE),
      new ParagraphPropertyDef("id", "ID", DEFAULT_PROPERTY_FORMATTER),
      new ParagraphPropertyDef("link", "LINK_STYLE", LINK_STYLE_FORMATTER),
      new ParagraphPropertyDef("frameThroughSpacing", "FRAME_THROUGH_SPACING", DEFAULT_PROPERTY_FORMATTER, Boolean.TRUE),
	};
   
   /**
    * Modes for writeWord. FORCE ends the output line after the word, AUTOMATIC wraps at the normal
    * line limit, and AUTOMATIC_NOWRAP wraps at the nowrap limit. The literal (byte)2 used in
    * writeParagraph equals FORCE.
    */
   private static final byte LINE_END_FORCE = 2;
   private static final byte LINE_END_AUTOMATIC = 3;
   private static final byte LINE_END_AUTOMATIC_NOWRAP = 4;
   
   /**
    * Returns null when the paragraph matches the section's registered default style, so .PAR needs
    * no style. Otherwise it tries the paragraph's own registered style, then the first registered
    * style that matches. If none matches, it creates an automatic style and writes its .STYLE line
    * before the .PAR line. mCurrentStyleDefaults, for example a LOCALE taken from a hyphenation
    * command, takes part in every comparison.
    */
   private ParagraphStyle findParagraphStyle(Paragraph paragraph) throws IOException
   {
      ParagraphStyle parentStyle = paragraph.getDocumentSection().getDefaultParagraphStyle();
      ParagraphStyle currentStyle = paragraph.getStyle(false);
      if (parentStyle != null && (currentStyle == null || currentStyle.equals(parentStyle))
            && !parentStyle.isAutomatic() && mStyles.containsStyle(parentStyle.getName()))
      {
         if (parentStyle.compare(paragraph, mCurrentStyleDefaults))
            return null;
      }
      
      if (currentStyle != null && !currentStyle.isAutomatic() && mStyles.containsStyle(currentStyle.getName()))
      {
         if (currentStyle.compare(paragraph, mCurrentStyleDefaults))
            return currentStyle;
      }
      
      Iterator<ParagraphStyle> predefined = mStyles.getStyles();
      while (predefined.hasNext())
      {
         ParagraphStyle style = predefined.next();
         if (style.compare(paragraph, mCurrentStyleDefaults))
         {
            return style;
         }
      }
      
      ParagraphStyle result = mStyles.createAutomaticStyle(paragraph, false);
      writeParagraphStyle(result);
      return result;
   }
   
   /**
    * The default font comes from the paragraph when no style is named, and from the style
    * otherwise. Slot 10 is filled with insideModel set to true, so the font is registered for <FD>
    * references but no .FON line is written for it.
    */
   private void writeParagraphStart(Paragraph paragraph) throws IOException
   {
      StringBuffer result = new StringBuffer();
      result.append(".PAR");
      FontData defaultFont;
      ParagraphStyle style = findParagraphStyle(paragraph);
      if (style == null)
      {
         defaultFont = (FontData)paragraph.getPropertyValue("DEFAULT_FONT");
      }
      else
      {
         appendParagraphPropertyValue(result, "style", style.getName(), DEFAULT_PROPERTY_FORMATTER);
         defaultFont = (FontData)style.getPropertyValue("DEFAULT_FONT");
      }
      writeCommand(result.toString());
      
      if (defaultFont != null)
      {
         setCurrentFont(defaultFont);
         defineFont(defaultFont, DEFAULT_PARAGRAPH_FONT_INDEX, true, true, null);
      }
   }
	
	/**
	 * Each tab stop after the first is preceded by a comma.
	 */
	private void appendTabStop(TabStop t, StringBuffer result, boolean first)
	{
	   if (!first)
			result.append(',');
		result.append(t.toMTextString());
	}

   @Override
   public void writeParagraphStyle(ParagraphStyle style) throws IOException
   {
      writeParagraphStyle(null, style);
   }

   /**
    * With a document, a second line is added to the same command text: the .DSC GUI StyleInfo line
    * whose Visible value is true when the document has display info for the style.
    */
   @Override
   public void writeParagraphStyle(Document document, ParagraphStyle style) throws IOException
   {
      StringBuffer result = new StringBuffer();
      writeParagraphStyle(style, result, true);
      if (document != null)
      {
         result.append('\n');
         result.append(MTextCommand.DSC);
         result.append(' ');
         result.append("GUI");
         result.append(' ');
         result.append("StyleInfo");
         result.append(' ');
         result.append(style.getName());
         result.append(' ');
         result.append("Visible");
         result.append('=');
         result.append(document.getStyleDisplayInfo(style.getName()) == null ? "false" : "true");
      }
      writeCommand(result.toString());
   }
   

   /**
    * Builds ".STYLE 'name'" with its parent and only the values that differ from the parent. An
    * unregistered parent is registered and written first, recursively, unless it compares equal to
    * the style. In that case the parent is dropped and properties are judged against their
    * defaults alone.
    */
   @Override
   public void writeParagraphStyle(ParagraphStyle style, StringBuffer result, boolean writeParent) throws IOException
   {
      result.append(".STYLE");
      result.append(" '");
      result.append(style.getName());
      result.append("'");
      
      ParagraphStyle parentStyle = style.getParent();
      // A style that names itself as its parent is treated as having no parent.
      if (parentStyle != null && !parentStyle.getName().equals(style.getName()))
      {
         if (writeParent && !mStyles.containsStyle(parentStyle.getName()))
         {
            if (!parentStyle.compare(style))
            {
               mStyles.putStyle(parentStyle.getName(), parentStyle);
               writeParagraphStyle(parentStyle);
            }
            else
               parentStyle = null;
         }
         if (parentStyle != null)
            appendParagraphPropertyValue(result, "style", parentStyle.getName(), DEFAULT_PROPERTY_FORMATTER);
      }
      
      if (style.isAlignSet() && (parentStyle == null || !parentStyle.compare(style.getAlign())))
      {
         appendParagraphPropertyValue(result, "align", style.getAlign().getName(), DEFAULT_PROPERTY_FORMATTER);
      }
      for (int i = 0; i < PARAGRAPH_PROPERTIES.length; i++)
      {
   		appendParagraphProperty(result, style.getProperties(), parentStyle, PARAGRAPH_PROPERTIES[i], PARAGRAPH_PROPERTIES[i].getValueFormatter());
      }
      int tabCount = style.getTabStopCount();
      // When the tab list differs from the parent's, all tabCount stops are written, for example "
      // tabs=(a,b)".
      if (tabCount > 0 && (parentStyle == null || !parentStyle.compare(style.getTabStops())))
      {
         // write only tabs differing from the parent style
         result.append(' ');
         result.append("tabs");
         result.append('=');
         result.append('(');
         
         for (int i = 0; i < tabCount; i++)
         {
            appendTabStop(style.getTabStop(i), result, i == 0);
         }
         result.append(')');
      }
   }
   
   /**
    * Layouts created by the model are left out, and each other layout gets one .LAYOUT line.
    */
   private void writeSectionLayouts(Iterator<SectionLayout> layouts) throws IOException
   {
      while (layouts.hasNext())
      {
         SectionLayout layout = layouts.next();
         if (!layout.isModelGenerated())
            writeSectionLayout(layout);
      }
   }
   
   private void writeSectionLayout(SectionLayout layout) throws IOException
   {
      StringBuilder result = new StringBuilder();
      result.append(".LAYOUT");
      result.append(" '");
      result.append(layout.getName());
      result.append("'");

      PropertyValuesWriter writer = new PropertyValuesWriter();
      // A null reference set means every property is compared only against PropertyValuesWriter's
      // own rules. A line is written when write returns true and definitions are allowed.
      if (writer.write(result, layout.getProperties(), null))
      {
         if (mayWriteDefs())
            writeCommand(result.toString());
      }

   }

   /**
    * Each note not defined in the model becomes three commands: ".NOTE START type=... [number=...]
    * id=...", its trimmed source lines, and ".NOTE END". number= is left out when the number is
    * empty.
    */
   private void writeNoteDefinitions(Iterator<Note> notes) throws IOException
   {
      while (notes.hasNext())
      {
         Note note = notes.next();
         if (!note.isDefinedInModel())
         {
            StringBuffer result = new StringBuffer();
            result.append(".NOTE START ");
            result.append("type=" + note.getType());
            if (!note.getNumber().isEmpty())
            {
               result.append(" number=" + note.getNumber());
            }
            result.append(" id=" + note.getId());
            writeCommand(result.toString());
            writeCommand(note.getSourceLines().trim());
            writeCommand(".NOTE END");
         }
      }
   }

   /**
    * Offset 0 counts as first without latching. A later paragraph counts as first only when the
    * model just before it requires position FIRST and is not a shifted model end at that spot. Any
    * other paragraph latches mFirstParagraphPassed, after which every call returns false.
    */
   private boolean isFirstParagraph(Paragraph paragraph)
   {
      if (mFirstParagraphPassed)
         return false;
      int startOffset = paragraph.getStartOffset();
   	if (startOffset == 0)
   		return true;
      // A paragraph starting at offset 1 skips the model check and latches the flag.
      if (startOffset > 1)
   	{
   		ModelRange range = paragraph.getDocument().getModelAt(startOffset - 1);
   		if (range != null && ElementPosition.FIRST.equals(range.getRequiredPosition()))
   		{
   			if (range.getY() != startOffset - 1 || !range.isShiftedModelEnd())
   				return true;
   		}
      }
      mFirstParagraphPassed = true;
   	return false;
   }
   
   /**
    * Follows the chain of first children looking for the inplace plain model marker. For a
    * non-paragraph root whose subtree also holds an end marker, nothing is written. Otherwise the
    * marker line is written and flagged temporary, so this scan and writeCommand(Paragraph, ...)
    * skip it later.
    */
   private CommandDsc checkInplaceStart(AbstractDocumentPart root) throws IOException
   {
      AbstractDocumentPart part = root;
      while (part.getChildCount() > 0)
      {
         Element childOne = part.getChild(0);
          if (childOne instanceof CommandDsc)
          {
             CommandDsc commandDsc = (CommandDsc)childOne;
             if (commandDsc.isTemporary())
                return null;
             String dsc = commandDsc.toMTextString("");
             if (".DSC ===== Inplace Plain Model Content ===".equals(dsc))
             {
                // search inplace end marker
                if (!(root instanceof Paragraph))
                {
                   if (findInplaceEnd(root, commandDsc) != null)
                   {
                      return null;
                   }
                }
                // write inplace start marker and return the parsed command to be able to check the inplace end marker
                writeCommand(dsc);
                commandDsc.setTemporary(true);
                return commandDsc;
             }
          }
          // The descent continues only while the first child is itself a part. A first leaf that
          // is not the marker stops the search.
          if (childOne instanceof AbstractDocumentPart)
             part = (AbstractDocumentPart)childOne;
          else
             return null;
      }
      return null;
   }

   /**
    * Depth-first from the last child backwards. The start marker object itself is excluded, so
    * only a second marker with the same text counts as the end.
    */
   private CommandDsc findInplaceEnd(AbstractDocumentPart root, CommandDsc inplaceStart)
   {
      AbstractDocumentPart part = root;
      for (int i = part.getChildCount() - 1; i >= 0; i--)
      {
          Element child = part.getChild(i);
          if (child instanceof CommandDsc && child != inplaceStart)
          {
             CommandDsc commandDsc = (CommandDsc)child;
             String dsc = commandDsc.toMTextString("");
             if (".DSC ===== Inplace Plain Model Content ===".equals(dsc))
             {
                return commandDsc;
             }
          }
          if (child instanceof AbstractDocumentPart)
          {
             CommandDsc result = findInplaceEnd((AbstractDocumentPart)child, inplaceStart);
             if (result != null)
                return result;
          }
      }
      return null;
   }
   
	/**
	 * Writes one paragraph. defineFonts runs first to emit the .FON lines, then the .PAR line,
	 * then each child in order: text is collected into words with font switches and written
	 * through writeWord, while commands, models, includes and foreach blocks change the writer's
	 * state flags. Model lines that must follow the paragraph are buffered in delayedModel and
	 * written after it.
	 */
	private void writeParagraph(Paragraph paragraph) throws IOException
	{
	   checkInplaceStart(paragraph);
	   
		int lineLen = 0;
		boolean modelAligned = Boolean.TRUE.equals(paragraph.getModelAligned());
      // The first paragraph of the document holding only protected elements is treated as model
      // aligned, so it gets no .PAR, unless a top line distance is set.
      if (isFirstParagraph(paragraph) && !paragraph.containsNonProtectedElements() && paragraph.getChildCount() > 0)
			if (!paragraph.isPropertySet("TOP_LINE_DISTANCE"))
				modelAligned = true;
		
      // Records whether box handling happened here, which is true whenever definitions were
      // allowed, so a model end later in the paragraph knows whether to try it again.
      boolean boxStartWritten = writeBoxStart(paragraph);
		
		// set fonts
		FontData defaultFont = paragraph.getDefaultFont();
		// The default font becomes current and is registered in slot 10 without a .FON line, so
		// later switches to it are written as <FD>.
		if (defaultFont != null)
      {
         setCurrentFont(defaultFont);
         defineFont(defaultFont, DEFAULT_PARAGRAPH_FONT_INDEX, true, true, null);
      }
		Color color = paragraph.getDefaultColor();
		// A missing paragraph colour falls back to the default font's colour. The current colour
		// changes only when one of them is known.
		if (color == null && defaultFont != null)
			color = defaultFont.getColor();
		if (color != null)
			mCurrentColor = color;
      Color bgColor = paragraph.getBackgroundColor();
      if (bgColor == null && defaultFont != null)
         bgColor = defaultFont.getBackgroundColor();
      if (bgColor != null)
         mCurrentBgColor = bgColor;
		
		// The definition pre-pass runs before any text line, so every number used by <Fn> below is
		// already defined. It is skipped inside an OCL COF block.
		if (!mInsideOclCof)
			defineFonts(paragraph, modelAligned);
		
		byte automaticBreakType = LINE_END_AUTOMATIC;
		boolean emptyParagraph = !paragraph.containsAnyText(true);
		
		boolean insideEmptyParagraphWithBullet = false;
		// An empty paragraph with a bullet is treated as non-empty so its .PAR line is written. A
		// '^' is added at the end of the method so the line is not empty.
		if (emptyParagraph && !BulletType.NONE.equals(paragraph.getBulletType()))
		{
			emptyParagraph = false;	// bullets are writted by paragraph command			
			insideEmptyParagraphWithBullet = true; 
		}
		
		if (emptyParagraph && containsInsertionPointStart(paragraph))
		   emptyParagraph = false;
		
		// Paragraphs directly under a Table or TableRow get no .PAR, no closing word flush and no
		// empty-line .SPC.
		boolean technicalTablePar = paragraph.getParent() instanceof Table || paragraph.getParent() instanceof TableRow;
         
		boolean parStartWritten = writeParagraphCommand(paragraph, modelAligned, emptyParagraph, technicalTablePar);
		
		// word holds pending text not yet written, and lineLen counts characters already on the
		// current output line. needPeriod is the number of periods (0, 1 or 2) owed after the
		// previous variable name.
		StringBuffer word = new StringBuffer(128);
		int cnt = paragraph.getChildCount();
		boolean hadText = false;
		int needPeriod = 0;
		boolean lastWasVariable = false;
		boolean modelEndsWithLineBreak = false;
		int spaceAfter = paragraph.getSpaceAfter();
		ArrayList<String> delayedModel = null;
		boolean delayedModelEnd = false;
		boolean documentDefaults = false;
		boolean modelInsertionAtParStart = false;
		// Line continuation with '_' is used unless the paragraph alignment is ALIGN_NONE.
		boolean useLineContinuation = !ParagraphAlign.ALIGN_NONE.equals(paragraph.getAlign());
		for (int i = 0; i < cnt; i++)
		{
			Element element = paragraph.getChild(i);
			if (element instanceof CommandHyp)
			{
			   // The hyphenation locale becomes a style default, so findParagraphStyle compares
			   // later paragraphs with this locale in place.
			   mCurrentStyleDefaults.put("LOCALE", ((CommandHyp)element).getLocale());
			}
			ElementType type = element.getType();
			// Inside a model, only model ends and inline commands produce output. Other elements
			// only update the current font.
			if (isInsideModel())
			{
				hadText = true;
				if (ElementType.MODEL_MARK.equals(type))
				{
					if (!mInsideModel.isImplicitlyInserted() && !((ModelMark)element).isTemporary())
               {
   				   // For a new model with space after that is not from the model, the model line
   				   // is written now when the model sits at the paragraph start or text still
   				   // follows it. Otherwise it is delayed until after the paragraph's last line.
   				   if (((ModelEndMark)element).isNewModel() && spaceAfter > 0 && !paragraph.isPropertySetFromModel("SPACE_AFTER"))
   					{
                     if (modelInsertionAtParStart || emptyParagraph || i <= 1 || paragraph.hasAnyText(i + paragraph.getStartOffset(), paragraph.getEndOffset(), 0))
                     {
                        modelInsertionAtParStart = true;
                     }
   					   else
   					   {
   					      // delay the model end until the end of the paragraph
   					      if (delayedModel == null)
   					         delayedModel = new ArrayList<String>();
   					   }
   					}
   					if (delayedModel == null)
   					{
      					// The model line is written as raw text with the configured line end,
      					// optionally followed by a ModelEnd marker and .XCARET for explained
      					// models.
      					writeString(mInsideModel.getModelLine());
                     writeString(mConfiguration.getCrlf());
                     if (mConfiguration.isGenerateModelMarks())
                     {
                        writeCommand(".DSC GUI JEdInf: ModelEnd");
                     }
                     if (mConfiguration.getModelsToExplain() != null && explainModel(mInsideModel.getDocumentOffset()))
                     {
                        writeCommand(".XCARET");
                     }
   					}
   					else
   					   delayedModel.add(mInsideModel.getModelLine());
   				}
				   // After a model ends, the current font becomes the end mark's font, except for
				   // implicitly inserted models and plain text models.
				   if (!documentDefaults && !isInPlainTextModel())
				   {
						setCurrentFont(element.getFont());	// reset default font
				   }
					// A shifted end mark as the last child keeps the model open until the
					// paragraph has been finished. The flag is cleared at the very end of this
					// method.
					if (cnt == i + 1 && ((ModelEndMark)element).isShifted() && !((ModelMark)element).isTemporary())
					{
						delayedModelEnd = true;
					}
					else
					{
                  setInsideModel(null);
						// When only commands came before the model end and the paragraph is not
						// model aligned, the box start and .PAR line suppressed while inside the
						// model are written now.
						if (!modelAligned && !paragraph.containsAnyText(Paragraph.IGNORE_ALL_COMMANDS, 0, i))
						{
	                  if (!boxStartWritten)
	                  {
	                     writeBoxStart(paragraph);
	                  }
							if (!parStartWritten)
							   writeParagraphCommand(paragraph, modelAligned, emptyParagraph, technicalTablePar);
						}
					}
				}
				else
				{
				   // Fonts are tracked only in non-plain models. A .FON 0 command sets the current
				   // font, and visible leaves other than commands and paragraph start markers do
				   // too.
				   if (element instanceof LeafElement && !isInPlainTextModel())
					{
					   if (element instanceof CommandFon)
					   {
					      CommandFon fonCmd = (CommandFon)element;
					      if (fonCmd.getFontNr() == 0)
					         setCurrentFont(fonCmd.getFont());
					   }
					   else if (!(element instanceof Command) && !(element instanceof ParagraphStartMarker))
					   {
					      setCurrentFont(((LeafElement)element).getFont());
					   }
					}
					
				   // Inline commands are still written inside models, after the pending word is
				   // ended with a continuation check.
				   if (element instanceof CommandInline)
				   {
               checkAppendLineContinuation(paragraph, i, useLineContinuation, word, needPeriod, lastWasVariable);
               needPeriod = 0;
               lastWasVariable = false;
               
					   Command cmd = (Command)element;
						lineLen = writeCommand(paragraph, lineLen, word, i, cmd);
				   }
				   if (element instanceof Letter)
				   {
				      char c = ((Letter)element).getCharacter();
						// Remembers whether the model text ended with a line break. The
						// break-count logic below uses it to skip an extra .SPC 0, and any
						// non-model element clears it.
						modelEndsWithLineBreak = c == '\uf024' || c == '\r';
				   }
				}
			}
			else if (mInsideInclude)
			{
				hadText = true;
				// Include content writes nothing. The include mark ends include mode, and other
				// leaves only update the current font.
				if (ElementType.INCLUDE_MARK.equals(type))
				{
					mInsideInclude = false;
				}
				else
				{
				   if (element instanceof LeafElement)
   				   setCurrentFont(((LeafElement)element).getFont());
				}
			}
			else if (isInsideForeach())
			{
			   // Each nested CommandWith start raises the depth and each end lowers it, and
			   // foreach mode ends when the depth reaches zero. Nothing inside is written.
			   if (element instanceof CommandWith)
			   {
			      CommandWith with = (CommandWith)element;
			      if (with.isEnd())
			         mInsideForeach--;
			      else
		            mInsideForeach++;
			   }
			}
			else
			{
			   switch (type.getIdent())
   			{
   			case 7:
   			case 12:
   			   if (element instanceof CommandWith)
   			   {
   			      // A foreach start or continuation enters foreach mode and is itself not written,
   			      // but only when the last inline command was valid. After an invalid one, the
   			      // CommandWith is marked as not belonging to a foreach and is written as an
   			      // ordinary command.
   			      if (!mInvalidInlineCommand && (((CommandWith)element).isForeachContinuation() || ((CommandWith)element).isForeachStart()))
   			      {
   			         mInsideForeach++;
   			         continue;
   			      }
   			      if (mInvalidInlineCommand)
   			         ((CommandWith)element).setFromForeach(CommandWith.Foreach.NONE);
   			   }
		         // .FON commands are not copied out, because font numbers come from defineFonts
		         // and appendFontAttributes.
		         if (!(element instanceof CommandFon))
		         {
		            Command cmd = (Command)element;
		            if (!cmd.isTemporary())
		            {
		               checkAppendLineContinuation(paragraph, i, useLineContinuation, word, needPeriod, lastWasVariable);
		            }
		            needPeriod = 0;
      				lineLen = writeCommand(paragraph, lineLen, word, i, cmd);
		         }
   			   lastWasVariable = false;
   				break;
   			case 8:
			      // Before a model starts, the pending word is closed with a reset to the modified
			      // default font and flushed with a forced line end, so the model begins on its
			      // own line.
			      checkAppendLineContinuation(paragraph, i, useLineContinuation && ((ModelMark)element).isLineContinuation(), word, needPeriod, lastWasVariable);
               needPeriod = 0;
					hadText = true;
					if (lineLen > 0 || word.length() > 0)
					{
						FontData closeFont = ((LeafElement)element).getFont().getModifiedDefault();
						lineLen = appendFontAttributes(paragraph, closeFont, word, lineLen);
					}
            	lineLen = writeWord(word, lineLen, LINE_END_FORCE);
					// A model end outside any model means the document is inconsistent. It is
					// reported through Debug and the document content dump, and nothing more is
					// written for it.
					if (element instanceof ModelEndMark)
					{
					   Debug.message("Document is inconsistent.", 2);
					    paragraph.getDocument().debugDocumentContent();
					    break;
					}
					// set inside model
				   setInsideModel((ModelStartMark)element);
				   // Implicitly inserted models keep the document defaults, which stops the font
				   // reset when the model ends.
				   documentDefaults = ((ModelStartMark)element).isImplicitlyInserted();
				   // .XON or .XOF is written only when an explain list is configured, chosen by
				   // whether this model's offset is in that list.
				   if (mConfiguration.getModelsToExplain() != null)
					{
					   if (explainModel(mInsideModel.getDocumentOffset()))
						{
							writeCommand(".XON");
						}
						else
						{
							writeCommand(".XOF");
						}
					}
					if (mConfiguration.isGenerateModelMarks())
                 {
                    writeCommand(".DSC GUI JEdInf: ModelStart");
                 }
					lastWasVariable = false;
					break;
   			// Mle start and end marks flush the pending word and write one GUI .DSC marker line
   			// each.
   			case 15:
               needPeriod = 0;
               lineLen = writeWord(word, lineLen, LINE_END_FORCE);
   			   if (element instanceof MleMarkStart)
                  writeCommand(".DSC GUI JEdInf: Mle Start");
   			   else
                  writeCommand(".DSC GUI JEdInf: Mle End");
   			   lastWasVariable = false;
   			   break;
            case 16:
					// An include start flushes the word, writes .PWI when a password is set,
					// writes the include command, and enters include mode. Other elements with
					// this type identifier write nothing.
					if (element instanceof IncludeStartMark)
               {
                  lineLen = writeWord(word, lineLen, LINE_END_FORCE);
					   IncludeStartMark inc = (IncludeStartMark)element;
                  String pwd = inc.getProperties().getPassword();
                  if (pwd != null && pwd.length() > 0)
                  {
                     writeCommand(".PWI " + pwd);
                  }
                  writeCommand(inc.toMTextString());
                  mInsideInclude = true;
               }
   				lastWasVariable = false;
            	break;
   			case 6:
   				hadText = true;
   				Variable var = (Variable)element;
   				VariableName varName = var.getName();
               int nextNeedPeriod = 0;
   				// Plain variable names owe a terminating period: data provider and system variable
   				// names owe 2, other names 1. Numeric, indexed and delayed names owe none.
   				if (!varName.isNumericName() && !varName.isIndexed() && !(var instanceof DelayedVariable))
   				{
                  if (varName.isDataProviderName() || varName.isSystemVariableName())
                  {
                     nextNeedPeriod = 2;
                  }
                  else
                  {
                     nextNeedPeriod = 1;
                  }
   				}
   				// Periods owed by the previous variable are written before this variable only when
   				// either variable owes 2. For example, two data-provider names in a row get ".."
   				// between them, while two ordinary names get none.
   				if (needPeriod == 2 || nextNeedPeriod == 2)
   				{
   					for (int p = 0; p < needPeriod; p++)
   					{
   						appendCharacter('.', word, true);
   					}
   				}
               needPeriod = nextNeedPeriod;
               lineLen = appendFontAttributes(paragraph, var.getFont(), word, lineLen);
   				word.append(var.toMTextString());
   				Letter[] letters = var.getLetters();
   				// The current font becomes that of the variable's last letter, since the
   				// variable's own text ends in that font.
   				if (letters.length > 0)
   				   setCurrentFont(letters[letters.length - 1].getFont());
   		
   				lastWasVariable = true;
   				break;
   			case 3:
   				{
   					Letter l = (Letter)element;
               char c = l.getCharacter();
                     
   		         switch (c)
                  {
                  case '\t':
                     needPeriod = 0;
                     hadText = true;
                     lineLen = appendFontAttributes(paragraph, l.getFont(), word, lineLen);
                     if (element instanceof InlineTab) 
                     {
                        // An inline tab writes its own text form, and any other tab writes a plain
                        // tab character.
                        word.append(element.toString());
                     }
                     else
                     {
                        word.append('\t');
                     }
                     break;
                  case '\r':
                     needPeriod = 0;
                     {
                     int breakCnt;
                     // A line break with nothing written yet and only blanks pending drops the
                     // blanks and counts as two breaks. Otherwise the word is flushed with a
                     // forced line end and the count starts at one.
                     if (!hadText && onlySpaces(word, false) && lineLen <= 0)
                     {
                        // write enter as spc command
                        lineLen = 0;
                        word.setLength(0);
                        breakCnt = 2;
                     }
                     else
                     {
                        lineLen = writeWord(word, lineLen, (byte)2);
                        breakCnt = 1;
                     }
                     boolean parHadText = hadText;
                     hadText = false;
                     
                     // test if only enters and blanks follow
                     int j = i;
                     j++;
                     boolean foundText = false;
                     int lastBreakIdx = i;
                     int dbl = 0;
                     // Looks ahead over breaks and blanks. It counts the breaks and stops at text,
                     // at a non-letter, or where blank line spacing changes; foundText false means
                     // only breaks and blanks remain.
                     for (; j < cnt; j++)
                     {
                        element = paragraph.getChild(j);
                        if (!(element instanceof Letter))
                        {
                           // inline command or model. just allow to subsume enters
                           foundText = true;
                           break;
                        }
                        l = (Letter)element;
                        char lc = l.getCharacter();
                        if (lc == '\r')
                        {
                           ++breakCnt;
                           lastBreakIdx = j;
                        }
                        else if (lc == ' ')
                        {
                           int newDbl = l.getFont().getLineSpacing();
                           if (dbl > 0 && newDbl != dbl)
                           {
                              // different line spacing. break here
                              break;
                           }
                           dbl = newDbl; 
                        }
                        else
                        {
                           foundText = true;
                           break;
                        }
                     }
                     if (!foundText)
                     {
                        if (dbl == 0)
                           dbl = paragraph.getFont().getLineSpacing();
                     }
                     
                     // correct line count
                     boolean needSpc0 = !modelEndsWithLineBreak && foundText;
                     // A single break followed by text needs a .SPC 0, unless the preceding model
                     // already ended with a line break.
                     if (needSpc0 && breakCnt == 1)
                     {
                        writeSpc(0, 0);
                     }
                     else
                     {
                        // Trailing breaks at the paragraph end become a .SPC 0 plus writeSpc for
                        // the count, and the loop is ended by setting i to cnt.
                        if (!foundText)
                        {
                           // empty paragraph at the end of document
                           writeSpc(0, 0);
                           writeSpc(breakCnt, dbl, false);
                           i = cnt;
                        }
                        else
                        {
                           if (breakCnt > 1)
                           {
                              // contains empty paragraphs. use spc command
                              if (parHadText)
                              {
                                 // Example "ab\r\r\rcd": three breaks after text give .SPC 0, a
                                 // '^' line, .SPC 0, a '^' line, .SPC 0. Without prior text they
                                 // become one forced ".SPC 2".
                                 for (int k = 0; k < breakCnt; k++)
                                 {
                                    if (k > 0)
                                    {
                                       word.append('^');
                                       lineLen = writeWord(word, lineLen, (byte)2);
                                    }
                                    writeSpc(0, 0);
                                 }
                              }
                              else
                                 writeSpc(breakCnt - 1, dbl, true);
                              // Processing resumes after the last counted break, so blanks
                              // following it are written normally.
                              i = lastBreakIdx;
                           }
                        }
                     }
                     }
                     break;
                  // all following elements can be ignored
                  case '\uf023':
                  case '\uf024':
                           break;
                        default:
   			            // Owed periods are added before a character that EditSet does not treat as
   			            // a variable name terminator, and before '.', '$' and '-', so the name
   			            // does not run into the text.
   			            if (needPeriod > 0 && (!EditSet.isVariableNameTerminator(c) || c == '.' || c == '$' || c == '-')) 
   							{
   								for (int p = 0; p < needPeriod; p++)
   								{
   									appendCharacter('.', word, false);
   								}
   							}
   			            needPeriod = 0;
                        lineLen = appendFontAttributes(paragraph, l.getFont(), word, lineLen);
                        
                        boolean writeHex = checkMayWriteHex(c, paragraph, i, cnt);
   			            appendCharacter(c, word, writeHex);
   			            if (c != ' ')
   			               hadText = true;
   			            // A blank ends a word and flushes it with automatic wrapping. A word made
   			            // only of blanks and font tags stays pending so the blanks keep their
   			            // place.
   			            if (c == ' ' && !onlySpaces(word, true))
							{
               			lineLen = writeWord(word, lineLen, automaticBreakType);
							}
                        break;
   					}
   			      lastWasVariable = false;
   				}
   				break;
   			case 4:
   			   {
   			      needPeriod = 0;
   			      hadText = true;
   			      SpecialCharacter sc = (SpecialCharacter)element;
   			      lineLen = appendFontAttributes(paragraph, sc.getFont(), word, lineLen);
   			      boolean writeHex = checkMayWriteHex(sc.getCharacter(), paragraph, i, cnt);
   			      // The code is padded to four lowercase hex digits, for example 0xE9 becomes
   			      // <A00e9> and 0x2013 becomes <A2013>.
   			      if (writeHex)
   			      {
   			         // write as hex sequence with four digits
   			         word.append("<A");
   			         String val = Integer.toHexString(sc.getCharacter());
   			         for (int k = val.length(); k < 4; k++)
   			            word.append('0');
   			         word.append(val);
   			         word.append(">");
   			      }
   			      else
   			         word.append(sc.getCharacter());
   			      lastWasVariable = false;
   			   }
   			   break;
   			case 5:
   			case 21:
   				ProtectionMark mark = (ProtectionMark)element;
   				String command = mark.toMTextString();
   				if (command != null)
   				{
   				   // While model lines are being delayed, protection commands join the delayed
   				   // list so they keep their order after the model line.
   				   if (delayedModel != null)
   				   {
   				      delayedModel.add(command);
   				   }
   				   else
   				   {
      					needPeriod = 0;
   						// Pending text is closed with a reset to the mark font's modified default
   						// before the word is flushed and the protection command is written.
   						if (lineLen > 0 || word.length() > 0)
      					{
      						FontData modifiedDefault = mark.getFont().getModifiedDefault();
   	   					   lineLen = appendFontAttributes(paragraph, modifiedDefault, word, lineLen);
      					}
      					lineLen = writeWord(word, lineLen, LINE_END_FORCE);
						   writeCommand(command);
   				   }
   				}
   				lastWasVariable = false;
   				break;
   			case 17:
   				word.append('_');
   				lastWasVariable = false;
					break;
   			case 22:
   				// A NoCaseCorrectionMarker is written only before any text in the paragraph.
   				if (!hadText && element instanceof NoCaseCorrectionMarker)
   				{
   					word.append(element.toString());
   				}
   				lastWasVariable = false;
   				break;
            case 26:
               word.append(element.toString());
               needPeriod = 0;
               // The current font is replaced by its getModifiedStyle variant, so later
               // appendFontAttributes calls compare against the font as it stands after this
               // marker.
               if (mCurrentFont != null)
                  mCurrentFont = mCurrentFont.getModifiedStyle(128, 0);
               lastWasVariable = false;
               break;
            case 27:
               word.append(element.toString());
               if (mCurrentFont != null)
                  mCurrentFont = mCurrentFont.getModifiedStyle(2048, 0);
               lastWasVariable = false;
               break;
            case 28:
               word.append(element.toString());
               needPeriod = 0;
               lastWasVariable = false;
               break;
            case 31:
               // Font attributes are flushed only for a marker carrying a hyperlink, and the
               // current font then takes that hyperlink.
               if (((HyperlinkMarker)element).getHyperlink() != null)
                  lineLen = appendFontAttributes(paragraph, element.getFont(), word, lineLen);
               word.append(element.toString());
               if (mCurrentFont != null)
                  mCurrentFont = mCurrentFont.getModifiedHyperlink(((HyperlinkMarker)element).getHyperlink());
               needPeriod = 0;
               lastWasVariable = false;
               break;
   			case 33:
   				word.append(((InlineImage)element).toMTextString());
   				needPeriod = 0;
   				lastWasVariable = false;
   				break;
   			default:
   				throw new MTextDocumentWriterException("Unexpected model element type" + type.toString());
   			}
            modelEndsWithLineBreak = false;
			}
		}
		
		// At the paragraph end outside models, includes, foreach and table-structure paragraphs, a
		// pending word of blanks only is turned into protected blanks, for example "   " becomes
		// "^^^", so the trimming in writeWord does not remove them.
		if (!isInsideModel() && !mInsideInclude && !isInsideForeach() && !technicalTablePar)
		{
   		// replace blanks at end of paragraph with protect characters
   		int wordLen = word.length();
   		boolean blankOnly = true;
      	for (int i = 0; i < wordLen; i++)
      	{
      		if (word.charAt(i) != ' ')
      		{
      			blankOnly = false;
      			break;
      		}
      	}
      	if (wordLen > 0 && blankOnly)
      	{
      		for (int i = 0; i < wordLen; i++)
      			word.setCharAt(i, '^');
      	}
      	
         word.setLength(wordLen);
			if (lineLen > 0 || word.length() > 0)
			{
				// The font that must hold after the paragraph is switched to before the final
				// flush, so the following element starts in the right font.
				FontData closeFont = needCloseFontAttributes(paragraph);
				if (closeFont != null)
				{
					lineLen = appendFontAttributes(paragraph, closeFont.getModifiedDefault(), word, lineLen);
				}
			}
			if (insideEmptyParagraphWithBullet && word.length() == 0)
			   word.append('^');
			
         lineLen = writeWord(word, lineLen, LINE_END_FORCE);
		}
		
		if (!modelAligned && !technicalTablePar)
		{
         // A visible empty paragraph becomes one blank line at its line spacing, except when it is
         // the only paragraph in a table cell.
         if (isVisibleEmptyParagraph(paragraph, emptyParagraph))
         {
            boolean singleParInTable = false;
            if (paragraph.getParent() instanceof TableCell)
               singleParInTable = paragraph.getParent().getChildCount() == 1;

            if (!singleParInTable)
            {
               writeSpc(1, paragraph.getFont().getLineSpacing());
            }
		   }
		}
		
		if (mayWriteDefs())
      {
         // Box end is written only where definitions are allowed and it was not set from the
         // model.
         CommandBox box = paragraph.getBoxEnd();
         if (box != null && !paragraph.isPropertySetFromModel("BOX_END"))
            writeCommand(box.toMTextString(mConfiguration.getCrlf()));
      }

		// Delayed model lines follow the paragraph's last line, each with the configured line end
		// and an optional ModelEnd marker.
		if (delayedModel != null)
		{
			for (int i = 0; i < delayedModel.size(); i++)
			{
				writeString(delayedModel.get(i));
	         writeString(mConfiguration.getCrlf());
	         if (mConfiguration.isGenerateModelMarks())
	         {
	            writeCommand(".DSC GUI JEdInf: ModelEnd");
	         }
			}
		}
		// Model mode ends only here, after the delayed lines, for a shifted end mark that was the
		// last child.
		if (delayedModelEnd)
      {
         setInsideModel(null);
      }
	}
    

   /**
    * Returns true whenever definitions are allowed, whether or not a box was written. Unlike the
    * section variant it does not skip fixed-pitch box fonts.
    */
   private boolean writeBoxStart(Paragraph paragraph) throws IOException
   {
      if (!mayWriteDefs())
         return false;
      // write box start properties
      CommandBox box = paragraph.getBoxStart();
      if (box != null && !paragraph.isPropertySetFromModel("BOX_START"))
      {
         FontData boxFont = box.getFont();
         // A box font that differs from slot 0 is defined there by force, adjusting the current
         // font as in writeSection.
         if (!boxFont.equals(mDefinedFonts[0], false))
         {
            boxFont = boxFont.getModifiedDefault();
            if (mCurrentFont == null)
               setCurrentFont(boxFont);
            else if (mCurrentFont.equals(mDefinedFonts[0], false))
               setCurrentFont(boxFont.getModifiedStyle(mCurrentFont.getStyle(), 0));
            defineFont(boxFont, 0, true, false, null);
         }
         writeCommand(box.toMTextString(mConfiguration.getCrlf()));
      }
      return true;
   }


   private boolean writeParagraphCommand(Paragraph paragraph, boolean modelAligned, boolean emptyParagraph, boolean technicalTablePar) throws IOException
   {
      if (!mayWriteDefs())
         return false;
      // A full .PAR line is written unless the paragraph is model aligned, inside an OCL COF
      // block, or a table-structure paragraph. An empty paragraph also needs to be visible or
      // carry spacing.
      if (!modelAligned && !mInsideOclCof && !technicalTablePar && (!emptyParagraph || isVisibleEmptyParagraphOrSpace(paragraph, emptyParagraph)))
      {
         writeParagraphStart(paragraph);
         return true;
      }
      
      boolean parWritten = false;
      // Without .PAR, a top line distance is written as ".LIN n" with n the converted distance
      // plus 1. The result counts as written even when no distance was set.
      if (!modelAligned && !paragraph.isPropertySetFromModel("TOP_LINE_DISTANCE"))
      {
         Integer linTop = paragraph.getTopLineDistance();
         if (linTop != null)
         {
            int lin = Constants.twipsToMTextY(linTop.intValue()) + 1;
            writeCommand(".LIN " + lin);
         }
         parWritten = true;
      }
      
      // A page break before the paragraph is written as ".PAG BREAK" when forced and ".PAG"
      // otherwise. When BREAK_BEFORE is not from the model, the method reports the command as
      // written even if no break was set.
      if (!paragraph.isPropertySetFromModel("BREAK_BEFORE"))
      {
         BreakType breakType = paragraph.getBreakBefore();
         if (BreakType.isPageBreak(breakType))
         {
            if (BreakType.PAGE_BREAK_FORCED.equals(breakType))
               writeCommand(".PAG BREAK");
            else
               writeCommand(".PAG");
         }
         parWritten = true;
      }
      return parWritten;
   }

   /**
    * When the pending word would be cut by a command line, this looks ahead: a non-blank letter or
    * a variable means the word continues, whitespace or a non-continuation model mark means it
    * does not. A continuing word gets its owed periods and a '_'.
    */
   private void checkAppendLineContinuation(Paragraph paragraph, int index, boolean useLineContinuation, StringBuffer word,
         int needPeriod, boolean lastWasVariable)
   {
      boolean foundChar;
      if (useLineContinuation && word.length() > 0 && !lastWasVariable)
      {
         // find out if word continues
         foundChar = false;
         for (int i = index + 1; i < paragraph.getChildCount(); i++)
         {
            Element e = paragraph.getChild(i);
            if (e instanceof Letter)
            {
               foundChar = !Character.isWhitespace(e.getCharacter()); 
               break;
            }
            if (e instanceof Variable)
            {
               foundChar = true;
               break;
            }
            if (e instanceof ModelMark && !((ModelMark)e).isLineContinuation())
            {
               break;
            }
         }
         if (foundChar)
         {
            // continues: write _
            for (int k = 0; k < needPeriod; k++)
               word.append('.');
            word.append('_');
         }
      }
   }

   /**
    * Temporary commands write nothing. Otherwise the pending word is flushed with a forced line
    * end, after a closing font switch when no text follows in the paragraph. The command is then
    * written on its own line, and an OCL command of type 1 or 2 turns COF mode on or off.
    */
   private int writeCommand(Paragraph paragraph, int lineLen, StringBuffer word, int i, Command cmd) throws IOException
   {
      if (!cmd.isTemporary())
      {              
         if ((lineLen > 0 || word.length() > 0) && !paragraph.hasAnyText(i + paragraph.getStartOffset(), paragraph.getEndOffset(), 8))
         {
            FontData closeFont = needCloseFontAttributes(paragraph);
            if (closeFont != null)
            {
               lineLen = appendFontAttributes(paragraph, closeFont.getModifiedDefault(), word, lineLen);
            }
         }
         lineLen = writeWord(word, lineLen, LINE_END_FORCE);
         if (cmd instanceof CommandInline)
         {
            // The validity of the last inline command is remembered so the next CommandWith can
            // decide whether it starts a foreach, and invalid inline commands are not written.
            mInvalidInlineCommand = ((CommandInline)cmd).isInvalid();
            if (!mInvalidInlineCommand)
            {
               String commandText = cmd.toMTextString(mConfiguration.getCrlf());
               writeCommand(commandText);
            }
         }
         else
         {
            String commandText = cmd.toMTextString(mConfiguration.getCrlf());
            writeCommand(commandText);
         }
         if (cmd instanceof CommandOcl)
         {
            VariableValues vars = paragraph.getDocument().getVariableValues();
            try
            {
               switch (((CommandOcl)cmd).getOclType(vars))
               {
               case 1:
                  mInsideOclCof = true;
                  break;
               case 2:
                  mInsideOclCof = false;
                  break;
               default:
                  break;
               }
            }
            catch (FieldEvaluationException e)
            {
               // An OCL type that cannot be evaluated is logged at level 3 and leaves COF mode
               // unchanged.
               Debug.message(e.getMessage(), 3);
            }
         }
      }
      return lineLen;
   }
   
	/**
	 * True only for an empty paragraph outside includes with no box lines and no top line
	 * distance. Its element font must be unprotected or the paragraph must end with a model start,
	 * and it must be neither model aligned, loaded nor initial.
	 */
	protected boolean isVisibleEmptyParagraph(Paragraph paragraph, boolean emptyParagraph)
	{
		if (!mInsideInclude && emptyParagraph && 
		    !paragraph.hasBoxLineProperties() && paragraph.getTopLineDistance() == null && (!paragraph.getElementFont().isProtected() || paragraphEndsWithModelStart(paragraph)) &&
		    !paragraph.isModelAligned() && !paragraph.isLoaded() && !paragraph.isInitial())
		{
			return true;
		}
		return false;
	}
	
   private boolean containsInsertionPointStart(Paragraph paragraph)
   {
      for (int i = 0; i < paragraph.getChildCount(); i++)
         if (paragraph.getChild(i) instanceof InsertionPointStart)
            return true;
      return false;
   }
   
   private boolean isNonZeroValue(Integer value)
   {
      if (value != null && value.intValue() != 0)
         return true;
      else
         return false;
   }
	
   /**
    * Same test as isVisibleEmptyParagraph, except that loaded or initial paragraphs still count
    * when space before or after is non-zero.
    */
   private boolean isVisibleEmptyParagraphOrSpace(Paragraph paragraph, boolean emptyParagraph)
   {
      if (!mInsideInclude && emptyParagraph && 
          !paragraph.hasBoxLineProperties() && paragraph.getTopLineDistance() == null && (!paragraph.getElementFont().isProtected() || paragraphEndsWithModelStart(paragraph)) && 
          !paragraph.isModelAligned() && (!(paragraph.isLoaded() || paragraph.isInitial()) || 
          isNonZeroValue(paragraph.getSpaceAfter()) || isNonZeroValue(paragraph.getSpaceBefore())))
      {
         // visible content
         return true;
      }
      return false;
   }
   
   /**
    * Scans backwards over trailing paragraph start markers. The result is true only when a model
    * start comes right before at least one of them, so [..., ModelStart, marker] is true and a
    * bare trailing ModelStart is false.
    */
   private boolean paragraphEndsWithModelStart(Paragraph paragraph)
   {
      int cnt = paragraph.getChildCount();
      boolean ps = false;
      for (int i = cnt - 1; i >= 0; i--)
      {
         Element e = paragraph.getChild(i);
         if (e instanceof ModelStartMark)
            return ps;
         else if (!(e instanceof ParagraphStartMarker))
            return false;
         ps = true;
      }
      return false;
   }
   
   private void writeSpc(int count, int dbl) throws IOException
   {
      writeSpc(count, dbl, false);
   }

   /**
    * A count of 0 writes ".SPC 0". Otherwise, when the line spacing differs from slot 0's, or from
    * the default when slot 0 is empty, either the current font with that spacing in slot 0 is
    * reused through an <F0> prefix, or the command falls back to a forced ".SPC n" wrapped in .OCL
    * DBL switches.
    */
   private void writeSpc(int count, int dbl, boolean forceSpc) throws IOException
	{
		if (count == 0)
		{
			// write a simple empty line
			writeCommand(".SPC 0");	
			return;
		}
		
		boolean writeDbl = false;
		int oldDbl = Constants.DEFAULT_LINE_SPACING_TWIPS;
		if (dbl > 0)
		{
			FontData font = mDefinedFonts[0];
			if (font != null)
				oldDbl = font.getLineSpacing();
			writeDbl = dbl != oldDbl;
		}
		String blank = PROTECTED_BLANK_STRING;
		if (writeDbl)
		{
		   if (!forceSpc)
		   {
		      // When the current font already has the wanted spacing and sits in slot 0, the first
		      // blank line is written as <F0>, with <G> added when underlined, which clears
		      // underline per the attribute mapping. The DBL switch is then not needed.
		      if (mCurrentFont != null && mCurrentFont.getLineSpacing() == dbl)
		      {
		         Integer idx = getFontDefinitionIndex(mCurrentFont);
               if (idx != null && idx.intValue() == 0)
               {
                  blank = "<F" + idx.toString() + ">";
                  if (mCurrentFont.isUnderlined())
                  {
                     blank += "<G>";
                     setCurrentFont(mCurrentFont.getModifiedStyle(0, 4));
                  }
               }
               writeDbl = false;
		      }
		      else
		         forceSpc = true;
		   }
		   
		   if (writeDbl)
		   {
		      // set line spacing before the spc command
   			writeCommand(".OCL DBL" + Constants.twipsToMTextLineSpacing(dbl));
		   }
		}
		if (!forceSpc)
		{
		   // Unforced output writes one protected blank line per count, separated by .SPC 0. For
		   // example, count 3 gives ^, .SPC 0, ^, .SPC 0, ^, while a forced count 3 gives ".SPC
		   // 3".
		   for (int i = 0; i < count; i++)
		   {
  			   if (i > 0)
			      writeCommand(".SPC 0");
			   writeCommand(blank);
			   blank = PROTECTED_BLANK_STRING;
		   }
		}
		else
		{
		   StringBuffer cmd = new StringBuffer(".SPC");
			cmd.append(' ');
			cmd.append(count);
		   writeCommand(cmd.toString());
		}
		if (writeDbl)
		{
			// The spacing in force before the switch is restored right after the blank lines.
			writeCommand(".OCL DBL" + Constants.twipsToMTextLineSpacing(oldDbl));
		}
	}
	
	private Integer getFontDefinitionIndex(FontData fontData)
	{
		// The lookup uses the font's modified default, matching the key defineFont stores.
		return mFontNumbers.get(fontData.getModifiedDefault());
	}
	
	/**
	 * Returns true if subdocument with passed subdocument position should be
	 * surrounded by xon and xoff commands.
	 */
	private boolean explainModel(int documentPosition)
	{
		// A linear search of the configured offsets. A null list means no model is explained.
		int[] positions = mConfiguration.getModelsToExplain();
		if (positions == null)
			return false;
		for (int i = 0; i < positions.length; i++)
		{
			if (positions[i] == documentPosition)
				return true;
		}
		return false;
	}

	/**
	 * define additional fonts to avoid unneccessary single setting
	 */
	private void defineFonts(Paragraph paragraph, boolean modelAligned) throws IOException
	{
		int cnt = paragraph.getChildCount();
		FontData lastFont = null;
		// unusedidx is the highest slot number that may still be overwritten, and it moves down
		// each time defineFontLoop overwrites a slot.
		int unusedidx = 9;
		int insideModel = isInsideModel() ? 1 : 0;
      if (mInsideInclude)
         insideModel++;
      int insideForeach = mInsideForeach;
      if (insideForeach > 0)
         insideModel++;
      boolean insidePlainModel = isInPlainTextModel();
      boolean modelFont0Set = false;
		boolean insideOclCof = mInsideOclCof;
		boolean implicitModelStart = false;
		int startPosition = paragraph.getDocumentOffset();
		
		// font numbers used in this paragraph
		HashMap<Integer, FontData> paragraphFonts = new HashMap<Integer, FontData>();
		boolean emptyParagraph = true;
		for (int i = 0; i < cnt; i++)
		{
			// Every paragraph child is cast to LeafElement, so a non-leaf child throws
			// ClassCastException.
			LeafElement element = (LeafElement)(paragraph.getChild(i));
			FontData elementFont = element.getFont();
			if (element instanceof CommandOcl)
			{
				VariableValues vars = paragraph.getDocument().getVariableValues();
				try
				{
					switch (((CommandOcl)element).getOclType(vars))
					{
					case 1:
						insideOclCof = true;
						break;
					case 2:
						insideOclCof = false;
						break;
					default:
					}
				}
				catch (FieldEvaluationException e)
				{
					Debug.message(e.getMessage(), 3);
				}
			}
			else if (element instanceof CommandFon)
			{
			   // mark overwritten fonts to ensure fonts 0-9 written at the beginning
				// of a paragraph can also be written in a modified definition
				int fontNr = ((CommandFon)element).getFontNr();
				// Inside plain models, .FON numbering is recorded only in the plain-model map and
				// does not change the global slots.
				if (insidePlainModel && mPlainFontNumbers != null)
				{
				   // inside plain models, ignore overwrited fonts From outside of plain model
               mPlainFontNumbers.put(elementFont.getModifiedDefault(), fontNr);
            }
				else if (insideModel > 0 || !paragraphFonts.containsKey(fontNr))
				{
				   // Outside models, a number already set by this paragraph is not redefined.
				   // Inside models the font is registered without a .FON line.
				   defineFont(elementFont.getModifiedDefault(), fontNr,
                     true, // force
                     insideModel > 0, // insideModel
                     paragraphFonts);
         }
			}
			// Each text frame contents marker toggles the text frame state. Entering sets the
			// local modelAligned, which affects only the default-font rule at the end.
			if (element instanceof CommandDsc && ".DSC ==== Text Frame Contents ===".equals(((Command)element).toMTextString("")))
			{
			   if (mInsideTextFrame)
   			{
   				mInsideTextFrame = false;
   			}
   			else
   			{
   			   mInsideTextFrame = true;
   				modelAligned = true;	// no paragraph command
   			}
			}
			if (element instanceof ModelStartMark)
			{
				insideModel++;
				ModelStartMark modelStartMark = (ModelStartMark)element;
            // Each plain model gets a fresh numbering map, which is discarded at the model end.
            insidePlainModel = MTextModelType.PLAIN.equals(modelStartMark.getModelType());
            if (insidePlainModel)
            {
               mPlainFontNumbers = new HashMap<FontData, Integer>();
            }
				implicitModelStart = modelStartMark.isImplicitlyInserted();
			}
			else if (element instanceof ModelEndMark)
			{
				insideModel--;
            insidePlainModel = false;
            mPlainFontNumbers = null;
			}
			else if (element instanceof IncludeStartMark)
         {
         	insideModel++;
         }
			else if (element instanceof IncludeEndMark)
         {
         	insideModel--;
         }
			else 
			{
			   if (element instanceof CommandWith)
			   {
			      CommandWith with = (CommandWith)element;			      
			      // Inside a foreach, only the CommandWith depth is tracked, and leaving the
			      // outermost level lowers the model depth. A foreach continuation outside one
			      // enters it.
			      if (insideForeach > 0)
			      {
			         if (with.isEnd())
			            insideForeach--;
			         else
			            insideForeach++;
			         if (insideForeach == 0)
			            insideModel--;
			         continue;
			      }
			      else if (with.isForeachContinuation())
			      {
			         insideForeach = 1;
			         insideModel++;
			      }
			   }
			   // Inside a model, fonts are collected only until font 0 has been set once there.
			   if (!insideOclCof && (insideModel <= 0 || !modelFont0Set))
				{
				   if (element instanceof Letter || element instanceof Variable)
				   {
   					if (element instanceof Letter)
   					{
   						if (!element.isVisible())
   						   continue;
   						char c = ((Letter)element).getCharacter();
   						if (c == ' ' || c == '\r' || c == '\t')
   						   continue;
   					}
   					else if (insideModel == 0 && element instanceof Variable)
   					{
   					   // only fields outside of models: fields defined on first usage
                     Variable var = (Variable)element;
                     VariableName varName = var.getName();
                     // A field defined on first use, found outside any model, has its definition
                     // command written once per field name before the paragraph text.
                     if (SystemField.isDefineOnFirstUsageField(varName))
                     {
                        // get the defining command
                        CommandList commands = paragraph.getDocument().getCommands();
                        Field fld = commands.findCommandForVariable(varName.getName(), varName.toMTextString(), startPosition + i, null, null);
                        if (fld != null && fld.isDefineOnFirstUsage() && !isFieldDefined(fld))
                        {
                           // write the definition
                           writeCommand(fld.toMTextString(mConfiguration.getCrlf()));
                           addFieldDefined(fld);
                        }
                     }
   					}
   					// we need a definition
   					emptyParagraph = false;
   					
   					if (insideModel == 0)
                  {
                     // Colour styles are created only for fonts outside models.
                     mParagraphColorStyles.defineColorStyle(paragraph, elementFont);
                  }
   					
   					FontData font = elementFont.getModifiedDefault();
   	   			// Consecutive elements in the same font skip the lookup. lastFont changes only
   	   			// when a definition was needed.
   	   			if (!font.equals(lastFont))
   					{
   						Integer fontNumber = findFontDefinition(insidePlainModel, font);
   						if (fontNumber == null)
   						{
                        // Slot 0 is taken by force for fixed-pitch fonts, inside models, or when
                        // slot 0 already holds a fixed-pitch font.
                        boolean force = checkForceFontZero(insideModel > 0, font);
                        
                        // needs a definition
                        boolean defined = defineFont(font, 
      												   0, 		// use font definition 0
      												   force,
      												   false,	// outside model
                                       paragraphFonts);
   	      				// remember that font 0 was set inside a model
   	      				if (insideModel > 0)
   	      				   modelFont0Set = true;
   	      				
   	      				// additional definitions needed
   	      				if (!defined && insideModel == 0)
   	   					{
   	      				   unusedidx = defineFontLoop(unusedidx, font, defined, paragraphFonts);
   		      				if (unusedidx < 0)
                              return;
   	      				}
   	      		      lastFont = font;
   						}
   						else
   						{
   						   // An already numbered font is recorded as used by the paragraph, so
   						   // defineFontLoop will not overwrite its slot.
   						   paragraphFonts.put(fontNumber, font);
   						}
   					}
				   }
				}
			}
		}
		// The font after the paragraph also needs a number, because appendFontAttributes switches
		// to it at the line end even when no letter follows.
		FontData closeFont = needCloseFontAttributes(paragraph);
		if (closeFont != null)
		{
			closeFont = closeFont.getModifiedDefault();
         mParagraphColorStyles.defineColorStyle(paragraph, closeFont);
         
			if (insideModel == 0 && closeFont != null)
			{
            // special case. the last font setting may be necessary while there are no more letters on the line
				// needs a definition
				if (!closeFont.equals(lastFont) && findFontDefinition(insidePlainModel, closeFont) == null)
				{
					defineFont(closeFont, 
										0, 		// use font definition 0
										false,	// force only if currently undefined 
										false,  // outside model
                       paragraphFonts);
					unusedidx = defineFontLoop(unusedidx, closeFont, false, paragraphFonts);
				}
			}
		}
		
      // set default font if necessary
		if (!modelAligned && !implicitModelStart && mDefinedFonts[0] == null && insideModel == 0 && emptyParagraph)
		{
		// special case: empty paragraph is used to control font of paragraphmark
			if (paragraph.getDefaultFont() == null)
            defineFont(paragraph.getElementFont(), 0, true, false, paragraphFonts);
		}
	}

	
   /**
    * The global numbering is tried first. The plain-model map is consulted only inside a plain
    * model.
    */
   protected Integer findFontDefinition(boolean insidePlainModel, FontData font)
   {
      Integer fontNumber = mFontNumbers.get(font);
      if (insidePlainModel && fontNumber == null && mPlainFontNumbers != null)
      {
         fontNumber = mPlainFontNumbers.get(font);
      }
      return fontNumber;
   }

   /**
    * Returns true for a fixed-pitch font, inside a model, or when slot 0 holds a fixed-pitch font.
    */
   private boolean checkForceFontZero(boolean insideModel, FontData font)
   {
      boolean force = font.isFixedPitch();
      if (!force)
      {
         if (insideModel)
            force = true;
         else if (mDefinedFonts[0] != null && mDefinedFonts[0].isFixedPitch())
            force = true; 
      }
      return force;
   }

   /**
    * Slots 9 to 1 are tried without force, and the first empty one wins. If all are occupied, the
    * highest number at or below unusedidx that the paragraph does not use is overwritten and
    * unusedidx moves down. For example, with 9 and 8 in use, slot 7 is overwritten and 6 is
    * returned; -1 means no number is left.
    */
   private int defineFontLoop(int unusedidx, FontData font, boolean defined, HashMap<Integer, FontData> localFonts) throws IOException
   {
      // try the free font definitions 9..1
      for (int idx = 9; !defined && idx > 0; idx--)
      {
         defined = defineFont(font, 
       					 idx,		// use font definition direct 
       					 false,	// force only if currently undefined 
       					 false,
       					 localFonts);
      }
      if (!defined)
      {
         if (localFonts != null)
         {
            // find a font number not used by the paragraph
            boolean found = false;
            // The search includes 0, so slot 0 can be overwritten as a last resort.
            for (int i = unusedidx; i >= 0; i--)
            {
               if (!localFonts.containsKey(i))
               {
                  found = true;
                  unusedidx = i;
                  break;
               }
            }
            if (!found)
            {
               // all allowed font numbers used by paragraph
               return -1;
            }
         }
         
			defineFont(font, 
							unusedidx, 	// use font definition unused 
							true,		// force must be true
							false,
                     localFonts);
			unusedidx--;
      }
      return unusedidx;
   }
	
	/**
	 * Extracts the font and adds a definition to the output when necessary
    * @throws IOException
	 */
	@Override
	public boolean defineFont(FontData fontData, int index, boolean force, boolean insideModel, HashMap localFonts) throws IOException
	{
	   // This public form always writes a normal, not inline, .FON definition.
	   return defineFont(fontData, index, force, insideModel, localFonts, false);
	}
	private boolean defineFont(FontData fontData, int index, boolean force, boolean insideModel, HashMap localFonts, boolean inline) throws IOException
   {
      // An occupied slot is kept unless forced, and false is returned. A replaced slot's reverse
      // entry is removed first, so the map no longer sends that font to this slot.
      if (mDefinedFonts[index] != null && !force)
			return false;
		
		if (mDefinedFonts[index] != null)
		{
			// remove this definition
			mFontNumbers.remove(mDefinedFonts[index].getModifiedDefault());
		}
		
		mDefinedFonts[index] = fontData;
		// Inside models no .FON line is written, but the slot and reverse map are still updated so
		// later lookups find the number.
		if (!insideModel)
			writeCommand(fontData.toMTextString(index, inline));
		Integer fontNumber = Integer.valueOf(index);
      mFontNumbers.put(fontData.getModifiedDefault(), fontNumber);
		
      // add to local special list
      if (localFonts != null)
         localFonts.put(fontNumber, fontData);
		
		return true;
	}
	
	/**
	 * Appends the set tag when a flag turns on and the clear tag when it turns off. For example,
	 * bold false to true gives <F> and true to false gives <N>.
	 */
	private void appendChangedAttribute(boolean oldValue, boolean newValue, String set, String clear, StringBuffer word)
	{
		if (oldValue != newValue)
		{
			if (newValue)
				word.append(set);
			else
				word.append(clear);
		}
	}

	/** 
	 * Writes font attributes to a paragraph when necessary.
	 * 
	 * @param paragraph the paragraph containing the letter that defines the font
	 * @param fontData the font data
	 * @param word the word to append the attributes to
	 * @param lineLen the current line length
	 * @return the new current line length that may change if the word has been written
	 */
	private int appendFontAttributes(Paragraph paragraph, FontData fontData, StringBuffer word, int lineLen) throws IOException
	{
	   Color color = fontData.getColor();
	   Color bgColor = fontData.getBackgroundColor();
	   if ((color != null && !color.equals(mCurrentColor)) || (bgColor != null && !bgColor.equals(mCurrentBgColor)))
	   {
	      Color paragraphColor = paragraph.getDefaultColor();
	      Color parBgColor = paragraph.getBackgroundColor();
	      if (paragraphColor == null)
	         paragraphColor = Color.BLACK;
         if (parBgColor == null)
            parBgColor = FontInformation.DEFAULT_BACKGROUND_COLOR;
         
	      if (paragraphColor.equals(color) && parBgColor.equals(bgColor))
         {
            word.append("<style>");
         }
         else
         {
            ParagraphStyle s = mParagraphColorStyles.get(new FontColorKey(color, bgColor));
            if (s != null)
            {
   	            word.append("<style ");
   	            word.append(s.getName());
   	            word.append(">");
            }
            else
            {
               color = mCurrentColor;
               bgColor = mCurrentBgColor;
            }
         }
         mCurrentColor = color;
         mCurrentBgColor = bgColor; 
	   }
      if (fontData.equals(mCurrentFont))
         return lineLen;

      // With no current font, every set attribute is written as if from a plain font. A font
      // number is added only above 0, so slot 0 needs no tag.
      if (mCurrentFont == null)
      {
         // add font settings manually
         if (fontData.getStyle() != 0)
         {
            appendChangedAttribute(false, fontData.isBold(), "<F>", "<N>", word);
            appendChangedAttribute(false, fontData.isItalic(), "<K>", "<J>", word);
            appendChangedAttribute(false, fontData.isUnderlined(), "<U>", "<G>", word);
            appendChangedAttribute(false, fontData.isReversed(), "<R>", "<S>", word);
            appendChangedAttribute(false, fontData.isSubscript(), "<T>", "<H>", word);
            appendChangedAttribute(false, fontData.isSuperscript(), "<H>", "<T>", word);
            appendChangedAttribute(false, fontData.isStrikeout(), "<C>", "<D>", word);
            appendChangedAttribute(false, fontData.isBookmark(), "<I>", "<L>", word);
            appendChangedAttribute(false, fontData.isHidden(), "<X>", "<Y>", word);
            appendChangedAttribute(false, fontData.isDisableLinebreaks(), "<P>", "<Q>", word);
         }
         Integer idx = getFontDefinitionIndex(fontData);
         if (idx != null && idx.intValue() > 0)
         {
            // add font command. only font definition possible in this case
            word.append("<F");
            word.append(idx.intValue());
            word.append(">");
         }
      }
      else
      {
         // resets can be optimized because setting other settings within predefined
         // fonts is possible without setting immediately. Setting settings implies 
         // clearing them at predefined font change
         boolean fontChanged = !fontData.equals(mCurrentFont, false) && !fontData.isFixedPitch();
         Integer idx = null;
			if (fontChanged)
			{
				idx = getFontDefinitionIndex(fontData);
				if (idx == null)
				{
				   // flush the pending word before the inline font definition
               lineLen = writeWord(word, lineLen, LINE_END_FORCE);
					// need a definition
					if (defineFont(fontData, 
									9, 						// use font definition 9 inline
									true,		// force must be true
                           false,
                           null,
                           true))
                  idx = Integer.valueOf(9);
				}
				// Slot 10 is referred to with its stored font, so attribute differences are
				// computed against the paragraph default font.
				if (idx != null && idx.intValue() == DEFAULT_PARAGRAPH_FONT_INDEX)
				{
				   // use the paragraph default font definition
					fontData = mDefinedFonts[DEFAULT_PARAGRAPH_FONT_INDEX];
				}
			}
			if (mCurrentFont.getStyle() != fontData.getStyle())
         {
            appendChangedAttribute(mCurrentFont.isBold(), fontData.isBold(), "<F>", "<N>", word);
            appendChangedAttribute(mCurrentFont.isItalic(), fontData.isItalic(), "<K>", "<J>", word);
            appendChangedAttribute(mCurrentFont.isUnderlined(), fontData.isUnderlined(), "<U>", "<G>", word);
            appendChangedAttribute(mCurrentFont.isReversed(), fontData.isReversed(), "<R>", "<S>", word);
            appendChangedAttribute(mCurrentFont.isSubscript(), fontData.isSubscript(), "<T>", "<H>", word);
            appendChangedAttribute(mCurrentFont.isSuperscript(), fontData.isSuperscript(), "<H>", "<T>", word);
            appendChangedAttribute(mCurrentFont.isStrikeout(), fontData.isStrikeout(), "<C>", "<D>", word);
            appendChangedAttribute(mCurrentFont.isBookmark(), fontData.isBookmark(), "<I>", "<L>", word);
            appendChangedAttribute(mCurrentFont.isHidden(), fontData.isHidden(), "<X>", "<Y>", word);
            appendChangedAttribute(mCurrentFont.isDisableLinebreaks(), fontData.isDisableLinebreaks(), "<P>", "<Q>", word);
         }
			if (fontChanged)
			{
   			// use definitions directly to avoid too complex font settings 
   			if (idx != null && idx.intValue() > -1)
   			{
   				// add font command. only font definition possible in this case
   				word.append("<F");
   				int val = idx.intValue();
   				// Slots 0 to 9 are written as digits, for example <F3>, and slot 10 as <FD>.
   				if (val < 10)
   					word.append(idx.intValue());
   				else if (val == DEFAULT_PARAGRAPH_FONT_INDEX)
   					word.append('D');
   				word.append(">");
   			}
   			if (idx == null)
   			{
   			   // Without a number, the current font keeps its family and takes only the new style,
   			   // since no <F> tag could be written.
   			   setCurrentFont(mCurrentFont.getModifiedDefault().getModifiedStyle(fontData.getStyle(), 0));
   			   return lineLen;
   			}
			}
      }
      setCurrentFont(fontData);
      return lineLen;
   }

	
	/**
	 * Removes trailing blanks but never the first character, so "ab  " becomes "ab" and "  "
	 * becomes " ".
	 */
	private void rtrim(StringBuffer text)
	{
		// remove trailing blanks
		for (int i = text.length() - 1; i > 0; i--)
		{
			if (text.charAt(i) == ' ')
				text.setLength(i);
			else
				break;
		}
	}
	
	/**
	 * Dumps word by word to avoid too long lines and preserve memory usage
	 */
	private int writeWord(StringBuffer word, int lineLen, byte forceLineEnd) throws IOException
	{
		int wordLen = word.length();
		String crlf = mConfiguration.getCrlf();
		if (wordLen > 0)
		{
         boolean wrap = false;
	      if (forceLineEnd == LINE_END_AUTOMATIC && lineLen > 0 && lineLen + wordLen > mMaxNormalLineLegth)
         {
            wrap = true;
         }
         else if (forceLineEnd == LINE_END_AUTOMATIC_NOWRAP && lineLen + wordLen > mMaxNowrapLineLegth)
         {
            wrap = true;
         }
			if (wrap)
			{
				writeString(crlf);
				lineLen = 0;
			}
			// at line start
			if (lineLen == 0)
			{
   			// At a line start, a forced word of only blanks becomes a blank line through writeSpc
   			// at the current font's spacing.
   			if (forceLineEnd == LINE_END_FORCE && onlySpaces(word, false) && mCurrentFont != null)
   			{
   				// write as spc command
   				writeSpc(1, mCurrentFont.getLineSpacing());
   				word.setLength(0);
   				return 0;
   			}
   			// A leading '.' or '#' is escaped as <A2E> or <A23>, because lines beginning with
   			// these characters are the form this writer uses for commands such as .PAR and #SGN.
   			char c = word.charAt(0);
   			if (c == '.')
   			{
   				word.delete(0, 1);
   				word.insert(0, "<A2E>");
   			}
   			else if (c == '#')
   			{
   				word.delete(0, 1);
   				word.insert(0, "<A23>");
   			}
			}
			// Trailing blanks are trimmed from forced words, except for words of only blanks and
			// tags, whose blanks are kept.
			if (forceLineEnd == LINE_END_FORCE && !onlySpaces(word, true))
            rtrim(word);
			writeString(word.toString());
			lineLen += word.length();
		}
      // A forced end writes a line break only if something is on the line, so an empty forced call
      // writes nothing.
      if (forceLineEnd == LINE_END_FORCE && lineLen > 0)
		{
			writeString(crlf);
			lineLen = 0;
		}
		word.setLength(0);
		return lineLen;
	}

	/**
	 * Returns true if only a sequence of typographics plus spaces exists. 
	 * @param ignoreTypographics
	 * if true typographical characters are ignored.
	 */
	boolean onlySpaces(CharSequence word, boolean ignoreTypographics)
   {
		// With ignoreTypographics set, single-letter tags, short <F?> font tags, style tags and
		// hyperlink tags are skipped. For example "<F> " is true and "<F>a" is false; without the
		// flag '<' counts as text.
		int length = word.length();
		for (int i = 0; i < length; i++)
		{
			char c = word.charAt(i);
			if (ignoreTypographics && c == '<')
			{
			   if (i + 2 < length)
            {
               if (word.charAt(i + 2) == '>')
               {
                  char attr = word.charAt(i + 1);
                  if ("CcDdFfNniIKkJjLlUuGgRrSsXxYhHtTPpQq123456789"
                        .indexOf(attr) > -1)
                  {
                     // font attribute or font number
                     i += 2;
                     continue;
                  }
               }
            }

            if (i + 3 < length)
            {
               if (word.charAt(i + 3) == '>')
               {
                  if (DocumentContentBuilder.isF(word.charAt(i + 1)))
                  {
                     if (DocumentContentBuilder.getFontNr(word.charAt(i + 2)) > -1)
                     {
                        // short font access
                        i += 3;
                        continue;
                     }
                  }
               }
            }

            int styleEnd = DocumentContentBuilder.findStyleTagEnd(word, i);
            if (styleEnd > -1)
            {
               i = styleEnd;
               continue;
            }

            int linkEnd = DocumentContentBuilder.findHyperlinkTagEnd(word, i);
            if (linkEnd > -1)
            {
               i = linkEnd;
               continue;
            }
   			}
			if (c != ' ')
				return false;
		}
		return true;
	}
   
	/**
	 * Every command is followed by the configured line separator.
	 */
	private void writeCommand(String text) throws IOException
	{
		writeString(text);
		writeString(mConfiguration.getCrlf());
	}
	
	private void writeString(String value) throws IOException
	{
		// Fails with NullPointerException when called outside saveDocument, because mOutput is
		// null then.
		mOutput.write(value);
	}
	
	/** 
	 * Exception thrown in case of internal structural errors of the document
	 */
	public static class MTextDocumentWriterException extends RuntimeException
	{
		private static final long serialVersionUID = -5201048656917956074L;

		MTextDocumentWriterException(String message)
		{
			super(message);
		}
	}
	
	/**
	 * The map is created lazily, so with no field definition written yet every field counts as
	 * undefined.
	 */
	private boolean isFieldDefined(Field fld)
   {
      if (mFirstFieldUsage == null)
      {
         return false;
      }
      else
      {
         if (mFirstFieldUsage.get(fld.getFieldName()) != null)
         {
            return true;
         }
         return false;
      }
   }
	
	/**
	 * Keyed by field name with an empty string value. It lives as long as the writer, so each
	 * first-use field is defined once per instance.
	 */
	private void addFieldDefined(Field fld)
	{
	   if (mFirstFieldUsage == null)
	   {
         mFirstFieldUsage = new HashMap();
	   }
	   mFirstFieldUsage.put(fld.getFieldName(), "");
	}
	
   boolean isInsideModel()
   {
      if (mInsideModel != null)
         return true;
      else
         return false;
   }

   /**
    * True only inside a model whose type is PLAIN.
    */
   boolean isInPlainTextModel()
   {
      if (mInsideModel != null && MTextModelType.PLAIN.equals(mInsideModel.getModelType()))
         return true;
      else
         return false;
   }
   
   /**
    * Passing null ends model mode. isInsideModel and isInPlainTextModel read this field.
    */
   void setInsideModel(ModelStartMark model)
   {
      mInsideModel = model;
   }

   /**
    * The foreach depth counts nested levels, and any positive depth suppresses definitions through
    * mayWriteDefs.
    */
   boolean isInsideForeach()
   {
      if (mInsideForeach > 0)
         return true;
      else
         return false;
   }
}
