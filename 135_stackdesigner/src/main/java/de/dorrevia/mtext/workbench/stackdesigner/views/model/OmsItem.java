/*
 * Holds one node of a tree of display items: a label, an item type, an arbitrary data object,
 * optional colors, an image resource name, a tooltip and an overlay image, plus links to a parent
 * and child nodes. Parent and child links are kept separately, since addSubItem fills only the
 * child list and callers set the back link with setParentItem themselves. The constructor replaces
 * null text and type with defaults, and getText applies the same text fallback after
 * setText(null). Tooltip and overlay are fixed at construction, while the other attributes stay
 * mutable through setters.
 */
package de.dorrevia.mtext.workbench.stackdesigner.views.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.RGB;

public class OmsItem {
    public static final String EMPTY_STRING = "";
    /**
     * A ready-made text item with no tooltip or overlay image; as one static instance, any setter
     * called on it changes it for every holder.
     */
    public static final OmsItem EMPTY_TEXT_ITEM = new OmsItem(EMPTY_STRING, ItemType.TEXT, Optional.<String> empty(), Optional.<ImageDescriptor> empty());

    protected String text = EMPTY_STRING;
    protected Object data;
    protected OmsItem parentItem;
    /**
     * Stays null until setSubItems or the first addSubItem call, so getSubItems may return null;
     * hasSubItems treats null and empty alike.
     */
    protected List<OmsItem> subItems;
    protected ItemType itemType = ItemType.TEXT;
    private String extensionName;
    private RGB foreground;
    private RGB background;
    private String imageResourceName;
    /**
     * Final and without setters, so the values given to the constructor are kept for the item's
     * lifetime; the constructor stores them as passed.
     */
    private final Optional<String> tooltipText;
    private final Optional<ImageDescriptor> overlayImageDesc;

    /**
     * Package-private, so items are created only from within this package.
     */
    OmsItem(String text, ItemType type, Optional<String> tooltipText, Optional<ImageDescriptor> overlayImageDesc) {
        this.text = (text == null) ? EMPTY_STRING : text;
        this.itemType = (type == null) ? ItemType.TEXT : type;
        this.tooltipText = tooltipText;
        this.overlayImageDesc = overlayImageDesc;
    }

    public String getText() {
        // Needed because setText accepts null even though the constructor never stores it.
        if (this.text == null) {
            return EMPTY_STRING;
        }
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return this.data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean hasData() {
        return this.data != null;
    }

    public List<OmsItem> getSubItems() {
        return this.subItems;
    }

    public void setSubItems(List<OmsItem> subItems) {
        this.subItems = subItems;
    }

    public void addSubItem(OmsItem item) {
        // The list is created before the null check, so after addSubItem(null) getSubItems returns
        // an empty list instead of null.
        if (this.subItems == null) {
            this.subItems = new ArrayList<>();
        }
        if (item != null) {
            this.subItems.add(item);
        }
    }

    public boolean hasSubItems() {
        return (this.subItems == null) ? false : this.subItems.size() > 0;
    }

    public OmsItem getParentItem() {
        return this.parentItem;
    }

    public void setParentItem(OmsItem parentItem) {
        this.parentItem = parentItem;
    }

    public boolean hasParentItem() {
        return this.parentItem != null;
    }

    public String getExtensionName() {
        return this.extensionName;
    }

    public void setExtensionName(String extensionName) {
        this.extensionName = extensionName;
    }

    public RGB getForeground() {
        return this.foreground;
    }

    public void setForeground(RGB foreground) {
        this.foreground = foreground;
    }

    public RGB getBackground() {
        return this.background;
    }

    public void setBackground(RGB background) {
        this.background = background;
    }

    public String getImageResourceName() {
        return this.imageResourceName;
    }

    public void setImageResourceName(String imageResourceName) {
        this.imageResourceName = imageResourceName;
    }

    public ItemType getItemType() {
        return this.itemType;
    }

    public Optional<String> getTooltipText() {
        return this.tooltipText;
    }

    public Optional<ImageDescriptor> getOverlayImageDesc() {
        return this.overlayImageDesc;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("OmsItem[itemType=").append(this.itemType);
        sb.append(", text=").append(this.text);
        if (this.hasParentItem()) {
            // Prints only the parent's type and text instead of calling its toString, so the
            // output stays one level deep and never walks up the whole chain.
            sb.append(", parentItem=[itemType=").append(this.parentItem.itemType).append(", text=").append(this.parentItem.text).append("]");
        }
        // Children are reported as a flag only, which keeps the string short for deep trees.
        sb.append(", hasSubItems=").append(this.hasSubItems());
        sb.append("]");
        return sb.toString();
    }
}
