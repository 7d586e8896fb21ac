package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.tonic.render.html.HTMLBuilder.Tag;
import de.dorrevia.mtext.tonic.render.html.HTMLBuilder.TagAttribute;

import freemarker.template.MapKeyValuePairIterator;
import freemarker.template.SimpleCollection;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModelEx2;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNodeModel;
import freemarker.template.TemplateNodeModelEx;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Wraps a tag so that it can be processed by FreeMarker.
 * It supports access to a tag's attributes using @attributename, to the tag's children using childtagname and to
 * descendant tags using selector queries.
 * If a query matches one tag only, the resulting tag is returned as a TagModel on its own, otherwise a TagListModel
 * keeping all the matched tags is returned. Names consisting of lower/upper case characters only are considered as
 * tag names which are only looked up among the current tag's children; other names are selected from the subtree of
 * the current tag.
 * Keys starting with @@ give access to special information of the tag, e.g. "@@" for the tag's attributes as an
 * attribute list model (TagAttributeListModel).
 */
public class TagModel implements TemplateModel, TemplateScalarModel, TemplateHashModelEx2, TemplateSequenceModel, TemplateNodeModelEx {

	/**
	 * The wrapped tag is fixed for the model's lifetime, and every lookup reads it live.
	 */
	private final Tag mTag;

	public TagModel(Tag tag) {
		mTag = tag;
	}

	/**
	 * Returns the serialized HTML if queried as a scalar value.
	 */
	@Override
	public String getAsString() throws TemplateModelException {
		return mTag.getAsString(FreemarkerContextUtil.isPrettyPrint());
	}

	@Override
	public TemplateModel get(int i) throws TemplateModelException {
		// a single tag acts as a sequence containing only itself
		if (i == 0) {
			return this;
		} else {
			return null;
		}
	}

	@Override
	public int size() throws TemplateModelException {
		return 1;
	}

	/**
	 * The FreeMarker method to resolve names.
	 * The method supports four types of names: special keys starting with @@, "@*" for all attributes, attributes starting with @, and children or descendants.
	 */
	@Override
	public TemplateModel get(String key) throws TemplateModelException {
		// The "@@" prefix must be checked before "@*" and "@", because those prefixes would also
		// match "@@" keys.
		if (key.startsWith("@@")) {
			switch (key) {
			case "@@": {
				return new TagAttributeListModel(mTag.getAttributes());
			}
			case "@@start_tag": {
				return FreemarkerContextUtil.fromMarkup(mTag.getOpeningTag());
			}
			case "@@end_tag": {
				return FreemarkerContextUtil.fromMarkup(mTag.getClosingTag());
			}
			case "@@markup": {
				return FreemarkerContextUtil.fromMarkup(getAsString());
			}
			case "@@attributes_markup": {
				return FreemarkerContextUtil.fromMarkup(mTag.getAttributesMarkup());
			}
			case "@@nested_markup": {
				List<Tag> children = mTag.getChildren(null);
				StringBuilder result = new StringBuilder();
				boolean prettyPrint = FreemarkerContextUtil.isPrettyPrint();
				for (Tag tag : children) {
					result.append(tag.getAsString(prettyPrint));
				}
				return FreemarkerContextUtil.fromMarkup(result.toString());
			}
			case "@@text": {
				return new SimpleScalar(mTag.getText());
			}
			case "@@own_text": {
				return new SimpleScalar(mTag.getOwnText());
			}
			case "@@value": {
				return new SimpleScalar(mTag.getPlainText());
			}
			// Both keys give the bare tag name; tags carry no namespace prefix, so "@@namespace"
			// is always empty.
			case "@@qname":
			case "@@local_name": {
				return new SimpleScalar(mTag.getName());
			}
			case "@@namespace": {
				return new SimpleScalar("");
			}
			default:
				throw new TemplateModelException("Unknown @@ key '" + key + "'");
			}
		} else if (key.equals("@*")) {
			return new TagAttributeListModel(mTag.getAttributes());
		} else if (key.startsWith("@")) {
			TagAttribute result = mTag.getAttribute(key.substring(1));
			return result == null ? null : new TagAttributeModel(result);
		} else {
			// Only names made purely of ASCII letters are looked up among direct children. "h1"
			// contains a digit, so it is run as a selector over the whole subtree.
			List<Tag> children = isTagName(key) ? mTag.getChildren(key) : mTag.select(key);
			// A single match is unwrapped to a TagModel, no match gives null (missing to
			// FreeMarker), and several give a TagListModel.
			if (children.size() == 1) {
				return wrap(children.get(0));
			} else if (children.size() == 0) {
				return null;
			} else { // > 1
				return new TagListModel(children);
			}
		}
	}

	@Override
	public boolean isEmpty() throws TemplateModelException {
		// Always false, even for a tag with no children or attributes.
		return false;
	}

	Tag getTag() {
		return mTag;
	}

	/**
	 * Null-tolerant, so a missing parent or sibling becomes a null node instead of a failure.
	 */
	public static TagModel wrap(Tag obj) {
		if (obj == null)
			return null;
		else
			return new TagModel(obj);
	}

	@Override
	public TemplateNodeModel getParentNode() throws TemplateModelException {
		return wrap(mTag.getParent());
	}

	@Override
	public TemplateSequenceModel getChildNodes() throws TemplateModelException {
		List<Tag> children = mTag.getChildren(null);
		return new TagListModel(children);
	}

	@Override
	public String getNodeName() throws TemplateModelException {
		return mTag.getName();
	}

	@Override
	public String getNodeType() throws TemplateModelException {
		return "html";
	}

	@Override
	public String getNodeNamespace() throws TemplateModelException {
		return "urn:dorrevia:mtext:tonic:html";
	}

	@Override
	public TemplateNodeModelEx getPreviousSibling() throws TemplateModelException {
		return wrap(mTag.getPreviousSibling());
	}

	@Override
	public TemplateNodeModelEx getNextSibling() throws TemplateModelException {
		return wrap(mTag.getNextSibling());
	}

	@Override
	public TemplateCollectionModel keys() throws TemplateModelException {
		List<Tag> children = mTag.getChildren(null);
		// Insertion order keeps first-occurrence order and drops repeats: children p, div, p give
		// the keys p, div.
		LinkedHashSet<String> result = new LinkedHashSet<>();
		for (Tag t : children) {
			result.add(t.getName());
		}
		return new SimpleCollection(result, TagListModel.WRAPPER);
	}

	@Override
	public TemplateCollectionModel values() throws TemplateModelException {
		return new SimpleCollection(createChildMap().values(), TagListModel.WRAPPER);
	}

	@Override
	public KeyValuePairIterator keyValuePairIterator() throws TemplateModelException {
		return new MapKeyValuePairIterator(createChildMap(), TagListModel.WRAPPER);
	}

	private HashMap<String, Object> createChildMap() {
		// Built the same way as get(key) for tag names: each distinct name maps to the Tag itself
		// if it occurs once, otherwise to the list of all children with that name, in document
		// order.
		HashMap<String, Object> childMap = new LinkedHashMap<>();
		List<Tag> children = mTag.getChildren(null);
		for (Tag t : children) {
			if (!childMap.containsKey(t.getName())) {
				List<Tag> childList = mTag.getChildren(t.getName());
				childMap.put(t.getName(), childList.size() == 1 ? childList.get(0) : childList);
			}
		}
		return childMap;
	}

	private static boolean isAsciiChar(char c) {
		if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * An empty key passes the loop and counts as a tag name; digits, hyphens and non-ASCII letters
	 * do not.
	 */
	static boolean isTagName(String key) {
		int len = key.length();
		for (int i = 0; i < len; i++) {
			if (!isAsciiChar(key.charAt(i))) {
				return false;
			}
		}
		return true;
	}

}
