/*
 * Collects the variable descriptions of one document into a list the caller supplies, as a SAX
 * handler. startElement requires a document element first and records its varcount. For every
 * variable element inside it, startElement builds a ModelVarUpdateInfo through readVarInfoFromXml
 * and appends it to the list; endElement clears the document flag again. readVarInfoFromXml is
 * static, so it can also fill a given ModelVarUpdateInfo from any element's attributes.
 */
package de.dorrevia.mtext.clientserver.updates;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML content handler that reads the variable infos of a document and collects them as
 * {@link ModelVarUpdateInfo} instances.
 * 
 */
public class ModelVarInfoXMLDirector extends DefaultHandler {
    public static final String TAG_DOCUMENT = "document";
    public static final String ATTR_VARCOUNT = "varcount";
    public static final String TAG_VARIABLE = "variable";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_MANDATORY = "mandatory";
    public static final String ATTR_ALLOWED = "allowed";
    public static final String ATTR_COMMENT = "comment";
    public static final String ATTR_MAXLENGTH = "length";
    public static final String ATTR_GLOBALNAME = "globvar";
    
    /** the result of the parsed XML (list of {@link ModelVarUpdateInfo} instances) */
    private final ArrayList<ModelVarUpdateInfo> mResultSet;

    /**
     * Taken from the varcount attribute and never compared with the number of variables collected.
     * It is 0 until a document element is seen.
     */
    private int mVariableCount;
    protected boolean mDocumentStart = false;

    public ModelVarInfoXMLDirector(ArrayList<ModelVarUpdateInfo> resultSet) {
        mResultSet = resultSet;
        mDocumentStart = false;
    }

    // Methods implementing ContentHandler

    /**
     * Parse the XML (Part - Start Element)
     */
    @Override
    public void startElement(String nameSpaceURI, String localName, String qualifiedName, Attributes attribs) throws SAXException {
        if (localName.equals(TAG_DOCUMENT)) {
            mDocumentStart = true;
            // Integer.parseInt throws an unchecked NumberFormatException, not a SAXException, when
            // varcount is missing or not numeric.
            mVariableCount = Integer.parseInt(attribs.getValue(ATTR_VARCOUNT));
        } else {
            // Inside the document, elements other than variable are skipped without error.
            if (mDocumentStart) {
                if (localName.equals(TAG_VARIABLE)) {
                    ModelVarUpdateInfo info = new ModelVarUpdateInfo();
                    readVarInfoFromXml(nameSpaceURI, localName, qualifiedName, attribs, info);
                    mResultSet.add(info);
                }
            } else {
                // Any element seen before document, or after its end tag, stops the parse here.
                throw new SAXException("Unknown XML format (tag " + TAG_DOCUMENT + " was expected).");
            }
        }
    }

    /**
     * Parse the XML (Part - End Element)
     */
    @Override
    public void endElement(String nameSpaceURI, String localName, String qualifiedName) throws SAXException {
        if (localName.equals(TAG_DOCUMENT)) {
            // After the end tag, any further element other than document is rejected by
            // startElement.
            mDocumentStart = false;
        }
    }

    public static ModelVarUpdateInfo readVarInfoFromXml(String nameSpaceURI, String localName, String qualifiedName, Attributes attribs, ModelVarUpdateInfo newVarInfo) throws SAXException {
        String nameString = attribs.getValue(ATTR_NAME);
        if (nameString == null) {
            throw new SAXException("Unknown XML format (missing " + ATTR_NAME + " attribute).");
        }
        int name;
        try {
            // The name must be an integer. For example, "12" gives 12, while "v12" fails with a
            // SAXException that wraps the parse error.
            name = Integer.parseInt(nameString);
        } catch (NumberFormatException ex) {
            throw new SAXException("Unknown XML format (invalid " + ATTR_NAME + " attribute).", ex);
        }
        newVarInfo.setName(name);
        
        String varType = attribs.getValue(ATTR_TYPE);
        if (varType != null) {
            newVarInfo.setType(varType);
        }

        // Read the mandatory...
        String varMandatory = attribs.getValue(ATTR_MANDATORY);
        if (varMandatory != null) {
            // Only "1" means true; any other present value, such as "true", means false, and an
            // absent attribute leaves the value unset.
            if ("1".equals(varMandatory)) {
                newVarInfo.setMandatory(Boolean.TRUE);
            } else {
                newVarInfo.setMandatory(Boolean.FALSE);
            }
        }
        
        // Read the global variable name
        String varGlobalName = attribs.getValue(ATTR_GLOBALNAME);
        if(varGlobalName != null) {
            newVarInfo.setGlobalVarName(varGlobalName);
        }
     
        // Read comment
        String varComment = attribs.getValue(ATTR_COMMENT);
        if (varComment != null) {
            newVarInfo.setComment(varComment);
        }
        
        // Read maxlength
        String varMaxLen = attribs.getValue(ATTR_MAXLENGTH);
        if (varMaxLen != null) {
            try {
                // Unlike varcount in startElement, a bad length is turned into a SAXException
                // here.
                newVarInfo.setMaxLength(Integer.valueOf(varMaxLen));
            } catch (NumberFormatException ex) {
                throw new SAXException("Unknown XML format (invalid " + ATTR_MAXLENGTH + " attribute).", ex);
            }
        }

        // Read allowed
        String allowed = attribs.getValue(ATTR_ALLOWED);
        if (allowed != null) {
            // StringTokenizer skips empty tokens, so "a,,b" adds only "a" and "b". Spaces are
            // kept, so "a, b" adds " b".
            StringTokenizer tokenizer = new StringTokenizer(allowed, ",");
            while (tokenizer.hasMoreElements()) {
                String element = (String)tokenizer.nextElement();
                newVarInfo.addAllowed(element);
            }
        }
        // Returns the same instance it was given, now filled.
        return newVarInfo;
    }

    /**
     * Retrieve the variable count
     * 
     * @return number of variables in xml
     */
    public int getVariableCount() {
        return mVariableCount;
    }
}
