/*
 * Models a virtual group: a VirtualGroupSyntaxElement that holds the group bounds, plus a
 * VirtualGroupItems list of member ids that alone decides equality and hash. The group first takes
 * the bounds of its first inserted child, and later children can only move its origin left or up.
 * setBounds shifts every child by the move from the element's old origin to the new one, stores
 * the new bounds in the element, then fires notification. This order matters because the child
 * offsets are computed from the element bounds before they are overwritten.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.editor.VirtualGroupItems;
import de.dorrevia.mtext.workbench.common.syntax.VirtualGroupSyntaxElement;
import de.dorrevia.mtext.workbench.forms.VGUtils;

import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Model for command @@virtualGroup
 */
public class VirtualGroupObject extends AbstractVectorGraphicChildContainerObject {

    private VirtualGroupItems mGroupItems;
    /**
     * Zero rectangle compared against the element's bounds, in model coordinates, to detect that
     * no child has set the group bounds yet.
     */
    private final static Rectangle DEFAULT_BOUNDS = new Rectangle(0, 0, 0, 0);

    public VirtualGroupObject(final VirtualGroupItems groupItems) {
        super(createVirtualGroupSyntaxElement());
        mGroupItems = groupItems;
    }

    public VirtualGroupObject() {
        this(new VirtualGroupItems());
    }

    /**
     * The first child defines the bounds; later children only adjust the origin.
     */
    public void initialBoundsHandling(final DesignerObject insertedChild) {
        if (this.getOldModelBounds().equals(DEFAULT_BOUNDS)) {
            this.setInitialBounds(insertedChild.getBounds());
        } else {
            this.tryUpdateInitialBounds(insertedChild.getBounds());
        }
    }

    /**
     * The element is updated before setBounds, so setChildBounds measures a zero offset and
     * children stay where they are.
     */
    private void setInitialBounds(final Rectangle initialBounds) {
        updateElementBounds(initialBounds);
        this.setBounds(initialBounds);
    }

    /**
     * Only x and y can shrink; width and height are kept. For example, with the group at (100,50)
     * and a child at (80,70), x becomes 80 and y stays 50.
     */
    private void tryUpdateInitialBounds(final Rectangle potentialBounds) {
        boolean updated = false;
        Rectangle boundsToUpdate = this.getBounds();
        // Always take the smallest and leftest values for initially creating vg
        if (potentialBounds.x < this.getBounds().x) {
            boundsToUpdate.x = potentialBounds.x;
            updated = true;
        }
        if (potentialBounds.y < this.getBounds().y) {
            boundsToUpdate.y = potentialBounds.y;
            updated = true;
        }
        if (updated) {
            this.setInitialBounds(boundsToUpdate);
        }
    }

    @Override
    public void setBounds(final Rectangle newBounds) {
        setChildBounds(newBounds);
        updateElementBounds(newBounds);
        this.fireSetBounds();
    }

    private void updateElementBounds(final Rectangle bounds) {
        this.getVgElement().setBounds(createDeviceRectangle(bounds.x, bounds.y, bounds.width, bounds.height));
    }

    private void setChildBounds(final Rectangle newVgBounds) {
        final int size = this.getChildCount();
        for (int i = 0; i < size; i++) {
            final DesignerObject childModel = this.getChild(i);
            childModel.setBounds(countNewChildBounds(childModel.getBounds(), newVgBounds));
        }
    }

    /**
     * Adds the origin move to the child's position. For example, old origin (100,50), new origin
     * (120,40) and child (110,60) give (130,50); the child's size is kept.
     */
    private Rectangle countNewChildBounds(final Rectangle childModelBounds, final Rectangle newVgBounds) {
        final de.dorrevia.mtext.editor.device.Rectangle oldBounds = this.getElementBounds();
        final int x = childModelBounds.x + (-oldBounds.getLeft() + newVgBounds.x);
        final int y = childModelBounds.y + (-oldBounds.getTop() + newVgBounds.y);

        Rectangle newBounds = new Rectangle(x, y, childModelBounds.width, childModelBounds.height);
        return newBounds;
    }

    public void attachGroupItem(final String groupItemId) {
        mGroupItems.appendId(groupItemId);
    }

    public void detachGroupItem(final String groupItemId) {
        mGroupItems.removeId(groupItemId);
    }

    public boolean containsItemId(final String groupItemId) {
        return mGroupItems.getGroupItemsIds().contains(groupItemId);
    }

    private de.dorrevia.mtext.editor.device.Rectangle getElementBounds() {
        return getVgElement().getBounds();
    }

    /*
     * Get bounds in terms of model
     */
    public Rectangle getOldModelBounds() {
        // The element's device rectangle converted through VGUtils; used both for the
        // default-bounds check and by callers.
        return VGUtils.createModelRectangle(getVgElement().getBounds());
    }

    private VirtualGroupSyntaxElement getVgElement() {
        return (VirtualGroupSyntaxElement) this.getElement();
    }

    public VirtualGroupItems getGroupItems() {
        return mGroupItems;
    }

    /**
     * Two virtual groups are equal if their group items are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        // Compares only group items, so two groups with the same ids are equal whatever their
        // bounds or children.
        if (obj instanceof VirtualGroupObject) {
            return mGroupItems.equals(((VirtualGroupObject) obj).getGroupItems());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mGroupItems.hashCode();
    }

    @Override
    ISyntaxElement createDefaultData() {
        return null;
    }

    @Override
    public String getDisplayName() {
        // Fixed string, not looked up through Messages.
        return "virtualGroup";
    }

    @Override
    protected void removeFromSyntax(final DesignerObject child) {
        super.removeFromSyntax(child);
    }

    private static ISyntaxElement createVirtualGroupSyntaxElement() {
        return new VirtualGroupSyntaxElement();
    }
}
