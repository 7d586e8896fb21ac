/*
 * Exposes a list of HTML tags to FreeMarker in the style of its DOM node lists: as a sequence, as
 * a hash of child elements, and as the concatenated markup. get handles the reserved "@@" keys,
 * then tag names that collect matching children across all listed tags, then any other key as a
 * query run by the first tag over the whole list. Elements may be raw HTMLBuilder.Tag objects or
 * TagModel wrappers; forEachTag unwraps both. The child map behind values and keyValuePairIterator
 * groups children that share a name into lists, which WRAPPER later exposes as nested
 * TagListModels.
 */
package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.tonic.render.html.HTMLBuilder;

import freemarker.ext.dom.NodeModel;
import freemarker.template.MapKeyValuePairIterator;
import freemarker.template.ObjectWrapper;
import freemarker.template.SimpleCollection;
import freemarker.template.SimpleScalar;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateCollectionModel;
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

public class TagListModel extends SimpleSequence
        implements TemplateHashModelEx2, TemplateScalarModel {

    /**
     * Strings become scalars, lists become TagListModel, and tags go through TagModel.wrap.
     * NodeModels pass through unchanged, and other types are rejected.
     */
    static final ObjectWrapper WRAPPER = new ObjectWrapper() {

        @Override
        public TemplateModel wrap(Object obj) throws TemplateModelException {
            if (obj instanceof NodeModel) {
                return (NodeModel) obj;

            } else if (obj instanceof String) {
                return new SimpleScalar((String) obj);

            } else if (obj instanceof List) {
                return new TagListModel((List<?>) obj);

            } else if (obj instanceof HTMLBuilder.Tag) {
                return TagModel.wrap((HTMLBuilder.Tag) obj);

            } else if (obj == null) {
                return null;
            }

            throw new TemplateModelException(
                    "Do not know how to wrap " + obj.toString() + "("
                            + obj.getClass() + ")");
        }
    };

    public TagListModel(List<?> list) {
        super(list, WRAPPER);
    }

    @Override
    public TemplateModel get(String key) throws TemplateModelException {

        switch (key) {

        case "@@markup":
            return FreemarkerContextUtil.fromMarkup(getAsString());

        case "@@text":
            return new SimpleScalar(getTexts(false));

        case "@@value":
            return new SimpleScalar(getTexts(true));

        case "@@own_text":
            return new SimpleScalar(getOwnTexts());

        case "@@nested_markup":
            return FreemarkerContextUtil.fromMarkup(getNestedMarkup());
        }

        // Children matching the tag name are gathered from every listed tag and flattened, keeping
        // their order. One match is returned on its own. No match gives an empty TagListModel
        // rather than null, unlike the query path below.
        if (TagModel.isTagName(key)) {
            List<TagModel> result = new ArrayList<>();

            for (int i = 0; i < size(); i++) {
                TagModel nm = (TagModel) get(i);

                TemplateModel nodeValue = nm.get(key);

                if (nodeValue instanceof TagListModel) {
                    TagListModel tsm = (TagListModel) nodeValue;

                    int size = tsm.size();

                    for (int j = 0; j < size; j++) {
                        result.add((TagModel) tsm.get(j));
                    }
                    
                } else if (nodeValue instanceof TagModel) {
                    result.add((TagModel) nodeValue);
                }
            }

            if (result.size() == 1) {
                return result.get(0);
            }
            
            return new TagListModel(result);
        }

        // All tags in the list form the query context, and the first one runs the query. A list
        // without tags yields null.
        List<HTMLBuilder.Tag> context = new ArrayList<>(size());

        HTMLBuilder.Tag node = null;

        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);

            HTMLBuilder.Tag n = null;

            if (o instanceof HTMLBuilder.Tag) {
                n = (HTMLBuilder.Tag) o;

            } else if (o instanceof TagModel) {
                n = ((TagModel) o).getTag();
            }

            if (n != null) {
                context.add(n);

                if (node == null) {
                    node = n;
                }
            }
        }

        if (node != null) {
            List<HTMLBuilder.Tag> select = node.select(context, key);

            // A single hit is unwrapped so the template can use it as a single node.
            if (select.size() == 1) {
                return TagModel.wrap(select.get(0));

            } else if (select.size() == 0) {
                return null;

            } else {
                return new TagListModel(select);
            }
        }

        return null;
    }

    @Override
    public boolean isEmpty() throws TemplateModelException {
        if (size() == 0) {
            return true;
        }

        return false;
    }

    @Override
    public String getAsString() throws TemplateModelException {
        StringBuilder result = new StringBuilder();
        // Pretty printing follows the current FreeMarker context setting.
        forEachTag(t -> result.append(t.getAsString(FreemarkerContextUtil.isPrettyPrint())));
        return result.toString();
    }

    private String getTexts(boolean plain) {
        StringBuilder result = new StringBuilder();

        forEachTag(t -> {
            // In text mode a space goes before each block tag except the first, so for two
            // paragraphs a and b, @@text gives "a b" while @@value (plain) gives "ab".
            if (!plain && result.length() > 0 && t.isBlockTag()) {
                result.append(' ');
            }

            result.append(plain ? t.getPlainText() : t.getText());
        });

        return result.toString();
    }

    private String getOwnTexts() {
        StringBuilder result = new StringBuilder();

        forEachTag(t -> {
            if (result.length() > 0 && t.isBlockTag()) {
                result.append(' ');
            }

            result.append(t.getOwnText());
        });

        return result.toString();
    }

    private String getNestedMarkup() {
        StringBuilder result = new StringBuilder();
        boolean prettyPrint = FreemarkerContextUtil.isPrettyPrint();
        
        forEachTag(t -> {
            // Markup of the children of every listed tag, without the listed tags' own start and
            // end tags.
            List<HTMLBuilder.Tag> children = t.getChildren(null);

            for (HTMLBuilder.Tag tag : children) {
                result.append(tag.getAsString(prettyPrint));
            }
        });

        return result.toString();
    }

    private void forEachTag(Consumer<HTMLBuilder.Tag> c) {
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);

            if (o instanceof TagModel) {
                c.accept(((TagModel) o).getTag());

            } else if (o instanceof HTMLBuilder.Tag) {
                c.accept((HTMLBuilder.Tag) o);
            }
        }
    }

    @Override
    public TemplateCollectionModel keys() throws TemplateModelException {
        // The set keeps each child name once, in the order first seen.
        HashSet<String> keys = new LinkedHashSet<>();

        forEachTag(o -> {
            List<HTMLBuilder.Tag> children = o.getChildren(null);

            for (HTMLBuilder.Tag k : children) {
                keys.add(k.getName());
            }
        });

        return new SimpleCollection(keys, getObjectWrapper());
    }

    @Override
    public TemplateCollectionModel values() throws TemplateModelException {
        LinkedHashMap<String, Object> result = createChildMap();

        return new SimpleCollection(result.values(), getObjectWrapper());
    }

    @Override
    public KeyValuePairIterator keyValuePairIterator()
            throws TemplateModelException {
        return new MapKeyValuePairIterator(createChildMap(),
                getObjectWrapper());
    }

    /**
     * A name seen once maps to its Tag. A second occurrence replaces it with an ArrayList holding
     * both, and further ones are appended. For example, children p, div, p give {p: [p1, p2], div:
     * div}.
     */
    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, Object> createChildMap() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();

        forEachTag(o -> {
            List<HTMLBuilder.Tag> children = o.getChildren(null);

            for (HTMLBuilder.Tag k : children) {
                Object prev = result.get(k.getName());

                if (prev == null) {
                    result.put(k.getName(), k);

                } else {
                    ArrayList<HTMLBuilder.Tag> l;

                    if (prev instanceof HTMLBuilder.Tag) {
                        l = new ArrayList<HTMLBuilder.Tag>();
                        l.add((HTMLBuilder.Tag) prev);

                        result.put(k.getName(), l);

                    } else {
                        l = (ArrayList<HTMLBuilder.Tag>) prev;
                    }

                    l.add(k);
                }
            }
        });

        return result;
    }
}
