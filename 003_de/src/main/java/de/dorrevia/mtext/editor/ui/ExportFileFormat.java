package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.format.ext.FileOutputPostProcessor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Describes one file format the editor can read or write: ident, display name, extensions,
 * encoding, MIME type and capability flags. Identity rests on the ident alone, so two instances
 * with the same ident are equal whatever their name or extensions.
 */
@SuppressWarnings("restriction")
public class ExportFileFormat
{

    private static final int ALL_FILES_ID = 14;

    static final int AFP_ID = 13;
    static final int OPEN_XML_WORD_ID = 12;

    /**
     * Every format built by fromDestinationConfiguration carries this ident, so equals and
     * hashCode treat all of them as the same format. It is not listed in ALL_KNOWN_FORMATS.
     */
    static final int TEST_DESTINATION_ID = -1;
    
    static final int MTEXT_COMPOUND_DOCUMENT_ID = 11;
    static final int EMBEDDED_IMAGE_FILE_ID = 10;
    
    static final int MTEXT_RAW_DOCUMENT_UTF8_ENCODING_ID = 9; // TODO make private
    static final int MTEXT_RAW_DOCUMENT_UNICODE_ENCODING_ID = 8; // TODO make private
    static final int MTEXT_RAW_DOCUMENT_SYSTEM_ENCODING_ID = 7; // TODO make private
    
    static final int PDF_ID = 6;     // TODO make private
    static final int MTEXT_DOM_ID  = 5;     // TODO make private
    static final int MTEXT_MACRO_ID  = 5;     // TODO make private
    static final int MTEXT_LST_ID  = 4;     // TODO make private
    static final int FORMATTING_OBJECTS_ID = 3;     // TODO make private
    
    static final int OPEN_DOCUMENT_ID = 2;     // TODO make private
    
    static final int MTEXT_RAW_DOCUMENT_ID = 1;     // TODO make private
    
    private final int mIdent;

    private final String mName;

    private final String mDefaultExtension;
    /**
     * Extensions accepted without appending the default one. Null makes checkAllowedExtensions
     * accept any name unchanged and makes isMatchingExtension match nothing.
     */
    private final String[] mAllowedExtensions;

    private final String mDefaultEncoding;
    private final String mMimeType;
	private final int mFlags;

	/**
	 * Bit values combined with | in mFlags. Each isXxx method tests one bit, so a new flag needs a
	 * fresh power of two.
	 */
	private static final int FLAG_EXPERIMENTAL = 1;
	private static final int FLAG_EXPORT = 2;
	private static final int FLAG_IMPORT = 4;
	private static final int FLAG_EXTERNAL = 8;
	
    private ExportFileFormat(int ident, String name, String extension, String encoding, String mimeType, int flags)
    {
    	// The single-extension form still builds an array, so formats created this way accept
    	// exactly their default extension, compared case-insensitively.
    	this(ident, name, extension, new String[] { extension }, encoding, mimeType, flags);
    }

    private ExportFileFormat(int ident, String name, String extension, String[] allowedExtensions, String encoding, String mimeType, int flags)
    {
        mIdent = ident;
        mName = name;
        mDefaultExtension = extension;
        mDefaultEncoding = encoding;
        mMimeType = mimeType;
        mFlags = flags;
        mAllowedExtensions = allowedExtensions;
    }

    public int getIdent()
    {
        return mIdent;
    }

    public String getName()
    {
        return mName;
    }

    @Override
    public String toString()
    {
        return mName;
    }

    @Override
    public int hashCode()
    {
        // Uses only mIdent, as equals does. For PDF (ident 6) this yields 31 + 6 = 37.
        final int prime = 31;
        int result = 1;
        result = prime * result + mIdent;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ExportFileFormat other = (ExportFileFormat) obj;
        if (mIdent != other.mIdent)
            return false;
        return true;
    }


    String getDefaultExtension()
    {
        return mDefaultExtension;
    }

    /**
	 * The possible file extensions for this file format, including the {@link #getDefaultExtension()}
	 * extension.
	 * <p>
	 * If the method {@link #checkAllowedExtensions(File)} does not find a match in the extensions for
	 * this format, it will append the {@link #getDefaultExtension() default extension} to the output
	 * filename.
	 */
    String[] getAllowedExtensions() {
		return mAllowedExtensions;
	}
    
    /** 
     * Checks whether the existing extension in the given filename is one of the allowed extensions for this
     * format. If no allowed extensions are defined (<code>null</code>) for this format, the given file will
     * be returned unchanged.
     * <p>
     * This method will only add extensions - no attempt is made to remove the extension in the given
     * file if no allowed extension is found. So for example if a file name is <code>myfile.txt</code>, and 
     * allowed extensions are <code>{ "mtx", "txt" }</code> (and the default extension is <code>mtx</code>) then 
     * this method will return the file represented by <code>myfile.txt</code> unmodified. Otherwise 
     * this method will return a new file with the default extension appended. (<code>myfile.txt.mtx</code>).
     * 
     * @param file the file to check
     * @return a file with a name that has, if possible, an extension that is allowed for this format
     */
    @SuppressFBWarnings("SECPTI")
    public File checkAllowedExtensions(File file) {
    	// Null means the format accepts any name, as ALL_FILES does.
    	if (mAllowedExtensions == null) {
    		return file;
    	}
    	String defaultExtension = getDefaultExtension();
    	// An empty default extension, as in EMBEDDED_IMAGE_FILE, would only append a trailing dot,
    	// so the name is kept.
    	if (defaultExtension.length() == 0) {
    		return file;
    	}

    	String fileName = file.getName();
    	
    	// A leading dot also counts, so ".mtx" has extension "mtx". A name ending in a dot yields
    	// an empty extension.
    	int idx = fileName.lastIndexOf('.');
    	if (idx >= 0) {
    		String ext = fileName.substring(idx + 1);    	
    		for (int i = 0; i < mAllowedExtensions.length; ++i) {
    			if (mAllowedExtensions[i].equalsIgnoreCase(ext)) {
    				return file;
    			}
    		}
    	}
    	
    	// Appends rather than replaces: for MTEXT_RAW_DOCUMENT, "report.doc" becomes
    	// "report.doc.mtx" in the same folder.
    	return new File(file.getParentFile(), fileName + '.' + defaultExtension);
    }


    public static final ExportFileFormat MTEXT_RAW_DOCUMENT =
        new ExportFileFormat(
        		MTEXT_RAW_DOCUMENT_ID, 
                "M/TEXT Document (M/TEXT encoding)", 
                "mtx", 
                new String[] { "mtx", "txt" }, 
                null, 
                "application/mtx", 
                FLAG_IMPORT | FLAG_EXPORT);

    public static final ExportFileFormat MTEXT_RAW_DOCUMENT_SYSTEM_ENCODING =
        new ExportFileFormat(
        		MTEXT_RAW_DOCUMENT_SYSTEM_ENCODING_ID, 
                "M/TEXT Document (System encoding)", 
                "mtx", 
                new String[] { "mtx", "txt" }, 
                System.getProperty("file.encoding"), 
                "application/mtxt",
                FLAG_IMPORT | FLAG_EXPORT);

    public static final ExportFileFormat MTEXT_RAW_DOCUMENT_UTF8 =
        new ExportFileFormat(
        		MTEXT_RAW_DOCUMENT_UTF8_ENCODING_ID, 
                "M/TEXT Document (UTF-8)", 
                "mtx", 
                new String[] { "mtx", "txt" }, 
                "UTF-8", 
                "application/mtxu8",
                FLAG_IMPORT | FLAG_EXPORT);
    
    public static final ExportFileFormat MTEXT_RAW_DOCUMENT_UNICODE =
        new ExportFileFormat(
        		MTEXT_RAW_DOCUMENT_UNICODE_ENCODING_ID, 
                "M/TEXT Document (Unicode)", 
                "mtx", 
                new String[] { "mtx", "txt" }, 
                "UTF-16", 
                "application/mtxu",
                FLAG_IMPORT | FLAG_EXPORT);
              
    public static final ExportFileFormat OPEN_DOCUMENT =
            new ExportFileFormat(
            		OPEN_DOCUMENT_ID, 
                    "Open Document Format", 
                    "odt", 
                    null,
                    "application/odt",
                    FLAG_EXPERIMENTAL | FLAG_EXPORT);

    public static final ExportFileFormat FORMATTING_OBJECTS =
            new ExportFileFormat(
            		FORMATTING_OBJECTS_ID, 
                    "Formatted Objects", 
                    "fo", 
                    null,
                    "application/fo",
                    FLAG_EXPERIMENTAL | FLAG_EXPORT);
    
    public static final ExportFileFormat MTEXT_LST =
            new ExportFileFormat(
            		MTEXT_LST_ID, 
                    "M/TEXT lst format", 
                    "lst", 
                    null,
                    "application/mlst",
                    FLAG_EXPERIMENTAL | FLAG_EXPORT);
    
    public static final ExportFileFormat MTEXT_MACRO =
            new ExportFileFormat(
            		MTEXT_MACRO_ID, 
                    "M/TEXT macro", 
                    "mtxmacro", 
                    null,
                    "application/mtxmacro",
                    FLAG_EXPERIMENTAL | FLAG_EXPORT);
    
    public static final ExportFileFormat MTEXT_DOM =
            new ExportFileFormat(
            		MTEXT_DOM_ID, 
                    "M/TEXT DOM", 
                    "dom", 
                    null,
                    "application/mtxdom",
                    FLAG_EXPERIMENTAL | FLAG_EXPORT);
    
    public static final ExportFileFormat PDF =
            new ExportFileFormat(
            		PDF_ID, 
                    "PDF", 
                    "pdf", 
                    null,
                    "application/pdf",
                    FLAG_EXPORT);

	public static final ExportFileFormat EMBEDDED_IMAGE_FILE =
	        new ExportFileFormat(
	        		EMBEDDED_IMAGE_FILE_ID, 
	                "Embedded image file", 
	                "", 
	                null,
	                "",
	                0);
	
	public static final ExportFileFormat MTEXT_COMPOUND_DOCUMENT =
	        new ExportFileFormat(
	        		MTEXT_COMPOUND_DOCUMENT_ID, 
	                "M/TEXT Document with Embedded Objects", 
	                "mtxz", 
	                null,
	                "application/mtxz",
	                FLAG_EXPORT | FLAG_IMPORT);
	
	public static final ExportFileFormat OPEN_XML_WORD_DOCUMENT =
	        new ExportFileFormat(
	        		OPEN_XML_WORD_ID, 
	                "Open XML Wordprocessing Document Format", 
	                "docx", 
	                null,
	                "application/docx",
	                FLAG_EXPORT | FLAG_IMPORT | FLAG_EXTERNAL);
	
	public static final ExportFileFormat AFP = new ExportFileFormat(
			AFP_ID, 
	        "AFP", 
	        "afp", 
	        null,
	        "application/X-kw-afp",
	        0);
	
	public static final ExportFileFormat ALL_FILES = new ExportFileFormat(
			ALL_FILES_ID, 
	        "All files (*.*)", 
	        "*.*", 
	        null,
	        "",
	        "",
	        FLAG_IMPORT);
	
    /**
     * Static fields are initialised in textual order, so this array must stay below every constant
     * it lists, or it would hold nulls. Order also decides ties in the lookups below: the first
     * entry that matches wins.
     */
    public static ExportFileFormat [] ALL_KNOWN_FORMATS = new ExportFileFormat [] {
    	MTEXT_RAW_DOCUMENT,
    	MTEXT_RAW_DOCUMENT_SYSTEM_ENCODING,
    	MTEXT_RAW_DOCUMENT_UNICODE,
    	MTEXT_RAW_DOCUMENT_UTF8,
        OPEN_DOCUMENT,
        FORMATTING_OBJECTS,
        MTEXT_LST,
        MTEXT_MACRO,
        MTEXT_DOM,
        PDF,
        EMBEDDED_IMAGE_FILE,
        MTEXT_COMPOUND_DOCUMENT,
        OPEN_XML_WORD_DOCUMENT,
        AFP,
        ALL_FILES,
    };
    
    /**
     * Finds the predefined format for the given <code>fileExtension</code>. The default extension
     * of a file format is the extension, so for example <code>fromFileExtension("mtx")</code>
     * will return the predefined file format for RAW M/TEXT documents.
     * 
     * @param fileExtension the file name extension
     * @return the format, or <code>null</code> if no predefined format has the given <code>fileExtension</code> as
     * default
     */
    public static ExportFileFormat fromFileExtension(String fileExtension) {
    	// Case-sensitive and first hit wins, so "mtx" always gives MTEXT_RAW_DOCUMENT, never an
    	// encoding variant. "MTX" and null give null, and an empty string matches
    	// EMBEDDED_IMAGE_FILE.
    	for (int i = 0; i < ALL_KNOWN_FORMATS.length; ++i) {
    		if (ALL_KNOWN_FORMATS[i].getDefaultExtension().equals(fileExtension)) {
    			return ALL_KNOWN_FORMATS[i];
    		}
    	}
    	
    	return null;
    }

    /**
     * Finds the predefined format for the given <code>mime</code> type.
     * 
     * @param mime the mime type
     * @return the format, or <code>null</code> if no predefined format has the given mime type
     */
    public static ExportFileFormat fromMimeType(String mime) {
    	// Exact, case-sensitive match. "" returns EMBEDDED_IMAGE_FILE because it comes before
    	// ALL_FILES, which also has an empty MIME type.
    	for (int i = 0; i < ALL_KNOWN_FORMATS.length; ++i) {
    		if (ALL_KNOWN_FORMATS[i].getMimeType().equals(mime)) {
    			return ALL_KNOWN_FORMATS[i];
    		}
    	}
    		
    	return null;
    }

	public static ExportFileFormat fromFileName(String fileName)
	{
		int period = fileName.lastIndexOf('.');
		// A dot at index 0 does not count as a separator, so ".mtx", "readme" and "name." all look
		// up the empty extension, which resolves to EMBEDDED_IMAGE_FILE.
		String extension = (period > 0 && period < fileName.length() ? fileName.substring(period + 1) : "");
		return fromFileExtension(extension);
    }

    public String getDefaultEncoding() {
    	return mDefaultEncoding;
    }
    
    public String getMimeType() {
    	return mMimeType;
    }

	public boolean isExperimental() {
		if ((mFlags & FLAG_EXPERIMENTAL) > 0) {
			return true;
		}
		return false;
	}

	public boolean isImportFormat()
	{
		if ((mFlags & FLAG_IMPORT) > 0) {
			return true;
		}
		return false;
	}

	public boolean isExternalFormat()
	{
		if ((mFlags & FLAG_EXTERNAL) > 0) {
			return true;
		}
		return false;
	}

	public boolean isExportFormat()
	{
		if ((mFlags & FLAG_EXPORT) > 0) {
			return true;
		}
		return false;
	}

	public boolean isMatchingExtension(File out)
	{
		String [] extensions = getAllowedExtensions();
		// No allowed extensions means no match, unlike checkAllowedExtensions, which then accepts
		// the name.
		if (extensions == null || extensions.length <= 0) {
			return false;
		}
		
		String filename = out.getName();
		int pos = filename.lastIndexOf('.');
		if (pos < 0) {
			return false;
		}
		
		String ext = filename.substring(pos + 1);
		for (String allowed : extensions) {
			if (ext.equalsIgnoreCase(allowed)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Guesses the format of an existing file. A unique extension match wins; otherwise the content
	 * decides. Returns null when neither settles it, including when the file cannot be read.
	 */
	public static ExportFileFormat fromExistingFile(File out)
	{
		ExportFileFormat [] fmts = ALL_KNOWN_FORMATS;
		HashSet<ExportFileFormat> possibles = new HashSet<ExportFileFormat>();
		for (ExportFileFormat fmt : fmts) {
			if (fmt.isMatchingExtension(out)) {
				possibles.add(fmt);
			}
		}
		
		// Several matches are normal for "mtx" and "txt", which all four raw document formats
		// accept. Zero matches also fall through to the content checks.
		if (possibles.size() == 1) {
			return possibles.iterator().next();
		}
		
		// Check for valid ZIP file
		boolean zipFile = isValidZip(out);
		if (zipFile) {
			return MTEXT_COMPOUND_DOCUMENT;
		}
		
		// Check the byte order mark - UTF-16 
		try {
			FileInputStream fis = new FileInputStream(out);
			try {
				// read() returns -1 at end of file, so a file shorter than the mark fails every
				// comparison and gives null.
				int b0 = fis.read();
				int b1 = fis.read();
				// FE FF is the big-endian UTF-16 mark and FF FE the little-endian one; both map to
				// the same format.
				if (b0 == 0xFE && b1 == 0xFF) {
					return MTEXT_RAW_DOCUMENT_UNICODE;
				}
				if (b0 == 0xFF && b1 == 0xFE) {
					return MTEXT_RAW_DOCUMENT_UNICODE;
				}
				// UTF-8 check
				if (b0 != 0xEF || b1 != 0xBB) {
					return null;
				}
				int b2 = fis.read();
				if (b2 != 0xBF) {
					return null;
				}
				
				return MTEXT_RAW_DOCUMENT_UTF8;
			}
			finally {
				fis.close();
			}
		}
		catch (IOException ioEx) {
			return null;
		}
		
	}

	private static boolean isValidZip(File out) {
		ZipFile zipfile = null;
		try {
			// Opening succeeds only if the ZIP directory can be read. The file is closed again at
			// once and only the outcome is kept.
			zipfile = new ZipFile(out);
		}
		catch (ZipException ex) {
			// ZipException is an IOException too; either way the file is not treated as a ZIP.
			return false;
		}
		catch (IOException ex) {
			return false;
		}
		finally {
			try {
				if (zipfile != null) {
					zipfile.close();
					zipfile = null;
				}
			}
			catch (IOException ex) {
				// ignore
			}
		}
		
		return true;
	}

	public static ExportFileFormat fromDestinationConfiguration(Destination destination) {
		if (destination == null) {
			return null;
		}
		
		String mimeType = destination.getRendererMimeType();
		String ext = FileOutputPostProcessor.getDefaultExt(mimeType);
		
		// Builds a new instance on every call. Its MIME type is the destination name behind a
		// prefix rather than a real type, so fromMimeType never finds it.
		return new ExportFileFormat(
	        		TEST_DESTINATION_ID, 
	                destination.getName(), 
	                ext, 
	                null,
	                LocalServerSideProvider.EXACT_DESTINATION_PREFIX + destination.getName(),
	                FLAG_EXPORT);
	}

}
