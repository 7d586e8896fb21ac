/*
 * Serializable holder for the changed properties of one model variable, identified by an integer
 * name. Object-typed fields stay null when a property is not given, and writeXML then leaves out
 * its attribute. Attribute names and encodings match what
 * ModelVarInfoXMLDirector.readVarInfoFromXml reads, so a written variable element reads back to
 * the same values, except allowed lists that are empty or hold values with commas or empty
 * entries. Java serialization writes exactly the fields listed in serialPersistentFields.
 */
package de.dorrevia.mtext.clientserver.updates;

import de.dorrevia.mtext.util.misc.XmlPrintWriter;

import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class used for documentupdate to define update for specific variable.
 *
 */
public class ModelVarUpdateInfo implements Serializable
{
    /**
     * Minus one until setName is called; writeXML always writes the name, so an unset instance
     * produces name=-1.
     */
    protected int mName = -1;
    protected String mGlobalVarName;
    protected String mComment;
    protected String mType;
    /**
     * Raw list expected to hold only Strings, since writeXML casts each entry to String.
     */
    protected ArrayList mAllowed;
    /**
     * Null means not specified and is left out of the XML, distinct from FALSE.
     */
    protected Boolean mMandatory;
    protected Integer mMaxLength;

    /**
     * Fields written by Java serialization.
     */
    private static final ObjectStreamField[] serialPersistentFields = {new ObjectStreamField("mName", Integer.TYPE),
                                                                       new ObjectStreamField("mGlobalVarName", String.class),
                                                                       new ObjectStreamField("mComment", String.class),
                                                                       new ObjectStreamField("mType", String.class),
                                                                       new ObjectStreamField("mAllowed", ArrayList.class),
                                                                       new ObjectStreamField("mMandatory", Boolean.class),
                                                                       new ObjectStreamField("mMaxLength", Integer.class)};

    /**
     * Create ModelVarUpdateInfo.
     */
    public ModelVarUpdateInfo()
    {
    }

    public void setName(int name)
    {
        mName = name;
    }

    public int getName()
    {
        return mName;
    }

    public void setGlobalVarName(String name)
    {
        mGlobalVarName = name;
    }

    public String getGlobalVarName()
    {
        return mGlobalVarName;
    }

    public void setComment(String comment)
    {
        mComment = comment;
    }

    public String getComment()
    {
        return mComment;
    }

    public void setType(String type)
    {
        mType = type;
    }

    public String getType()
    {
        return mType;
    }

    /**
     * Stores the given list itself, so later addAllowed calls also change the caller's list.
     */
    public void setAllowed(ArrayList list)
    {
        mAllowed = list;
    }

    /**
     * Creates the list on the first call, so getAllowed stays null until a value is added or a
     * list is set.
     */
    public void addAllowed(String value)
    {
        if (mAllowed == null)
        {
            mAllowed = new ArrayList();
        }
        mAllowed.add(value);
    }

    public ArrayList getAllowed()
    {
        return mAllowed;
    }

    public void setMandatory(Boolean value)
    {
        mMandatory = value;
    }

    public Boolean getMandatory()
    {
        return mMandatory;
    }

    public void setMaxLength(Integer value)
    {
        mMaxLength = value;
    }

    public Integer getMaxLength()
    {
        return mMaxLength;
    }

    /**
     * Write out all changed attributes but the action.
     */
    public void writeXML(XmlPrintWriter writer)
    {
        writer.startTag(ModelVarInfoXMLDirector.TAG_VARIABLE);
        String tmpStr;

        tmpStr = String.valueOf(getName());
        writer.attribute(ModelVarInfoXMLDirector.ATTR_NAME, tmpStr);

        String type = getType();
        if (type != null)
        {
            writer.attribute(ModelVarInfoXMLDirector.ATTR_TYPE, type);
        }

        Boolean mand = getMandatory();
        if (mand != null)
        {
            // Written as 1 or 0, the form the reader maps back to TRUE and FALSE.
            if (mand.booleanValue())
            {
                writer.attribute(ModelVarInfoXMLDirector.ATTR_MANDATORY, "1");
            }
            else
            {
                writer.attribute(ModelVarInfoXMLDirector.ATTR_MANDATORY, "0");
            }
        }

        tmpStr = getComment();
        if (tmpStr != null)
        {
            writer.attribute(ModelVarInfoXMLDirector.ATTR_COMMENT, tmpStr);
        }

        Integer maxLen = getMaxLength();
        if (maxLen != null)
        {
            writer.attribute(ModelVarInfoXMLDirector.ATTR_MAXLENGTH, maxLen.toString());
        }

        tmpStr = getGlobalVarName();
        if (tmpStr != null)
        {
            writer.attribute(ModelVarInfoXMLDirector.ATTR_GLOBALNAME, tmpStr);
        }

        // Entries are joined with commas and no leading separator, so a, b, c gives a,b,c; an
        // empty list writes an empty attribute, which the reader turns into no entries.
        ArrayList allowed = getAllowed();
        if (allowed != null)
        {
            Iterator it = allowed.iterator();
            StringBuffer str = new StringBuffer();
            if (it.hasNext())
            {
                str.append((String) it.next());
            }
            while (it.hasNext())
            {
                str.append(",");
                str.append((String) it.next());
            }

            writer.attribute(ModelVarInfoXMLDirector.ATTR_ALLOWED, str.toString());
        }
        writer.closeTag();
    }
}
