/*
 * Wraps a DOM root for Castor unmarshalling, either after stripping namespaces in place or
 * unchanged. The private constructor makes the two factory methods the only way to create it.
 */
package de.dorrevia.moms.configuration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DOMforConfigurationParser {

  private final Node root;

  private DOMforConfigurationParser(Node root) {
    this.root = root;
  }

  Node getRoot() {
    return root;
  }

  private static void removeNamespace(Node node) {
    if (node.getNodeType() == Node.ELEMENT_NODE) {
      Element element = (Element) node;
      // Only the default xmlns attribute is removed, so prefixed declarations such as xmlns:cfg
      // stay.
      element.removeAttribute("xmlns");

      if (node.getNodeName().contains(":")) {
        // Renames the element to the text after its first colon, with no namespace. For example,
        // cfg:param becomes param.
        node.getOwnerDocument().renameNode(node, null, node.getNodeName().split(":")[1]);
      }
    }

    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      removeNamespace(children.item(i));
    }
  }

  public static DOMforConfigurationParser stripNamespaceFromConf(Node root) {
    removeNamespace(root);
    return new DOMforConfigurationParser(root);
  }

  /**
   * Leaves the node unchanged and is meant for roots that already have no namespaces.
   */
  public static DOMforConfigurationParser fromDOMWithoutNamespaces(Node root) {
    return new DOMforConfigurationParser(root);
  }

}
