/*
 * Models the platform and encoding ID pairs of an OpenType encoding table as symbolic values that
 * register themselves in static lookup maps when they are constructed. PlatformID keeps one map of
 * the five known platforms. Each platform subclass keeps its own map of encoding IDs, so the same
 * encoding number can mean different things on different platforms. translate turns a raw platform
 * number into a registered constant or an ad hoc, unregistered one. translateEncoding then
 * resolves the second number of the pair through the map that the platform's getEncodingIDs
 * override returns.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

import java.util.HashMap;

/**
 * An Open Type encoding table with its platform and encoding ID constants.
 *
 */
public class OpenTypeEncodingTable extends OpenTypeTableVersioned {

	//---------------------------------------------------------------------------------------------
    /**
     * PlatformID is the first value of an encoding ID pair.
     *
     */
    public static class PlatformID extends LoadableObject.SymbolicValueBase {
        // internal map of translated platform IDs.
        private static HashMap<Object, PlatformID> PLATFORM_IDS = new HashMap<Object, PlatformID>(10);

        public static final PlatformID_Unicode UNICODE = new PlatformID_Unicode(0);
        
        public static final PlatformID_Macintosh MACINTOSH = new PlatformID_Macintosh(1);
 
        public static final PlatformID_ISO ISO = new PlatformID_ISO(2);
        
		public static final PlatformID_Microsoft MICROSOFT = new PlatformID_Microsoft(3);
		
		/**
		 * Custom is registered like the other platforms but has no encoding map of its own, so it
		 * falls back to the empty map held by PlatformID.
		 */
		public static final PlatformID_Custom CUSTOM = new PlatformID_Custom(4);
        
        //-----------------------------------------------------------------------------------------
        /**
         * Open Type Unicode platform encoding IDs.
         */
        public static class PlatformID_Unicode extends PlatformID {
            // internal map of the supported encoding IDs.
            private static HashMap<Object, EncodingID> ENCODING_IDS = new HashMap<Object, EncodingID>(10);
                       
            public static final EncodingID UNICODE_10 = new EncodingID(0, "Unicode 1.0", "UTF-16BE", ENCODING_IDS);
            
            public static final EncodingID UNICODE_11 = new EncodingID(1, "Unicode 1.1", "UTF-16BE", ENCODING_IDS);
            
            public static final EncodingID ISO_10646 = new EncodingID(2, "ISO 10646", "UTF-16BE", ENCODING_IDS);
            
            public static final EncodingID UNICODE_20_BMP = new EncodingID(3, "Unicode 2.0, BMP only", "UTF-16BE", ENCODING_IDS);
            
            public static final EncodingID UNICODE_20_FULL = new EncodingID(4, "Unicode 2.0, full repertoire", "UTF-16BE", ENCODING_IDS);
        	
            /**
             * Has no charset, so getCharset returns null for this ID, and callers that decode text
             * with it must handle that.
             */
            public static final EncodingID UNICODE_VARIATION = new EncodingID(5, "Unicode Variation Sequences", null, ENCODING_IDS);
        	
            public static final EncodingID UNICODE_FULL_REPERTOIRE = new EncodingID(6, "Unicode full repertoire", "UTF-16BE", ENCODING_IDS);
              
            /**
             * Passes the shared platform map, so the instance is registered. It can reach the
             * private three-argument constructor because nested classes share private access with
             * PlatformID.
             */
            public PlatformID_Unicode(int value) {
                super(value, "Unicode", PLATFORM_IDS);
            }
            
            /**
             * Overrides the base lookup so that translateEncoding on a Unicode platform resolves
             * against the seven IDs above.
             */
            protected HashMap<Object, EncodingID> getEncodingIDs()
            {
            	return ENCODING_IDS;
            }
        }
        
        //-----------------------------------------------------------------------------------------
        // Open Type Macintosh platform encoding IDs.
        public static class PlatformID_Macintosh extends PlatformID {
            // internal map of the supported encoding IDs.
            private static HashMap<Object, EncodingID> ENCODING_IDS = new HashMap<Object, EncodingID>(10);
            
            /**
             * Only Roman is registered, so any other Macintosh encoding number finds no entry.
             */
            public static final EncodingID ROMAN = new EncodingID(0, "Roman", "ISO8859_1", ENCODING_IDS);
        	
            public PlatformID_Macintosh(int value) {
                super(value, "Macintosh", PLATFORM_IDS);
            }
            
            protected HashMap<Object, EncodingID> getEncodingIDs()
            {
            	return ENCODING_IDS;
            }
        } 
        
        //-----------------------------------------------------------------------------------------
        // Open Type ISO platform encoding IDs.
        public static class PlatformID_ISO extends PlatformID {
            // internal map of the supported encoding IDs.
            private static HashMap<Object, EncodingID> ENCODING_IDS = new HashMap<Object, EncodingID>(10);
            
            /**
             * These IDs go into this platform's own map, so ISO_10646 here does not clash with the
             * Unicode platform's ISO_10646, which sits in a different map under a different value.
             */
            public static final EncodingID ASCII = new EncodingID(0, "7-bit ASCII", "ASCII", ENCODING_IDS);
            
            public static final EncodingID ISO_10646 = new EncodingID(1, "ISO 10646", "UTF-16BE", ENCODING_IDS);
            
            public static final EncodingID ISO_8859_1 = new EncodingID(2, "ISO 8859-1", "ISO8859_1", ENCODING_IDS);
            
            public PlatformID_ISO(int value) {
            	super(value, "ISO", PLATFORM_IDS);
            }
            
            protected HashMap<Object, EncodingID> getEncodingIDs()
            {
            	return ENCODING_IDS;
            }
        }
        
        //-----------------------------------------------------------------------------------------
        
        // Open Type Microsoft platform encoding IDs.
        public static class PlatformID_Microsoft extends PlatformID {
            // internal map of the supported encoding IDs.
            private static HashMap<Object, EncodingID> ENCODING_IDS = new HashMap<Object, EncodingID>(10);
            
    		/**
    		 * Symbol is mapped to UTF-16BE just like the BMP encoding, so both Microsoft IDs give
    		 * the same charset.
    		 */
    		public static final EncodingID SYMBOL = new EncodingID(0, "Symbol", "UTF-16BE", ENCODING_IDS);
    	    public static final EncodingID UNICODE_BMP = new EncodingID(1, "Unicode BMP only", "UTF-16BE", ENCODING_IDS);
    	
    		public PlatformID_Microsoft(int value) {
    			super(value, "Microsoft", PLATFORM_IDS);            
    		}
            
            protected HashMap getEncodingIDs()
            {
            	return ENCODING_IDS;
            }      
        }  
       
        //-----------------------------------------------------------------------------------------
        // Custom platform without any registered encoding IDs.
        public static class PlatformID_Custom extends PlatformID {
            /**
             * Registered in the platform map but inherits the empty encoding map, so
             * translateEncoding finds no encoding for it.
             */
            public PlatformID_Custom(int value) {
                super(value, "Custom", PLATFORM_IDS);
            }
        } 
        
        //-----------------------------------------------------------------------------------------
        
        private String mPlatformName;
        
        //-----------------------------------------------------------------------------------------
        // Translate a platform ID value; unknown values yield a new, unregistered platform ID.
        public static PlatformID translate(int value) {
            // Example: translate(3) returns MICROSOFT. translate(7) finds no registered entry and
            // returns a fresh PlatformID named "7" that is not registered, so every such call
            // yields a new object.
            PlatformID translated = (PlatformID) PlatformID.translate(value, PLATFORM_IDS);
            return null != translated ? translated : new PlatformID(value);
        }
        
        //-----------------------------------------------------------------------------------------
        public PlatformID(int value) {
            // Uses the decimal value as the name and registers nothing.
            this(value, String.valueOf(value));
        }
        
        //-----------------------------------------------------------------------------------------
        public PlatformID(int value, String platformName) {
            // Passes no map, so platform IDs created through the public constructors stay out of
            // the registry and translate will not find them.
            this(value, platformName, null);
        }
        
        //-----------------------------------------------------------------------------------------
        private PlatformID(int value, String platformName, HashMap<Object, PlatformID> regMap) {
            super(value, regMap);
            // Set the human readable name of the platform.
            mPlatformName = platformName;
        }
        
        //-----------------------------------------------------------------------------------------
        // Return the human readable name of the platform.
        public String getPlatformName() {
            return mPlatformName;
        }
        
        //-----------------------------------------------------------------------------------------
        private static HashMap<Object, EncodingID> ENCODING_IDS = new HashMap<Object, EncodingID>(0);
        
        //-----------------------------------------------------------------------------------------
        public final EncodingID translateEncoding(int value) {
            // Unlike translate, there is no fallback here: the result is whatever the lookup in
            // this platform's map yields, including for an unregistered number.
            return (EncodingID) EncodingID.translate(value, getEncodingIDs());
        }
        
        //-----------------------------------------------------------------------------------------
        // Return the encoding IDs registered for this platform.
        protected HashMap<Object, EncodingID> getEncodingIDs() 
        {
        	return ENCODING_IDS;
        }
    }
    
    //---------------------------------------------------------------------------------------------
    // An encoding ID, the second value of an encoding ID pair.
    public static class EncodingID extends LoadableObject.SymbolicValueBase {
        private final String mEncodingName;
        /**
         * Charset name used to decode text of this encoding; it is null for the Unicode variation
         * sequences ID.
         */
        private final String mCharset;
        
        /**
         * Protected, so IDs are made within this package or by subclasses. Each one registers into
         * the map of the platform that owns it.
         */
        protected EncodingID(int value, String encodingName, String charset, HashMap<Object, EncodingID> regMap) {
            super(value, regMap);
            mEncodingName = encodingName;
            mCharset = charset;
        }
        
        public String getEncodingName() {
        	return mEncodingName;
        }
        
        public String getCharset() {
        	return mCharset;
        }
    }
      
    /**
     * The tag and version go straight to the versioned table base.
     */
    public OpenTypeEncodingTable(String tag, TTFIntStreamValue version) {
        super(tag, version);
    }
}
