/*
 * Converts between License objects and a DOM tree whose root element is License, with ID,
 * Licensee, LicenseUser and Products children. The write method builds the tree top-down from the
 * License getters and adds newline text nodes between elements. The read method walks the same
 * structure back through the read helpers, which share findChildNode and the attribute readers and
 * report any missing, duplicate or unparseable piece as a LicenseValidationException. Dates go
 * through the shared DATE_FORMAT in both directions, and amounts go through amountToString and
 * readAmountValue, whose k and M suffixes match.
 */
package de.dorrevia.license;

import de.dorrevia.license.validate.LicenseValidationException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static methods for writing and reading licenses.
 *
 */
public class LicenseFactory {

    /**
     * The date format used for all {@link Date}s in the XML file.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Private so the class, which holds only static methods, is not instantiated from outside.
     */
    private LicenseFactory() {
    }

    /**
     * Read license information from a DOM.
     * 
     * @param dom Document to read license information from. Must contain a
     *         "License" element.
     * @return The license information.
     * @throws LicenseValidationException Invalid content.
     */
    public static License read(final Document dom) throws LicenseValidationException {
        try {
            // getElementsByTagName searches the whole document at any depth, so License need not
            // be the root element; if several exist, only the first one is read.
            final NodeList licenseNodes = dom.getElementsByTagName("License");
            if (licenseNodes.getLength() == 0) {
                throw new LicenseValidationException("No license information found.");
            }

            final Node licenseNode = licenseNodes.item(0);
            final NamedNodeMap attr = licenseNode.getAttributes();

            // Mandatory attributes raise a LicenseValidationException when absent, while the
            // optional expires attribute comes back as null.
            final String version = readStringAttribute("version", attr, true);
            final Date created = readDateAttribute("created", attr, true);
            final Date updated = readDateAttribute("updated", attr, true);
            final Date expires = readDateAttribute("expires", attr, false);
            // might be null.
            final String typeString = readStringAttribute("type", attr, true);
            LicenseType type;
            try {
                // Upper-casing lets the lowercase name written by write, such as test, map back to
                // TEST; an unknown name makes valueOf throw IllegalArgumentException, which is
                // rethrown as a validation error.
                type = LicenseType.valueOf(typeString.toUpperCase());
            }
            catch (IllegalArgumentException e) {
                throw new LicenseValidationException("Invalid license type " + typeString);
            }
            // ID, Licensee, LicenseUser and Products must each occur exactly once as direct
            // children, because findChildNode throws on absence or duplicates; a Products element
            // with no Product children yields an empty list.
            final String id = findChildNode(licenseNode, "ID", true).getTextContent();
            final Licensee licensee = readLicensee(findChildNode(licenseNode, "Licensee", true));
            final LicenseUser licenseUser = readLicenseUser(findChildNode(licenseNode, "LicenseUser", true));
            final List<Product> products = readProducts(findChildNodeList(
                findChildNode(licenseNode, "Products", true), "Product"));

            final License result = new License(version, created, updated, expires, type, id, licensee, licenseUser,
                products);
            return result;
        }
        catch (DOMException e) {
            // DOM failures are rethrown as validation errors with the cause kept, so callers deal
            // with a single checked exception type.
            throw new LicenseValidationException("Failed to read license information. " + e.getMessage(), e);
        }
    }

    /**
     * Read a license and write it as a DOM.
     * 
     * @param license The license information to write as a DOM.
     * @return A DOM containing all attributes of the license.
     * @throws ParserConfigurationException Should never happen as we create a
     *         standard parser.
     */
    public static Document write(final License license) throws ParserConfigurationException {
        // DocumentBuilderFactory Is no thread safe, but we're creating
        // a new one for every call so it is ok.
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db;
        db = dbf.newDocumentBuilder();

        // Create all nodes as requested.
        // Note that no schema validation is performed so we are not
        // completely protected against mistakes.
        final Document result = db.newDocument();

        // License Element
        final Element licenseNode = result.createElement("License");
        result.appendChild(licenseNode);

        // License attributes
        licenseNode.setAttribute("version", license.getVersion());
        // Dates are written as yyyy-MM-dd, the same pattern readDateAttribute parses, so the time
        // of day is dropped: a created date at 15:30 reads back as midnight of that day.
        licenseNode.setAttribute("created", DATE_FORMAT.format(license.getCreated()));
        licenseNode.setAttribute("updated", DATE_FORMAT.format(license.getUpdated()));
        // With no expiry the attribute is left out entirely, and read turns its absence back into
        // null.
        if (license.getExpires() != null) {
            licenseNode.setAttribute("expires", DATE_FORMAT.format(license.getExpires()));
        }
        // The enum name is written in lowercase, so PRODUCTION becomes production, and read
        // upper-cases it again.
        licenseNode.setAttribute("type", license.getType().name().toLowerCase());

        // License ID
        final Element id = result.createElement("ID");
        licenseNode.appendChild(id);
        id.setTextContent(license.getID());

        final Element licenseeNode = result.createElement("Licensee");
        licenseNode.appendChild(licenseeNode);

        final Licensee licensee = license.getLicensee();
        writeCompany(result, licenseeNode, licensee.getCompany());

        final Element addressNode = result.createElement("Address");
        licenseeNode.appendChild(addressNode);
        final Address address = licensee.getAddress();
        // Each address line becomes its own Line element in list order, which readAddress reads
        // back in document order.
        for (String line : address.getLines()) {
            addTextNode(result, addressNode, "Line", line);
        }

        final Element licenseUserNode = result.createElement("LicenseUser");
        licenseNode.appendChild(licenseUserNode);

        final LicenseUser licenseUser = license.getLicenseUser();
        writeCompany(result, licenseUserNode, licenseUser.getCompany());

        // Newline text nodes are only whitespace; reading ignores them because findChildNode and
        // findChildNodeList match on node names, and text nodes never carry an element name.
        insertNewLine(result, licenseNode);

        final Element products = result.createElement("Products");
        licenseNode.appendChild(products);
        for (Product product : license.getProducts()) {
            insertNewLine(result, products);
            final Element productNode = result.createElement("Product");
            products.appendChild(productNode);
            addTextNode(result, productNode, "Name", product.getName());
            // Version and Limits are created only when at least one of their values is present,
            // which mirrors readProducts treating their absence as no limit.
            if (product.getVersionFrom() != null || product.getVersionTo() != null) {
                final Element versionNode = result.createElement("Version");
                productNode.appendChild(versionNode);
                versionNode.setAttribute("from", product.getVersionFrom());
                versionNode.setAttribute("to", product.getVersionTo());
            }
            if (product.getPagesPerYear() != null || product.getUsers() != null) {
                final Element limitsNode = result.createElement("Limits");
                productNode.appendChild(limitsNode);
                if (product.getUsers() != null) {
                    // Limits use the compact form, so 150000 users is written as 150.0k.
                    limitsNode.setAttribute("users", amountToString(product.getUsers()));
                }
                if (product.getPagesPerYear() != null) {
                    limitsNode.setAttribute("pagesPerYear", amountToString(product.getPagesPerYear()));
                }
            }
        }

        return result;
    }

    /**
     * Shared by the Licensee and LicenseUser sections, so both get the Company layout with three
     * text children that readCompany expects.
     */
    private static void writeCompany(Document result, Element licenseeNode, Company company) throws DOMException {
        final Element companyNode = result.createElement("Company");
        licenseeNode.appendChild(companyNode);
        addTextNode(result, companyNode, "OrganizationID", company.getOrganizationID());
        addTextNode(result, companyNode, "OrganizationName", company.getOrganizationName());
        addTextNode(result, companyNode, "OrganizationalUnit", company.getOrganizationalUnit());
    }

    /**
     * Convert an amount to a string as it should be part of the XML file.
     * 
     * @param value The amount.
     * @return A string form of the amount. It will be something along the lines
     *         of "2", "23", "150.0k" or "4.5M".
     */
    public static String amountToString(Integer value) {
        // Null becomes an empty string, which readAmountValue turns back into null.
        if (value == null) {
            return "";
        }
        final int intValue = value.intValue();
        // From one million up the M suffix is used, from 100000 to 999999 the k suffix, and
        // anything smaller stays a plain integer: 4500000 gives 4.5M, 150000 gives 150.0k and
        // 23000 gives 23000.
        if (value >= 1000000) {
            return intValue / 1000000.0 + "M";
        }
        if (value >= 100000) {
            return intValue / 1000.0 + "k";
        }
        return String.valueOf(intValue);
    }

    private static void addTextNode(final Document dom, final Element parent, final String name, final String value) {
        // A newline text node goes before each element, so the serialized file shows one element
        // per line.
        insertNewLine(dom, parent);
        final Element result = dom.createElement(name);
        parent.appendChild(result);
        result.setTextContent(value);
    }

    public static void insertNewLine(Document dom, Element parent) throws DOMException {
        parent.appendChild(dom.createTextNode("\n"));
    }

    private static Licensee readLicensee(final Node licenseeNode) throws LicenseValidationException {
        final Company company = readCompany(findChildNode(licenseeNode, "Company", true));
        final Address address = readAddress(findChildNode(licenseeNode, "Address", true));
        return new Licensee(company, address);
    }

    private static LicenseUser readLicenseUser(final Node licenseeNode) throws LicenseValidationException {
        final Company company = readCompany(findChildNode(licenseeNode, "Company", true));
        return new LicenseUser(company);
    }

    private static Company readCompany(Node companyNode) throws LicenseValidationException {
        final Node orgIDNode = findChildNode(companyNode, "OrganizationID", true);
        final String orgID = orgIDNode == null ? "" : orgIDNode.getTextContent();
        final String orgName = findChildNode(companyNode, "OrganizationName", true).getTextContent();
        final String orgUnit = findChildNode(companyNode, "OrganizationalUnit", true).getTextContent();
        return new Company(orgID, orgName, orgUnit);
    }

    private static Address readAddress(final Node addressNode) throws LicenseValidationException {
        // Lines keep document order; an Address without Line children gives an empty list.
        final List<Node> lineNodes = findChildNodeList(addressNode, "Line");
        final List<String> lines = new ArrayList<String>(lineNodes.size());
        for (Node line : lineNodes) {
            lines.add(line.getTextContent());
        }
        return new Address(lines);
    }

    private static List<Product> readProducts(final List<Node> productNodes) throws LicenseValidationException {
        final List<Product> result = new ArrayList<Product>(productNodes.size());
        for (Node node : productNodes) {
            final String productName = findChildNode(node, "Name", true).getTextContent();
            final ProductType pt = ProductType.fromReadableString(productName);
            final Node version = findChildNode(node, "Version", false);
            String from = null;
            String to = null;
            if (version != null) {
                from = readStringAttribute("from", version.getAttributes(), false);
                to = readStringAttribute("to", version.getAttributes(), false);
            }
            Integer users = null;
            Integer pagesPerYear = null;
            final Node limits = findChildNode(node, "Limits", false);
            if (limits != null) {
                users = readAmountAttribute("users", limits.getAttributes(), false);
                pagesPerYear = readAmountAttribute("pagesPerYear", limits.getAttributes(), false);
            }

            // Only products of UNKNOWN type keep the name from the file; for known types null is
            // passed, so Product derives the name from the type.
            result.add(new Product(pt == ProductType.UNKNOWN ? productName : null, pt, from, to, users, pagesPerYear));
        }
        return result;
    }

    private static Node findChildNode(final Node parent, final String name, final boolean mandatory)
            throws LicenseValidationException {
        // Only direct children are searched, so a same-named element nested deeper is not found.
        final NodeList kids = parent.getChildNodes();
        Node result = null;
        for (int i = 0; i < kids.getLength(); ++i) {
            final Node item = kids.item(i);
            if (name.equals(item.getNodeName())) {
                // A second match is an error even for optional elements, so duplicates are never
                // dropped without notice.
                if (result != null) {
                    throw new LicenseValidationException("Found multiple " + name + " elements in "
                            + parent.getNodeName() + " but just one was expected.");
                }
                result = item;
            }
        }

        // An absent optional element returns null, and the callers test for that before using it.
        if (mandatory && result == null) {
            throw new LicenseValidationException("Element " + name + " was not found in " + parent.getNodeName());
        }

        return result;
    }

    private static List<Node> findChildNodeList(final Node parent, final String name) throws LicenseValidationException {
        final NodeList kids = parent.getChildNodes();
        final List<Node> result = new ArrayList<Node>();
        for (int i = 0; i < kids.getLength(); ++i) {
            final Node item = kids.item(i);
            if (name.equals(item.getNodeName())) {
                result.add(item);
            }
        }
        return result;
    }

    private static String readStringAttribute(String name, NamedNodeMap attr, boolean mandatory)
            throws LicenseValidationException {
        // An attribute that is present but empty yields an empty string, not null.
        final Node node = attr.getNamedItem(name);
        if (node == null) {
            if (mandatory) {
                throw new LicenseValidationException("The mandatory attribute '" + name + "' is missing.");
            }
            else {
                return null;
            }
        }
        else {
            return node.getTextContent();
        }
    }

    private static Integer readAmountAttribute(String name, NamedNodeMap attr, boolean mandatory)
            throws LicenseValidationException {
        final String value = readStringAttribute(name, attr, mandatory);
        return readAmountValue(name, value);
    }

    /**
     * Convert an attribute's value into an amount.
     * 
     * @param name The attribute's name. Needed only for error handling.
     * @param value The value contained in the attribute.
     * @return The amount as encoded in value.
     * @throws LicenseValidationException The value could not be converted to an
     *         {@link Integer}.
     */
    public static Integer readAmountValue(String name, String value) throws LicenseValidationException {
        // A missing attribute and an empty one both read as null, so users with an empty value
        // means no limit.
        if (value == null) {
            return null;
        }
        if (value.length() == 0) {
            return null;
        }
        // The last character selects the unit: k and K multiply by a thousand, m and M by a
        // million, and anything else must parse wholly as an integer. For 4.5M, 4.5 times 1e6
        // gives 4500000; for 150.0k the result is 150000.
        final char unit = value.charAt(value.length() - 1);
        try {
            switch (unit) {
            case 'k':
            case 'K':
                // The cast truncates toward zero, so 1.2345k becomes 1234, and products beyond int
                // range saturate at Integer.MAX_VALUE or MIN_VALUE.
                return (int)(1e3 * Double.parseDouble(value.substring(0, value.length() - 1)));
            case 'm':
            case 'M':
                return (int)(1e6 * Double.parseDouble(value.substring(0, value.length() - 1)));
            default:
                return Integer.valueOf(value);
            }
        }
        catch (IllegalArgumentException e) {
            throw new LicenseValidationException("Unable to parse the value of '" + name
                    + "'. Expected a number optionally followed by 'k' or 'M', but found '" + value + "' instead");
        }
    }

    private static Date readDateAttribute(String name, NamedNodeMap attr, boolean mandatory)
            throws LicenseValidationException {
        final Node node = attr.getNamedItem(name);
        if (node == null) {
            if (mandatory) {
                throw new LicenseValidationException("The mandatory attribute '" + name + "' is missing.");
            }
            else {
                return null;
            }
        }
        else {
            try {
                // DATE_FORMAT is not thread safe, so parsing is synchronized on it.
                synchronized (DATE_FORMAT) {
                    return DATE_FORMAT.parse(node.getTextContent());
                }
            }
            catch (DOMException | ParseException e) {
                // An empty or malformed date is reported with the attribute name, while
                // SimpleDateFormat's default lenient parsing rolls an out-of-range month such as
                // 13 into the next year instead of failing.
                throw new LicenseValidationException("Error reading " + name, e);
            }
        }
    }

}
