package de.dorrevia.mtext.editor.ui;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Editor ui configuration.
 *
 */
public class UIConfiguration {

    /**
     * checkVersion accepts a configuration only if its version is at least this value. Both values
     * use the number.number.number format.
     */
    public static final String MIN_VERSION = "1.0.0";

    public static final String EDITOR_CONFIGURATION_XML = "editor.ui.layout.xml";

    public static final String PREVIEW_CONFIGURATION_XML = "preview.ui.layout.xml";

    public static final String DOCUMENT_LIST_CONFIGURATION_XML = "documentlist.ui.layout.xml";

    /**
     * Resolved with getClass().getResource and no leading slash, so the schema is looked up
     * relative to the runtime class's package, next to this class.
     */
    private static final String CONFIGURATION_XSD = "mtext.ui.layout.xsd";

    private String mVersion;

    /**
     * Both lists start empty rather than null. The getters return these live lists and the setters
     * store the given list without copying it.
     */
    private List<UIToolbar> mToolbars = new ArrayList<UIToolbar>();

    private List<UIMenu> mMenus = new ArrayList<UIMenu>();

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String aVersion) {
        mVersion = aVersion;
    }

    public List<UIToolbar> getToolbars() {
        return mToolbars;
    }

    public void setToolbars(List<UIToolbar> aToolbars) {
        mToolbars = aToolbars;
    }

    public List<UIMenu> getMenus() {
        return mMenus;
    }

    public void setMenus(List<UIMenu> aMenus) {
        mMenus = aMenus;
    }

    /**
     * Load an UIConfiguration from a xml file. The xml file must be valid against the XML schema.
     *
     * @param aInputStream
     *            The xml file.
     * @throws UIConfigurationException
     *             If the schema could not be loaded.
     * @throws SAXException
     *             If the XMLfile is not valid in the schema.
     * @throws IOException
     *             If an I/O error occurs while parsing the XML file.
     */
    public void loadFromXml(InputStream aInputStream) throws UIConfigurationException, SAXException, IOException {
        // SCHEMA VALIDATION
        URL schemaUrl = this.getClass().getResource(CONFIGURATION_XSD);
        // A missing schema fails before any input is read, so nothing is added to this
        // configuration.
        if (schemaUrl == null) {
            throw new UIConfigurationException("Unable to load schema definition for the editor ui.");
        }

        // newSchema throws SAXException if the schema file itself cannot be parsed.
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Schema schema = factory.newSchema(schemaUrl);

        // SAX PARSING
        InputSource is = new InputSource(aInputStream);
        // The stream is read as UTF-8, so a file saved in another encoding is decoded as UTF-8.
        is.setEncoding("UTF-8");
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            // If the parser rejects secure processing, the exception is ignored and parsing goes
            // on without that feature.
            spf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        } catch (SAXException | ParserConfigurationException e) {
            // feature is not supported in this version
        }
        spf.setSchema(schema); // validates against the schema
        spf.setValidating(true);
        SAXParser saxParser;
        try {
            saxParser = spf.newSAXParser();
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured is wrapped in a SAXException, so callers handle
            // one exception type for all parse problems.
            throw (new SAXException(e));
        }
        // The builder holds this instance, so the parse results land in this object and not in a
        // new one.
        UIConfigurationBuilder builder = new UIConfigurationBuilder(this);
        UIConfigurationXmlDirector nh = new UIConfigurationXmlDirector(builder);
        saxParser.parse(is, nh);

    }

    /**
     * A null or empty name returns null without searching. Otherwise the first toolbar whose name
     * matches exactly is returned, or null if none matches.
     */
    public UIToolbar getToolbar(String aToolbarName) {
        if (aToolbarName == null || "".equals(aToolbarName)) {
            return null;
        }

        List<UIToolbar> toolbars = getToolbars();
        for (UIToolbar toolbar : toolbars) {
            if (aToolbarName.equals(toolbar.getName())) {
                return toolbar;
            }
        }
        return null;
    }

    /**
     * Gets a int array by converting a String array.
     *
     * @param aStringArray
     *            Array to be converted.
     * @return int[] Converted array in int values.
     * @throws NumberFormatException
     *             If a conversion is not possible.
     */
    private static int[] convertStringArrayToIntArray(String[] aStringArray) throws NumberFormatException {
        // A null input gives null, not an empty array.
        int[] result = null;

        if (aStringArray != null) {
            result = new int[aStringArray.length];
            for (int i = 0; i < aStringArray.length; i++) {
                result[i] = Integer.parseInt(aStringArray[i]);
            }
        }

        return result;
    }

    /**
     * Compares two version. The following version format must be used to compare versions:
     * <br>{versionNumber}.{releaseNumber}.{modificationNumber}</br>
     * The method is possible only to compare strings with this format.
     *
     * @param aVersion
     *            First version.
     * @param aCurrentVersion
     *            Second version.
     * @return int 1 if current version is newer than aVersion (aVersion is smaller). 0 if both versions
     *         are equal. -1 if current version is older than aVersion. Return value is -2 if a version
     *         does not follow the M/TEXT version format.
     */
    private static int compareVersions(String aVersion, String aCurrentVersion) {
        // -2 is the result for any input that cannot be compared.
        int result = -2;

        if (aVersion == null || aCurrentVersion == null || aVersion.trim().equals("")
                || aCurrentVersion.trim().equals("")) {
            return result;
        }
        else if (aVersion.equals(aCurrentVersion)) {
            return 0;
        }

        // matches() tests the whole string. "1.0" or "1.0.0-beta" fail, while leading zeros pass,
        // so "01.0.0" compares equal to "1.0.0" below.
        boolean z1Pattern = aVersion.matches("\\d+\\.\\d+\\.\\d+");
        boolean z2Pattern = aCurrentVersion.matches("\\d+\\.\\d+\\.\\d+");

        if (z1Pattern && z2Pattern) {
            // convert String versions to int versions
            int version[] = null;
            int cVersion[] = null;
            try {
                version = convertStringArrayToIntArray(aVersion.split("\\."));
                cVersion = convertStringArrayToIntArray(aCurrentVersion.split("\\."));
            } catch (NumberFormatException nfe) {
                return result;
            }

            int size = version.length;
            int cSize = cVersion.length;
            if (size != 3 || cSize != 3) {
                return result;
            }

            // Parts are compared in order, first, second, then third. With aVersion "1.0.0", a
            // current version "1.2.0" gives 1 and "0.9.9" gives -1.
            if (version[0] < cVersion[0]) {
                result = 1;
            }
            else if (version[0] > cVersion[0]) {
                result = -1;
            }
            else if (version[1] < cVersion[1]) {
                result = 1;
            }
            else if (version[1] > cVersion[1]) {
                result = -1;
            }
            else if (version[2] < cVersion[2]) {
                result = 1;
            }
            else if (version[2] > cVersion[2]) {
                result = -1;
            }
            else if (version[2] == cVersion[2]) {
                result = 0;
            }

        }
        return result;
    }

    /**
     * Checks if current version matches the minimum version.
     *
     * @return boolean True if current version matches the minimum version. Otherwise returns false.
     */
    public boolean checkVersion() {
        // Returns true for 0 or 1, meaning the configured version is equal to or newer than
        // MIN_VERSION. A null, empty or malformed version gives -2 and is rejected: "1.0.5"
        // passes, while "0.9.0" and null fail.
        int compareVersionsResult = compareVersions(MIN_VERSION, getVersion());
        if (compareVersionsResult > -1) {
            return true;
        }
        return false;

    }

}
