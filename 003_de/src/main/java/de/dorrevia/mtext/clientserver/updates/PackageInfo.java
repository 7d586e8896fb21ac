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
 * Describes a project package: name, version, dependencies, creator and the package type.
 * 
 * The package info can be written to and read from XML.
 * 
 */
public class PackageInfo {
    /**
     * Pattern for the credate attribute: day first, with a 24-hour clock.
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
    /**
     * The package description.
     */
    protected String mDescription = null;
    protected Date mCreateDate = null;
    /**
     * A string describing the project package dependencies. Null means, there are no dependencies. The delimiter
     * between dependent projects is | (e.g. "project5 1.0|project6 2.5"). <br>
     */
    protected String mDepends = null;
    /** Package type: delta- or complete package */
    protected PackageType mType = PackageType.DELTA;

    /**
     * The name of the user creating the package
     */
    protected String mCreatorName = null;

    /**
     * The GUID of the user creating the package
     */
    protected String mCreatorGUID = null;

    /**
     * Parsed form of mDepends, built on first use; setDepends clears it so it is rebuilt from the
     * new string.
     */
    private ProjectPackageDependencies mDependencyStructure = null;

    /**
     * Each instance has its own SimpleDateFormat, which keeps internal state while formatting, so
     * one instance used from several threads needs outside locking.
     */
    protected DateFormat mDateFormat = new SimpleDateFormat(DATETIMEFORMAT);
    
    private boolean mAutoCleanup;
    private boolean mUncommitted = false;

    public PackageInfo() {
    }

    public PackageInfo(String name, String versionLabel, PackageType type) {
        mName = name;
        mVersionLabel = versionLabel;
        mType = type;
    }

    public String getName() {
        return mName;
    }

    /**
     * Null parts become empty, so a null name with version "2.0" gives " 2.0". hashCode uses this
     * string, which stays consistent with equals on name and version.
     */
    public String getNameAndVersion() {
        String name = (getName() == null ? "" : getName());
        String version = (getVersionLabel() == null ? "" : getVersionLabel());
        StringBuilder sb = new StringBuilder(name);
        sb.append(" ");
        sb.append(version);
        return sb.toString();
    }

    @Override
    public String toString() {
        return getNameAndVersion();
    }

    public void setName(String name) {
        mName = name;
    }

    public String getVersionLabel() {
        return mVersionLabel;
    }

    public void setVersionLabel(String versionLabel) {
        mVersionLabel = versionLabel;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public Date getCreateDate() {
        return mCreateDate;
    }

    public void setCreateDate(Date createDate) {
        mCreateDate = createDate;
    }

    public String getDepends() {
        return mDepends;
    }

    /**
     * Safe implementation of getDepends
     * 
     * @return "" if mDepends is null, else value of mDepends
     */
    public String getDependsForPrint() {
        return mDepends == null ? "" : mDepends;
    }

    public void setDepends(String depends) {
        mDepends = depends;
        mDependencyStructure = null;
    }

    public PackageType getType() {
        return mType;
    }

    public void setType(PackageType type) {
        mType = type;
    }

    public String getCreatorName() {
        return mCreatorName;
    }

    public void setCreatorName(String creatorName) {
        mCreatorName = creatorName;
    }

    public String getCreatorGUID() {
        return mCreatorGUID;
    }

    public void setCreatorGUID(String creatorGUID) {
        mCreatorGUID = creatorGUID;
    }

    public void writeToXML(OutputStream output) {
        try {
            // The caller's stream is not closed here.
            Writer xml = CharsetHelper.newOutputStreamWriter(output, XML_ENCODING);
            XmlPrintWriter writer = new XmlPrintWriter(new PrintWriter(xml, true));
            writer.header(XML_ENCODING);
            writeToXML(writer);
        } catch (UnsupportedEncodingException ex) {
            Debug.reportException("An error during writing XML.", ex, 2);
        }
    }

    public void writeToXML(XmlPrintWriter writer) {
        writer.startTag("content");
        writer.attribute(ATTR_NAME, mName);
        writer.attribute(ATTR_VERSIONLABEL, mVersionLabel);
        writer.attribute(ATTR_DESCRIPTION, mDescription);
        // mCreateDate must be set before writing, because formatting a null date fails.
        writer.attribute(ATTR_CREDATE, mDateFormat.format(mCreateDate));
        writer.attribute(ATTR_DEPENDS, mDepends);
        writer.attribute(ATTR_AUTO_CLEANUP, String.valueOf(mAutoCleanup));
        // Types are compared by type value; any type other than COMPLETE is written as "U".
        if (mType.getTypeValue() == PackageType.COMPLETE.getTypeValue()) {
            writer.attribute(ATTR_TYPE, "F");
        } else {
            writer.attribute(ATTR_TYPE, "U");
        }
        writer.attribute(ATTR_CREATORNAME, mCreatorName);
        writer.attribute(ATTR_CREATORGUID, mCreatorGUID);
        writer.attribute(ATTR_UNCOMMITTED, String.valueOf(mUncommitted));

        writer.closeTag();
    }

    @SuppressFBWarnings("SECXXESAX")
    public static PackageInfo readFromXML(InputStream input) {
        InputSource source = new InputSource(input);
        SAXParserFactory factory = SourceConverter.getParserFactory();
        PackageInfo packageInfo = null;
        try {
            // Parse the input
            SAXParser parser = factory.newSAXParser();
            PackageInfoXMLDirector handler = new PackageInfoXMLDirector();
            parser.parse(source, handler);
            packageInfo = handler.getPackageInfo();
        } catch (IOException ex) {
            Debug.reportException("Error in PackageInfo.readFromXML.", ex, 2);
        } catch (SAXException ex) {
            Debug.reportException("Error in PackageInfo.readFromXML.", ex, 2);
        } catch (ParserConfigurationException ex) {
            Debug.reportException("Error in PackageInfo.readFromXML.", ex, 2);
        }
        return packageInfo;
    }

    /**
     * Only name and version are checked; description, create date and depends may still be null.
     */
    public boolean isValid() {
        if (mName == null || mVersionLabel == null) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isEmptyString(String value) {
        if (value == null || "".equals(value)) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether this package does not depend on another projectpackage.
     * 
     * @return true, if this package does not depend on another.
     */
    public boolean isIndependent() {
        // A dependency string equal to this package's own version label counts as no dependency.
        // mVersionLabel must be non-null whenever mDepends is non-empty.
        if (isEmptyString(mDepends) || mVersionLabel.equals(mDepends)) {
            return true;
        }
        return false;
    }

    /**
     * Returns if the dependencies of this package contain the given package.
     * 
     * @param info
     *            The package to check.
     * @return If this package depends on the given package in its version.
     */
    public boolean dependsOn(PackageInfo info) {
        if (this.isIndependent()) {
            return false;
        }
        // Matches by project name and exact version string, so "1.0" and "1.00" differ.
        ProjectPackageDependencies structure = this.getDependencyStructure();
        return structure != null && structure.isDependent(info.getName(), info.getVersionLabel());
    }

    /**
     * Returns the dependency structure for this projectpackage. A depencency structure that has been accessed once is
     * stored in an internal member for faster access.
     * 
     * @return The dependencystructure for this projectpackage.
     */
    public ProjectPackageDependencies getDependencyStructure() {
        // On a malformed string the structure stays null, so each call parses again and returns
        // null.
        if (mDependencyStructure == null) {
            try {
                mDependencyStructure = new ProjectPackageDependencies(mDepends);
            } catch (DependencyException e) {
                e.printStackTrace();
            }
        }

        return mDependencyStructure;
    }

    @Override
    public int hashCode() {
        return getNameAndVersion().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof PackageInfo) {
            // Only name and version count; type, date and creator are ignored.
            if (Objects.equals(this.getName(), ((PackageInfo)obj).getName())
                    && Objects.equals(this.getVersionLabel(), ((PackageInfo)obj).getVersionLabel())) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * True, if the package is scheduled for automatic cleanup.
     * 
     * @return true, if the package is scheduled for automatic cleanup
     */
    public boolean isAutoCleanup() {
        return mAutoCleanup;
    }

    public void setAutoCleanup(boolean autoCleanup) {
        mAutoCleanup = autoCleanup;
    }

    /**
     * Update only
     * 
     * Contains resources that are not the last ancestor of the current head
     * 
     * @return whether or not there are uncommitted resources
     */
    public boolean containsUncommitted() {
        // Written to XML as the uncommitted attribute, as "true" or "false".
        return mUncommitted;
    }

    /**
     * @param uncommitted whether or not there are uncommitted resources
     */
    public void setContainsUncommitted(boolean uncommitted) {
        mUncommitted = uncommitted;
    }
}
