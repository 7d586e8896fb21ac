/*
 * Exposes a list of HTML tag attributes to FreeMarker as a sequence, as a hash keyed by attribute
 * name, and as a string. Elements may be raw HTMLBuilder.TagAttribute objects or TagAttributeModel
 * wrappers, and every lookup accepts both kinds. WRAPPER turns elements into models when the
 * sequence is indexed, and forEachAttribute unwraps them for the hash and string views.
 */
package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.tonic.render.html.HTMLBuilder;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

public class TagAttributeListModel extends SimpleSequence
        implements TemplateHashModelEx2, TemplateScalarModel {

    /**
     * Wraps sequence elements. Attributes become TagAttributeModel, nested lists become another
     * TagAttributeListModel, and strings become scalars. Any other type is rejected with
     * TemplateModelException.
     */
    static final ObjectWrapper WRAPPER = new ObjectWrapper() {

        @Override
        public TemplateModel wrap(Object obj) throws TemplateModelException {
            if (obj instanceof TagAttributeModel) {
                return (TagAttributeModel) obj;

            } else if (obj instanceof String) {
                return new SimpleScalar((String) obj);

            } else if (obj instanceof List) {
                return new TagAttributeListModel((List<?>) obj);

            } else if (obj instanceof HTMLBuilder.TagAttribute) {
                return new TagAttributeModel((HTMLBuilder.TagAttribute) obj);

            } else if (obj == null) {
                return null;
            }

            throw new TemplateModelException(
                    "Do not know how to wrap " + obj.toString() + "("
                            + obj.getClass() + ")");
        }
    };

    public TagAttributeListModel(List<?> list) {
        super(list, WRAPPER);
    }

    @Override
    public TemplateCollectionModel keys() throws TemplateModelException {
        ArrayList<String> keys = new ArrayList<>();

        for (Object o : list) {
            if (o instanceof TagAttributeModel) {
                o = ((TagAttributeModel) o).getAttribute();
            }

            if (o instanceof HTMLBuilder.TagAttribute) {
                keys.add(((HTMLBuilder.TagAttribute) o).getName());
            }
        }

        return new SimpleCollection(keys, getObjectWrapper());
    }

    @Override
    public TemplateCollectionModel values() throws TemplateModelException {
        // Holds the raw attributes in list order; the collection wraps them with WRAPPER when they
        // are read.
        ArrayList<HTMLBuilder.TagAttribute> keys = new ArrayList<>();

        forEachAttribute(o -> keys.add(o));

        return new SimpleCollection(keys, getObjectWrapper());
    }

    @Override
    public TemplateModel get(String key) throws TemplateModelException {

        // Attributes are joined with single spaces for markup output. For example, two attributes
        // whose strings are A and B give "A B" here but "AB" from getAsString.
        if ("@@markup".equals(key)) {
            StringBuilder result = new StringBuilder();

            forEachAttribute(a -> {
                if (result.length() > 0) {
                    result.append(" ");
                }

                result.append(a.getAsString());
            });

            return FreemarkerContextUtil.fromMarkup(result.toString());
        }

        // The first attribute with a matching name wins. Raw attributes are wrapped anew on each
        // call, while existing wrappers are returned as they are.
        for (Object o : list) {
            if (o instanceof TagAttributeModel
                    && key.equals(((TagAttributeModel) o).getAttribute()
                            .getName())) {
                return (TemplateModel) o;

            } else if (o instanceof HTMLBuilder.TagAttribute
                    && key.equals(((HTMLBuilder.TagAttribute) o).getName())) {
                return new TagAttributeModel((HTMLBuilder.TagAttribute) o);
            }
        }
        return null;
    }

    @Override
    public boolean isEmpty() throws TemplateModelException {
        // Counts every element, including any that are not attributes.
        return list.isEmpty();
    }

    @Override
    public String getAsString() throws TemplateModelException {
        StringBuilder result = new StringBuilder();
        forEachAttribute(o -> result.append(o.getAsString()));

        return result.toString();
    }

    @Override
    public KeyValuePairIterator keyValuePairIterator()
            throws TemplateModelException {

        // A repeated name keeps the first attribute, as get does, and pairs follow list order.
        LinkedHashMap<String, HTMLBuilder.TagAttribute> result = new LinkedHashMap<>();
        forEachAttribute(a -> result.putIfAbsent(a.getName(), a));

        return new MapKeyValuePairIterator(result, WRAPPER);
    }

    /**
     * Passes each attribute to the consumer in list order and skips elements of any other type.
     */
    private void forEachAttribute(Consumer<HTMLBuilder.TagAttribute> c) {
        for (Object o : list) {
            if (o instanceof TagAttributeModel) {
                c.accept(((TagAttributeModel) o).getAttribute());

            } else if (o instanceof HTMLBuilder.TagAttribute) {
                c.accept((HTMLBuilder.TagAttribute) o);
            }
        }
    }
}
