package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;

/**
 * Helper class to implement an operation that set a SpanItem property.
 *
 *
 * @param <T> Type of the SpanItem, for which a property is modified.
 * @param <V> Object type of the property.
 */
public class SetSpanItemPropertyOperation<T extends SpanItem, V> extends AbstractElement.SetPropertyOperation<T, V> {

    // SpanItemId of the SpanItem, for which a property is modified.
    private long mSpanItemId;

    /**
     * Constructor that just calls the base class constructor of AbstractElement.SetPropertyOperation.
     * @param position SpanItemParent tree position of the SpanItem.
     * @param spanItemId SpanItemId of the SpanItem, for which a property is modified.
     * @param originalValue Original value of the SpanItem property.
     * @param value Modified value of the SpanItem property.
     * @param propertySetter Method to modify the SpanItem property.
     */
    public SetSpanItemPropertyOperation(TreePosition position, long spanItemId, V originalValue, V value, AbstractElement.PropertySetter<T, V> propertySetter) {
        super(position, originalValue, value, propertySetter);
        mSpanItemId = spanItemId;
    }


    /**
     * The position must resolve to a Span, because of the cast. The item is then looked up by id
     * in that span and in any nested parents, and the result is null if no item has that id.
     */
    @Override
    protected T resolveObject(Element dom, TreePosition position) {
        // resolve the Span holding the SpanItem first
        Span span = (Span)position.resolve(dom);
        // search the SpanItem by id
        return findSpanItem(span, mSpanItemId);
    }

    /**
     * Search a SpanItem object in the SpanItemParent by SpanItemId. The search is also done in children, if SpanItem a container.
     *
     * @param parent SpanItemParent which contains the SpanItem.
     * @param spanItemId SpanItemId of the quests SpanItem.
     * @param <T> Type of the SpanItem.
     * @return SpanItem with the quested SpanItemId.
     */
    public static <T extends SpanItem> T findSpanItem(SpanItemParent parent, long spanItemId) {
        // Depth-first search: each item is compared before its own children are searched, and the
        // first match wins. The int id is widened to long for the comparison.
        for(SpanItem item : parent.getItems()) {

            if (item.getSpanItemId() == spanItemId) {
                // This is an unchecked cast. A caller whose T does not match the stored item fails
                // later with a ClassCastException at the point of use.
                return (T)item;
            }

            if (item instanceof SpanItemParent) {
                T result = findSpanItem((SpanItemParent)item, spanItemId);
                if (result != null) {
                    return result;
                }
            }
        }

        // Reached only if no item at any depth has the id, including when the parent has no items.
        return null;
    }

    /**
     * Retrieve the SpanItem from the SpanItemParent container
     *
     * @param parent SpanItemParent
     * @return SpanItem from parent
     */
    public T getSpanItem(SpanItemParent parent) {
        return findSpanItem(parent, mSpanItemId);
    }
}
