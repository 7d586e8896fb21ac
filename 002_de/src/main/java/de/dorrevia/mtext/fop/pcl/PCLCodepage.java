package de.dorrevia.mtext.fop.pcl;

import de.dorrevia.mtext.charset.DynamicCharset;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Static PCLCodepage instance.
 *
 * <tt>PCLCodepage</tt> can describe JAVA <tt>Charsets</tt> or dynamic charsets with a fixed pcl symbol set.
 * 
 */
public class PCLCodepage {

	/**
	 * Type of a PCLCodepage that differentiates static codepages by different groups.
	 */
	protected static final class Type {
	}
	
	/** Static codepage for ISO standard */
	public static final Type TYPE_ISO = new Type();
	/** Static codepage for MSWindows standard */
	public static final Type TYPE_WINDOWS = new Type();
	/** Static codepage for DOS codepages */
	public static final Type TYPE_DOS = new Type();
	/** Static codepage for HP standard */
	public static final Type TYPE_HP = new Type();
	/** Static codepage for Adobe standard */
	public static final Type TYPE_ADOBE = new Type();
	/** Other static codepages */
	public static final Type TYPE_OTHER = new Type();
	
	/**
	 * PCL symbol set record.
	 *
	 */
	public static final class PclSymbolSet {
    	
        /** Symbolset name */
        private final String mName;

        /** SymbolSet MIB identifier or -1 */
        private final int mMib;
        
        /** PCL symbol set id */
        private final String mId;
        
        /**
         * Constructor.
         *  
         * @param name symbol set name
         * @param mib PJL MIB identifier or -1 if none
         * @param id PCL symbol set id
         */
        public PclSymbolSet (String name, int mib, String id) {
        	mName = name;
        	mMib = mib;
        	mId = id;
        }
        
        public String getName () {
        	return mName;
        }
        
        public int getMib () {
        	return mMib;
        }
        
        public String getId () {
        	return mId;
        }
        
		private int mIntId = 0;
 
        public int getIntId () {
        	// Zero marks "not yet computed". Any id ending in A to Z yields a nonzero value, so
        	// the cached value is recomputed at most until first set.
        	if (0 == mIntId) {
        		// Ids are a decimal number followed by one letter, as in "19U". A missing or
        		// non-numeric number part throws NumberFormatException.
        		int intId = Integer.parseInt(mId.substring(0, mId.length() - 1));
        		// The number goes in the upper bits and the letter, as 1 to 26 for A to Z, in the
        		// low five bits. For example "19U" gives (19 << 5) | 21 = 629, and "579L" gives
        		// 18528 | 12 = 18540.
        		mIntId = (intId << 5) | ((byte) mId.charAt(mId.length() - 1) - 64);
        	}
        	return mIntId;
        }
    }
	
	/** List of fixed static codepages */
	private static final ArrayList<PCLCodepage> STATIC_CODEPAGES = new ArrayList<PCLCodepage>(50);
	
	/** Index of codepages by codepage name */
	private static final HashMap<String, PCLCodepage> CodePageIndex = new HashMap<String, PCLCodepage>(50);

	/** Index of codepages by symbolset id */
	private static final HashMap<String, PCLCodepage> PclSymbolSetIndex = new HashMap<String, PCLCodepage>(50);
	
	/**
	 * @return List of fixed static codepages
	 */
	public static final Collection<PCLCodepage> getStaticCodepages () {
		// This is the live registry list, not a copy. Changes made by a caller alter it for
		// everyone.
		return STATIC_CODEPAGES;
	}
	
	/**
	 * Register a fixed static codepage.
	 * 
	 * @param cp Codepage
	 */
	private static final void registerStaticCodepage (PCLCodepage cp) {
		STATIC_CODEPAGES.add(cp);
		// A later codepage with the same name replaces the earlier one in the name index, but both
		// stay in the list.
		CodePageIndex.put(cp.getCodepage(), cp);
		for (int i = 0; i < cp.mPclRecords.length; i++) {
			// If two codepages share a symbol set id, the index returns the one registered last.
			PclSymbolSetIndex.put(cp.mPclRecords[i].getId(), cp);
		}
	}
	
	/**
	 * Each constant registers itself during class initialization, so the three collections above
	 * must stay declared before these constants. If they were declared after them, they would
	 * still be null here and class initialization would fail.
	 */
	public static final PCLCodepage WINDOWS_1252 = new PCLCodepage ("Cp1252", 
		TYPE_WINDOWS,
		new PclSymbolSet[] {
			new PclSymbolSet ("ISO-8859-1-Windows-3.1-Latin-1", 2001, "19U"),
			new PclSymbolSet ("ISO-8859-1-Windows-3.0-Latin-1", 2000, "9U"),
			new PclSymbolSet ("PC-1004", -1, "9J")
		}
	); 
	
	public static final PCLCodepage WINDOWS_1250 = new PCLCodepage ("Cp1250", 
		TYPE_WINDOWS,
		new PclSymbolSet ("ISO-8859-2-Windows-Latin-2", 2002, "9E")
	); 
	
	public static final PCLCodepage ISO8859_1 = new PCLCodepage ("ISO8859_1", 
		TYPE_ISO,
		new PclSymbolSet ("ISO-8859-1", 4, "0N")
	);
	
	public static final PCLCodepage ISO8859_2 = new PCLCodepage ("ISO8859_2", 
		TYPE_ISO,
		new PclSymbolSet ("ISO-8859-2", 5, "2N")
	);
	
    public static final PCLCodepage PC_437 = new PCLCodepage ("Cp437", 
    	TYPE_DOS,
    	new PclSymbolSet ("PC8", -1, "10U")
    );

    public static final PCLCodepage PC_850 = new PCLCodepage ("Cp850", 
    	TYPE_DOS,
    	new PclSymbolSet ("PC-850-Multilingual", -1, "12U")
    );

    public static final PCLCodepage PC_858 = new PCLCodepage ("Cp858", 
    	TYPE_DOS,
    	new PclSymbolSet ("PC-858-Multilingual", -1, "13U")
    );

    public static final PCLCodepage PC_852 = new PCLCodepage ("Cp852", 
    	TYPE_DOS,
    	new PclSymbolSet ("PC-852", -1, "17U")
    );

    public static final PCLCodepage ASCII = new PCLCodepage ("ASCII", 
    	TYPE_DOS,
    	new PclSymbolSet ("ASCII-7-bit", 3, "0U"));

    public static final PCLCodepage WINDOWS_1254 = new PCLCodepage ("Cp1254", 
    	TYPE_WINDOWS,
    	new PclSymbolSet ("ISO-8859-9-Windows-Latin-5", 2003, "5T"));

    public static final PCLCodepage WINDOWS_1257 = new PCLCodepage ("Cp1257", 
    	TYPE_WINDOWS,
    	new PclSymbolSet ("ISO-8859-4-Windows-Latin-4", -1, "19L"));

    public static final PCLCodepage ISO8859_3 = new PCLCodepage ("ISO8859_3", 
    	TYPE_ISO,
    	new PclSymbolSet ("ISO-8859-3-Latin-3", 6, "3N"));

    public static final PCLCodepage ISO8859_4 = new PCLCodepage ("ISO8859_4", 
    	TYPE_ISO,
    	new PclSymbolSet ("ISO-8859-4-Latin-4", 7, "4N"));

    public static final PCLCodepage ISO8859_5 = new PCLCodepage ("ISO8859_5", 
    	TYPE_ISO,
    	new PclSymbolSet ("ISO-8859-5-Latin-Cyrillic", -1, "10N"));

    public static final PCLCodepage ISO8859_9 = new PCLCodepage ("ISO8859_9", 
    	TYPE_ISO,
    	new PclSymbolSet ("ISO-8859-9-Latin-5", 12, "5N"));

    public static final PCLCodepage ISO8859_10 = new PCLCodepage ("ISO8859_10", 
    	TYPE_ISO,
    	new PclSymbolSet ("ISO-8859-10-Latin-6", 13, "6N"));

    public static final PCLCodepage ISO8859_15 = new PCLCodepage ("ISO8859_15", 
    	TYPE_ISO,
    	new PclSymbolSet ("ISO-8859-15-Latin-9", 111, "9N"));

    public static final PCLCodepage PC_865 = new PCLCodepage ("Cp865", 
    	TYPE_DOS,
    	new PclSymbolSet ("PC8-Danish-Norwegian", 2012, "11U"));

    public static final PCLCodepage PC_775 = new PCLCodepage ("Cp775", 
    	TYPE_DOS,
    	new PclSymbolSet ("PC-775", 2087, "26U"));

    /**
     * Constants built with isStatic false are never registered. They do not appear in
     * getStaticCodepages, and findStaticCodepage or findPclSymbolSet cannot return them.
     */
    protected static final PCLCodepage PC_8_TURKISH = new PCLCodepage ("PC_8_TURKISH", 
    	TYPE_DOS,
    	new PclSymbolSet ("PC8-Turkish", 2014, "9T"), false);

    public static final PCLCodepage HP_ROMAN_8 = new PCLCodepage ("HP_ROMAN_8", 
    	TYPE_HP,
    	new PclSymbolSet ("Roman-8", 2004, "8U"), false);

    protected static final PCLCodepage HP_ROMAN_9 = new PCLCodepage ("HP_ROMAN_9", 
    	TYPE_HP,
    	new PclSymbolSet ("Roman-9", -1, "4U"), false);

    protected static final PCLCodepage HP_MATH_8 = new PCLCodepage ("HP_MATH_8", 
    	TYPE_HP,
    	new PclSymbolSet ("HP-Math8", 2019, "8M"), false);

    protected static final PCLCodepage HP_PI = new PCLCodepage ("HP_PI", 
    	TYPE_HP,
    	new PclSymbolSet ("HP-Pi-Font", 2018, "15U"), false);

    protected static final PCLCodepage HP_DESKTOP = new PCLCodepage ("HP_DESKTOP", 
    	TYPE_HP,
    	new PclSymbolSet ("HP-DeskTop", 2021, "7J"), false);

    protected static final PCLCodepage HP_LEGAL = new PCLCodepage ("HP_LEGAL", 
    	TYPE_HP,
    	new PclSymbolSet ("HP-Legal", 2017, "1U"), false);

    protected static final PCLCodepage SYMBOL = new PCLCodepage ("SYMBOL", 
    	TYPE_HP,
    	new PclSymbolSet ("HP-Symbol", -1, "19M"), false);

    protected static final PCLCodepage WINGDINGS = new PCLCodepage ("WINGDINGS", 
    	TYPE_HP,
    	new PclSymbolSet ("HP-Wingdings", -1, "579L"), false);

    protected static final PCLCodepage WINDOWS_DINGBATS = new PCLCodepage ("WINDOWS_DINGBATS", 
    	TYPE_HP,
    	new PclSymbolSet ("HP-Windows-Dingbats", -1, "14L"), false);

    protected static final PCLCodepage PS_TEXT = new PCLCodepage ("PS_TEXT", 
    	TYPE_ADOBE,
    	new PclSymbolSet ("Adobe-Standard-Encoding", 2005, "10J"), false);

    protected static final PCLCodepage PS_MATH = new PCLCodepage ("PS_MATH", 
    	TYPE_ADOBE,
    	new PclSymbolSet ("Adobe-Symbol-Encoding", 2020, "5M"), false);

    protected static final PCLCodepage MC_TEXT = new PCLCodepage ("MC_TEXT", 
    	TYPE_OTHER,
    	new PclSymbolSet ("???", -1, "12J"), false);

    protected static final PCLCodepage MS_PUBLISHING = new PCLCodepage ("MS_PUBLISHING", 
    	TYPE_OTHER,
    	new PclSymbolSet ("Microsoft-Publishing", 2023, "6J"), false);

    protected static final PCLCodepage VENTURA_US = new PCLCodepage ("VENTURA_US", 
    	TYPE_OTHER,
    	new PclSymbolSet ("Ventura-US", 2006, "14J"), false);

    protected static final PCLCodepage VENTURA_INTERNATIONAL = new PCLCodepage ("VENTURA_INTERNATIONAL", 
    	TYPE_OTHER,
    	new PclSymbolSet ("Ventura-International", 2007, "13J"), false);

    protected static final PCLCodepage VENTURA_MATH = new PCLCodepage ("VENTURA_MATH", 
    	TYPE_OTHER,
    	new PclSymbolSet ("Ventura-Math", 2022, "6M"), false);

    protected static final PCLCodepage WINDOWS_JAPANESE = new PCLCodepage ("WINDOWS_JAPANESE", 
    	TYPE_WINDOWS,
    	new PclSymbolSet ("Windows-31J", 2024, "19K"), false);

    private final String mCodepage;
    
    private final Type mType;
    
    private final PclSymbolSet[] mPclRecords;

    private final DynamicCharset mCharset;

    /**
     * Constructor.
     *  
     * @param cp codepage name
     * @param type codepage type
     * @param pclRecords PCL symbol set records
     */
    public PCLCodepage (String cp, Type type, PclSymbolSet[] pclRecords) {
    	// This constructor always registers the new instance, so every codepage built through it
    	// joins the static lists. Nothing ever removes entries from those lists.
    	this (cp, type, pclRecords, true, (DynamicCharset) null);
    }
 
    /**
     * Constructor.
     *  
     * @param cp codepage name
     * @param type codepage type
     * @param pclRecord PCL symbol set record
     */
    public PCLCodepage (String cp, Type type, PclSymbolSet pclRecord) {
    	// This also registers the instance, via the array constructor.
    	this (cp, type, new PclSymbolSet[] {pclRecord});
    }

    /**
     * Constructor.
     *  
     * @param cp codepage name
     * @param type codepage type
     * @param pclRecords PCL symbol set records
     * @param isStatic true, if static and should be registered as static codepage
     * @param charset optional charset to use instead of default
     */
    private PCLCodepage (String cp, Type type, PclSymbolSet[] pclRecords, boolean isStatic, DynamicCharset charset) {
    	mCodepage = cp;
    	mType = type;
        mPclRecords = pclRecords;
        mCharset = charset;
        // Registration must come after the fields are set, because it reads the codepage name and
        // the symbol set records of this instance.
        if (isStatic) {
        	registerStaticCodepage(this);
        }
    }
    
    /**
     * Constructor.
     *  
     * @param cp codepage name
     * @param type codepage type
     * @param pclRecord PCL symbol set record
     * @param isStatic true, if static and should be registered as static codepage
     */
    public PCLCodepage (String cp, Type type, PclSymbolSet pclRecord, boolean isStatic) {
    	this (cp, type, new PclSymbolSet[] {pclRecord}, isStatic, null);
    }

    /**
     * Constructor.
     *  
     * @param cp codepage name
     * @param type codepage type
     * @param pclRecord PCL symbol set record
     * @param isStatic true, if static and should be registered as static codepage
     * @param charset optional charset to use instead of default
     */
    public PCLCodepage (String cp, Type type, PclSymbolSet pclRecord, boolean isStatic, DynamicCharset charset) {
    	this (cp, type, new PclSymbolSet[] {pclRecord}, isStatic, charset);
    }

    /**
     * @return codepage name
     */
    @Override
	public final String toString () {
    	return getCodepage();
    }
    
    public final String getCodepage () {
    	return mCodepage;
    }

    public final Type getType () {
    	return mType;
    }

    /**
     * Get first PCL symbol set record.
     * 
     * @return symbol set record
     */
    public final PclSymbolSet getPclSymbolSet () {
    	// Throws ArrayIndexOutOfBoundsException if the codepage was built with an empty record
    	// array.
    	return mPclRecords[0];
    }
    
    public final PclSymbolSet[] getPclSymbolSets () {
		return mPclRecords;
	}

	/**
     * Find fixed static codepage.
     *  
     * @param codepage code page to find
     * @return found codepage or null
     */
	public final static PCLCodepage findStaticCodepage (String codepage) {
		return CodePageIndex.get(codepage);
	}

	/**
     * Find static codepage with the passed PCL symbol set id by index.
     *  
     * @param symbolSet symbol set to find
     * @return found codepage or null
     */
	public final static PCLCodepage findPclSymbolSet (String symbolSet) {
		return PclSymbolSetIndex.get(symbolSet);
	}

    /**
     * Only the codepage name counts, matching equals. Type, symbol sets and charset are ignored.
     */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mCodepage == null) ? 0 : mCodepage.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// An exact class match is required, so a subclass instance never equals a PCLCodepage.
		if (getClass() != obj.getClass()) return false;
		PCLCodepage other = (PCLCodepage) obj;
		if (mCodepage == null) {
			if (other.mCodepage != null) return false;
		}
		else if (!mCodepage.equals(other.mCodepage)) return false;
		return true;
	}
 
    /**
     * Convert input string to PCL output data.
     * 
     * @param value input string
     * @return PCL data bytes
     * @throws UnsupportedEncodingException if any invalid character data in <tt>value</tt> are occurred
     */
    public byte[] encodeString (String value) throws UnsupportedEncodingException {
    	// A dynamic charset takes precedence. Without one, the codepage name is used as a Java
    	// charset name, and a name Java does not know throws UnsupportedEncodingException. A null
    	// value throws NullPointerException on either path.
    	return mCharset != null ? mCharset.encode(value) : value.getBytes(mCodepage); 
    }

	public DynamicCharset getCharset() {
		return mCharset;
	}
}
