/*
 * Presents a list of data nodes to FreeMarker as a sequence, a hash and a scalar at once. Elements
 * are wrapped through NODE_WRAPPER, and the root flag switches the hash view: a non-root list
 * resolves keys against the children of its nodes, while a root list filters its own nodes by
 * name. Key lookups collapse their result: no match gives null, one gives the wrapped node, and
 * several give a new non-root list. This lets chained lookups such as a.b.c step through the data
 * tree. keys, values and keyValuePairIterator follow the same root and non-root split.
 */
package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.ListMap;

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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

/**
 * A list of DataNodes exposed to FreeMarker.
 * Supports FreeMarker following interfaces:
 * - TemplateScalarModel: Returns all data node values concatenated as a string.
 * - TemplateSequenceModel: Returns all contained data nodes.
 * - TemplateHashModel: Returns the child data nodes resolved by their name; for a root
 *   list, the contained data nodes with that name, or all of them if parameter is '*'.
 * - TemplateHashModelEx: Returns all sub keys (direct data node children).
 * - TemplateHashModelEx2: Returns all sub entries as KeyValuePair pairs (with String
 *   keys and TemplateModel values).
 */
public class DataNodeListModel extends SimpleSequence implements TemplateHashModelEx2, TemplateScalarModel
{
    /**
     * Hash models pass through unchanged, DataNodes become DataNodeModels, Lists become non-root
     * list models, Strings become scalars and null stays null; any other type throws.
     */
    static final ObjectWrapper NODE_WRAPPER =
            new ObjectWrapper()
            {
                @Override
                public TemplateModel wrap(Object obj) throws TemplateModelException
                {
                    if (obj instanceof TemplateHashModel) {
                        return (TemplateHashModel) obj;
                    }
                    if (obj instanceof DataNode) {
                        return DataNodeModel.wrap((DataNode) obj);
                    }
                    if (obj instanceof List) {
                        return new DataNodeListModel((List) obj, false);
                    }
                    if (obj instanceof String) {
                        return new SimpleScalar((String) obj);
                    }
                    if (obj == null) {
                        return null;
                    }

                    throw new TemplateModelException("Do not know how to wrap " + obj.toString() + "(" + obj.getClass() + ")");
                }
            };
    /**
     * True for a top-level list whose contained nodes are themselves looked up by name; false for
     * a list of sibling values.
     */
    private final boolean mRoot;

    public DataNodeListModel(List nodes, boolean root)
    {
        super(nodes, NODE_WRAPPER);
        mRoot = root;
    }

    /**
     * A root list always yields the empty string; a non-root list joins its non-empty formatted
     * values, for example "A", "" and "B" give "A, B".
     */
    public String getAsString() throws TemplateModelException
    {
        StringBuilder result = new StringBuilder();

        if (!mRoot) {
            forEachNode(o -> {
                String next = o.formatValue(LanguageContext.get());
                if (next != null && next.length() > 0) {
                    if (result.length() > 0) {
                        result.append(", ");
                    }
                    result.append(next);
                }
            });
        }
        return result.toString();
    }

    /**
     * Markup of every node is appended one after another, with no separator between nodes.
     */
    private String getAsMarkup()
    {
        StringBuilder result = new StringBuilder();

        forEachNode(o -> {
            DataNodeModel.formatMarkup(o, result);
        });

        return result.toString();
    }

    @Override
    public TemplateModel get(String key) throws TemplateModelException
    {
        // Keys starting with "@@" are reserved: @@text and @@own_text return the same joined text,
        // @@markup returns the concatenated markup, and any other such key throws.
        if (key.startsWith("@@")) {
            switch (key) {
                case "@@text":
                    return new SimpleScalar(getAsString());

                case "@@own_text":
                    return new SimpleScalar(getAsString());

                case "@@markup":
                    return new SimpleScalar(getAsMarkup());
            }

            throw new TemplateModelException("Unknown @@ key '" + key + "'");
        }

        ArrayList<DataNode> result = new ArrayList<DataNode>();
        if (!mRoot) {
            for (int i = 0; i < this.size(); i++) {
                // The cast requires every element to wrap to a DataNodeModel.
                DataNodeModel nm = (DataNodeModel) this.get(i);
                result.addAll(nm.getChildrenByName(key));
            }
        } else {
            forEachNode(n -> {
                // In a root list, "*" selects every contained node.
                if ("*".equals(key) || n.getName().equals(key)) {
                    result.add(n);
                }
            });
        }
        // Example: if two children match, a new non-root list of both is returned; if exactly one
        // matches, its node model is returned directly.
        if (result.size() == 1) {
            return DataNodeModel.wrap(result.get(0));
        } else if (result.size() == 0) {
            return null;
        }
        return new DataNodeListModel(result, false);
    }

    @Override
    public boolean isEmpty() throws TemplateModelException
    {
        if (this.size() == 0) {
            return true;
        }

        return false;
    }

    @Override
    public TemplateCollectionModel keys() throws TemplateModelException
    {
        // The LinkedHashSet keeps names in first-seen order and drops repeated names.
        HashSet<String> keys = new LinkedHashSet<>();
        forEachNode(o -> {
            if (!mRoot) {
                ListMap<String, DataNode> children = o.children(true);
                for (DataNode k : children) {
                    keys.add(k.getName());
                }
            } else {
                keys.add(o.getName());
            }
        });
        return new SimpleCollection(keys, this.getObjectWrapper());
    }

    private void forEachNode(Consumer<DataNode> c)
    {
        // Elements can be raw DataNodes or DataNodeModels; elements of any other type are skipped.
        for (Object o : list) {
            if (o instanceof DataNodeModel) {
                c.accept(((DataNodeModel) o).getNode());
            }
            if (o instanceof DataNode) {
                c.accept((DataNode) o);
            }
        }
    }

    @Override
    public TemplateCollectionModel values() throws TemplateModelException
    {
        // Each map value is wrapped by this model's wrapper, so a list of same-named nodes becomes
        // a non-root list model.
        LinkedHashMap<String, Object> result = createChildMap();
        return new SimpleCollection(result.values(), this.getObjectWrapper());
    }

    /**
     * Builds a map from name to node, or to a list of nodes once a name repeats; for example
     * children x, y, x give {x: [x1, x2], y: y1}. Non-root lists use the children of each node and
     * root lists use the nodes themselves, and unlike DataCollector.add repeated nodes are not
     * removed.
     */
    private LinkedHashMap<String, Object> createChildMap()
    {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();

        forEachNode(o -> {
            if (!mRoot) {
                ListMap<String, DataNode> children = o.children(true);
                for (DataNode k : children) {
                    Object prev = result.get(k.getName());
                    if (prev == null) {
                        result.put(k.getName(), k);
                    } else {
                        ArrayList<DataNode> l;
                        if (prev instanceof DataNode) {
                            l = new ArrayList<>();
                            l.add((DataNode) prev);
                            result.put(k.getName(), l);
                        } else {
                            l = (ArrayList<DataNode>) prev;
                        }
                        l.add(k);
                    }
                }
            } else {
                Object prev = result.get(o.getName());
                if (prev == null) {
                    result.put(o.getName(), o);
                } else {
                    ArrayList<DataNode> l;
                    if (prev instanceof DataNode) {
                        l = new ArrayList<>();
                        l.add((DataNode) prev);
                        result.put(o.getName(), l);
                    } else {
                        l = (ArrayList<DataNode>) prev;
                    }
                    l.add(o);
                }
            }
        });
        return result;
    }

    @Override
    public KeyValuePairIterator keyValuePairIterator() throws TemplateModelException
    {
        // Pairs come from the same child map as values, in the order names were first seen.
        return new MapKeyValuePairIterator(createChildMap(), this.getObjectWrapper());
    }
}
