/*
 * Describes a clipboard data format as a MIME type, subtype, optional charset and transfer class,
 * plus a readable description. A fixed set of public constants covers the editor's formats, and
 * four of them are registered under their MIME string so parseMime can map a string back to a
 * constant. Equality and hashing ignore the transfer class and the description.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;

import java.io.Serializable;
import java.util.HashMap;

public class ClipboardFormat implements Serializable
{
    /**
     * Fixed serialization version, so deserialization does not depend on a computed one.
     */
    private static final long serialVersionUID = 176833637486688083L;
    
    private final String mType;
    private final String mSubtype;
    private final String mDescription;
    private final String mTransferClass;
    private final String mCharset;
    
    /**
     * Package-private and leaves every field null.
     */
    ClipboardFormat()
    {
        this(null, null, null, null, null);
    }
    
    private ClipboardFormat(String type, String subtype, String transferClass, String description)
    {
        this(type, subtype, null, transferClass, description);
    }
    
    private ClipboardFormat(String type, String subtype, String charset, String transferClass, String description)
    {
        mType = type;
        mSubtype = subtype;
        mCharset = charset;
        mTransferClass = transferClass;
        mDescription = description;
    }
    
    public String getDescription()
    {
        return mDescription;
    }
    
    public String getTransferClass()
    {
        return mTransferClass;
    }
    
    public String getType()
    {
        return mType;
    }
    
    public String getSubtype()
    {
        return mSubtype;
    }
   
    public String getCharset()
    {
        return mCharset;
    }
   
    /**
     * Creates mime type from available information.
     * @return A mime string in format "type/subtype;class=some.Class;charset = xxxx"
     */
    public String getMime()
    {
        // JEDI_HTML_STREAM gives "text/html;class=java.io.InputStream;charset = UTF-8", and
        // PLAIN_TEXT gives "application/text;class=java.lang.String".
        return mType + "/" + mSubtype + ";class=" + mTransferClass + (mCharset == null ? "" : ";charset = " + mCharset);
    }
    
    @Override
    public int hashCode()
    {
        // JEDI_HTML_READER and JEDI_HTML_STREAM share type and subtype and differ only in charset,
        // which is why the charset enters the hash.
        return mType.hashCode() + mSubtype.hashCode() + (mCharset == null ? 0 : mCharset.hashCode());
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof ClipboardFormat)
        {
            ClipboardFormat other = (ClipboardFormat)o;
            // A null charset on this side accepts any charset on the other, so JEDI_XML equals any
            // format with the same type and subtype; a non-null charset must match exactly.
            if (mType.equals(other.mType) && mSubtype.equals(other.mSubtype) && 
               (mCharset == null || mCharset.equals(other.mCharset)))
              return true;
            return false;
        } 
        else 
          return false;
    }
    
    /**
     * Exact string lookup: only strings produced by getMime of the four registered formats
     * resolve, and anything else, including the MIME of IMAGE or JEDI_HTML_READER, returns null.
     */
    public static ClipboardFormat parseMime(String mime)
    {
        return (ClipboardFormat)FORMATS_BY_MIME.get(mime);
    }
    
    public static final ClipboardFormat IMAGE = new ClipboardFormat("image", "x-java-image", "java.awt.Image", "Image");                                            
    public static final ClipboardFormat PLAIN_TEXT = new ClipboardFormat("application", "text", "java.lang.String", "Plain text");                                            
    public static final ClipboardFormat JEDI_XML = new ClipboardFormat("application", "jedi-xml", "java.io.InputStream", "JEdi XML Clipboard Format");   
    public static final ClipboardFormat JEDI_HTML_READER = new ClipboardFormat("text", "html", "Unicode", "java.io.Reader", "JEdi HTML Clipboard Format");
    public static final ClipboardFormat JEDI_HTML_STREAM = new ClipboardFormat("text", "html", "UTF-8", "java.io.InputStream", "JEdi HTML Clipboard Format");
    public static final ClipboardFormat JEDI_SERIALIZED = new ClipboardFormat("application", "jedi-serialized", "java.io.InputStream", "JEdi Serialized Clipboard Format");
    public static final ClipboardFormat SELECTION_INFO = new ClipboardFormat("application", "jedi-selection", Point.class.getName(), "JEdi selection info");

    /**
     * Declared after the constants, so they are already built when the static block below calls
     * getMime on them.
     */
    private static final HashMap FORMATS_BY_MIME = new HashMap();
    
    static
    {        
        FORMATS_BY_MIME.put(PLAIN_TEXT.getMime(), PLAIN_TEXT);        
        FORMATS_BY_MIME.put(JEDI_XML.getMime(), JEDI_XML);
        FORMATS_BY_MIME.put(JEDI_HTML_STREAM.getMime(), JEDI_HTML_STREAM);
        // SELECTION_INFO is not registered here
        FORMATS_BY_MIME.put(JEDI_SERIALIZED.getMime(), JEDI_SERIALIZED);
    }
}
