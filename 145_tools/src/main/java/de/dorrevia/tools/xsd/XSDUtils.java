package de.dorrevia.tools.xsd;

import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.wst.common.uriresolver.internal.provisional.URIResolver;
import org.eclipse.wst.common.uriresolver.internal.provisional.URIResolverPlugin;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDAttributeGroupContent;
import org.eclipse.xsd.XSDAttributeGroupDefinition;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDConcreteComponent;
import org.eclipse.xsd.XSDConstraint;
import org.eclipse.xsd.XSDContentTypeCategory;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDEnumerationFacet;
import org.eclipse.xsd.XSDFacet;
import org.eclipse.xsd.XSDFeature;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTerm;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.XSDVariety;
import org.eclipse.xsd.XSDWildcard;
import org.eclipse.xsd.impl.XSDSchemaImpl;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.w3c.dom.Element;

public final class XSDUtils
{
    public static final String ELEMENT_NAME_SCHEMA = "schema";
    private static final String TYPE_NAME_BOOLEAN = "boolean";
    private static final String TYPE_VALUE_TRUE = "true";
    private static final String TYPE_VALUE_FALSE = "false";

    private XSDUtils()
    {
    }

    /**
     * Schreibt aus dem übergebenen XSDModel eine kleine
     * Developer-Doku heraus.
     *
     * Kann für Developer-Zwecke genutzt werden.
     */
    @Deprecated
    public static void printXSD(XSDSchema xsdSchema, String aRootElementName)
    {
        EList<XSDElementDeclaration> aElementDeclarations = xsdSchema.getElementDeclarations();
        for (XSDElementDeclaration elementDeclaration : aElementDeclarations) {
            String aName = elementDeclaration.getName();
            // A null root name prints every global element declaration.
            if(aRootElementName != null && !aRootElementName.equals(aName)) {
                continue;
            }
            printXSD(elementDeclaration, "");
        }
    }

    /**
     * Schreibt aus dem übergebenen XMLSchemaNode
     * inkl. seiner untergeordneten Elemente eine kleine
     * Developer-Doku heraus.
     *
     * Kann für Developer-Zwecke genutzt werden.
     */
    @Deprecated
    public static void printXSD(XSDElementDeclaration elementDeclaration, String prefix)
    {
        // a. Declaration des IST-Elementes ermitteln:
        boolean isElementDeclarationReference = elementDeclaration.isElementDeclarationReference();
        if (isElementDeclarationReference) {
            elementDeclaration = elementDeclaration.getResolvedElementDeclaration();
        }

        String aName = elementDeclaration.getName();
        XSDTypeDefinition aTypeDefinition = elementDeclaration.getTypeDefinition();
        String targetNamespace = elementDeclaration.getTargetNamespace();
        String aURI = elementDeclaration.getURI();

        // Each nesting level adds two spaces to the prefix, and the path is the prefix plus "."
        // plus the element name.
        String path = prefix + "." + aName;
        String msg = MessageFormat.format("{0} : Element Declaration (TargetNamespace: {1}, URI: {2})", path, targetNamespace, aURI);
        System.out.println(msg);
        printXSDAttributes(elementDeclaration, prefix + " - ");

        // Simple and empty content have no children to print. Only element-only and mixed content
        // descend into the particle's term.
        if (aTypeDefinition instanceof XSDComplexTypeDefinition) {
            XSDComplexTypeDefinition aComplexTypeDefinition = (XSDComplexTypeDefinition) aTypeDefinition;
            int contentTypeCategoryValue = aComplexTypeDefinition.getContentTypeCategory().getValue();
            switch(contentTypeCategoryValue) {
                case XSDContentTypeCategory.SIMPLE:
                    break;
                case XSDContentTypeCategory.ELEMENT_ONLY:
                case XSDContentTypeCategory.MIXED:
                    XSDParticle aXSDParticle = (XSDParticle) aComplexTypeDefinition.getContentType();
                    XSDTerm aXSDParticleTerm = aXSDParticle.getTerm();
                    if (aXSDParticleTerm instanceof XSDModelGroup) {
                        XSDModelGroup aXSDModelGroup = (XSDModelGroup) aXSDParticleTerm;
                        printXSD(aXSDModelGroup, prefix + "  ");
                    }
                    else if (aXSDParticleTerm instanceof XSDElementDeclaration) {
                        XSDElementDeclaration aElementDeclaration2 = (XSDElementDeclaration) aXSDParticleTerm;
                        printXSD(aElementDeclaration2, prefix + "  ");
                    }
                    else if (aXSDParticleTerm instanceof XSDWildcard) {
                        XSDWildcard wildcard = (XSDWildcard) aXSDParticleTerm;
                        System.out.println(prefix + "XSDWildcard: " + wildcard.getElement());
                    }
                    break;
                case XSDContentTypeCategory.EMPTY:
                    break;
            }

        }
    }

    /**
     * Schreibt aus dem übergebenen XMLSchemaNode
     * inkl. seiner untergeordneten Elemente eine kleine
     * Developer-Doku heraus.
     *
     * Kann für Developer-Zwecke genutzt werden.
     */
    @Deprecated
    public static void printXSD(XSDModelGroup rootXSDModelGroup, String prefix)
    {
        Iterator i = rootXSDModelGroup.getParticles().iterator();
        while (i.hasNext()) {
            XSDParticle aChildXSDParticle = (XSDParticle) i.next();
            if (aChildXSDParticle != null) {
                XSDTerm aChildXSDParticleTerm = aChildXSDParticle.getTerm();

                if( aChildXSDParticleTerm instanceof XSDElementDeclaration) {
                    XSDElementDeclaration aChildXSDParticleTermElementDeclaration = (XSDElementDeclaration) aChildXSDParticleTerm;
                    printXSD(aChildXSDParticleTermElementDeclaration, prefix + "  ");
                }
                else if( aChildXSDParticleTerm instanceof XSDModelGroup) {
                    XSDModelGroup aChildXSDModelGroup = (XSDModelGroup) aChildXSDParticleTerm;
                    printXSD(aChildXSDModelGroup, prefix + "  ");
                }
            }
        }
    }

    /**
     * Gibt alle Informationen über das angegebene Attribute als String
     * über die Standard-Ausgabe aus.
     *
     * Kann für Developer-Zwecke genutzt werden.
     */
    @Deprecated
    public static void printXSD(XSDAttributeDeclaration attributeDeclaration)
    {
        String aName = attributeDeclaration.getName();
        XSDTypeDefinition aTypeDefinition = attributeDeclaration.getTypeDefinition();
        String typeName = "";
        if (aTypeDefinition != null) {
            typeName = aTypeDefinition.getName();
        }
        String targetNamespace = attributeDeclaration.getTargetNamespace();
        String aURI = attributeDeclaration.getURI();

        // {3} is the fourth argument, typeName, although it appears second in the text. The type
        // name is empty for a missing type definition and null for an unnamed one.
        String msg = MessageFormat.format("Attribute Declaration (Name: {0}, type: {3}, TargetNamespace: {1}, URI: {2})", aName, targetNamespace, aURI, typeName);
        System.out.println(msg);
    }

    /**
     * Gibt die Namen aller Attribute des übergebenen Elementes
     * über die Standard-Ausgabe aus.
     *
     * Kann für Developer-Zwecke genutzt werden.
     */
    @Deprecated
    public static void printXSDAttributes(XSDElementDeclaration aXSDElementDeclaration, String prefix)
    {
        // a. Alle Attribute ermitteln, die auf diesem Element definiert sind:
        List<XSDAttributeUse> attributes = getAttributes(aXSDElementDeclaration);

        // b. Nun die Liste auswerten:
        for (XSDAttributeUse aAttributeUse : attributes) {
            // i. Gib das Attribut als Ausgabe heraus:
            XSDAttributeDeclaration attributeDeclaration = aAttributeUse.getAttributeDeclaration();
            String aName = attributeDeclaration.getName();
            System.out.println(prefix + aName + " : AttributeDeclaration");
        }
    }

    public static boolean isFixed(XSDFeature xsdFeature)
    {
        boolean result = false;
        if (xsdFeature.isSetConstraint() && xsdFeature.getConstraint().getValue() == XSDConstraint.FIXED) {
            result = true;
        }
        return result;
    }

    public static boolean hasDefault(XSDFeature xsdFeature)
    {
        boolean result = false;
        // Only a constraint set explicitly counts. A fixed value also counts as a default, so
        // hasDefault is true whenever isFixed is true.
        if (xsdFeature.isSetConstraint()) {
            int constraintValue = xsdFeature.getConstraint().getValue();
            if (constraintValue == XSDConstraint.DEFAULT) {
                result = true;
            }
            else if (constraintValue == XSDConstraint.FIXED) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds and returns the XML Schema model
     *
     * @param uriString String The string holding the URI for the XML Schema (*.xsd)
     * @return XSDSchema The new XML Schema model instance, or <code>null</code> if loading failed
     */
    public static XSDSchema buildXSDModel(String uriString)
    {
        XSDSchema xsdSchema = null;
        try {
            // Any URI ending in this suffix gets the built-in schema-for-schema instance instead
            // of being loaded from the location.
            if (uriString.endsWith("2001/XMLSchema.xsd")) {
                // aa. Sonderbehandlung für das W3C-XMLSchema:
                xsdSchema = XSDSchemaImpl.getSchemaForSchema("http://www.w3.org/2001/XMLSchema");
            } else {
                // bb. Standard-Behandlung
                ResourceSet resourceSet = new ResourceSetImpl();
                URI andURI = createURI(uriString);


                // Use the URI resolver to resolve URIs like [platform:/resource/...]
                URIResolver resolver= URIResolverPlugin.createResolver();
                // Resolves workspace-style URIs such as platform:/resource/... to a readable
                // location, with empty base and public id.
                String physicalLocation=resolver.resolvePhysicalLocation("", "", uriString);
                InputStream inputStream = resourceSet.getURIConverter().createInputStream(createURI(physicalLocation));
                try {
                    // wir erzeugen eine XSD-Resource
                    XSDResourceImpl resource = (XSDResourceImpl) resourceSet.createResource(URI.createURI("*.xsd"));

                    // wir setzen die URI und laden die entsprechende Resource
                    resource.setURI(andURI);
                    resource.load(inputStream, null);

                    // wir holen uns das XSD aus der Resource
                    xsdSchema = resource.getSchema();
                }
                finally {
                    inputStream.close();
                }
            }
        }
        catch(Exception ex) {
            // Fehler beim Laden führen zu einem null-Ergebnis.
        }
        return xsdSchema;
    }

    public static URI createURI(String uriString)
    {
        // A colon at index 3 or later marks a protocol. "platform:/resource/p/a.xsd" (colon at 8)
        // stays a URI, while "C:\s\a.xsd" (colon at 1) becomes a file URI.
        if (hasProtocol(uriString)) {
            return URI.createURI(uriString);
        } else {
            return URI.createFileURI(uriString);
        }
    }

    private static boolean hasProtocol(String uri)
    {
        boolean result = false;
        if (uri != null) {
            int index = uri.indexOf(":");
            if (index != -1 && index > 2) {
                // A ":" within the first three chars is not taken as a protocol
                // separator, so windows paths starting with a drive letter
                // like "C:\xyz" are treated as files.
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the enumeration facets of the given simple type
     *
     * @param aSimpleTypeDefinition The simple type holding the enumerations
     * @return XSDEnumerationFacet[] The array of enumeration facets
     */
    public static XSDEnumerationFacet[] getEnumerations(XSDSimpleTypeDefinition aSimpleTypeDefinition)
    {
        // die Enumeration-Facets des Typs als Array zurückgeben
        EList<XSDEnumerationFacet> enumerationFacets = aSimpleTypeDefinition.getEnumerationFacets();
        XSDEnumerationFacet[] xsdEnumerationFacets = new XSDEnumerationFacet[enumerationFacets.size()];
        // toArray fills the presized array, so the result has exactly one entry per enumeration
        // facet in list order.
        xsdEnumerationFacets = enumerationFacets.toArray(xsdEnumerationFacets);
        return xsdEnumerationFacets;
    }

    /**
     * Returns the lexical values of the enumerations of the given simple type
     *
     * @param aSimpleTypeDefinition The simple type holding the enumerations
     * @return String[] The array of values
     */
    public static String[] getEnumeratedValues(XSDSimpleTypeDefinition aSimpleTypeDefinition)
    {
        XSDEnumerationFacet[] xsdEnumerationFacets = XSDUtils.getEnumerations(aSimpleTypeDefinition);
        // Lexical values in facet order. Unlike getEnumeratedValuesForType, there is no
        // deduplication and no walk through union members or base types.
        String aRetVal[] = new String[xsdEnumerationFacets.length];
        String aValue;
        for (int i = 0; i < xsdEnumerationFacets.length; i++) {
            aValue = xsdEnumerationFacets[i].getLexicalValue();
            aRetVal[i] = aValue;
        }
        return aRetVal;
    }

    /**
     * get all enumerations defined as enumerations nodes in the schema
     *
     * @param xsdElementDeclaration The XSDElementDeclaration holding a XSDSimpleTypeDefinition with the enumerations
     *
     * @return String[] The array of values
     */
    public static String[] getEnumeratedValues(XSDElementDeclaration xsdElementDeclaration)
    {
        XSDTypeDefinition type = getXSDType(xsdElementDeclaration);
        String[] enumeratedValuesForType = getEnumeratedValuesForType(type);
        return enumeratedValuesForType;
    }

    /**
     * @param type
     * @return an array with possible values of the enumerated type and its base types.
     */
    public static String[] getEnumeratedValuesForType(XSDTypeDefinition type)
    {
        List result = new ArrayList();
        if (type instanceof XSDSimpleTypeDefinition) {
            // Only the built-in xsd:boolean yields true and false. A user type named "boolean" in
            // another schema goes through the variety switch like any other.
            if (TYPE_NAME_BOOLEAN.equals(type.getName()) && (type.getSchema().getSchemaForSchema() == type.getSchema())) {
                result.add(TYPE_VALUE_TRUE);
                result.add(TYPE_VALUE_FALSE);
            }
            else {
                int varietyType = ((XSDSimpleTypeDefinition) type).getVariety().getValue();
                switch (varietyType) {
                    case XSDVariety.UNION:
                        List memberTypes = ((XSDSimpleTypeDefinition) type).getMemberTypeDefinitions();
                        // Values of all member types are collected in member order, and a value
                        // already present from an earlier member is not added again.
                        if (memberTypes != null &&  memberTypes.size() > 0) {
                            for (Iterator i = memberTypes.iterator(); i.hasNext();) {
                                XSDSimpleTypeDefinition simpleType = (XSDSimpleTypeDefinition) i.next();
                                getEnumeratedValuesForSimpleType(simpleType, result);
                            }
                        }
                        break;
                    case XSDVariety.LIST:
                        XSDSimpleTypeDefinition itemTypeDefinition = ((XSDSimpleTypeDefinition) type).getItemTypeDefinition();
                        getEnumeratedValuesForSimpleType(itemTypeDefinition, result);
                        break;
                    case XSDVariety.ATOMIC:
                        XSDTypeDefinition baseType = type.getBaseType();
                        // When the base type is not from the schema-for-schema, only the base
                        // type's enumeration facets are collected, not the type's own. When the
                        // base is null or a built-in type, the type's own facets are used.
                        if (baseType != null && (type.getSchema().getSchemaForSchema() != baseType.getSchema())) {
                            getEnumeratedValuesForSimpleType(baseType, result);
                        }
                        else {
                            getEnumeratedValuesForSimpleType(type, result);
                        }
                        break;
                    default:
                }
            }
        }
        // A null or non-simple type, or a variety other than union, list or atomic, gives an empty
        // array, never null.
        String[] array = new String[result.size()];
        result.toArray(array);
        return array;
    }

    private static void getEnumeratedValuesForSimpleType(XSDTypeDefinition type, List result)
    {
        // The type must be an XSDSimpleTypeDefinition, or this cast throws.
        List enumerationFacets = ((XSDSimpleTypeDefinition) type).getEnumerationFacets();
        for (Iterator i = enumerationFacets.iterator(); i.hasNext();) {
            XSDEnumerationFacet enumFacet = (XSDEnumerationFacet) i.next();
            List values = enumFacet.getValue();
            for (Iterator j = values.iterator(); j.hasNext();) {
                Object o = j.next();
                // Values are the string forms of the parsed facet values, not getLexicalValue as
                // in getEnumeratedValues(XSDSimpleTypeDefinition). Nulls are skipped and
                // duplicates are dropped by string equality, keeping first-seen order.
                if (o != null && !result.contains(o.toString())) {
                    result.add(o.toString());
                }
            }
        }
    }

    /**
     * Returns the the corresponding XSD type for node.
     *
     * @param xsdElementDeclaration The item for which the corresponding XSD type will be returned.
     * @return corresponding XSD type definition or <code>null</code>
     */
    public static XSDTypeDefinition getXSDType(XSDElementDeclaration xsdElementDeclaration)
    {
        XSDElementDeclaration aResolvedElementDeclaration = xsdElementDeclaration.getResolvedElementDeclaration();
        XSDTypeDefinition aTypeDefinition = aResolvedElementDeclaration.getTypeDefinition();
        // Resolving first makes a ref element report the type of the referenced global
        // declaration.
        return aTypeDefinition;
    }

    /**
     * Returns 1 when the component is null, when it is not held by a particle, or when minOccurs
     * is not set explicitly, which matches the XSD default occurrence.
     */
    public static int getMinOccurs(XSDConcreteComponent component)
    {
        /*
         * <xsd:element minOccurs="1" maxOccurs="1"
         * name="TransportRequest" type="ns:TransportRequest" />
         */

        int minOccur = 1;

        if (component != null) {
            Object aContainer = component.getContainer();
            if ((aContainer instanceof XSDParticle)
                    && ((XSDParticle) aContainer).isSetMinOccurs()) {
                try {
                    minOccur = ((XSDParticle) aContainer).getMinOccurs();
                }
                catch (Exception aEx) {
                    minOccur = 1;
                }
            }
        }
        return minOccur;
    }

    /**
     * Same defaults as getMinOccurs. An explicit maxOccurs="unbounded" comes back as the library's
     * XSDParticle.UNBOUNDED value, not as a count.
     */
    public static int getMaxOccurs(XSDConcreteComponent component)
    {
        /*
         * <xsd:element minOccurs="1" maxOccurs="1"
         * name="TransportRequest" type="ns:TransportRequest" />
         */

        int maxOccur = 1;

        if (component != null) {
            Object aContainer = component.getContainer();
            if ((aContainer instanceof XSDParticle)
                    && ((XSDParticle) aContainer).isSetMaxOccurs()) {
                try {
                    maxOccur = ((XSDParticle) aContainer).getMaxOccurs();
                }
                catch (Exception aEx) {
                    maxOccur = 1;
                }
            }
        }
        return maxOccur;
    }

    /**
     * @param xsdFacet The facet
     * @return String The lexical value of the facet or <code>null</code>
     */
    public static String resolveFacetValue(XSDFacet xsdFacet)
    {
        if (xsdFacet == null) {
            return null;
        }
        String lexicalValue = xsdFacet.getLexicalValue();
        return lexicalValue;
    }

    public static boolean isValid(XSDSimpleTypeDefinition aSimpleTypeDefinition, String aNewValue)
    {
        try {
            // A null simple type, or any NullPointerException inside the check, yields false.
            // Other runtime exceptions propagate.
            return aSimpleTypeDefinition.isValidLiteral(aNewValue);
        }
        catch (NullPointerException aEx) {
            return false;
        }
    }

    /**
     * Ermittelt alle Attribute, die auf dem übergebenen Element
     * definiert sind.
     */
    public static List<XSDAttributeUse> getAttributes(XSDElementDeclaration aXSDElementDeclaration)
    {
        // a. Typ des Elementes ermitteln:
        XSDTypeDefinition xsdTypeDefinition = getXSDType(aXSDElementDeclaration);

        // b. Ermittle alle Attribute:
        // Die Werte werden aus "getAttributeContents" und
        // "getAttributeUses" ermittelt.
        if (xsdTypeDefinition instanceof XSDComplexTypeDefinition) {
            XSDComplexTypeDefinition ctd = (XSDComplexTypeDefinition) xsdTypeDefinition;
            EList<XSDAttributeGroupContent> attributeContentList = ctd.getAttributeContents();
            EList attributeUsesList = ctd.getAttributeUses();
            // The list is filled by both passes below and returned to the caller as a mutable
            // list.
            List<XSDAttributeUse> result = new ArrayList<XSDAttributeUse>(64);
            // i. Ermittle alle Attribute ohne Berücksichtigung
            // von XSDAttributeGroupDefinitionen:
            getAttributes(attributeContentList, result);

            // ii. Ermittle alle Attribute von beiden Seiten:
            getAttributes(attributeUsesList, result);
            return result;
        }
        else {
            // bb. Für alle anderen Elemente sind keine Attribute definiert:
            return Collections.EMPTY_LIST;
        }
    }

    private static void getAttributes(EList<XSDAttributeGroupContent> aAttributeContentList, List<XSDAttributeUse> aAttributeUseList)
    {
        // iii. Durchsuche alle bereits gefundenen Attribute auf
        // XSDAttributeUse Elemente, für Standard-Attribute, ansonsten
        // beachte Elemente vom Typ XSDAttributeGroupDefinition:
        for (Iterator iterator = aAttributeContentList.iterator(); iterator.hasNext(); ) {
            XSDAttributeGroupContent xsdAttributeGroupContent = (XSDAttributeGroupContent) iterator.next();
            if (xsdAttributeGroupContent instanceof XSDAttributeUse) {
                XSDAttributeUse aAttributeUse = (XSDAttributeUse) xsdAttributeGroupContent;
                if (!aAttributeUseList.contains(aAttributeUse)) {
                    aAttributeUseList.add(aAttributeUse);
                }
            }
            else if (xsdAttributeGroupContent instanceof XSDAttributeGroupDefinition) {
                XSDAttributeGroupDefinition xsdAttributeGroupDefinition = (XSDAttributeGroupDefinition) xsdAttributeGroupContent;

                // An attribute group reference is resolved first, so the referenced group's
                // contents are read. Nested groups are expanded by recursion.
                xsdAttributeGroupDefinition = xsdAttributeGroupDefinition.getResolvedAttributeGroupDefinition();
                EList<XSDAttributeGroupContent> contents = xsdAttributeGroupDefinition.getContents();
                getAttributes(contents, aAttributeUseList);
            }
            else {
                // Nur XSDAttributeUse und XSDAttributeGroupDefinition
                // werden als Attribut-Inhalte erwartet.
                throw new RuntimeException("Unsupported Attribute item type " + xsdAttributeGroupContent.getClass());
            }
        }
    }

    /**
     * test method
     * prints the contents and the attribute declarations of the given schema
     */
    public static void test(XSDSchema xsdSchema)
    {
        EList<EObject> contents = xsdSchema.eContents();
        int sizei = contents.size();
        for (int i = 0; i < sizei; i++) {
            EObject obj = contents.get(i);
            System.out.println(i + " - " + obj);
        }

        int ii = 0;
        for (TreeIterator<EObject> treeIterator = xsdSchema.eAllContents(); treeIterator.hasNext(); ) {
            EObject aEObject = treeIterator.next();

            if (aEObject instanceof XSDAttributeDeclaration) {
                System.out.println(ii++ + " - " + aEObject);
            }
        }

        int sizei1 = contents.size();
        for (int i = 0; i < sizei1; i++) {
            EObject obj = contents.get(i);
            System.out.println(i + " - " + obj);
        }

        EList<XSDAttributeDeclaration> attributeDeclarations = xsdSchema.getAttributeDeclarations();
        XSDAttributeDeclaration[] rr = new XSDAttributeDeclaration[attributeDeclarations.size()];
        int sizei2 = attributeDeclarations.size();
        for (int i = 0; i < sizei2; i++) {
            XSDAttributeDeclaration attributeDeclaration = attributeDeclarations.get(i);
            rr[i] = attributeDeclaration;
            System.out.println(i + " - " + attributeDeclaration.getName());
        }

    }

    /**
     * Returns the child element declarations of the schema declaration
     * of the given DOM element.
     */
    public static List getChildren(Element aElement)
    {
        List result = null;
        INodeDeclaration nodeDeclaration = XMLSchemaQueryUtil.getNodeDeclaration(aElement);
        // The element must have a node declaration whose content-model node is an element
        // declaration. Otherwise this throws a NullPointerException or ClassCastException.
        CMElementDeclaration elementDeclaration = (CMElementDeclaration) nodeDeclaration.getCMNode();
        XSDElementDeclaration xmlElementDeclaration = ContentModelUtils.resolveElementDeclaration(elementDeclaration);
        result = getChildren(xmlElementDeclaration);
        return result;
    }

    /**
     * Ermittelt und gibt die untergeordneten Elemente als Liste aus.
     */
    public static List getChildren(XSDElementDeclaration xmlElementDeclaration)
    {
        List result = new ArrayList();

        // ii. Ermittle nun alle Kindelemente und trage sie
        // in die Results:
        XSDTypeDefinition aXSDType = xmlElementDeclaration.getResolvedElementDeclaration().getTypeDefinition();
        if (aXSDType instanceof XSDComplexTypeDefinition) {
            XSDComplexTypeDefinition xsdComplexTypeDefinition = (XSDComplexTypeDefinition) aXSDType;
            int contentTypeCategoryValue = xsdComplexTypeDefinition.getContentTypeCategory().getValue();
            switch(contentTypeCategoryValue) {
                case XSDContentTypeCategory.SIMPLE:
                    break;
                case XSDContentTypeCategory.ELEMENT_ONLY:
                case XSDContentTypeCategory.MIXED:
                    // For element-only and mixed content the content type is a particle. Simple
                    // and empty content add nothing.
                    XSDParticle aXSDParticle = (XSDParticle) xsdComplexTypeDefinition.getContentType();
                    XSDTerm aXSDParticleTerm = aXSDParticle.getTerm();
                    if (aXSDParticleTerm instanceof XSDModelGroup) {
                        XSDModelGroup aXSDModelGroup = (XSDModelGroup) aXSDParticleTerm;
                        for (Iterator i = aXSDModelGroup.getParticles().iterator(); i.hasNext();) {
                            XSDParticle aChildXSDParticle = (XSDParticle) i.next();

                            if (aChildXSDParticle != null) {
                                XSDTerm aChildXSDParticleTerm = aChildXSDParticle.getTerm();
                                if (aChildXSDParticleTerm instanceof XSDElementDeclaration) {
                                    result.add(aChildXSDParticleTerm);
                                }
                            }
                        }
                    }
                    break;
                case XSDContentTypeCategory.EMPTY:
                    break;
            }

        }
        return result;
    }

    /**
     * Returns all XML/XSDElementDeclaration that appears as xsd:element.
     * They children are not included in this list, just the child element declaration.
     */
    public static List<XSDElementDeclaration> getChildElements(XSDElementDeclaration elementDeclaration)
    {
        List<XSDElementDeclaration> result = new ArrayList<XSDElementDeclaration>(64);
        getChildElements(elementDeclaration, result);
        return result;
    }

    /**
     * Collects one level only: child declarations are added as found in the particles, without
     * resolving references and without descending into the children's own types. Duplicates are
     * kept.
     */
    public static void getChildElements(XSDElementDeclaration elementDeclaration, List<XSDElementDeclaration> result)
    {
        // a. Declaration des IST-Elementes ermitteln:
        boolean isElementDeclarationReference = elementDeclaration.isElementDeclarationReference();
        if (isElementDeclarationReference) {
            elementDeclaration = elementDeclaration.getResolvedElementDeclaration();
        }

        XSDTypeDefinition aTypeDefinition = elementDeclaration.getTypeDefinition();

        if (aTypeDefinition instanceof XSDComplexTypeDefinition) {
            XSDComplexTypeDefinition aComplexTypeDefinition = (XSDComplexTypeDefinition) aTypeDefinition;
            int contentTypeCategoryValue = aComplexTypeDefinition.getContentTypeCategory().getValue();
            switch(contentTypeCategoryValue) {
                case XSDContentTypeCategory.SIMPLE:
                    break;
                case XSDContentTypeCategory.ELEMENT_ONLY:
                case XSDContentTypeCategory.MIXED:
                    XSDParticle aXSDParticle = (XSDParticle) aComplexTypeDefinition.getContentType();
                    XSDTerm aXSDParticleTerm = aXSDParticle.getTerm();
                    if (aXSDParticleTerm instanceof XSDModelGroup) {
                        XSDModelGroup aXSDModelGroup = (XSDModelGroup) aXSDParticleTerm;
                        getChildElements(aXSDModelGroup, result);
                    }
                    else if (aXSDParticleTerm instanceof XSDElementDeclaration) {
                        XSDElementDeclaration aElementDeclaration2 = (XSDElementDeclaration) aXSDParticleTerm;
                        result.add(aElementDeclaration2);
                    }
                    break;
                case XSDContentTypeCategory.EMPTY:
                    break;
            }
        }
    }

    /**
     * Returns all XML/XSDElementDeclaration that appears as xsd:element.
     * They children are not included in this list, just the child element declaration.
     * The passed XSDModelGroup has to be the root passed Child for an
     * XSDComplexTypeDefinition. The returned list
     * includes the new added children as well.
     */
    public static List<XSDElementDeclaration> getChildElements(XSDModelGroup xsdModelGroup)
    {
        List<XSDElementDeclaration> result = new ArrayList<XSDElementDeclaration>();
        getChildElements(xsdModelGroup, result);
        return result;
    }

    /**
     * Returns all XML/XSDElementDeclaration that appears as xsd:element.
     * They children are not included in this list, just the child element declaration.
     * The passed XSDModelGroup has to be the root passed Child for an
     * XSDComplexTypeDefinition. The returned list
     * includes the new added children as well.
     */
    public static void getChildElements(XSDModelGroup xsdModelGroup, List<XSDElementDeclaration> result)
    {
        // A null group adds nothing.
        if (xsdModelGroup == null) {
            return;
        }
        EList<XSDParticle> aLList = xsdModelGroup.getParticles();
        for (Iterator i = aLList.iterator(); i.hasNext();) {
            XSDParticle aChildXSDParticle = (XSDParticle) i.next();
            if (aChildXSDParticle != null) {
                XSDTerm aChildXSDParticleTerm = aChildXSDParticle.getTerm();
                if (aChildXSDParticleTerm instanceof XSDElementDeclaration) {
                    XSDElementDeclaration aChildXSDParticleTermElementDeclaration = (XSDElementDeclaration) aChildXSDParticleTerm;
                    result.add(aChildXSDParticleTermElementDeclaration);
                }
                else if (aChildXSDParticleTerm instanceof XSDModelGroup) {
                    XSDModelGroup xsdModelGroup2 = (XSDModelGroup) aChildXSDParticleTerm;
                    // Nested sequence, choice and all groups are flattened into the same list in
                    // document order. Wildcards are skipped.
                    getChildElements(xsdModelGroup2, result);
                }
            }
        }
    }

    /** get the type derivation path. The call getBaseType() is also tested for circle structures
     */
    public static XSDTypeDefinition[] getTypeDerivationPath(XSDTypeDefinition xsdTypeDefinition)
    {
        List<XSDTypeDefinition> xsdTypeList = new ArrayList<XSDTypeDefinition>();
        XSDTypeDefinition previusType = null;
        // The walk ends at null or at a type whose base type equals itself. Only that direct
        // self-reference is detected; the result lists the given type first and each base type
        // after it, outermost last.
        while (xsdTypeDefinition != null && !xsdTypeDefinition.equals(previusType)) {
            xsdTypeList.add(xsdTypeDefinition);
            previusType = xsdTypeDefinition;
            xsdTypeDefinition = xsdTypeDefinition.getBaseType();
        }
        XSDTypeDefinition[] result = xsdTypeList.toArray(new XSDTypeDefinition[0]);
        return result;
    }

    public static String[] getTypeNameDerivationPath(XSDTypeDefinition xsdTypeDefinition)
    {
        XSDTypeDefinition[] typeDerivationPath = getTypeDerivationPath(xsdTypeDefinition);
        String[] result = new String[typeDerivationPath.length];
        for (int i = 0; i < result.length; i++) {
            // Entries are null where a type in the path has no name.
            result[i] = typeDerivationPath[i].getName();
        }
        return result;
    }

    public static String[] getTypeURIDerivationPath(XSDTypeDefinition xsdTypeDefinition)
    {
        XSDTypeDefinition[] typeDerivationPath = getTypeDerivationPath(xsdTypeDefinition);
        String[] result = new String[typeDerivationPath.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = typeDerivationPath[i].getURI();
        }
        return result;
    }

    /**
     * Builds the path to the concrete component
     *
     * @param elementDeclaration the element declaration
     * @return String
     */
    public static String getPath(XSDElementDeclaration elementDeclaration)
    {
        StringBuffer sb = new StringBuffer();
        path(elementDeclaration, sb);
        return sb.toString();
    }

    /**
     * Containers are visited first, so the path reads from the outermost component down. Only
     * schema, element and attribute declarations add text, so a chain of schema, element "order"
     * and element "item" gives "schema:/order/item".
     */
    private static void path(XSDConcreteComponent concreteComponent, StringBuffer buffer)
    {
        XSDConcreteComponent container = concreteComponent.getContainer();
        if (container != null) {
            path(container, buffer);
        }

        String text = null;
        if (concreteComponent instanceof XSDElementDeclaration) {
            text = ((XSDElementDeclaration) concreteComponent).getName();
        }
        else if (concreteComponent instanceof XSDAttributeDeclaration) {
            text = "@" + ((XSDAttributeDeclaration) concreteComponent).getName();
        }
        else if (concreteComponent instanceof XSDSchema) {
            text = "schema:";
        }

        if (text != null) {
            // '/' goes only between parts, so the path never starts with a separator.
            if ( buffer.length() > 0) {
                buffer.append('/');
            }
            buffer.append(text);
        }
    }
}
