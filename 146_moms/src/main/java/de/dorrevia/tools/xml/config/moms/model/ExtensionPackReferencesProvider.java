/*
 * Keeps one shared list of the stacks and extension packs that refer to the extension pack last
 * selected in the editor. updateReferences records the pack name, and update then refills the list
 * from findReferences. update also runs when the configuration provider raises
 * ConfigurationChanged. findReferences walks the configuration breadth first from the pack, so
 * direct references come before transitive ones.
 */
package de.dorrevia.tools.xml.config.moms.model;

import de.dorrevia.mtext.util.dom.DOMUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Finds the stacks and extension packs of the moms configuration that refer to an extension pack:
 * directly through an extension pack reference, or transitively through the extension packs that
 * refer to it.
 */
public class ExtensionPackReferencesProvider {

	private static final ExtensionPackReferencesProvider INSTANCE = new ExtensionPackReferencesProvider();

	/**
	 * Raised with the new name only when updateReferences moves to a different pack, not on every
	 * update.
	 */
	public final Event<String> MostRecentExtensionPackChanged = new Event<String>();

	/**
	 * Raised after every update, including those caused by configuration changes, and always with
	 * mReferences itself, so listeners read the live list.
	 */
	public final Event<List<ExtensionPackReference>> ReferencesChanged = new Event<List<ExtensionPackReference>>();

	private final List<ExtensionPackReference> mReferences = new ArrayList<ExtensionPackReference>();

	/**
	 * Ignores the document passed with the event and lets update fetch the configuration from the
	 * provider again.
	 */
	private final Event.EventHandler<Document> mConfigurationChangedHandler = (source, configuration) -> update();

	private String mExtensionPackName;

	private ExtensionPackReferencesProvider() {
		subscribeToConfigurationChanges();
	}

	public static ExtensionPackReferencesProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * The references to the most recent extension pack; the same list, updated in place.
	 */
	public List<ExtensionPackReference> getReferences() {
		return mReferences;
	}

	public void subscribeToConfigurationChanges() {
		MomsConfigurationProvider.getInstance().ConfigurationChanged.subscribe(mConfigurationChangedHandler);
	}

	public void unsubscribeFromConfigurationChanges() {
		MomsConfigurationProvider.getInstance().ConfigurationChanged.unsubscribe(mConfigurationChangedHandler);
	}

	/**
	 * Shows the references to the extension pack that the node is, refers to or lies in; a node
	 * outside of extension packs and their references leaves them unchanged.
	 */
	public void updateReferences(Node node) {
		String name = XmlEditorUtils.getCurrentOrParentExtensionPackName(node);
		if (name == null) {
			return;
		}
		// mExtensionPackName starts as null, so the first named node always raises the event.
		if (!name.equals(mExtensionPackName)) {
			mExtensionPackName = name;
			MostRecentExtensionPackChanged.raise(this, name);
		}
		// Runs even for the same pack, so selecting it again recomputes the list against the
		// current configuration.
		update();
	}

	private void update() {
		// Cleared first, so listeners get an empty list when no pack is chosen or no configuration
		// is loaded.
		mReferences.clear();
		Document configuration = MomsConfigurationProvider.getInstance().getConfiguration();
		if (mExtensionPackName != null && configuration != null) {
			mReferences.addAll(findReferences(configuration, mExtensionPackName));
		}
		ReferencesChanged.raise(this, mReferences);
	}

	/**
	 * The direct and transitive references to the extension pack in the configuration.
	 */
	public static List<ExtensionPackReference> findReferences(Document configuration, String extensionPackName) {
		List<ExtensionPackReference> result = new ArrayList<ExtensionPackReference>();
		Element root = configuration.getDocumentElement();
		// A missing Stacks or ExtensionPacks element makes child return null, which children turns
		// into an empty list.
		List<Element> stacks = children(child(root, XmlEditorUtils.STACKS), XmlEditorUtils.STACK);
		List<Element> packs = children(child(root, XmlEditorUtils.EXTENSION_PACKS), XmlEditorUtils.EXTENSION_PACK);
		// visited lets each pack be followed at most once, which ends the walk even when packs
		// refer to each other in a cycle; a referrer is still reported once for every followed
		// pack it refers to.
		Set<String> visited = new HashSet<String>();
		visited.add(extensionPackName);
		List<List<String>> chains = new ArrayList<List<String>>();
		chains.add(List.of(extensionPackName));
		// breadth first: the referrers of the pack, then the referrers of the packs among them
		while (!chains.isEmpty()) {
			// With daily and archive referring to base and monthly referring to archive, the round
			// over [base] reports daily and archive as direct and queues [base, archive]; the next
			// round reports monthly as transitive and queues nothing, so the loop stops.
			List<List<String>> next = new ArrayList<List<String>>();
			for (List<String> chain : chains) {
				String referenced = chain.get(chain.size() - 1);
				// Only references to the starting pack itself count as direct.
				boolean direct = chain.size() == 1;
				for (Element stack : stacks) {
					String name = stack.getAttribute(XmlEditorUtils.STACK_NAME);
					if (refersTo(stack, referenced)) {
						result.add(reference(ConfigElementType.STACK, name, referenced, direct, chain));
					}
				}
				for (Element pack : packs) {
					String name = pack.getAttribute(XmlEditorUtils.EXTENSION_PACK_NAME);
					if (refersTo(pack, referenced)) {
						result.add(reference(ConfigElementType.EXTENSION_PACK, name, referenced, direct, chain));
						if (visited.add(name)) {
							// Copied because the starting chain from List.of is immutable and
							// other referrers extend the same chain.
							List<String> longer = new ArrayList<String>(chain);
							longer.add(name);
							next.add(longer);
						}
					}
				}
			}
			chains = next;
		}
		return result;
	}

	/**
	 * The chain is extended by the referrer's name, and only a direct reference gets an XPath to
	 * its reference element, since a transitive referrer has no element naming the starting pack.
	 */
	private static ExtensionPackReference reference(ConfigElementType type, String name, String referenced, boolean direct,
			List<String> chain) {
		ConfigPath referrer = XmlEditorUtils.getConfigPath(name, type);
		List<String> fullChain = new ArrayList<String>(chain);
		fullChain.add(name);
		Optional<ConfigPath> reference = Optional.empty();
		if (direct) {
			// Stacks keep their references under their stack extensions element, packs under their
			// packed stack extensions element.
			String extensions = type == ConfigElementType.STACK ? XmlEditorUtils.STACK_EXTENSIONS : XmlEditorUtils.PACKED_STACK_EXTENSIONS;
			String xpath = referrer.getPath() + "/*[local-name()='" + extensions + "']/*[@" //$NON-NLS-1$ //$NON-NLS-2$
					+ XmlEditorUtils.EXTENSION_PACK_REFERENCE_NAME + "='" + referenced + "']"; //$NON-NLS-1$ //$NON-NLS-2$
			reference = Optional.of(new ConfigPath(referenced, xpath));
		}
		return new ExtensionPackReference(type, direct ? ExtensionPackReference.ReferenceType.DIRECT
				: ExtensionPackReference.ReferenceType.TRANSITIVE, referrer, reference, fullChain);
	}

	private static boolean refersTo(Element referrer, String extensionPackName) {
		// Compares the name attribute exactly and case-sensitively, returning true on the first
		// match.
		for (Element reference : XmlEditorUtils.getChildrenExtensionPackReferences(referrer)) {
			if (extensionPackName.equals(reference.getAttribute(XmlEditorUtils.EXTENSION_PACK_REFERENCE_NAME))) {
				return true;
			}
		}
		return false;
	}

	private static Element child(Element parent, String localName) {
		List<Element> children = children(parent, localName);
		return children.isEmpty() ? null : children.get(0);
	}

	private static List<Element> children(Element parent, String localName) {
		List<Element> result = new ArrayList<Element>();
		if (parent != null) {
			for (Element element : DOMUtils.getChildElements(parent)) {
				// Falls back to the node name because a parser that is not namespace-aware leaves
				// the local name null.
				String name = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
				if (localName.equals(name)) {
					result.add(element);
				}
			}
		}
		return result;
	}
}
