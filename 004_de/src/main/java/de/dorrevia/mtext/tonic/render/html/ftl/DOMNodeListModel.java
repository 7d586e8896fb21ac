/*
 * Wraps a list of DOM nodes as one FreeMarker value that works as a sequence, a hash and a string
 * at once. A hash lookup runs over every listed node. "@@" keys build text or markup, "@" keys
 * collect attribute values, tag names gather matching children, and any other key goes to
 * Selector. One result is unwrapped to that node, no result gives null, and several are wrapped
 * again. NODE_WRAPPER turns elements and results into template models, and the casts below need
 * each wrapped element to be a DOMNodeModel.
 */
package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.tonic.render.html.ftl.select.Selector;

import freemarker.template.MapKeyValuePairIterator;
import freemarker.template.ObjectWrapper;
import freemarker.template.SimpleCollection;
import freemarker.template.SimpleScalar;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateHashModelEx2;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class DOMNodeListModel extends SimpleSequence implements TemplateHashModelEx2, TemplateScalarModel {
    /**
     * Hash models are returned unchanged, so nodes keep their identity. Lists become a nested
     * DOMNodeListModel, strings become scalars and null stays null.
     */
    static final ObjectWrapper NODE_WRAPPER =
            new ObjectWrapper() {
                @Override
                public TemplateModel wrap(Object obj) throws TemplateModelException {
                    if (obj instanceof TemplateHashModel) {
                        return (TemplateHashModel) obj;
                    }

                    if (obj instanceof List) {
                        return new DOMNodeListModel((List) obj);
                    }

                    if (obj instanceof String) {
                        return new SimpleScalar((String) obj);
                    }

                    if (obj == null) {
                        return null;
                    }

                    // Any other type stops template processing instead of being wrapped silently.
                    throw new TemplateModelException(
                            "Do not know how to wrap "
                                    + obj.toString()
                                    + "("
                                    + obj.getClass()
                                    + ")");
                }
            };

    public DOMNodeListModel(List nodes) throws TemplateModelException {
        super(nodes, NODE_WRAPPER);
    }

    @Override
    public TemplateCollectionModel keys() throws TemplateModelException {
        // The LinkedHashSet keeps first-seen order and drops names shared by several nodes. For
        // example, nodes with key names [a, b] and [b, c] yield a, b, c.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (int i = 0; i < size(); i++) {
            DOMNodeModel nm = (DOMNodeModel) get(i);
            result.addAll(nm.keyNames());
        }
        return new SimpleCollection(result, getObjectWrapper());
    }

    /**
     * Groups the children of all listed nodes by node name, in order of first appearance. A name
     * seen once maps to the child itself and a repeated name maps to an ArrayList. For example,
     * children p, div, p give {p: [p1, p2], div: div}.
     */
    private LinkedHashMap<String,Object> createChildMap() throws TemplateModelException {
        LinkedHashMap<String,Object> result = new LinkedHashMap<>();
        for (int i = 0; i < size(); i++) {
            DOMNodeModel nm = (DOMNodeModel) get(i);
            ArrayList<DOMNodeModel> children = nm.getChildren();
            for (DOMNodeModel k: children) {
                Object prev = result.get(k.getNodeName());
                if (prev == null) {
                    result.put(k.getNodeName(), k);
                } else {
                    ArrayList<DOMNodeModel> l;
                    // The first repeat replaces the single node with a new list that holds it.
                    // Later repeats find that list already stored in the map, so appending to it
                    // is enough.
                    if (prev instanceof DOMNodeModel) {
                        l = new ArrayList<>();
                        l.add((DOMNodeModel) prev);
                        result.put(k.getNodeName(), l);
                    } else {
                        l = (ArrayList<DOMNodeModel>) prev;
                    }
                    l.add(k);
                }
            }
        }

        return result;
    }

    public TemplateCollectionModel values() throws TemplateModelException {
        // Grouped entries pass through NODE_WRAPPER, so each list of same-named children becomes a
        // DOMNodeListModel.
        return new SimpleCollection(createChildMap().values(), NODE_WRAPPER);
    }

    @Override
    public TemplateModel get(String key) throws TemplateModelException {
        // "@@" keys combine the results of all listed nodes. An unknown "@@" key throws instead of
        // returning null.
        if (key.startsWith("@@")) {
            // by default also the value of all children is returned
            // @@own_text just returns the text of the listed nodes themselves
            switch (key) {
                case "@@value":
                    return new SimpleScalar(getTexts(true));
                case "@@text":
                    return new SimpleScalar(getTexts(false));
                case "@@own_text":
                    return new SimpleScalar(getOwnTexts());
                case "@@markup":
                    return FreemarkerContextUtil.fromMarkup(getAsMarkup(true));
                case "@@nested_markup":
                    return FreemarkerContextUtil.fromMarkup(getAsMarkup(false));
            }

            throw new TemplateModelException("Unknown @@ key '" + key + "'");
        }

        // Each node is asked for the key, and nodes that return null are skipped.
        if (key.startsWith("@")) {
            ArrayList<TemplateModel> result = new ArrayList<>();
            for (int i = 0; i < size(); i++) {
                DOMNodeModel nm = (DOMNodeModel) get(i);
                TemplateModel v = nm.get(key);
                if (v != null) {
                    result.add(v);
                }
            }

            // Two or more values come back as a plain collection, not as a DOMNodeListModel.
            if (result.size() == 1) {
                return result.get(0);
            }

            if (result.size() == 0) {
                return null;
            }

            return new SimpleCollection(result, NODE_WRAPPER);
        }

        List<DOMNodeModel> result;

        // A tag name concatenates each node's children of that name in list order. Any other key
        // is run through Selector against the raw node list.
        if (TagModel.isTagName(key)) {
            result = new ArrayList<>();
            for (int i = 0; i < size(); i++) {
                DOMNodeModel nm = (DOMNodeModel) get(i);
                result.addAll(nm.getChildrenByName(key));
            }
        } else {
            result = (List<DOMNodeModel>) Selector.select(key, list);
        }

        // A single match is returned as the node itself, so it can be used as a hash directly.
        if (result.size() == 1) {
            return result.get(0);
        }

        if (result.size() == 0) {
            return null;
        }

        return new DOMNodeListModel(result);
    }

    @Override
    public boolean isEmpty() throws TemplateModelException {
        // Checks the underlying list directly, without wrapping any element.
        if (list.size() == 0) {
            return true;
        }

        return false;
    }

    @Override
    public TemplateHashModelEx2.KeyValuePairIterator keyValuePairIterator() throws TemplateModelException {
        // Iterates the grouped child map, so each pair is a child name with its node or list of
        // nodes.
        return new MapKeyValuePairIterator(createChildMap(), NODE_WRAPPER);
    }

    @Override
    public String getAsString() throws TemplateModelException {
        // Concatenates each node's string form with no separator.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            DOMNodeModel nm = (DOMNodeModel) get(i);
            result.append(nm.getAsString());
        }
        return result.toString();
    }

    private String getTexts(boolean plain) throws TemplateModelException {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            DOMNodeModel nm = (DOMNodeModel) get(i);
            nm.appendValue(result, plain);
            nm.visitChildren(-1, e-> {
                DOMNodeModel.appendValue(e.getCurrent(), e.getCurrentInstance(), result, plain);
            });
        }
        return result.toString();

    }

    /**
     * Appends only each node's own value, with plain false, and never visits children.
     */
    private String getOwnTexts() throws TemplateModelException {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            DOMNodeModel nm = (DOMNodeModel) get(i);
            nm.appendValue(result, false);
        }
        return result.toString();
    }

    private String getAsMarkup(boolean includeRoot) throws TemplateModelException {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            DOMNodeModel nm = (DOMNodeModel) get(i);
            result.append(nm.getAsMarkup(includeRoot));
        }
        return result.toString();
    }
}
