/*
 * Loads XML Schema files through EMF and answers questions about their components. A workspace
 * path is resolved to a resource, and its location URI is loaded into a fresh resource set with
 * the XSD factory registered to get the parsed schema. Other helpers find top-level element
 * declarations by name, climb component containers, and work out target namespaces with fallbacks.
 */
package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.util.StringUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xsd.XSDComponent;
import org.eclipse.xsd.XSDConcreteComponent;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDNamedComponent;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaContent;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;

public class XSDUtils {

  /**
   * Returns the first top-level declaration whose name matches, or null for a null schema, an
   * empty name or no match.
   */
  public static XSDElementDeclaration getRootElementDeclaration(XSDSchema xsdSchema,
      String rootElementName) {
    if (xsdSchema == null || StringUtilities.isEmpty(rootElementName)) {
      return null;
    }

    List<XSDElementDeclaration> rootElementDeclarations = XSDUtils.getRootElementDeclarations(xsdSchema);
    for (XSDElementDeclaration xsdElementDeclaration : rootElementDeclarations) {
      String name = xsdElementDeclaration.getName();
      if (rootElementName.equals(name)) {
        return xsdElementDeclaration;
      }
    }

    return null;
  }

  /**
   * Copies the declarations into a new list that callers can change without touching the schema; a
   * null schema gives null, not an empty list.
   */
  public static List<XSDElementDeclaration> getRootElementDeclarations(XSDSchema xsdSchema) {
    if (xsdSchema == null) {
      return null;
    }

    List<XSDElementDeclaration> result = new ArrayList<>();
    EList<XSDElementDeclaration> elementDeclarations = xsdSchema.getElementDeclarations();
    for (XSDElementDeclaration elementDeclaration : elementDeclarations) {
      result.add(elementDeclaration);
    }

    return result;
  }

  public static XSDSchema getXSDSchema(String filename) {
    // The filename is a path relative to the workspace root; a path with no member there yields
    // null.
    IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(filename);
    if (resource == null) {
      return null;
    }
    XSDSchema xsdSchema = XSDUtils.loadXSDSchema(resource);
    return xsdSchema;
  }

  public static XSDSchema loadXSDSchema(IResource resource) {
    String resourceUriString = resource.getLocationURI().toString();
    return loadXSDSchema(resourceUriString);
  }

  public static XSDSchema loadXSDSchema(String filenameURI) {
    URI uri = URI.createURI(filenameURI);
    return loadXSDSchema(uri);
  }

  public static XSDSchema loadXSDSchema(URI uri) {
    // A new resource set is built on every call, so nothing is cached between loads.
    ResourceSet resourceSet = new ResourceSetImpl();

    // Register the XSD resource factory for the "xsd" file extension.
    resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
        .put("xsd", new XSDResourceFactoryImpl());

    try {
      // A resource that is not an XSD resource yields null; any exception while loading is
      // rethrown unchecked, with the URI in the message.
      Resource resource = resourceSet.getResource(uri, true);
      if (!(resource instanceof XSDResourceImpl)) {
        return null;
      }

      XSDResourceImpl  xsdResourceImpl = (XSDResourceImpl) resource;
      XSDSchema xsdSchema = xsdResourceImpl.getSchema();
      return xsdSchema;
    } catch (Exception e) {
      throw new RuntimeException("XSD schema can't loaded: " + uri , e);
    }
  }

  public static XSDConcreteComponent getParent(XSDComponent xsdComponent) {
    XSDConcreteComponent result = xsdComponent.getContainer();
    // Climbs past containers that are element declarations, returning the first other container,
    // or null at the top.
    while (result != null && result instanceof XSDSchemaContent && result instanceof XSDElementDeclaration) {
      result = result.getContainer();
    }
    return result;
  }

  /**
   * Prefers a named component's own namespace and falls back to that of its enclosing schema; null
   * if neither has one.
   */
  public static String getTargetNamespace( XSDConcreteComponent xsdConcreteComponent ) {
    String result = null;

    if( xsdConcreteComponent instanceof XSDNamedComponent ) {
      XSDNamedComponent xsdNamedComponent = (XSDNamedComponent)xsdConcreteComponent;
      result = xsdNamedComponent.getTargetNamespace();
    }

    if( result == null ) {
      XSDSchema schema = xsdConcreteComponent.getSchema();
      if( schema != null ) {
        result = schema.getTargetNamespace();
      }
    }

    return result;
  }
  
  /**
   * Chosen over the previous overload whenever the static type is XSDElementDeclaration; it falls
   * back to the alias URI instead of the schema.
   */
  public static String getTargetNamespace( XSDElementDeclaration element ) {
    String result = element.getTargetNamespace();
    
    if( result == null ) {
      String aliasURI = element.getAliasURI();
      result = getTargetNamespaceAliasURI(aliasURI);
    }

    return result;
  }
  
  private static String getTargetNamespaceAliasURI( String aliasURI ) {
    // example: http://schemas.example/xmltest/target#Group151
    
    int i = aliasURI.indexOf( '#' );
    String result;
    // Only a '#' at index 2 or later counts: "ab#c" gives "ab", while "a#b" or a URI without '#'
    // gives null.
    if (i > 1) {
      result = aliasURI.substring(0,i);
    } else {
      result = null;
    }
    return result;
  }
}
