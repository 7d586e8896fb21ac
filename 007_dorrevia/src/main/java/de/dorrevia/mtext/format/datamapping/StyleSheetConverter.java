/*
 * Builds an XSLT 1.0 stylesheet from a data mapping. It loads the data model the mapping names,
 * collects the model nodes that have a mapping rule together with all their ancestors, and walks
 * the model with a visitor. The root template matching "/" holds a call-template for each
 * top-level node. Every visited node gets its own named template in a separate fragment, which
 * wraps an output element around a value-of or copy-of taken from the rule's XPath and holds the
 * calls to its children's templates. The current rule context, the stacks of open for-each loops
 * and submapping references, and the fragment list are instance fields set during convert and
 * reset in its finally block, so conversions on one instance cannot overlap.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.misc.XmlBuilder;
import de.dorrevia.mtext.util.misc.XmlFragmentBuilder;
import de.dorrevia.mtext.util.misc.XmlPrintWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;

public class StyleSheetConverter {
   
   private final IResourceProvider mResourceProvider;
   
   /**
    * Mapping being converted; it is set only during convert and is read by the visitor, the rule
    * collection and the header writer.
    */
   private DataMappingModel mMapping;
   
   private XmlBuilder mResult;
   
   /**
    * Context of the node whose template is currently open; it is null between top-level nodes,
    * which makes startVisit write their call-templates into the root template.
    */
   private RuleContext mContext;
   
   /**
    * Contexts of nodes whose for-each is open; the top one is the base from which relative XPaths
    * are computed.
    */
   private final Stack<RuleContext> mMultiples = new Stack<>();
   
   /**
    * Named-template fragments in creation order; writeFooter appends them after the root template.
    */
   private final List<XmlFragmentBuilder> mFragments = new ArrayList<>();
   
   /**
    * Contexts of open submapping-reference nodes; while this is non-empty, templates take and pass
    * a context parameter.
    */
   private final Stack<RuleContext> mSubmappingReferences = new Stack<>();

   /**
    * Namespace URIs never declared on the stylesheet element: the XML namespace and the XML Schema
    * namespace.
    */
   private static final List<String> SYSTEM_NAMESPACES = List.of("http://www.w3.org/XML/1998/namespace", 
         "http://www.w3.org/2001/XMLSchema");
   
   public StyleSheetConverter(IResourceProvider resourceProvider) {
      mResourceProvider = resourceProvider;
   }
   
   public XmlBuilder convert(DataMappingModel mapping) throws ProviderException, IOException {
      // Writes into a fresh in-memory print writer and returns that writer as the builder.
      StringWriter writer = new StringWriter(256);
      return convert(mapping, new XmlPrintWriter(writer));
   }
   
   public XmlBuilder convert(DataMappingModel mapping, XmlBuilder result) 
         throws ProviderException, IOException {
      DataModelLoader loader = new DataModelLoader(mResourceProvider);
      String dataModelFilename = mapping.getDataModelFilename();
      // A mapping without a data model file has nothing to convert, so it fails before anything is
      // loaded.
      if (StringUtilities.isEmptyWithIgnoreWhiteSpace(dataModelFilename)) {
         String message = Messages.getString("StyleSheetConverter.DATA_MODEL_OF_MAPPING_ISNT_DEFINED");
         throw new ProviderException(message, message);
      }
      DataModel model = loader.loadDataModel(null, dataModelFilename);
      try {
         // Model validation errors reach the caller as a ProviderException carrying the same
         // localized message.
         model.checkValidity();
      }
      catch (final DataModelProviderException e) {
         final String message = e.getLocalizedMessage();
         throw new ProviderException(message, message, e);
      }
      // Must be set before getNodesWithRule, which reads the rules from it.
      mMapping = mapping;
      Map<DataModelNode, DataMappingRule> nodesWithRule = getNodesWithRule(model);
      try {
         mResult = result;
         // Without this, fragments from an earlier run would be appended again by writeFooter.
         mFragments.clear();
         writeHeader();
         // The header leaves the root template open for the visitor's top-level call-templates,
         // and the footer closes it before appending the fragments.
         model.acceptVisit(new Visitor(nodesWithRule));
         writeFooter();
         return mResult;
      }
      finally {
         // Cleared even when writing fails, so the next conversion starts with a null mContext,
         // which startVisit takes to mean a top-level node, and with empty stacks.
         mMapping = null;
         mContext = null;
         mMultiples.clear();
         mSubmappingReferences.clear();
      }
   }
   
   /**
    * Turns the start and end events of the model walk into XSLT: startVisit opens a node's
    * template, any for-each and the output element, and endVisit closes them in reverse and
    * restores the parent context.
    */
   private class Visitor implements IDataModelVisitor {
      
      /**
       * Nodes that get a template, mapped to their rule; the value is null for ancestors that only
       * lie on the way to a ruled node.
       */
      private Map<DataModelNode, DataMappingRule> mNodesWithRule;

      public Visitor(Map<DataModelNode, DataMappingRule> nodesWithRule) {
         mNodesWithRule = nodesWithRule;
      }
      
      @Override
      public boolean startVisit(DataModelNode node) {
         // Skipped nodes return false, and endVisit makes the same test, so no context is pushed
         // or popped for them.
         if (ignoreNode(node)) {
            return false;
         }
         String path = node.getPath();
         DataMappingRule rule = mNodesWithRule.get(node);
         final Object target;
         // A top-level node is called from the root template; any other node is called from its
         // parent's template.
         if (mContext == null) {
            target = mResult;
         } else {
            target = mContext.getFragment();
         }
         final XmlFragmentBuilder fragment = createFragment();
         // The new context becomes current before any XPath is computed, so the paths below
         // resolve this node's rule.
         mContext = new RuleContext(mContext, rule, fragment);
         if (mContext.isSubmappingReference()) {
            mSubmappingReferences.push(mContext);
         }
         // Example: path "/order/line item" gives the template name "order-line_item", because the
         // leading character is dropped.
         String templateName = path.substring(1).replace('/', '-').replaceAll(" ", "_");
         ((XmlFragmentBuilder) target).startTag("call-template");
         ((XmlFragmentBuilder) target).attribute("name", templateName);
         // Inside a submapping reference, the referencing node passes its own XPath resolved from
         // its parent (false keeps its rule's XPath rather than $context), and deeper nodes pass
         // $context on.
         boolean inSubmappingReference = !mSubmappingReferences.isEmpty();
         if (inSubmappingReference) {
            ((XmlFragmentBuilder) target).startTag("with-param");
            ((XmlFragmentBuilder) target).attribute("name", "context");
            ((XmlFragmentBuilder) target).attribute("select", mContext.isSubmappingReference() ? 
                  getCurrentRelativeXPath(false) : "$context");
            ((XmlFragmentBuilder) target).closeTag("with-param");
         }
         ((XmlFragmentBuilder) target).closeTag("call-template");
         fragment.startTag("template");
         fragment.attribute("name", templateName);
         if (inSubmappingReference) {
            DataMappingModel referencedSubmapping = mSubmappingReferences.peek().getReferencedSubmapping();
            if (referencedSubmapping != null) {
               for (Entry<String, String> namespace : referencedSubmapping.getNamespaces().entrySet()) {
                  // Only prefixes whose URI differs from the main mapping's, or which the main
                  // mapping lacks, are declared here, since writeHeader already declares the main
                  // mapping's non-system ones.
                  if (!namespace.getValue().equals(mMapping.getNamespaces().get(namespace.getKey()))) {
                     fragment.attribute("xmlns:" + namespace.getKey(), namespace.getValue());
                  }
               }
            }
            fragment.startTag("param");
            fragment.attribute("name", "context");
            fragment.closeTag("param");
         }
         // Computed before this node joins mMultiples, so it is the path from the enclosing loop,
         // for example "order" under a loop over "/orders".
         String xpath = getCurrentRelativeXPath(true);
         if (!StringUtilities.isEmpty(xpath) && node.isMultiple()) {
            fragment.startTag("for-each");
            fragment.attribute("select", xpath);
            // From here on this context is the base for relative XPaths, so this node's own path
            // resolves to "." and its children's paths resolve relative to each item.
            mMultiples.push(mContext);
            if (rule != null) {
               DataMappingRule.SortCollection sortCollection = rule.getSortCollection();
               int sizei = sortCollection.size();
               for (int i = 0; i < sizei; i++) {
                  DataMappingRule.Sort sort = sortCollection.get(i);
                  String sortSelect = sort.getSelect();
                  // Sorts with a blank select are skipped; data-type is written only for NUMBER
                  // and case-order only for an explicit upper or lower first, leaving the XSLT
                  // defaults otherwise.
                  if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(sortSelect)) {
                     boolean sortOrderAscending = sort.isOrderAscending();
                     DataMappingRule.DataType dataType = sort.getDataType();
                     DataMappingRule.CaseOrder caseOrder = sort.getCaseOrder();
                     fragment.startTag("sort");
                     fragment.attribute("select", sortSelect);
                     fragment.attribute("order", sortOrderAscending ? "ascending" : "descending");
                     switch (dataType) {
                     case NUMBER:
                        fragment.attribute("data-type", "number");
                        break;
                     }
                     switch (caseOrder) {
                     case UPPER_FIRST:
                        fragment.attribute("case-order", "upper-first");
                        break;
                     case LOWER_FIRST:
                        fragment.attribute("case-order", "lower-first");
                        break;
                     }
                     fragment.closeTag();
                  }
               }
            }
         }
         // Recomputed because the for-each may have changed the base; after one is opened this
         // yields ".".
         xpath = getCurrentRelativeXPath(true);
         fragment.startTag("element");
         String elementName = node.getName().replaceAll(" ", "_");
         fragment.attribute("name", elementName);
         boolean preserveSpaces = rule == null ? false : rule.isPreserveSpaces();
         boolean result = true;
         // A node without an XPath still emits an empty element, which holds its children's
         // output.
         if (!StringUtilities.isEmpty(xpath)) {
            // Only a path whose last step selects a node can carry xml:space: "item/@id" and
            // "count(item)" are skipped. A rule that preserves spaces forces the attribute;
            // otherwise any xml:space on the source node is copied.
            if (selectsNode(xpath)) {
               if (preserveSpaces) {
                  fragment.startTag("attribute");
                  fragment.attribute("name", "xml:space");
                  fragment.text("preserve");
                  fragment.closeTag();
               }
               else {
                  fragment.startTag("copy-of");
                  fragment.attribute("select", xpath + "/@xml:space");
                  fragment.closeTag();
               }
            }
            // Copy-subtree takes the source's child elements, attributes and direct text as they
            // are, and reports false to the model walk for this node.
            if (mContext.isCopySubtree() && node.getChildLength() > 0) {
               fragment.startTag("copy-of");
               fragment.attribute("select", xpath + "/*|" + xpath + "/@*");
               fragment.closeTag();
               fragment.startTag("value-of");
               fragment.attribute("select", xpath + "/text()");
               fragment.closeTag();
               result = false;
            }
            else {
               fragment.startTag("value-of");
               // With children, only the node's own text nodes are taken, because the child
               // templates called inside this element write the child content.
               if (node.getChildLength() > 0) {
                  xpath += "/text()";
               }
               fragment.attribute("select", xpath);
               fragment.closeTag();
            }
         }
         return result;
      }
      
      private boolean containsAny(String s, char... c) {
         for (int i = 0; i < c.length; i++) {
            if (s.indexOf(c[i]) != -1) {
               return true;
            }
         }
         return false;
      }
      
      private boolean selectsNode(String xpath) {
         int lastPartStart = xpath.lastIndexOf("/") + 1;
         String lastPart = xpath.substring(lastPartStart);
         if (containsAny(lastPart, '@', '(', ')')) {
            // Contains attribute or function call, so path does not select a node.
            return false;
         }
         return true;
      }
      
      /**
       * Resolves the current node's XPath from the innermost open for-each, or from the document
       * when no loop is open; true lets this node stand as $context if it is a submapping
       * reference.
       */
      private String getCurrentRelativeXPath(boolean underCurrentSubmappingRef) {
         RuleContext currentMultiple = null;
         if (!mMultiples.isEmpty()) {
            currentMultiple = mMultiples.peek();
         }
         return mContext.getRelativeXPath(currentMultiple, underCurrentSubmappingRef);
      }

      @Override
      public void endVisit(DataModelNode node) {
         if (ignoreNode(node)) {
            return;
         }
         XmlFragmentBuilder fragment = mContext.getFragment();
         // The closing order mirrors startVisit: element, then for-each, then template.
         fragment.closeTag("element");
         // The node is still current, so if its loop was opened, its context is on top of
         // mMultiples and this yields "." and closes the loop.
         String xpath = getCurrentRelativeXPath(true);
         if (!StringUtilities.isEmpty(xpath)) {
            if (node.isMultiple()) {
               fragment.closeTag("for-each");
               mMultiples.pop();
            }
         }
         fragment.closeTag("template");
         if (mContext.isSubmappingReference()) {
            mSubmappingReferences.pop();
         }
         // Restores the parent so the next sibling's call-template goes into the parent's
         // template.
         mContext = mContext.getParent();
      }
      
      /**
       * Computed nodes are left out, as are nodes with no rule on themselves or below them.
       */
      private boolean ignoreNode(DataModelNode node) {
         if (node.isComputed()) {
            return true;
         }
         if (!mNodesWithRule.containsKey(node)) {
            return true;
         }
         return false;
      }
      
   }

   /**
    * Collects each node with a rule and all of its ancestors, so every ruled node is reached
    * through a chain of templates starting at the root template.
    */
   private Map<DataModelNode, DataMappingRule> getNodesWithRule(DataModelNode root) {
      Map<DataModelNode, DataMappingRule> result = new HashMap<>();
      getNodesWithRule(root, result);
      return result;
   }
   
   private void getNodesWithRule(DataModelNode node, Map<DataModelNode, DataMappingRule> set) {
      DataMappingRules rules = mMapping.getRules();
      String path = node.getPath();
      DataMappingRule rule = rules.findRule(path);
      if (rule != null) {
         set.put(node, rule);
         // The upward walk stops at the first ancestor already present, because that ancestor's
         // own ancestors were added when it was.
         for (DataModelNode parent = node.getParentNode(); parent != null && !set.containsKey(parent); parent = parent.getParentNode()) {
            String parentPath = parent.getPath();
            DataMappingRule parentRule = rules.findRule(parentPath);
            // The parent rule may be null, which is why membership is tested with containsKey
            // rather than get.
            set.put(parent, parentRule);
         }
      }
      for (DataModelNode child : node.getChildren()) {
         getNodesWithRule(child, set);
      }
   }

   private void writeParams() {
      // Each mapping parameter becomes a top-level xsl:param of the stylesheet.
      for (String param : mMapping.getParamNames()) {
         mResult.startTag("param");
         mResult.attribute("name", param);
         mResult.closeTag("param");
      }
   }

   private void writeHeader() {
      // Elements are written with the XSLT namespace under the "xsl" prefix; the stylesheet
      // element and the root template are left open for writeFooter.
      mResult.setMainNamespace("http://www.w3.org/1999/XSL/Transform", "xsl");     
      mResult.startTag("stylesheet");
      mResult.attribute("version", "1.0");
      for (Entry<String, String> namespace : mMapping.getNamespaces().entrySet()) {
         String key = namespace.getKey();
         String value = namespace.getValue();
         if (!isSystemNamespace(value)) {
            mResult.attribute("xmlns:" + key, value);
         }
      }
      writeParams();
      mResult.startTag("template");
      mResult.attribute("match", "/");
   }

   private void writeFooter() {
      // The root template is closed first, so the appended named templates sit directly in the
      // stylesheet element.
      mResult.closeTag("template");
      for (XmlFragmentBuilder fragment : mFragments) {
         mResult.appendFragment(fragment);
      }
      mResult.closeTag("stylesheet");
   }

   private XmlFragmentBuilder createFragment() {
      // Every created fragment is registered, so each visited node's template ends up in the
      // output.
      XmlFragmentBuilder result = mResult.createFragment();
      mFragments.add(result);
      return result;
   }
   
   /**
    * Per-node state that links a visited node to its rule, its template fragment and the context
    * of its parent node.
    */
   private static class RuleContext {
      private final RuleContext mParent;
      private final DataMappingRule mRule;
      private final XmlFragmentBuilder mFragment;
      
      RuleContext(RuleContext parent, DataMappingRule rule, XmlFragmentBuilder fragment) {
         mParent = parent;
         mRule = rule;
         mFragment = fragment;
      }
      
      /**
       * Null for ancestors that have no rule.
       */
      public String getXPath() {
         if (mRule != null) {
            return mRule.getNormalizedXPath();
         }
         return null;
      }
      
      public boolean isCopySubtree() {
         if (mRule != null) {
            return mRule.isCopySubtree();
         }
         return false;
      }
      
      public String getRelativeXPath(RuleContext fromParent, boolean underThisSubmappingRef) {
         if (fromParent == this) {
            return ".";
         }
         if (getXPath() == null) {
            return null;
         }
         List<String> paths = new ArrayList<>();
         for (RuleContext node = this; node != null && node != fromParent;  node = node.getParent()) {
            // This node's own reference is replaced by $context only when requested; an ancestor's
            // reference always is.
            boolean submappingReference = node.isSubmappingReference() && (node != this || underThisSubmappingRef);
            String xpath = submappingReference ? "$context" : node.getXPath();
            if (xpath != null) {
               paths.add(xpath);
               if (xpath.startsWith("/") || submappingReference) {
                  break;
               }
            }
         }
         StringBuilder result = new StringBuilder();
         // Segments were collected from this node upward, so they are joined in reverse.
         ListIterator<String> listIterator = paths.listIterator(paths.size());
         while (listIterator.hasPrevious()) {
            String segment = listIterator.previous();
            result.append(segment);
            if (listIterator.hasPrevious()) {
               result.append('/');
            }
         }
         return result.toString();
      }
      
      public RuleContext getParent() {
         return mParent;
      }
      
      public XmlFragmentBuilder getFragment() {
         return mFragment;
      }
      
      /**
       * Null when the rule is not a reference or when its mapping cannot resolve the referenced
       * name.
       */
      public DataMappingModel getReferencedSubmapping() {
         if (isSubmappingReference()) {
            DataMappingModel referencedModel = mRule.getModel().getReferencedModel(mRule.getSubmappingRef());
            if (referencedModel != null) {
               return referencedModel;
            }
         }
         return null;
      }
      
      public boolean isSubmappingReference() {
         return mRule != null && mRule.getSubmappingRef() != null &&
               !mRule.getSubmappingRef().isEmpty();
      }
      
   }

   public static boolean isSystemNamespace(String namespace) {
      // An empty namespace is never treated as a system one.
      return !StringUtilities.isEmpty(namespace) && SYSTEM_NAMESPACES.contains(namespace);
   }
   
}
