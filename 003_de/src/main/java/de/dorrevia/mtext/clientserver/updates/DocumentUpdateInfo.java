/*
 * Carries a document's descriptive data for an update and maps it to and from XML attributes.
 * Callers fill it through the setters and add methods. writeXMLAttributes then emits the
 * superclass attributes, the description, the resource title, the variable count and one
 * title/description pair per locale, followed by each variable info's own XML. setFromAttributes
 * reads the same attribute names back. It writes null localized values as a marker string and
 * turns the marker back into null.
 */
package de.dorrevia.mtext.clientserver.updates;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.misc.XmlPrintWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.xml.sax.Attributes;

/**
 * Holds meta data information about a project document and additional information needed to transfer the data for the document.
 * 
 */
public class DocumentUpdateInfo extends UpdateInfo implements Cloneable {
    private static final String ATTRIB_LOCALIZED_TITLE = "locTitle_";
    private static final String ATTRIB_LOCALIZED_DESCRIPTION = "locDesc_";
    private static final String ATTRIB_VARCOUNT = "varcount";
    /**
     * Stored in XML under the attribute name title, not description, both when writing and when
     * reading.
     */
    protected String mDescription;
    protected String mResourceTitle;
    /**
     * Null means no varcount attribute is written.
     */
    protected Integer mVarCount = null;
    /**
     * Raw list holding ModelVarUpdateInfo entries; it stays null until the first addVarInfo call
     * creates it.
     */
    protected ArrayList mVarInfos = null;
    /**
     * Created on the first addLocalizedTitles call. Adding the same locale twice keeps both
     * entries in insertion order.
     */
    private ArrayList<LocalizedTitles> mLocalizedValues = null;

    /**
     * Create a new instance for resource type
     */
    public DocumentUpdateInfo(ResourceType type) {
        super(type);
    }

    public String getDescription() {
        return mDescription;
    }
    public void setDescription(String description) {
        mDescription = description;
    }
    public String getResourceTitle() {
        return mResourceTitle;
    }
    public void setResourceTitle(String value) {
        mResourceTitle = value;
    }
    public Integer getVarCount() {
        return mVarCount;
    }
    public void setVarCount(Integer varCount) {
        mVarCount = varCount;
    }
    public void addVarInfo(ModelVarUpdateInfo varInfo) {
        if(mVarInfos == null) {
            mVarInfos = new ArrayList();
        }
        mVarInfos.add(varInfo);
    }
    
    public void addLocalizedTitles(String localeID, String title, String description) {
        if(mLocalizedValues == null) {
            mLocalizedValues = new ArrayList<>();
        }
        mLocalizedValues.add(new LocalizedTitles(localeID, title, description));
    }
    public Iterable<LocalizedTitles> getLocalizedTitles() {
        // Gives an empty list when nothing was added, so callers can loop without a null check.
        return mLocalizedValues == null ? Collections.emptyList() : mLocalizedValues;
    }
    /**
     * Unlike getLocalizedTitles, this returns null when no variable info was added. It returns the
     * field itself, so caller changes show up in later XML output.
     */
    public ArrayList getVarInfos() {
        return mVarInfos;
    }

    @Override
    protected void writeXMLAttributes(XmlPrintWriter out) {
        // Superclass attributes go first, so this element's attributes follow them.
        super.writeXMLAttributes(out);
        if(mDescription != null)
            out.attribute("title", mDescription);
        if(mResourceTitle != null)
            out.attribute("resourceTitle", mResourceTitle);
        if (mVarCount != null) {
            out.attribute(ATTRIB_VARCOUNT, String.valueOf(mVarCount));
        }
        if(mLocalizedValues != null) {
            for (LocalizedTitles val : mLocalizedValues) {
                // For locale id de this writes locTitle_de and locDesc_de. A null title or
                // description is written as the marker, not omitted.
                out.attribute(ATTRIB_LOCALIZED_TITLE + val.getLocaleID(), checkNullEncode(val.getTitle()));
                out.attribute(ATTRIB_LOCALIZED_DESCRIPTION + val.getLocaleID(), checkNullEncode(val.getDescription()));
            }
        }
        if(mVarInfos != null) {
            // write list of variable infos
            Iterator iter = mVarInfos.iterator();
            while (iter.hasNext()) {
                ModelVarUpdateInfo varInfo = (ModelVarUpdateInfo)iter.next();
                // Each variable info writes its own XML through the same writer, after all of this
                // element's attributes.
                varInfo.writeXML(out);
            }
        }
    }
    
    /**
     * Setting null most of the time results in "null" strings in the xml.  Managing the xml does not seem to honor that,
     * so instead we set write ___NULL___ when the string is null.  And read ___NULL___ when we see it.
     */
    private String checkNullEncode(String value) {
        return value == null ? "___NULL___" : value;
    }
    
    private String checkNullDecode(String value) {
        // The literal is on the left, so a null input, as from an absent locDesc_ attribute,
        // simply comes back as null.
        return "___NULL___".equals(value) ? null : value;
    }

    /**
     * @return path for this entity
     */
    @Override
    public String getZipFolderNoPrefix() {
        // Returns the superclass field exactly as stored, with no prefix added.
        return mZipFolder;
    }
    
    /**
     * @see de.dorrevia.mtext.clientserver.updates.UpdateInfo#setFromAttributes(org.xml.sax.Attributes)
     */
    @Override
    public void setFromAttributes(Attributes attrs) {
        super.setFromAttributes(attrs);
        // An absent attribute yields null from getValue, so these calls overwrite any earlier
        // description or resource title with null.
        setDescription(attrs.getValue("title"));
        setResourceTitle(attrs.getValue("resourceTitle"));
        // get the localized titles and descriptions
        int cnt = attrs.getLength();
        for(int i = 0; i < cnt; i++) {
            String att = attrs.getQName(i);
            // An attribute locTitle_fr gives locale id fr. Its description is looked up under
            // locDesc_fr, and it becomes null if that attribute is missing.
            if (att.startsWith(ATTRIB_LOCALIZED_TITLE)) {
                String localeId = att.substring(ATTRIB_LOCALIZED_TITLE.length());
                addLocalizedTitles(localeId, checkNullDecode(attrs.getValue(att)),
                        checkNullDecode(attrs.getValue(ATTRIB_LOCALIZED_DESCRIPTION + localeId)));
            }
        }
        String varCntStr = attrs.getValue(ATTRIB_VARCOUNT);
        if (varCntStr != null) {
            try {
                // A non-numeric varcount is ignored, and the earlier value, null by default, is
                // kept.
                setVarCount(Integer.valueOf(varCntStr));
            } catch (NumberFormatException nfe) {
                // it is not fatal
            }
        }
        String revision = attrs.getValue("revision");
        // An absent revision attribute leaves the current revision unchanged.
        if (revision != null) {
            setRevision(revision);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Public override that only delegates, so callers outside the class hierarchy can clone.
        return super.clone();
    }

    /**
     * Immutable holder for one locale's title and description; either text may be null.
     */
    public static class LocalizedTitles {
        private final String mLocaleID;
        private final String mTitle;
        private final String mDescription;
        
        LocalizedTitles(String localeID, String title, String description) {
            this.mLocaleID = localeID;
            this.mTitle = title;
            this.mDescription = description;
        }
        
        public String getLocaleID() {
            return mLocaleID;
        }
        public String getTitle() {
            return mTitle;
        }
        public String getDescription() {
            return mDescription;
        }
    }
}
