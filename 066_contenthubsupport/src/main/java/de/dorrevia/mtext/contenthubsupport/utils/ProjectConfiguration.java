/*
 * Holds the values read from a project's XML configuration: languages, type, tenants and tenant
 * id, plus ignored-resource patterns supplied by the caller. from parses the stream with the
 * shared factories of ProjectConfigUtils, reads each value with an XPath under /configuration and
 * stores empty tenant and ignore lists as null. Otherwise instances only carry values, and the
 * getters return the stored references.
 */
package de.dorrevia.mtext.contenthubsupport.utils;

import de.dorrevia.mtext.util.ContentHubMUserAttributeUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ProjectConfiguration {

    private final List<String> mLanguages;
    private final List<String> mTenants;
    private final List<String> mIgnoredResources;
    private final String       mType;
    private final String       mTenantId;

    public ProjectConfiguration(final List<String> pLanguages,
                                final String pType,
                                final List<String> pTenants,
                                final List<String> pIgnoredResources,
                                final String pTenantId) {
        this.mLanguages = pLanguages;
        this.mType = pType;
        this.mTenants = pTenants;
        this.mIgnoredResources = pIgnoredResources;
        this.mTenantId = pTenantId;
    }

    public List<String> getLanguages() { return mLanguages; }

    public List<String> getTenants() {
        return mTenants;
    }

    public List<String> getIgnoredResources() {
        return mIgnoredResources;
    }

    public String getType() {
        return mType;
    }

    public String getTenantId() {
        return mTenantId;
    }

    // the shared factory disallows DOCTYPE declarations
    @SuppressFBWarnings("XXE_DOCUMENT")
    public static ProjectConfiguration from(final InputStream data, final List<String> ignoredResources) throws ParserConfigurationException,
                                                                                                                SAXException, IOException,
                                                                                                                XPathExpressionException {
        DocumentBuilder builder = ProjectConfigUtils.DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
        Document doc = builder.parse(data);

        XPath xpath = ProjectConfigUtils.XPATH_FACTORY.newXPath();
        XPathExpression expr = xpath.compile("/configuration/type");
        // STRING evaluation yields an empty string for a missing element, so type is never null
        // here; ProjectTenantVisitor compares it with FRAGMENT.
        String type = (String) expr.evaluate(doc, XPathConstants.STRING);

        XPathExpression xpr = xpath.compile("/configuration/languages");
        String langsString = (String) xpr.evaluate(doc, XPathConstants.STRING);

        List<String> languages = Collections.emptyList();
        // Languages are separated by semicolons, so for example en;de gives [en, de];
        // Arrays.asList makes the result a fixed-size list.
        if (langsString != null && !langsString.isEmpty()) {
            languages = Arrays.asList(langsString.split(";"));
        }

        XPathExpression tenantsExpr = xpath.compile("/configuration/tenants");
        // Unlike type and languages, tenants and tenantId go through evaluateOrGetNull, so an
        // absent element gives null rather than an empty string.
        String tenants = (String) evaluateOrGetNull(tenantsExpr, XPathConstants.STRING, doc);
        List<String> tenantsList = tenants != null ? ContentHubMUserAttributeUtils.deserializeTenants(tenants) : null;

        XPathExpression tenantIdExpr = xpath.compile("/configuration/tenantId");
        String tenantId = (String) evaluateOrGetNull(tenantIdExpr, XPathConstants.STRING, doc);

        // Empty tenant or ignore lists are stored as null, which lets ProjectTenantVisitor treat a
        // project with no tenants as not having defined any.
        return new ProjectConfiguration(languages, type,
                                        (tenantsList != null && !tenantsList.isEmpty()) ? tenantsList : null,
                                        (ignoredResources != null && !ignoredResources.isEmpty()) ? ignoredResources : null,
                                        tenantId);
    }

    /**
     * Evaluates the expression twice: first as a NODE to test whether it exists, then in the
     * requested result type.
     */
    private static Object evaluateOrGetNull(XPathExpression expression, QName type, Document document) throws XPathExpressionException {

        Object value;
        // a missing node yields null instead of an empty value
        if (expression.evaluate(document, XPathConstants.NODE) == null) {
            value = null;
        } else {
            value = expression.evaluate(document, type);
        }
        return value;
    }

}
