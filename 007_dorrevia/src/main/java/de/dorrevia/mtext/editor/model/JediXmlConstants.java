/*
 * Holds the tag and attribute names for saving and loading document parts, grouped as one nested
 * class per tag with an inner Attr class for its attributes. Each name comes in two forms, a
 * String and a single char, and in every pair the char is one letter of the String. Attribute
 * letters are reused between tags, for example f is FONT under Paragraph but FAMILY under
 * FontData, so an attribute letter only has meaning together with its tag. Several tags also share
 * a char, so a char alone does not identify a tag.
 */
package de.dorrevia.mtext.editor.model;

/*
	Tag and attribute names used for saving or loading document parts.
*/
public class JediXmlConstants {
	
	/**
	 * The private constructor keeps this outer class from being instantiated; it holds no state,
	 * only the static nested classes.
	 */
	private JediXmlConstants() {
		//empty
	}
	
	//jxRoot
	//---------------------
	public static class Root {
		/**
		 * Root's char is the first letter of its name, as for most tags here; NoCaseCorrection and
		 * NamedBookmark are the only ones that take the second letter instead.
		 */
		public static final String NAME = "jx";
		public static final char   CNAME = 'j';

		public static class Attr {
			/**
			 * VERSION belongs to the root tag; its letter v is also Variable's tag char and the
			 * letter of the VALUE attributes of several other tags.
			 */
			public static final String VERSION = "v";
			public static final char   CVERSION = 'v';
		}
	}
	
	//Section
	//---------------------
	public static class Section {
		/**
		 * Section shares the char i with InlineImage, while their strings "io" and "ii" stay
		 * distinct.
		 */
		public static final String TNAME = "io";
		public static final char   TCNAME = 'i';
		
		public static final class Attr {
			public static final String PROPERTIES = "p";
			public static final char   CPROPERTIES = 'p';
		}
	}
	//Paragraph  
	//---------------------
	public static class Paragraph {
		/**
		 * The char p is shared by three tags, Paragraph, TableColumnParStyles and
		 * TableColumnParStyle; only their String names "pp", "ps" and "pa" set them apart.
		 */
		public static final String NAME = "pp";
		public static final char   CNAME = 'p';
		
		public static final class Attr {
			public static final String ALIGN   = "a";
			public static final char   CALIGN = 'a';
			public static final String BULLET_FONT = "i";
			public static final char   CBULLET_FONT = 'i';
		    /**
		     * CTABS is declared before TABS, unlike the other pairs, but both still use the letter
		     * t.
		     */
		    public static final char   CTABS = 't';
			public static final String TABS = "t";
			public static final String STYLE = "s";
			public static final char   CSTYLE = 's';
			public static final String FONT = "f";
			public static final char   CFONT = 'f';
		}
	}
	//LetterSequence 
	//---------------------
	public static class LetterSequence {
		public static final String NAME = "ls";
		public static final char   CNAME = 'l';
		
		public static class Attr  {
			/**
			 * FONT uses the same letter f as FONT under Paragraph, SpecialChar and Variable.
			 */
			public static final String FONT = "f";
			public static final char   CFONT = 'f';
		}
	}
	//FontData   
	//---------------------
	public static class FontData {
		public static final String TNAME = "fd";
		public static final char   TCNAME = 'f';
		
		public static class Attr  {
			public static final String NAME = "n";
			public static final char   CNAME = 'n';
			/**
			 * Within FontData, NAME is n and FAMILY is f, so here f does not mean FONT as it does
			 * under LetterSequence.
			 */
			public static final String FAMILY = "f";
			public static final char   CFAMILY = 'f';
			public static final String MTEXTNAME = "m";
			public static final char   CMTEXTNAME = 'm';
			public static final String POINT_SIZE = "p";
			public static final char   CPOINT_SIZE = 'p';
			/**
			 * The String constant is spelled AATTRIBUTES while its char partner is CATTRIBUTES;
			 * both hold the letter a.
			 */
			public static final String AATTRIBUTES = "a";
			public static final char   CATTRIBUTES = 'a';
			public static final String DENSITY = "d";
			public static final char   CDENSITY = 'd';
			public static final String LINE_SPACING = "l";
			public static final char   CLINE_SPACING = 'l';
			public static final String COLOR = "c";
			public static final char   CCOLOR = 'c'; 
			public static final String BGCOLOR = "h";
			public static final char   CBGCOLOR = 'h'; 
			public static final String HYPERLINK = "x";
			public static final char   CHYPERLINK = 'x';
		}
	}
	//SpecialChar 
	//---------------------
	public static class SpecialChar {
		public static final String TNAME = "sc";
		public static final char   TCNAME = 's';
		
		public static class Attr  {
			public static final String FONT = "f";
			public static final char   CFONT = 'f';
			public static final String VALUE = "v";
			public static final char   CVALUE = 'v';
		}
	}
	//Model    
	//---------------------
	public static class Model {
		public static final String TNAME = "mo";
		public static final char   TCNAME = 'm';
		
		public static class Attr {
			public static final String LINE = "l";
			public static final char   CLINE = 'l';
			public static final String EMPTY = "e";
			public static final char   CEMPTY = 'e';
			public static final String MODELALIGNED = "m";
			public static final char   CMODELALIGNED = 'm';
		}
	}
	//Variable   
	//---------------------
	public static class Variable {
		public static final String TNAME = "va";
		public static final char   TCNAME = 'v';
		
		public static class Attr {
			public static final String NAME = "n";
			public static final char   CNAME = 'n';
			public static final String FONT = "f";
			public static final char   CFONT = 'f';
			public static final String PREDEF_VALUE = "p";
			public static final char   CPREDEF_VALUE = 'p';
		}
	}
	//Command    
	//---------------------
	public static class Command {
		public static final String TNAME = "cm";
		public static final char   TCNAME = 'c';

		public static class Attr {
			public static final String VALUE = "v";
			public static final char   CVALUE = 'v';
		}
	}
	//BitmapImage
	//---------------------
	public static class BitmapImage  {
		/**
		 * BitmapImage, BarcodeImage, BarcodeImageData and NamedBookmark all use the char b, so the
		 * char alone cannot tell these four apart; their strings "bm", "bb", "bd" and "nb" differ.
		 */
		public static final String TNAME = "bm";
		public static final char   TCNAME = 'b';
		
		public static class Attr {
			public static final String FILE = "f";
			public static final char   CFILE = 'f';
		}
	}
	//BarcodeImage
	//---------------------
	public static class BarcodeImage  {
		/**
		 * BarcodeImage has no Attr class, so no attribute names are defined for its tag here.
		 */
		public static final String TNAME = "bb";
		public static final char   TCNAME = 'b';
	}
	
	//BarcodeImageData
	//---------------------
	public static class BarcodeImageData {
		public static final String TNAME = "bd";
		public static final char   TCNAME = 'b';

		public static class Attr {
			public static final String VALUE = "v";
			public static final char   CVALUE = 'v';
		}
	}
	
	//VectorImage
	//---------------------
	public static class VectorImage {
		/**
		 * VectorImage and VectorImageData both use the char g, with strings "gm" and "gd"; under
		 * VectorImage, f is FILE and g is GRF, the same letter as the tag char.
		 */
		public static final String TNAME = "gm";
		public static final char   TCNAME = 'g';

		public static class Attr {
			public static final String FILE = "f";
			public static final char   CFILE = 'f';
			public static final String GRF = "g";
			public static final char   CGRF = 'g';
		}
	}

	// VectorImageData
	// ---------------------
	public static class VectorImageData {
		public static final String TNAME = "gd";
		public static final char TCNAME = 'g';

		public static class Attr {
			public static final String VALUE = "v";
			public static final char CVALUE = 'v';
		}
	}
	
	// Table
	// ---------------------
	public static class Table {
		/**
		 * Table shares the char t with TableCellBorder; its twelve attributes each take one
		 * letter, and no letter repeats within this Attr class.
		 */
		public static final String TNAME = "td";
		public static final char   TCNAME = 't';
		
		public static class Attr  {
			public static final String COLS = "c";
			public static final char   CCOLS = 'c';
			/**
			 * COLOR is r here, while TableRow, TableCellBorder and TableColumnColor use c for
			 * COLOR.
			 */
			public static final String COLOR = "r";
			public static final char   CCOLOR = 'r';
			public static final String BINDNEXT = "n";
			public static final char   CBINDNEXT = 'n';
			public static final String BINDPREV = "p";
			public static final char   CBINDPREV = 'p';
			public static final String BINDLINES = "k";
			public static final char   CBINDLINES = 'k';
			public static final String PARSTYLE = "s";
			public static final char   CPARSTYLE = 's';
			public static final String COLCOLORS = "o";
			public static final char   CCOLCOLORS = 'o';
			public static final String LEFT = "l";
			public static final char   CLEFT = 'l';
			public static final String SPACEAFTER = "a";
			public static final char   CSPACEAFTER = 'a';
			public static final String SPACEBEFORE = "b";
			public static final char   CSPACEBEFORE = 'b';
			public static final String ROLE = "e";
			public static final char   CROLE = 'e';
			public static final String VALIGN = "v";
			public static final char   CVALIGN = 'v';
		}
	}
	//TableColumnColors
	//---------------------
	public static class TableColumnColors  {
		/**
		 * TableColumnColors, TableColumnColor and TableColumn all use c, as do Command and
		 * NoCaseCorrection, so c is the char shared by the most tags in this class: five.
		 */
		public static final String TNAME = "cc";
		public static final char   TCNAME = 'c';
	}
	//TableColumnColor
	//---------------------
	public static class TableColumnColor  {
		public static final String TNAME = "co";
		public static final char   TCNAME = 'c';
		
		public static class Attr  {
			public static final String COLOR = "c";
			public static final char   CCOLOR = 'c';
		}
	}
	
	//TableColumnParStyles
	//---------------------
	public static class TableColumnParStyles {
		public static final String TNAME = "ps";
		public static final char   TCNAME = 'p';
	}
	//TableColumnParStyle
	//---------------------
	public static class TableColumnParStyle  {
		public static final String TNAME = "pa";
		public static final char   TCNAME = 'p';
		
		public static class Attr  {
			public static final String NAME = "n";
			public static final char   CNAME = 'n';
		}
	}
	
	//TableHeader 
	//---------------------
	public static class TableHeader  {
		public static final String TNAME = "ht";
		public static final char   TCNAME = 'h';
	}
	//TableColumn
	//---------------------
	public static class TableColumn  {
		public static final String TNAME = "cd";
		public static final char   TCNAME = 'c';
		
		public static class Attr  {
			public static final String WIDTH = "w";
			public static final char   CWIDTH = 'w';
		}
	}
	//TableRow   
	//---------------------
	public static class TableRow  {
		/**
		 * TableRow shares the char r with NoteReference, whose name is "rn".
		 */
		public static final String TNAME = "rt";
		public static final char   TCNAME = 'r';
		
		public static class Attr  {
			public static final String COLOR = "c";
			public static final char   CCOLOR = 'c';
			public static final String BINDNEXT = "n";
			public static final char   CBINDNEXT = 'n';
			public static final String BINDPREV = "p";
			public static final char   CBINDPREV = 'p';
			public static final String PARSTYLE = "s";
			public static final char   CPARSTYLE = 's';
		}
	}
	//TableCell  
	//---------------------
	public static class TableCell  {
		/**
		 * TableCell takes q, a char no other tag here uses.
		 */
		public static final String TNAME = "qt";
		public static final char   TCNAME = 'q';
		
		public static class Attr  {
			public static final String CELLWIDTH = "w";
			public static final char   CCELLWIDTH = 'w';
			public static final String CELLCOLOR = "c";
			public static final char   CCELLCOLOR = 'c';
			public static final String PARSTYLE = "s";
			public static final char   CPARSTYLE = 's'; 
		}
	}
	//TableCellAllBorders
	//---------------------
	public static class TableCellAllBorders {
		public static final String TNAME = "ot";
		public static final char   TCNAME = 'o';
	}
	//TableCellBorder  
	//---------------------
	public static class TableCellBorder  {
		/**
		 * TableCellBorder shares t with Table, and its own TYPE attribute is also t.
		 */
		public static final String TNAME = "tb";
		public static final char   TCNAME = 't';
		
		public static class Attr  {
			public static final String COLOR = "c";
			public static final char   CCOLOR = 'c';
			public static final String INSET = "i";
			public static final char   CINSET = 'i';
			public static final String TYPE = "t";
			public static final char   CTYPE = 't';
			public static final String WIDTH = "w";
			public static final char   CWIDTH = 'w';
		}
	}
	//PageBreak  
	//---------------------
	public static class PageBreak  {
		public static final String TNAME = "yb";
		public static final char   TCNAME = 'y';
	}
	//HyphenationHint
	//---------------------
	public static class HyphenationHint {
		public static final String TNAME = "nh";
		public static final char   TCNAME = 'n';
	}
	public static class HyphenationForbid {
		public static final String TNAME = "xh";
		public static final char   TCNAME = 'x';
	}
	public static class NoCaseCorrection {
		/**
		 * NoCaseCorrection takes c, the second letter of "nc", rather than n, which
		 * HyphenationHint already uses; c is still shared with Command and the table column tags.
		 */
		public static final String TNAME = "nc";
		public static final char   TCNAME = 'c';
	}
	public static class NamedBookmark {
		/**
		 * NamedBookmark likewise takes b, the second letter of "nb", and so shares b with the
		 * image tags.
		 */
		public static final String TNAME = "nb";
		public static final char   TCNAME = 'b';
		
		public static class Attr {
			public static final String NAME = "n";
			public static final char   CNAME = 'n';
		}
	}
	public static class NoteReference {
		/**
		 * NoteReference's char r matches TableRow's; its ID attribute is i.
		 */
		public static final String TNAME = "rn";
		public static final char   TCNAME = 'r';
		
		public static class Attr {
			public static final String ID = "i";
			public static final char   CID = 'i';
		}
	}
	public static class InlineImage {
		/**
		 * InlineImage's char i matches Section's; it has no Attr class.
		 */
		public static final String TNAME = "ii";
		public static final char   TCNAME = 'i';
	}
}
