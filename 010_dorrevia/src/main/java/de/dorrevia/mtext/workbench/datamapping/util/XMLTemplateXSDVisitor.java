/*
 * Builds a SourceModel tree from an XML Schema by hooking into the traversal inherited from
 * XSDVisitor, turning element declarations into element nodes and attribute declarations into
 * attribute nodes. mCurrentParent and mCurrentMaxOccurs hold the context for the node being built;
 * they are saved before descending into an element and restored afterwards. Namespace prefixes of
 * every visited schema are merged into a VisitorNamespaceSupport and copied into the model by
 * getSourceModel. Each element node keeps its declaration as data, so recursive declarations are
 * found by walking the node's ancestors.
 */
package de.dorrevia.mtext.workbench.datamapping.util;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.util.XSDUtils;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModel;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNodeRecursiveDecorator;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNodeType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDComponent;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDTypeDefinition;

public class XMLTemplateXSDVisitor extends XSDVisitor {

   private final SourceModel             mSourceModel;
   private final VisitorNamespaceSupport mNamespaceSupport;

   private SourceModelNode               mCurrentParent;
   private XSDComponent                  xsdParent;
   /**
    * Holds 1 or -1; -1 marks a repeating context and becomes the node's multiple flag.
    */
   private int                           mCurrentMaxOccurs = 1;
   /**
    * Schemas whose prefix maps were already merged in visitElementDeclaration, so each schema's
    * namespaces are loaded only once there.
    */
   private Set<XSDSchema>                mSubSchemas       = new HashSet<XSDSchema>();

   /**
    * Merges the collected namespaces into the model on each call, so it should be called after the
    * traversal.
    */
   public SourceModel getSourceModel() {
      Map<String, String> namespaces = mNamespaceSupport.getNamespaces();
      mSourceModel.getNamespaces().putAll(namespaces);
      return mSourceModel;
   }

   /**
    * The first node added becomes the root and counts as added; later nodes go under
    * mCurrentParent, and a false result makes the caller skip descending into that element.
    */
   private boolean addNewNode( SourceModelNode xmlTemplateNode ) {
      if( mSourceModel.getRoot() == null ) {
         // TODO correct handling of the root element
         mSourceModel.setRoot(xmlTemplateNode);
         return true;
      } else
         return mCurrentParent.appendChild(xmlTemplateNode);
   }

   /**
    * Prepared namespaces are registered before any schema namespaces; a null or empty map is
    * ignored.
    */
   public XMLTemplateXSDVisitor( Map<String, String> preparedNamespaceMap ) {
      mSourceModel = new SourceModel();
      mNamespaceSupport = new VisitorNamespaceSupport(mSourceModel);
      if( preparedNamespaceMap != null && !preparedNamespaceMap.isEmpty() ) {
         mNamespaceSupport.putPreparedNamespaces(preparedNamespaceMap);
      }
   }

   /**
    * Requires that a root exists; it empties the substitution cache and the data held by every
    * node.
    */
   public void clear() {
      clearCache();
      mSourceModel.getRoot().clearDataRecursive(); // Delete data from model
   }

   @Override
   public void visitSchema( XSDSchema schema ) {
      loadNamespaces(schema);
      super.visitSchema(schema);
   }

   private void loadNamespaces( XSDSchema schema ) {
      Map<String, String> qNamePrefixToNamespaceMap = schema.getQNamePrefixToNamespaceMap();
      // The system namespace is dropped before merging.
      VisitorNamespaceSupport.removeSystemNamespace(qNamePrefixToNamespaceMap);
      mNamespaceSupport.putPreparedNamespaces(qNamePrefixToNamespaceMap);
   }

   @Override
   public void visitRootElementDeclaration( XSDElementDeclaration rootElement ) {
      XSDSchema schema = rootElement.getSchema();
      loadNamespaces(schema);
      super.visitRootElementDeclaration(rootElement);
   }
   
   @Override
   public void visitNormalAttributeDeclaration( XSDAttributeDeclaration attr ) {
      super.visitNormalAttributeDeclaration(attr);
      String qName = attr.getQName();
      String targetNamespace = attr.getTargetNamespace();
      // A qName without a prefix gets the empty prefix, so only a missing qName leaves the prefix
      // null.
      String namespacePrefix = DOMUtils.extractNamespacePrefix(qName);
      // If qName is not null namespace must also not be null
      if( !StringUtilities.isEmpty(qName) && namespacePrefix == null )
         namespacePrefix = "";

      String attrName = attr.getName();
      // Attributes in the system namespace or with the xml prefix produce no node.
      if( !VisitorNamespaceSupport.isSystemNamespace(targetNamespace) && !"xml".equals(namespacePrefix) ) {
         String name = mNamespaceSupport.extractNamespace(namespacePrefix, targetNamespace, attrName);
         SourceModelNode xmlTemplateNode = new SourceModelNode(name, false, SourceModelNodeType.ATTRIBUTE, targetNamespace);
         addNewNode(xmlTemplateNode);
      }
   }

   @Override
   public void visitElementDeclaration( XSDElementDeclaration element ) {
      XSDSchema schema = element.getSchema();
      if( !mSubSchemas.contains(schema) ) {
         loadNamespaces(schema);
         mSubSchemas.add(schema);
      }
      String qName = element.getQName();
      String namespacePrefix = DOMUtils.extractNamespacePrefix(qName);
      // If qName is not null namespace must also not be null
      if( !StringUtilities.isEmpty(qName) && namespacePrefix == null )
         namespacePrefix = "";

      String elementName = element.getName();
      String elementTargetNamespace = XSDUtils.getTargetNamespace(element);
      if( VisitorNamespaceSupport.isSystemNamespace(elementTargetNamespace) )
         return;

      // Abstract elements get no name, because they never become nodes themselves.
      String name = isAbstract(element) ? null : mNamespaceSupport.extractNamespace(namespacePrefix, elementTargetNamespace, elementName);
      // The base method resolves the reference and calls back into this method with the resolved
      // declaration, so only the target becomes a node.
      if( element.isElementDeclarationReference() ) { // collapse element reference
         super.visitElementDeclaration(element);
      }
      else {
         boolean visitSubstitutionGroup = true;
         if( !isAbstract(element) ) {
            // A match means the element repeats an ancestor's declaration; the decorator wraps
            // that ancestor and the walk does not descend again, which stops endless recursion.
            SourceModelNode xmlTemplateNode = findReferencedParentNode(mCurrentParent, element);
            if( xmlTemplateNode != null ) { // recursion found --> nodes will be decorated
               SourceModelNode sourceModelNode = new SourceModelNodeRecursiveDecorator(xmlTemplateNode);
               mCurrentParent.appendChild(sourceModelNode);
            }
            else { // regular building of source-model
               // For example, an element inside a particle with maxOccurs="unbounded" sees
               // mCurrentMaxOccurs -1 and is created as multiple.
               xmlTemplateNode = new SourceModelNode(name, mCurrentMaxOccurs != 1, SourceModelNodeType.ELEMENT, elementTargetNamespace);
               boolean addNewNodeStatus = addNewNode(xmlTemplateNode);
               if( addNewNodeStatus ) {
                  // The stored declaration is what findReferencedParentNode compares against.
                  xmlTemplateNode.setData(element); // Set the data-object to the element node for searching recursions
                  XSDComponent previousParent = xsdParent;
                  int previousMaxOccurs = mCurrentMaxOccurs;
                  SourceModelNode previousCurrentParent = mCurrentParent;

                  // change parent-context of node (saved in stack of calling method!)
                  xsdParent = element;
                  // Reset to 1 so that the repetition of an outer particle does not mark the
                  // nested elements as multiple.
                  mCurrentMaxOccurs = 1;
                  mCurrentParent = xmlTemplateNode;

                  super.visitElementDeclaration(element);

                  // restore former context
                  xsdParent = previousParent;
                  mCurrentMaxOccurs = previousMaxOccurs;
                  mCurrentParent = previousCurrentParent;
               }
               else
                  visitSubstitutionGroup = false;
            }
         }

         // Abstract and recursive elements still visit their substitution group, so concrete
         // substitutes are added under the current parent.
         if( visitSubstitutionGroup )
            visitSubstitutionGroup(element);
      }
   }

   /**
    * A complex type's abstract flag overrides the element's own flag. For example, a non-abstract
    * element whose type is an abstract complex type counts as abstract. For a simple or missing
    * type, the element's flag decides.
    */
   private boolean isAbstract( XSDElementDeclaration element ) {
      boolean result = element.isAbstract();
      XSDTypeDefinition typeDefinition = element.getAnonymousTypeDefinition();
      if( typeDefinition == null )
         typeDefinition = element.getType();

      if( typeDefinition instanceof XSDComplexTypeDefinition )
         result = ((XSDComplexTypeDefinition)typeDefinition).isAbstract();

      return result;
   }

   @Override
   public void visitParticle( XSDParticle particle ) {
      // A value of -1 here stands for unbounded.
      int maxOccurs = particle.getMaxOccurs();

      int prevMaxOccurs = mCurrentMaxOccurs;
      // maxOccurs 3 or unbounded both set -1. maxOccurs 1 keeps the inherited value, so the
      // elements of a repeating group stay multiple until an element resets the context.
      if( maxOccurs > 1 || maxOccurs == -1 )
         mCurrentMaxOccurs = -1;

      super.visitParticle(particle);
      mCurrentMaxOccurs = prevMaxOccurs;
   }

   /**
    * Checks if the given <b>parent</b> node or one of its ancestors holds an element declaration that is a recursion of
    * the <b>elementDeclaration</b>.
    * 
    * @param parent
    *           the parent-node
    * @param elementDeclaration
    *           the element
    * @return the first found "recursive" node or null if no "recursion" exists.
    */
   private SourceModelNode findReferencedParentNode( SourceModelNode parent, XSDElementDeclaration elementDeclaration ) {
      // Starts at the given node itself, then climbs through the parent chain up to the root.
      for( SourceModelNode node = parent; node != null; node = node.getParentNode() ) {
         XSDElementDeclaration nodeElementDeclaration = (XSDElementDeclaration)node.getData();
         if( isRecursion(elementDeclaration, nodeElementDeclaration) )
            return node;
      }
      return null;
   }

   private boolean isRecursion( XSDElementDeclaration elementDeclaration, XSDElementDeclaration parentDeclaration ) {
      // && binds tighter than ||, so a match is either the same declaration, or a non-null equal
      // type together with an equal name.
      if( elementDeclaration != null && (elementDeclaration.equals(parentDeclaration) || (elementDeclaration.getType() != null && elementDeclaration
            .getType().equals(parentDeclaration.getType()))
            && elementDeclaration.getName().equals(parentDeclaration.getName())) )
         return true;
      else
         return false;
   }

   /**
    * During the traversal this is the node that new children attach to. After a full traversal it
    * is back to its value from before the traversal.
    */
   public SourceModelNode getCurrentParent() {
      return mCurrentParent;
   }

}
