package de.dorrevia.mtext.editor.model.graf;

import java.util.ArrayList;

/**
 * A {@link Group} represents a composition of {@link GrafObject}s, which can be
 * transformed together. Whenever a {@link Group} is transformed, all of its
 * {@link GrafObject}s are transformed.
 */
public class Group extends GrafObject {
    /**
     * This is a raw list of GrafObject. It can be shared with groups derived through the copying
     * constructor.
     */
    private final ArrayList mComponents;
    private final Geometry.Matrix2DHfloat mTransformation;

    /**
     * This is the identity placement: no offset, scale 1 and no rotation.
     */
    public Group() {
        this(new Geometry.Transformation2Dfloat(new Geometry.Vector2Dfloat(
                0, 0), new Geometry.Vector2Dfloat(1, 1), 0).getMatrix());

    }

    /**
     * Scales are given in percent, so mX = 150 gives a factor of 1.5.
     */
    public Group(int pX, int pY, int mX, int mY) {
        this(new Geometry.Transformation2Dfloat(new Geometry.Vector2Dfloat(pX,
                pY), new Geometry.Vector2Dfloat((float) mX / 100.0f, (float) mY / 100.0f), 0).getMatrix());
    }

    public Group(Geometry.Matrix2DHfloat matrix) {
        super(new BoundingBox());
        mComponents = new ArrayList<>();
        mTransformation = matrix;
    }

    /**
     * The component list is shared, not copied, so components added to either group show up in
     * both. The box is copied, and the matrix is the given one multiplied by the source group's
     * matrix.
     */
    public Group(Geometry.Matrix2DHfloat matrix, Group sourceGroup) {
        super(null);
        //
        // Just use component list of source group!
        //
        mComponents = sourceGroup.mComponents;
        mBoundingBox = sourceGroup.mBoundingBox.getCopy();
        Geometry.Matrix2DHfloat old = sourceGroup.getTransformationMatrix();
        mTransformation = matrix.multiply(old);
    }

    public void addComponent(GrafObject obj) {
        mComponents.add(obj);
        // A union is enough when a component is added. A replacement can shrink the box, so
        // setComponent rebuilds it instead.
        mBoundingBox = mBoundingBox.getUnion(obj);
    }

    /**
     * Replaces the component at a given position by the given object. Calls
     * {@link #refreshBoundingBox()} to ensure, that after that the bounding box
     * is valid.
     * 
     * @param index
     *            the index of the component
     * @param obj
     *            the component to set
     */
    public void setComponent(int index, GrafObject obj) {
        mComponents.set(index, obj);
        this.refreshBoundingBox();
    }

    public GrafObject getComponent(int index) {
        return (GrafObject) (mComponents.get(index));
    }

    public int getComponentsCount() {
        return mComponents.size();
    }

    /**
     * mBoundingBox is kept in untransformed coordinates, and the transformation is applied only
     * when the box is read.
     */
    public BoundingBox getBoundingBox() {
        //
        // Return bounding box modified by applied transformation
        //
        return mBoundingBox.getTransformed(mTransformation);
    }

    /**
     * Nested groups are refreshed before their box is merged, so the union uses their current
     * extent. A group with no components ends with a fresh empty box.
     */
    public void refreshBoundingBox() {
        mBoundingBox = new BoundingBox();
        for (int i = 0; i < this.getComponentsCount(); i++) {
            GrafObject component = this.getComponent(i);
            if (component instanceof Group) {
                ((Group) component).refreshBoundingBox();
            }

            mBoundingBox = mBoundingBox.getUnion(component);
        }
    }

    public GrafObjectType getType() {
        return GrafObjectType.GROUP;
    }
    
    public Geometry.Matrix2DHfloat getTransformationMatrix() {
        return mTransformation;
    }
    
    /**
     * The identity matrix returns this same instance, not a copy.
     */
    public GrafObject getTransformed(Geometry.Matrix2DHfloat matrix) {
        if (Geometry.Matrix2DHfloat.IdentityMatrix.equals(matrix)) {
            //
            // Don't need to transform
            //
            return this;
        }

        //
        // Just create a new group holding its attributes as a reference to this one,
        // but not create all sub-objects transformed. The transformation is applied
        // when returning the bounding box.
        //
        return new Group(matrix, this);
    }
}
