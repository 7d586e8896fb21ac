/*
 * SAX handler that builds a PackageInfo from the attributes of a content element;
 * PackageInfo.readFromXML runs the parse and then asks getPackageInfo for the result. Each content
 * element replaces the previous result, so the last one wins, and all other elements are ignored.
 * Missing attributes leave the matching value null or false, and the type DELTA.
 */
package de.dorrevia.mtext.clientserver.updates;

import de.dorrevia.mtext.util.debug.Debug;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PackageInfoXMLDirector extends DefaultHandler
{
    protected PackageInfo mPackageInfo = null;
    /**
     * Uses the same pattern as PackageInfo.writeToXML, so a written credate parses back.
     */
    protected DateFormat mDateFormat = new SimpleDateFormat(PackageInfo.DATETIMEFORMAT);


    public PackageInfoXMLDirector()
    {
        // Default constructor
    }

    /**
     * Clears all previously read data. Can be used to re-run the
     * SAX parser.
     */
    public void reset()
    {
        mPackageInfo = null;
    }

    @Override
    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException
    {
        // Uses the local name when the parser supplies one, otherwise the qualified name, so
        // matching works with and without namespace processing.
        String tagName = ((sName == null || sName.length() <= 0) ? qName : sName);

        if ("content".equals(tagName))
        {
            mPackageInfo = new PackageInfo();
            mPackageInfo.setName(attrs.getValue(PackageInfo.ATTR_NAME));
            mPackageInfo.setVersionLabel(attrs.getValue(PackageInfo.ATTR_VERSIONLABEL));
            mPackageInfo.setDescription(attrs.getValue(PackageInfo.ATTR_DESCRIPTION));

            String autoCleanup = attrs.getValue(PackageInfo.ATTR_AUTO_CLEANUP);
            if (autoCleanup != null)
            {
                mPackageInfo.setAutoCleanup(Boolean.parseBoolean(autoCleanup));
            }

            String createDate = attrs.getValue(PackageInfo.ATTR_CREDATE);
            if (createDate != null)
            {
                try
                {
                    mPackageInfo.setCreateDate(mDateFormat.parse(createDate));
                }
                catch (ParseException ex)
                {
                    // An unparseable date is reported and leaves the create date null; the rest of
                    // the element is still read.
                    Debug.reportException("Can't read package creation date. Parsing error.", ex, 2);
                }
            }
            mPackageInfo.setDepends(attrs.getValue(PackageInfo.ATTR_DEPENDS));
            String type = attrs.getValue(PackageInfo.ATTR_TYPE);
            // Only F gives COMPLETE; a missing or other value, such as U, gives DELTA.
            if ("F".equals(type))
            {
                mPackageInfo.setType(PackageType.COMPLETE);
            }
            else
            {
                mPackageInfo.setType(PackageType.DELTA);
            }
            mPackageInfo.setCreatorName(attrs.getValue(PackageInfo.ATTR_CREATORNAME));
            mPackageInfo.setCreatorGUID(attrs.getValue(PackageInfo.ATTR_CREATORGUID));
            // parseBoolean treats a missing attribute as false.
            mPackageInfo.setContainsUncommitted(Boolean.parseBoolean(attrs.getValue(PackageInfo.ATTR_UNCOMMITTED)));
        }
    }

    public PackageInfo getPackageInfo()
    {
        if (mPackageInfo == null)
        {
            return null;
        }
        else
        {
            // A content element without a name or version label yields null, as if none was read.
            if (mPackageInfo.isValid())
            {
                return mPackageInfo;
            }
            else
            {
                return null;
            }
        }
    }
}
