/*
 * Shows a vector image by wrapping its graphic components in a GroupView and fitting them into the
 * image's current size. Construction records the content size and builds the group view.
 * transform() later combines the caller's matrix with a fit-and-center matrix, built by comparing
 * the image size against the stored original size. reformat() and resolveDelayedVariables() first
 * resolve variables in every text object of the graphic tree. They then refresh the bounding box
 * and reset both content and original size, so the next transform() call fits against the new
 * dimensions.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.ImageInfo;
import de.dorrevia.mtext.editor.model.ImageLayer;
import de.dorrevia.mtext.editor.model.VectorImageData;
import de.dorrevia.mtext.editor.model.graf.Geometry;
import de.dorrevia.mtext.editor.model.graf.GrafObject;
import de.dorrevia.mtext.editor.model.graf.Group;
import de.dorrevia.mtext.editor.model.graf.TextObject;
import de.dorrevia.mtext.editor.view.graf.GrafObjectViewFactory;
import de.dorrevia.mtext.editor.view.graf.GroupView;

public class VectorImageContentView extends ImageContentView
    implements DelayedVariableContainer, Renderable {
    /**
     * Renders the graphic tree; it stays null when the constructor receives image data that is not
     * VectorImageData.
     */
    GroupView mContentView;

    // Width and height of the vector image content.
    double mContentWidth = 0;
    double mContentHeight = 0;

    // Content size the image is compared against; if the image size differs,
    // the content is scaled to fit.
    double mOriginalWidth;
    double mOriginalHeight;

    public VectorImageContentView(ImageInfo image) {
        // Takes the original size from the vector data itself, so no scaling happens until the
        // image size changes; both casts require VectorImageData.
        this(image, ((VectorImageData) image.getImageData()).getWidth(),
                ((VectorImageData) image.getImageData()).getHeight(), null);
    }

    public VectorImageContentView(ImageInfo image, double originalWidth, double originalHeight,
                                  GrafObjectViewFactory factory) {
        super(image);
        if (factory == null) {
            factory = new GrafObjectViewFactory();
        }
        ImageData data = image.getImageData();
        if (data instanceof VectorImageData vectData) {
            mContentWidth = originalWidth;
            mContentHeight = originalHeight;
            // Content and original size start equal, so getImageTransformMatrix yields identity
            // while the image size matches them.
            updateOriginalSize();

            mContentView = new GroupView(vectData.getComponentsAsGroup(), factory);
            // The content view starts with the identity transform; fit scaling is applied only
            // once transform() is called.
            mContentView.transform(Geometry.Matrix2DHfloat.IdentityMatrix);
        }
    }

    /**
     * Returns the left edge of the graphic model's bounding box, or 0 when there is no box or no
     * minimum corner; getPosY does the same for the top edge.
     */
    public int getPosX() {
        int left = 0;

        if (mContentView.getModel().getBoundingBox() != null) {
            Geometry.Vector2Dint min = mContentView.getModel().getBoundingBox().getMin();
            if (min != null) {
                left = min.x();
            }
        }

        return left;
    }

    public int getPosY() {
        int top = 0;

        if (mContentView.getModel().getBoundingBox() != null) {
            Geometry.Vector2Dint min = mContentView.getModel().getBoundingBox().getMin();
            if (min != null) {
                top = min.y();
            }
        }

        return top;
    }

    public void render(Device device, Rectangle clipRect, int x, int y,
                       boolean selected) {
        mContentView.render(device, clipRect, x, y, selected);
        // The border is drawn after the content so it lies on top, and it uses the image size
        // rather than the content size.
        if (mImage.isBordered()) {
            Point size = mImage.getImageSize();
            device.drawRectangle(Color.BLACK, x, y, size.getX(), size.getY());
        }
    }

    public void renderBackground(Device device, Rectangle clipRect, int x, int y,
                                 boolean selected, boolean selectable) {
    }

    /**
     * Builds a uniform scale plus a centering shift that fits the content into the image box while
     * keeping its aspect ratio. The smaller of the two axis ratios is used, and the leftover space
     * on the other axis is split evenly. Example: image 200x100 with content and original 100x100
     * gives wr=2 and hr=1, so scl=1 and x=(200-100)/2=50, a pure shift of 50 to the right.
     */
    protected Geometry.Matrix2DHfloat getImageTransformMatrix() {
        Point size = mImage.getImageSize();
        double width = size.getX();
        double height = size.getY();
        double scl = 1;
        int x = 0;
        int y = 0;

        // Scaling is triggered by comparing against the original size, but the ratios use the
        // content size; the two differ only after setOriginalWidth or setOriginalHeight.
        if ((width != mOriginalWidth) ||
                (height != mOriginalHeight)) {
            double wr = (float) width / mContentWidth;
            double hr = (float) height / mContentHeight;

            if (wr > hr) {
                double newWidth = hr * mContentWidth;

                // x and y are ints, so the compound assignment truncates the half offset, e.g.
                // 25.5 becomes 25.
                x += ((width - newWidth) / 2);
                width = newWidth;

                scl = hr;
            } else {
                double newHeight = wr * mContentHeight;

                y += ((height - newHeight) / 2);
                height = newHeight;

                scl = wr;
            }
        }

        // Returning the shared identity instance lets transform() skip the matrix multiply.
        if ((scl == 1) &&
                (x == 0) && (y == 0)) {
            return Geometry.Matrix2DHfloat.IdentityMatrix;
        } else {
            Geometry.Vector2Dfloat scale = new Geometry.Vector2Dfloat((float) scl, (float) scl);
            Geometry.Vector2Dfloat trans = new Geometry.Vector2Dfloat(x, y);
            Geometry.Matrix2DHfloat transform = new Geometry.Transformation2Dfloat(
                    trans, scale, 0.0f).getMatrix();

            return transform;
        }
    }

    public int getChildCount() {
        return mContentView.getChildCount();
    }

    public View getChild(int index) {
        return null;
    }

    public void transform(Geometry.Matrix2DHfloat matrix) {
        // The caller's matrix is on the left of the product, so the fit scale and centering act in
        // the image's own coordinates before the outer transform.
        Geometry.Matrix2DHfloat combined = matrix;
        Geometry.Matrix2DHfloat transform = getImageTransformMatrix();

        if (!Geometry.Matrix2DHfloat.IdentityMatrix.equals(transform)) {
            combined = combined.multiply(transform);
        }
        mContentView.transform(combined);
    }

    public boolean isInsideBoundaries(int x, int y) {
        return mContentView.isInsideBoundaries(x, y);
    }

    /**
     * Images on the barcode layer go to the barcode device layer; everything else, including image
     * info that is not an Image, goes to the image layer.
     */
    public Layer getLayer() {
        if (mImage instanceof Image) {
            final Image image = (Image) mImage;
            final ImageLayer imageLayer = image.getLayer();

            if (imageLayer == ImageLayer.BARCODE) {
                return Layer.BARCODES;
            }
        }

        return Layer.IMAGES;
    }

    public GroupView getContentView() {
        return mContentView;
    }

    public void setContentView(GroupView contentView) {
        mContentView = contentView;
    }

    /**
     * Variables are resolved before the bounding box is refreshed, because substituted text can
     * change the graphic's extent. The new size then becomes both the content size and the
     * original size.
     */
    public void reformat(FormattedState state) {
        resolveVariableInText(mContentView.getModel(), false, 0, null);

        VectorImageData vectData = (VectorImageData) mImage.getImageData();
        vectData.refreshBoundingBox();

        mContentWidth = vectData.getWidth();
        mContentHeight = vectData.getHeight();
        updateOriginalSize();
    }

    /**
     * Walks the graphic tree depth first: groups recurse into each component, text objects resolve
     * their variables, and other objects are left alone. Position and name matter only in delayed
     * mode.
     */
    private void resolveVariableInText(GrafObject grafObject, boolean delayedVariables, int documentPosition,
                                       String delayedVariableName) {
        if (grafObject instanceof Group) {
            for (int i = 0; i < ((Group) grafObject).getComponentsCount(); i++) {
                resolveVariableInText(((Group) grafObject).getComponent(i), delayedVariables, documentPosition, delayedVariableName);
            }
        } else if (grafObject instanceof TextObject) {
            if (delayedVariables) {
                ((TextObject) grafObject).resolveDelayedVariables(documentPosition, delayedVariableName);
            } else {
                ((TextObject) grafObject).resolveVariables();
            }
        }
    }

    public void resolveDelayedVariables(int documentOffset, String delayVariableName) {
        resolveVariableInText(mContentView.getModel(), true, documentOffset, delayVariableName);

        VectorImageData vectData = (VectorImageData) mImage.getImageData();
        vectData.refreshBoundingBox();

        mContentWidth = vectData.getWidth();
        mContentHeight = vectData.getHeight();
        updateOriginalSize();
    }

    /**
     * Resets the comparison size to the content size, which cancels any scaling until the image
     * size differs again.
     */
    private void updateOriginalSize() {
        mOriginalWidth = mContentWidth;
        mOriginalHeight = mContentHeight;
    }

    public double getOriginalWidth() {
        return mOriginalWidth;
    }

    /**
     * Changes only when scaling is triggered, not the scale ratio, which still uses the content
     * size.
     */
    public void setOriginalWidth(double width) {
        mOriginalWidth = width;
    }

    public double getOriginalHeight() {
        return mOriginalHeight;
    }

    public void setOriginalHeight(double height) {
        mOriginalHeight = height;
    }
}
