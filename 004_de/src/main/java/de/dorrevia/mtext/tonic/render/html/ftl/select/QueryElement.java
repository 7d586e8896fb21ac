package de.dorrevia.mtext.tonic.render.html.ftl.select;

import freemarker.template.TemplateModelException;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * An element of a tree that a CSS selector query ({@link Selector}) runs on.
 */
public interface QueryElement {

    /**
     * @return the tag name in lower case
     */
    String normalName();

    /**
     * @return the tag name
     */
    String tag();

    /**
     * @return the id, "" if there is none
     */
    String id();

    boolean hasClass(String className);

    boolean hasAttr(String key);

    List<String> attributeNames();

    /**
     * @return the value of the attribute, "" if the element does not have it
     */
    String attr(String key);

    /**
     * @return the index of the element among the element children of its parent
     */
    int elementSiblingIndex() throws TemplateModelException;

    /**
     * @return the parent, null for the top element
     */
    QueryElement parent() throws TemplateModelException;

    List<QueryElement> children() throws TemplateModelException;

    int childCount() throws TemplateModelException;

    /**
     * @return the text of the element and its descendants
     */
    String text() throws TemplateModelException;

    /**
     * @return the text of the element itself
     */
    String ownText() throws TemplateModelException;

    /**
     * @return the element itself followed by all its descendants
     */
    Collection<QueryElement> getAllElements() throws TemplateModelException;

    /**
     * @return the element sibling before this one, null if there is none
     */
    QueryElement previousElementSibling() throws TemplateModelException;

    /**
     * Hands the element itself and then all its descendants, in document order, to the consumer.
     */
    void accept(Consumer<QueryElement> consumer) throws TemplateModelException;
}
