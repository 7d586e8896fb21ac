package de.dorrevia.mtext.clientserver.updates;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.misc.XmlPrintWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.xml.sax.Attributes;

/**
 * Class used to define an Update that changes a configuration document.
 *
 */
public class DocumentUpdateInfo extends UpdateInfo implements Cloneable
{
    /**
     * Prefixes for per-locale attributes with the locale id appended, so locale "de" gives
     * "locTitle_de" and "locDesc_de".
     */
    private static final String ATTRIB_LOCALIZED_TITLE = "locTitle_";
    private static final String ATTRIB_LOCALIZED_DESCRIPTION = "locDesc_";
    private static final String ATTRIB_VARCOUNT = "varcount";

    /** document or folder title. */
    protected String mDescription;
    protected String mResourceTitle;

    /** Number of variables in model or null if not defined. */
    protected Integer mVarCount = null;

    /** List of changed model variables. */
    protected ArrayList mVarInfos = null;

    /**
     * Null until the first localized entry is added; entries with the same locale id are not
     * merged.
     */
    private ArrayList<LocalizedTitles> mLocalizedValues = null;


    /**
     * Create Document Update Info.
     */
    public DocumentUpdateInfo(ResourceType resourceType)
    {
        super(resourceType);
    }

    /**
     * Get description.
     */
    public String getDescription()
    {
        return mDescription;
    }

    /**
     * Set the description
     */
    public void setDescription(String value)
    {
        mDescription = value;
    }

    /**
     * Get title of resource.
     */
    public String getResourceTitle()
    {
        return mResourceTitle;
    }

    /**
     * Set the title of this resource (document or folder).
     */
    public void setResourceTitle(String value)
    {
        mResourceTitle = value;
    }

    /**
     * get the number of variables in the document for which this update was created.
     * Null if not defined.
     */
    public Integer getVarCount()
    {
        return mVarCount;
    }

    /**
     * set the number of variables in the document for which this update was created.
     * Null if not defined.
     */
    public void setVarCount(Integer value)
    {
        mVarCount = value;
    }

    /**
     * add information about a changed model variable.
     */
    public void addVarInfo(ModelVarUpdateInfo mvui)
    {
        // Created lazily, so getVarInfos returns null while no variable has been added.
        if (mVarInfos == null)
        {
            mVarInfos = new ArrayList<>();
        }
        mVarInfos.add(mvui);
    }


    /**
     * add a localized title and description for the given locale.
     */
    public void addLocalizedTitles(String localeId, String title, String description)
    {
        if (mLocalizedValues == null)
        {
            mLocalizedValues = new ArrayList<>();
        }
        mLocalizedValues.add(new LocalizedTitles(localeId, title, description));
    }

    public Iterable<LocalizedTitles> getLocalizedTitles()
    {
        // Never returns null, unlike getVarInfos, so callers can loop without a check.
        return (mLocalizedValues == null) ? Collections.emptyList() : mLocalizedValues;
    }

    /**
     * Get variables. A collection of ModelVarUpdateInfo describing
     * variables in document that have been touched by update.
     */
    public ArrayList getVarInfos()
    {
        return mVarInfos;
    }


    /**
     * Write out all changed attributes but the action.
     */
    @Override
    protected void writeXMLAttributes(XmlPrintWriter writer)
    {
        super.writeXMLAttributes(writer);
        // Null values are left out; on reading, a missing attribute gives null back.
        if (mDescription != null)
        {
            writer.attribute("title", mDescription);
        }
        if (mResourceTitle != null)
        {
            writer.attribute("resourceTitle", mResourceTitle);
        }

        if (mVarCount != null)
        {
            writer.attribute(ATTRIB_VARCOUNT, String.valueOf(mVarCount));
        }
        if (mLocalizedValues != null)
        {
            for (LocalizedTitles lt : mLocalizedValues)
            {
                // A null title or description is written as the sentinel, because an omitted
                // locTitle_ attribute would drop the whole locale entry on reading.
                writer.attribute(ATTRIB_LOCALIZED_TITLE + lt.getLocaleID(), checkNullEncode(lt.getTitle()));
                writer.attribute(ATTRIB_LOCALIZED_DESCRIPTION + lt.getLocaleID(), checkNullEncode(lt.getDescription()));
            }
        }
        // Variable tags are written last, after every attribute of this tag.
        if (mVarInfos != null)
        {
            ModelVarUpdateInfo mvui;
            for (Iterator it = mVarInfos.iterator(); it.hasNext();)
            {
                mvui = (ModelVarUpdateInfo) it.next();
                mvui.writeXML(writer);
            }
        }
    }

    /**
     * Must mirror checkNullDecode; a real value equal to the sentinel comes back as null.
     */
    private String checkNullEncode(String value)
    {
        return (value == null) ? "___NULL___" : value;
    }

    private String checkNullDecode(String value)
    {
        return ("___NULL___".equals(value)) ? null : value;
    }

    /** returns the FOLDER containing the Documents/Updates, but without prefix folder */
    @Override
    public String getZipFolderNoPrefix()
    {
        return mZipFolder;
    }


    /**
     * Set all changed attributes but the action.
     */
    @Override
    public void setFromAttributes(Attributes attrs)
    {
        super.setFromAttributes(attrs);
        setDescription(attrs.getValue("title"));
        setResourceTitle(attrs.getValue("resourceTitle"));

        // Only locTitle_ attributes start an entry; a locDesc_ attribute without a matching title
        // is ignored.
        int cnt = attrs.getLength();
        for (int i = 0; i < cnt; i++)
        {
            String att = attrs.getQName(i);
            if (att.startsWith(ATTRIB_LOCALIZED_TITLE))
            {
                String localeId = att.substring(ATTRIB_LOCALIZED_TITLE.length());
                addLocalizedTitles(localeId, checkNullDecode(attrs.getValue(att)),
                                   checkNullDecode(attrs.getValue(ATTRIB_LOCALIZED_DESCRIPTION + localeId)));
            }
        }
        String varCntStr = attrs.getValue(ATTRIB_VARCOUNT);
        // A missing or non-numeric varcount keeps the current value instead of failing the parse.
        if (varCntStr != null)
        {
            try
            {
                setVarCount(Integer.valueOf(varCntStr));
            }
            catch (NumberFormatException nfe) // ignore
            {
            }
        }
        String revision = attrs.getValue("revision");
        // Revision is only set when present; a missing one leaves the current value.
        if (revision != null)
        {
            setRevision(revision);
        }
    }


    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The variable and localized lists are copied so the clone can be extended on its own;
        // their entries are shared.
        DocumentUpdateInfo copy = (DocumentUpdateInfo) super.clone();
        if (mVarInfos != null)
        {
            copy.mVarInfos = new ArrayList(mVarInfos);
        }
        if (mLocalizedValues != null)
        {
            copy.mLocalizedValues = new ArrayList<>(mLocalizedValues);
        }
        return copy;
    }

    /**
     * Immutable; title or description is null where the attribute carried the sentinel.
     */
    public static class LocalizedTitles
    {
        private final String mLocaleID;
        private final String mTitle;
        private final String mDescription;

        LocalizedTitles(String localeID, String title, String description)
        {
            mLocaleID = localeID;
            mTitle = title;
            mDescription = description;
        }

        public String getLocaleID()
        {
            return mLocaleID;
        }

        public String getTitle()
        {
            return mTitle;
        }

        public String getDescription()
        {
            return mDescription;
        }
    }
}
