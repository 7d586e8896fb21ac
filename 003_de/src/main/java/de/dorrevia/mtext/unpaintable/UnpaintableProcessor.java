package de.dorrevia.mtext.unpaintable;

import de.dorrevia.mtext.unpaintable.internal.clustering.AGNESAlgorithm;
import de.dorrevia.mtext.unpaintable.internal.clustering.Rectangle2DMergeCalculator;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates an {@link UnpaintableAcceptor} to find the given {@link UnpaintableSource} instance's unpaintable
 * elements and thereafter performs the rendering into a given {@link Graphics2D} instance by skipping the
 * "unpaintable" elements and instead rasterizing the regions containing them into images which are then drawn
 * onto the target {@link Graphics2D} instance.
 */
public final class UnpaintableProcessor {
  // Will trigger a partial AGNES run when the total number of original bounding boxes is this big
  private static final int PARTIAL_AGNES_RATIO_TRIGGER = 4;
  // Will agglomerate until the existence of this many times the limit will be left
  private static final int PARTIAL_AGNES_RATIO_TARGET = 2;
  // Easy to understand identity transform
  private static final AffineTransform TRANSFORM_IDENTITY = new AffineTransform();
  // The default color model for workaround images, taken from an RGB image.
  private static final ColorModel DEFAULT_COLOR_MODEL = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getColorModel();

  // The instance's rendering request that knows all the data
  private final UnpaintableRequest mRequest;
  // Initial device transformation
  private AffineTransform mInitialUserToDevice;
  // Bounding boxes of elements that cannot be painted.
  private List<Rectangle2D> mUnpaintableBoundingBoxes;
  // The initial rendering hints.
  private RenderingHints mInitialRenderingHints;
  // The bounding box of the full bounds, in device space.
  private Rectangle2D mFullBoundsInDevice;


  /**
   * Instantiates a new instance on which {@link #run()} will be called right away.
   *
   * @param request
   *         The request to evaluate and obey when rendering into the target graphics.
   */
  private UnpaintableProcessor(UnpaintableRequest request) {
    mRequest = request;
  }

  /**
   * Actually renders the stuff using all the request's information.
   */
  private void run() throws IOException {
    // Save the initial rendering hints.
    mInitialRenderingHints = mRequest.mTargetGraphics2D.getRenderingHints();

    // If processing is already in progress on this graphics...
    Object state = mInitialRenderingHints.get(UnpaintableProcessorHints.KEY_STATE);
    // A KEY_STATE other than OFF means this graphics is already inside a processing run. Examples
    // are the evaluating graphics, or a workaround image whose source paints through this class
    // again. Painting directly avoids nested evaluation and rasterization.
    if (state != null && state != UnpaintableProcessorHints.VALUE_STATE_OFF) {
      // ...just paint the source directly.
      mRequest.mUnpaintableSource.paint(mRequest.mTargetGraphics2D);
      return;
    }

    // Now render the graphic. The first thing is obviously the evaluation phase.
    try {
      // Calculate the initial device transform.
      mInitialUserToDevice = mRequest.mTargetGraphics2D.getTransform();

      // Calculate the full bounds in device space.
      mFullBoundsInDevice = mInitialUserToDevice.createTransformedShape(mRequest.mFullBounds).getBounds2D();

      // Calculate the bounding boxes of unpaintable content.
      enumerateUnpaintableBoundingBoxes();

      // Merge the nearby unpainted content by approximating each to a larger bounding box containing all the
      // smaller ones.
      agglomerateUnpaintableBoundingBoxes();

      // No need to look at unpaintable parts besides the area in which painting will take place
      clipUnpaintableBoundingBoxesToFullBounds();

      // Only rasterize the unpaintable regions if they are small enough, otherwise rasterize everything.
      double fullBoundsArea = mFullBoundsInDevice.getWidth() * mFullBoundsInDevice.getHeight();
      // Example: full bounds of 1000 × 800 device units give 800000. With the default ratio 0.5,
      // the boxes may cover at most 400000 before the whole area is rasterized instead. Overlaps
      // count twice towards that sum.
      if (calculateUnpaintableArea() <= mRequest.mMaxUnpaintableRatio * fullBoundsArea) {
        // RENDER holds on the target during the vector pass. The finally block then writes OFF,
        // not the value found before.
        setState(mRequest.mTargetGraphics2D, UnpaintableProcessorHints.VALUE_STATE_RENDER);

        // Skip all unpaintable content.
        Graphics2D g2d = new OcclusionCullingGraphics2D(mRequest.mTargetGraphics2D, mUnpaintableBoundingBoxes);
        try {
          // Paint everything outside the unpaintable regions.
          mRequest.mUnpaintableSource.paint(g2d);
        } finally {
          g2d.dispose();
        }

        // Render all the rasterized bounding boxes.
        for (Rectangle2D unpaintableBoundingBox : mUnpaintableBoundingBoxes) {
          // Drawn after the vector pass. Each image is filled with the background color, so it
          // covers whatever lies beneath its box.
          doBufferedImageWorkaround(unpaintableBoundingBox);
        }
      } else {
        // => complete workaround.
        doBufferedImageWorkaround(mFullBoundsInDevice);
      }

    } finally {
      // Reset the state hint.
      setState(mRequest.mTargetGraphics2D, UnpaintableProcessorHints.VALUE_STATE_OFF);
    }
  }

  /**
   * Paints the source into an evaluating graphics to collect the bounding boxes of the unpaintable elements.
   */
  private void enumerateUnpaintableBoundingBoxes() throws IOException {
    // Order matters here. First come the hints the acceptor selects. Then EVALUATE is set, so a
    // copied state hint cannot override it. Then the initial transform is set, so the boxes come
    // out in the same device space as mFullBoundsInDevice.
    UnpaintableEvaluatingGraphics2D g2d = new UnpaintableEvaluatingGraphics2D(mRequest.mUnpaintableAcceptor,
            mRequest.mTargetGraphics2D.getDeviceConfiguration());

    // Build the rendering hints.
    Map<?, ?> evaluationRenderingHints = makeEvaluationRenderingHints();

    // Apply the evaluation rendering hints on the new Graphics instance
    g2d.addRenderingHints(evaluationRenderingHints);

    // Set the state as evaluation.
    setState(g2d, UnpaintableProcessorHints.VALUE_STATE_EVALUATE);

    // Oh and of course, initial transform
    g2d.setTransform(mInitialUserToDevice);

    // Now draw
    mRequest.mUnpaintableSource.paint(g2d);

    // Collect the unpaintable bounding boxes.
    mUnpaintableBoundingBoxes = g2d.getResult();
  }

  /**
   * Filters the initial rendering hints down to those the acceptor wants during the evaluation.
   *
   * @return Filtered {@link Map} with rendering hints for the evaluation.
   */
  private Map<RenderingHints.Key, Object> makeEvaluationRenderingHints() {
    Map<RenderingHints.Key, Object> evaluationRenderingHints = new LinkedHashMap<>();

    for (Map.Entry<?, ?> entry : mInitialRenderingHints.entrySet()) {
      // RenderingHints keys are RenderingHints.Key instances, so the cast holds for hints from
      // getRenderingHints().
      RenderingHints.Key hintKey = (RenderingHints.Key) entry.getKey();

      // Only keep the hints the acceptor asks for
      if (mRequest.mUnpaintableAcceptor.isRenderingHintForEvaluationState(hintKey)) {
        evaluationRenderingHints.put(hintKey, entry.getValue());
      }
    }

    return evaluationRenderingHints;
  }

  /**
   * Clips all {@link #mUnpaintableBoundingBoxes} to the full bounds and removes those that become empty.
   */
  private void clipUnpaintableBoundingBoxesToFullBounds() {
    for (Iterator<Rectangle2D> iterator = mUnpaintableBoundingBoxes.iterator(); iterator.hasNext(); ) {
      Rectangle2D unpaintableBoundingBox = iterator.next();
      // Clip the bounding box. See whether we really have to consider it anymore with bounds clipping active.
      Rectangle2D.intersect(unpaintableBoundingBox, mFullBoundsInDevice, unpaintableBoundingBox);
      // The box is intersected in place. An empty result means it lay completely outside the full
      // bounds and would only yield an empty image.
      if (unpaintableBoundingBox.isEmpty()) {
        // No longer needed
        iterator.remove();
      }
    }
  }

  /**
   * Calls a {@link AGNESAlgorithm} instance to agglomerate all {@link #mUnpaintableBoundingBoxes}.
   */
  private void agglomerateUnpaintableBoundingBoxes() {
    final Rectangle2DMergeCalculator mergeCalculator = new Rectangle2DMergeCalculator(mRequest.mMergeConstantGain);
    final AGNESAlgorithm<Rectangle2D> agnesAlgorithm = new AGNESAlgorithm<>(mergeCalculator);

    // Enqueue the original bounding boxes to the algorithm
    for (Rectangle2D box : mUnpaintableBoundingBoxes) {
      // Example with the default limit 8: once more than 32 boxes are queued, they are merged down
      // to 16 and dead entries removed. This keeps the queue bounded while adding.
      agnesAlgorithm.addItem(box);

      // Do a couple of AGNES runs while adding the bounding boxes (if that is necessary)
      if (agnesAlgorithm.getNumItems() > PARTIAL_AGNES_RATIO_TRIGGER * mRequest.mMaxNumUnpaintableBoundingBoxes) {
        // More than 4 * limit items.
        agnesAlgorithm.agglomerateUntilAtMost(PARTIAL_AGNES_RATIO_TARGET * mRequest.mMaxNumUnpaintableBoundingBoxes);

        // Remove all dead entries to keep memory overhead as low
        // as possible.
        agnesAlgorithm.cleanupQueue();
      }
    }

    // Agglomerate down to the limit.
    agnesAlgorithm.agglomerateUntilAtMost(mRequest.mMaxNumUnpaintableBoundingBoxes);

    // Keep agglomerating while merging still gains.
    agnesAlgorithm.agglomerateUntilNoPositiveGain();

    // Now pick out the resulting unpaintable bounding boxes.
    mUnpaintableBoundingBoxes = agnesAlgorithm.getItems();
  }

  /**
   * Calculates the total surface of all the unpaintable bounding boxes. Overlaps are counted multiple times.
   *
   * @return Total surface of all the unpaintable bounding boxes.
   */
  private double calculateUnpaintableArea() {
    double unpaintableArea = 0;
    for (Rectangle2D unpaintableBoundingBox : mUnpaintableBoundingBoxes) {
      // Overlapping boxes add up twice, so the sum can exceed the area actually covered and tips
      // the decision toward full rasterization.
      unpaintableArea += unpaintableBoundingBox.getWidth() * unpaintableBoundingBox.getHeight();
    }
    return unpaintableArea;
  }

  /**
   * Rasterizes the region and draws the image back at the same device location. pixelsToDevice
   * scales by the pixel size p and shifts by minX·p. When flipping, y becomes maxY·p − py·p, so
   * image row 0 lands at the bottom edge. Example: p = 1, minY 10, maxY 30: row 0 goes to y = 30
   * and row 20 to y = 10. Clip, composite and transform of the target are restored afterwards.
   */
  private void doBufferedImageWorkaround(Rectangle2D boundsInDevice) throws IOException {
    // Calculate the bounding box of the region in pixel space.
    Rectangle integerBoundsInPixels = makeIntegerBoundsInPixels(boundsInDevice);

    // Now create that graphic.
    BufferedImage tmpImage = buildWorkaroundImage(integerBoundsInPixels);

    // Now finally render the buffered image.
    AffineTransform pixelsToDevice = new AffineTransform(mRequest.mPixelSizeInDevice, 0, 0, mRequest.mBitmapWorkaroundFlipVertical
            ? -mRequest.mPixelSizeInDevice : mRequest.mPixelSizeInDevice, integerBoundsInPixels.getMinX()
            * mRequest.mPixelSizeInDevice,
            (mRequest.mBitmapWorkaroundFlipVertical ? integerBoundsInPixels.getMaxY() : integerBoundsInPixels.getMinY())
                    * mRequest.mPixelSizeInDevice);

    // Set the state as "put workaround image on target".
    setState(mRequest.mTargetGraphics2D, UnpaintableProcessorHints.VALUE_STATE_PUT_WORKAROUND_IMAGE);

    // Keep the target's clip, composite and transform to restore them afterwards.
    AffineTransform savedTransform = mRequest.mTargetGraphics2D.getTransform();
    Shape savedClip = mRequest.mTargetGraphics2D.getClip();
    Composite savedComposite = mRequest.mTargetGraphics2D.getComposite();
    try {
      // Remove any clip
      mRequest.mTargetGraphics2D.setClip(null);

      // Make sure the source is visible
      mRequest.mTargetGraphics2D.setComposite(AlphaComposite.SrcOver);

      // Map the image pixels onto the device.
      mRequest.mTargetGraphics2D.setTransform(pixelsToDevice);

      // Paint with the identity on top of the current transform
      mRequest.mTargetGraphics2D.drawRenderedImage(tmpImage, TRANSFORM_IDENTITY);
    } finally {
      mRequest.mTargetGraphics2D.setTransform(savedTransform);
      mRequest.mTargetGraphics2D.setClip(savedClip);
      mRequest.mTargetGraphics2D.setComposite(savedComposite);
    }
  }

  private BufferedImage buildWorkaroundImage(Rectangle integerBounds) throws IOException {
    // Use the requested color model.
    ColorModel colorModel = mRequest.mWorkaroundColorModel;
    // Make a new raster.
    WritableRaster writableRaster = colorModel.createCompatibleWritableRaster(integerBounds.width, integerBounds.height);
    // Creates the buffered image to put the rasterized stuff on.
    BufferedImage image = new BufferedImage(colorModel, writableRaster, colorModel.isAlphaPremultiplied(), null);

    // Transform the device space into the image's pixel space
    double deviceUnitInPixels = 1 / mRequest.mPixelSizeInDevice;
    // x maps to x / p − minX. With flipping, y maps to maxY − y / p, otherwise to y / p − minY.
    // Example: p = 0.5, minX = 20: device x 10 becomes pixel 0. This is the inverse of
    // pixelsToDevice, so both must change together.
    AffineTransform initialUserToPixels = new AffineTransform(deviceUnitInPixels, 0, 0, mRequest.mBitmapWorkaroundFlipVertical
            ? -deviceUnitInPixels : deviceUnitInPixels, -integerBounds.getMinX(), mRequest.mBitmapWorkaroundFlipVertical ? integerBounds.getMaxY()
            : -integerBounds.getMinY());
    // Concatenate with initial device transform
    initialUserToPixels.concatenate(mInitialUserToDevice);

    // Now we can construct a Graphics2D instance.
    Graphics2D g2d = image.createGraphics();
    // The source paints into the image under BUILD_WORKAROUND_IMAGE, so a nested run reaching
    // run() paints directly.
    try {
      // Add the requested rendering hints to the Graphics2D instance
      g2d.addRenderingHints(mRequest.mBitmapWorkaroundRenderingHints);

      // Set the state as "build workaround image".
      setState(g2d, UnpaintableProcessorHints.VALUE_STATE_BUILD_WORKAROUND_IMAGE);

      // Fill the buffered image with the background color.
      g2d.setColor(mRequest.mWorkaroundBackgroundColor);
      // Filled while the transform is still the identity, so the rectangle matches the raster
      // exactly in pixel coordinates.
      g2d.fillRect(0, 0, integerBounds.width, integerBounds.height);

      // Start painting with black and use the fill color as the background.
      g2d.setColor(Color.BLACK);
      // The background is set so clearRect calls by the source use the same color as the fill.
      g2d.setBackground(mRequest.mWorkaroundBackgroundColor);

      // Align to the specified bounds.
      g2d.setTransform(initialUserToPixels);

      // Okay here we go =)
      mRequest.mUnpaintableSource.paint(g2d);
    } finally {
      g2d.dispose();
    }

    return image;
  }

  /**
   * Takes a bounding box in device space coordinates and enlarges it to integer pixel coordinates: the minimal x/y
   * values are rounded down and the maximal x/y values are rounded up, with respect to the request's pixel size in
   * device space.
   *
   * @return An integer ({@code int}) box in pixel space.
   */
  private Rectangle makeIntegerBoundsInPixels(Rectangle2D boundsInDevice) {
    // The inverted pixel size yields the size of a device unit in pixels.
    double deviceUnitInPixels = 1 / mRequest.mPixelSizeInDevice;

    // If the given rectangle would lay in pixels its coordinates would range like this
    int minX = (int) Math.floor(boundsInDevice.getMinX() * deviceUnitInPixels);
    // Rounding outward keeps partly covered pixels. Example: device x 10.3 to 20.1 with p = 0.5 is
    // 20.6 to 40.2 pixels, giving minX 20, maxX 41 and width 21.
    int minY = (int) Math.floor(boundsInDevice.getMinY() * deviceUnitInPixels);
    int maxX = (int) Math.ceil(boundsInDevice.getMaxX() * deviceUnitInPixels);
    int maxY = (int) Math.ceil(boundsInDevice.getMaxY() * deviceUnitInPixels);

    // OK, return!
    return new Rectangle(minX, minY, maxX - minX, maxY - minY);
  }

  /**
   * Processes an unpaintable source into the target.
   *
   * @param request
   *         Holds information on how to perform the rendering.
   */
  public static void process(UnpaintableRequest request) throws IOException {
    // A new instance per call, because the run keeps its state in fields.
    new UnpaintableProcessor(request).run();
  }

  /**
   * Sets the processing state rendering hint on the given {@link Graphics2D}. The hint is set unconditionally, even
   * if it already has that value.
   *
   * @param g2d
   *         The graphics on which the state rendering hint will be set.
   * @param hintValue
   *         Value to set the state rendering hint to.
   */
  private static void setState(Graphics2D g2d, Object hintValue) {
    g2d.setRenderingHint(UnpaintableProcessorHints.KEY_STATE, hintValue);
  }

  /**
   * The request over how and where to paint which unpaintable source and filter through all the unpaintable
   * elements by consulting an unpaintable acceptor instance.
   */
  public static final class UnpaintableRequest {
    // The full bounds of the paintable area.
    public Rectangle2D mFullBounds;
    // The source to paint.
    public UnpaintableSource mUnpaintableSource;
    // Knows which elements are unpaintable.
    public UnpaintableAcceptor mUnpaintableAcceptor;
    // Target graphics in which to paint
    public Graphics2D mTargetGraphics2D;
    // Size of a pixel in device units that will be used to rasterize unpaintable stuff
    public double mPixelSizeInDevice = 1;
    // Flag that indicates whether we should flip the bitmap workaround images vertically
    public boolean mBitmapWorkaroundFlipVertical = false;
    // The color model to apply for a rasterized image
    public ColorModel mWorkaroundColorModel = DEFAULT_COLOR_MODEL;
    // The background color of a rasterized image
    public Color mWorkaroundBackgroundColor = Color.WHITE;
    // Rendering hints applied when building a rasterized image.
    public RenderingHints mBitmapWorkaroundRenderingHints = new RenderingHints(null);
    // The maximum number of unpaintable regions.
    // AGNES is used to calculate the bounding rectangles
    public int mMaxNumUnpaintableBoundingBoxes = 8;
    // AGNES rectangle merging constant gain.
    public double mMergeConstantGain = 10000;
    // The threshold of the maximum ratio of unpaintable surface to full bounds surface
    public double mMaxUnpaintableRatio = 0.5D;

    /**
     * Creates a new instance.
     *
     * @param fullBounds
     *         The full bounding box of the area to paint.
     * @param unpaintableSource
     *         The source to paint.
     * @param unpaintableAcceptor
     *         The acceptor that knows which parts of the source are unpaintable.
     * @param targetGraphics2D
     *         Where to render to.
     */
    public UnpaintableRequest(Rectangle2D fullBounds, UnpaintableSource unpaintableSource,
            UnpaintableAcceptor unpaintableAcceptor, Graphics2D targetGraphics2D) {
      // The fields are public and may be changed after construction; they are read when process
      // runs. Defaults are one image pixel per device unit, at most 8 boxes, a merge gain of 10000
      // and a ratio of 0.5.
      mFullBounds = fullBounds;
      mUnpaintableSource = unpaintableSource;
      mUnpaintableAcceptor = unpaintableAcceptor;
      mTargetGraphics2D = targetGraphics2D;
    }
  }

}
