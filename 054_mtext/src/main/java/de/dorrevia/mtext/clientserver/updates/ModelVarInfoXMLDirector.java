/*
 * SAX handler that reads variable descriptions into a list supplied by the caller. A document
 * element must come first; its varcount attribute is stored and reported by getVariableCount.
 * Inside that element, each variable element becomes a new ModelVarUpdateInfo, filled by the
 * static readVarInfoFromXml and appended in document order, while other elements are ignored. Tags
 * are matched on the SAX local name, which parsers fill only when namespace processing is on.
 */
package de.dorrevia.mtext.clientserver.updates;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ModelVarInfoXMLDirector extends DefaultHandler
{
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

    /**
     * Owned by the caller and never cleared here, so parsing twice with the same handler appends
     * to the earlier results.
     */
    private final ArrayList<ModelVarUpdateInfo> mResultSet;
    private int mVariableCount;
    /**
     * True between the start and end of a document element; any other element seen while false
     * aborts the parse.
     */
    protected boolean mDocumentStart = false;


    public ModelVarInfoXMLDirector(ArrayList<ModelVarUpdateInfo> resultSet)
    {
        mResultSet = resultSet;
        mDocumentStart = false;
    }


    @Override
    public void startElement(String nameSpaceURI, String localName, String qualifiedName, Attributes attribs)
            throws SAXException
    {
        if (localName.equals(TAG_DOCUMENT))
        {
            mDocumentStart = true;
            // A missing or non-numeric varcount makes parseInt throw NumberFormatException, which
            // escapes the parse as an unchecked exception rather than a SAXException.
            mVariableCount = Integer.parseInt(attribs.getValue(ATTR_VARCOUNT));
        }
        else
        {
            if (!mDocumentStart)
            {
                throw new SAXException("Unknown XML format (tag document was expected).");
            }
            if (localName.equals(TAG_VARIABLE))
            {
                ModelVarUpdateInfo info = new ModelVarUpdateInfo();
                readVarInfoFromXml(nameSpaceURI, localName, qualifiedName, attribs, info);
                mResultSet.add(info);
            }
        }
    }


    @Override
    public void endElement(String nameSpaceURI, String localName, String qualifiedName) throws SAXException
    {
        if (localName.equals(TAG_DOCUMENT))
        {
            mDocumentStart = false;
        }
    }

    /**
     * Fills and returns the given instance. Only name is required and must be an integer; every
     * other attribute is applied only when present, so values already set on newVarInfo survive
     * when their attribute is absent.
     */
    public static ModelVarUpdateInfo readVarInfoFromXml(String nameSpaceURI, String localName, String qualifiedName,
                                                        Attributes attribs, ModelVarUpdateInfo newVarInfo)
            throws SAXException
    {
        int name;
        String nameString = attribs.getValue(ATTR_NAME);
        if (nameString == null)
        {
            throw new SAXException("Unknown XML format (missing name attribute).");
        }
        try
        {
            name = Integer.parseInt(nameString);
        }
        catch (NumberFormatException ex)
        {
            throw new SAXException("Unknown XML format (invalid name attribute).", ex);
        }
        newVarInfo.setName(name);
        String varType = attribs.getValue(ATTR_TYPE);
        if (varType != null)
        {
            newVarInfo.setType(varType);
        }

        String varMandatory = attribs.getValue(ATTR_MANDATORY);
        if (varMandatory != null)
        {
            // Only the exact value 1 means mandatory; 0, true or any other text gives FALSE.
            if ("1".equals(varMandatory))
            {
                newVarInfo.setMandatory(Boolean.TRUE);
            }
            else
            {
                newVarInfo.setMandatory(Boolean.FALSE);
            }
        }
        String varGlobalName = attribs.getValue(ATTR_GLOBALNAME);
        if (varGlobalName != null)
        {
            newVarInfo.setGlobalVarName(varGlobalName);
        }
        String varComment = attribs.getValue(ATTR_COMMENT);
        if (varComment != null)
        {
            newVarInfo.setComment(varComment);
        }
        String varMaxLen = attribs.getValue(ATTR_MAXLENGTH);
        if (varMaxLen != null)
        {
            try
            {
                newVarInfo.setMaxLength(Integer.valueOf(varMaxLen));
            }
            catch (NumberFormatException ex)
            {
                throw new SAXException("Unknown XML format (invalid length attribute).", ex);
            }
        }

        String allowed = attribs.getValue(ATTR_ALLOWED);
        if (allowed != null)
        {
            // Values are split on commas, and StringTokenizer skips empty pieces: a,,b adds a and
            // b, and an empty attribute adds nothing, which leaves the list null if it was unset.
            StringTokenizer tokenizer = new StringTokenizer(allowed, ",");
            while (tokenizer.hasMoreElements())
            {
                String element = (String) tokenizer.nextElement();
                newVarInfo.addAllowed(element);
            }
        }
        return newVarInfo;
    }


    /**
     * Zero until a document element has been read; keeps the last value after that element ends.
     */
    public int getVariableCount()
    {
        return mVariableCount;
    }
}
