package de.dorrevia.mtext.clientserver.updates;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.XmlPrintWriter;
import de.dorrevia.mtext.util.xml.SourceConverter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Info object containing all relevant update-package information.
 * There is a differentiation between infos for complete and normal packages
 *     - for normal packages, ALL members have to be set
 *     - for complete packages, NO dependency has to be set.
 *
 * Takes care of parsing the infos from xml-file. (Use included
 * PackageInfoXMLDirector for that.)
 *
 * The version label is used as reference.
 *
 */
public class PackageInfo
{
    /**
     * Shared by writer and reader; files written with a different pattern fail to parse their
     * creation date.
     */
    public static final String DATETIMEFORMAT = "dd.MM.yyyy HH:mm:ss";
    protected static final String XML_ENCODING = "UTF-8";

    protected static final String ATTR_NAME = "projectname";
    protected static final String ATTR_VERSIONLABEL = "version";
    protected static final String ATTR_DESCRIPTION = "description";
    protected static final String ATTR_CREDATE = "credate";
    protected static final String ATTR_DEPENDS = "depends";
    protected static final String ATTR_TYPE = "packagetype";
    protected static final String ATTR_CREATORNAME = "creatorname";
    protected static final String ATTR_CREATORGUID = "creatorguid";
    protected static final String ATTR_AUTO_CLEANUP = "autocleanup";
    protected static final String ATTR_UNCOMMITTED = "uncommitted";

    protected String mName = null;
    protected String mVersionLabel = null;
    protected String mDescription = null;
    protected Date mCreateDate = null;
    protected String mDepends = null; // contains list of depending version labels.
                                      // Null if package is independent.
    protected PackageType mType = PackageType.DELTA;
    protected String mCreatorName = null;
    protected String mCreatorGUID = null;

    private ProjectPackageDependencies mDependencyStructure = null;

    /**
     * SimpleDateFormat holds mutable state, so each instance keeps its own.
     */
    protected DateFormat mDateFormat = new SimpleDateFormat(PackageInfo.DATETIMEFORMAT);
    private boolean mAutoCleanup;
    private boolean mUncommitted = false;

    public PackageInfo()
    {
        // Default constructor
    }

    public PackageInfo(String name, String versionLabel, PackageType type)
    {
        mName = name;
        mVersionLabel = versionLabel;
        mType = type;
    }

    public String getName()
    {
        return mName;

    }

    /**
     * Returns name and version label separated by a space; missing values are empty.
     */
    public String getNameAndVersion()
    {
        String name = getName();
        if (name == null)
        {
            name = "";
        }
        String version = getVersionLabel();
        if (version == null)
        {
            version = "";
        }
        // Example: name "proj" with a null version gives "proj " with a trailing space.
        StringBuilder sb = new StringBuilder(name).append(" ").append(version);
        return sb.toString();
    }

    @Override
    public String toString()
    {
        return getNameAndVersion();
    }

    public void setName(String name)
    {
        mName = name;
    }

    public String getVersionLabel()
    {
        return mVersionLabel;
    }

    public void setVersionLabel(String versionLabel)
    {
        mVersionLabel = versionLabel;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(String description)
    {
        mDescription = description;
    }

    public Date getCreateDate()
    {
        return mCreateDate;
    }

    public void setCreateDate(Date createDate)
    {
        mCreateDate = createDate;
    }

    public String getDepends()
    {
        return mDepends;
    }

    public String getDependsForPrint()
    {
        return mDepends == null ? "" : mDepends;
    }

    public void setDepends(String depends)
    {
        mDepends = depends;
        mDependencyStructure = null; // Reset the previously saved dependencies downwards
    }

    public PackageType getType()
    {
        return mType;
    }

    public void setType(PackageType type)
    {
        mType = type;
    }

    public String getCreatorName()
    {
        return (mCreatorName);
    }

    public void setCreatorName(String creatorName)
    {
        mCreatorName = creatorName;
    }

    public String getCreatorGUID()
    {
        return (mCreatorGUID);
    }

    public void setCreatorGUID(String creatorGUID)
    {
        mCreatorGUID = creatorGUID;
    }

    public void writeToXML(OutputStream output)
    {
        try
        {
            // Neither the writer nor output is closed here; the caller keeps ownership of the
            // stream.
            Writer xml = CharsetHelper.newOutputStreamWriter(output, XML_ENCODING);
            XmlPrintWriter writer = new XmlPrintWriter(new PrintWriter(xml, true));
            writer.header(XML_ENCODING);
            writeToXML(writer);
        }
        catch (UnsupportedEncodingException ex)
        {
            Debug.reportException("An error during writing XML.", ex, 2);
        }
    }

    public void writeToXML(XmlPrintWriter writer)
    {
        // Attribute names must match those read by PackageInfoXMLDirector, which maps "F" back to
        // COMPLETE and anything else to DELTA.
        writer.startTag("content");
        writer.attribute(ATTR_NAME, mName);
        writer.attribute(ATTR_VERSIONLABEL, mVersionLabel);
        writer.attribute(ATTR_DESCRIPTION, mDescription);
        writer.attribute(ATTR_CREDATE, mDateFormat.format(mCreateDate));
        writer.attribute(ATTR_DEPENDS, mDepends);
        writer.attribute(ATTR_AUTO_CLEANUP, String.valueOf(mAutoCleanup));
        if (mType.getTypeValue() == PackageType.COMPLETE.getTypeValue())
        {
            writer.attribute(ATTR_TYPE, "F");
        }
        else
        {
            writer.attribute(ATTR_TYPE, "U");
        }
        writer.attribute(ATTR_CREATORNAME, mCreatorName);
        writer.attribute(ATTR_CREATORGUID, mCreatorGUID);
        writer.attribute(ATTR_UNCOMMITTED, String.valueOf(mUncommitted));
        writer.closeTag();
    }

    @SuppressFBWarnings("SECXXESAX")
    public static PackageInfo readFromXML(InputStream input)
    {
        // Returns null on an I/O, parse or configuration error, when no content tag is found, or
        // when name or version is missing; errors are only reported.
        InputSource source = new InputSource(input);
        SAXParserFactory factory = SourceConverter.getParserFactory();

        PackageInfo packageInfo = null;
        try
        {
            SAXParser parser = factory.newSAXParser();

            PackageInfoXMLDirector handler = new PackageInfoXMLDirector();
            parser.parse(source, handler);
            packageInfo = handler.getPackageInfo();
        }
        catch (IOException ex)
        {
            Debug.reportException("Error in PackageInfo.readFromXML.", ex, 2);
        }
        catch (SAXException ex)
        {
            Debug.reportException("Error in PackageInfo.readFromXML.", ex, 2);
        }
        catch (ParserConfigurationException ex)
        {
            Debug.reportException("Error in PackageInfo.readFromXML.", ex, 2);
        }
        return packageInfo;
    }

    /**
     * Test if name and version label are set.
     */
    public boolean isValid()
    {
        // Description, dates and depends are not needed for validity.
        return mName != null && mVersionLabel != null;
    }

    /**
     * Test if the given value is either null or an empty string.
     * @param value the string
     * @return true if the string is null or empty
     */
    private boolean isEmptyString(String value)
    {
        return value == null || "".equals(value);
    }

    /**
     * Check if the package is independent. A package is marked independent if depends is null or empty
     * or the package depends on itself.
     *
     * @return true if the package is independent
     */
    public boolean isIndependent()
    {
        // Example: version "2.0" with depends "2.0" counts as independent, as does an empty
        // depends.
        return isEmptyString(mDepends) || mVersionLabel.equals(mDepends);
    }

    public boolean dependsOn(PackageInfo info)
    {
        // Independent packages return false without building the dependency structure.
        if (isIndependent())
        {
            return false;
        }
        ProjectPackageDependencies structure = getDependencyStructure();
        return structure != null && structure.isDependent(info.getName(), info.getVersionLabel());
    }

    /**
     * Returns the dependency structure for this object, created lazily from the depends value.
     * @return the Dependency graph the package depends on
     */
    public ProjectPackageDependencies getDependencyStructure()
    {
        // Built once and cached until setDepends clears it. On a DependencyException the field
        // stays null, this call returns null and the next call tries again.
        if (mDependencyStructure == null)
        {
            try
            {
                mDependencyStructure = new ProjectPackageDependencies(mDepends);
            }
            catch (DependencyException e)
            {
                e.printStackTrace();
            }
        }
        return mDependencyStructure;
    }

    /**
     * Returns a hash code value for the object, based on the package name and version label.
     *
     * @return a hash code value for this object.
     */
    @Override
    public int hashCode()
    {
        // Uses only name and version, matching equals; changing either while the object sits in a
        // hash collection makes it unfindable.
        return getNameAndVersion().hashCode();
    }

    /**
     * Indicates whether some other object is "equal to" this one, comparing
     * package name and version label.
     * @param   obj   the reference object with which to compare.
     * @return  <code>true</code> if this object is the same as the obj
     *          argument; <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (obj instanceof PackageInfo)
        {
            // A null name or version equals only null, while hashCode maps null to an empty
            // string; equal objects still hash alike.
            return Objects.equals(getName(), ((PackageInfo) obj).getName()) &&
                    Objects.equals(getVersionLabel(), ((PackageInfo) obj).getVersionLabel());
        }
        return false;
    }

    /**
     * '<{@link #ATTR_AUTO_CLEANUP}>' attribute of the <content> tag
     */
    public boolean isAutoCleanup()
    {
        return mAutoCleanup;
    }

    public void setAutoCleanup(boolean autoCleanup)
    {
        this.mAutoCleanup = autoCleanup;
    }

    /**
     * '<{@link #ATTR_UNCOMMITTED}>' attribute of the <content> tag
     */
    public boolean containsUncommitted()
    {
        return mUncommitted;
    }

    public void setContainsUncommitted(boolean uncommitted)
    {
        this.mUncommitted = uncommitted;
    }
}
