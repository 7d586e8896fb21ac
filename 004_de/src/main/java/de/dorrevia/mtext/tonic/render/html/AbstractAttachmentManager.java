/*
 * Writes images that rendered HTML refers to, either inline through the target's own stream or as
 * numbered MIME parts, and loads attachment pages through the attachment service. writeImageStream
 * picks the handling for each URI. IGNORE writes nothing and REFERENCE emits the mapped
 * replacement. Any other handling preloads the image and fetches it through the XML Graphics image
 * manager. Raw streams are copied unchanged, while rendered images are converted to sRGB and
 * encoded as PNG. A per-instance counter and a map from original URI to "cid:" reference let a
 * repeated MIME-part image reuse its first reference.
 */
package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.render.html.config.ImageHandling;
import de.dorrevia.mtext.tonic.resource.ResourceLoadingService;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import lombok.SneakyThrows;

import org.apache.fop.render.intermediate.ObjectSource;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.ImageRawStream;
import org.apache.xmlgraphics.image.loader.impl.ImageRendered;
import org.apache.xmlgraphics.util.bitmap.BitmapImageUtil;

public abstract class AbstractAttachmentManager implements AttachmentManager {
  private final ImageManager mImageManager;
  private final ImageSessionContext mImageContext;
  private final ResourceLoadingService.AttachmentService mAttachmentService;

  /**
   * Incremented before use, so the first MIME part is numbered 1.
   */
  private int mMimePartCounter;
  /**
   * Filled by the non-DATA_URI branch of createImageStream and read only for MIME_PART handling.
   */
  private final HashMap<String, String> mMappedImages = new HashMap<>();

  public AbstractAttachmentManager(ImageManager imageManager, ImageSessionContext imageContext, ResourceLoadingService.AttachmentService attachmentService) {
    mImageManager = imageManager;
    mImageContext = imageContext;
    mAttachmentService = attachmentService;
  }

  @Override
  public Pages getPages(AttachmentSection.AttachmentResourceKey attachment) throws ResourceLoaderException {
    return mAttachmentService.load(attachment);
  }

  /**
   * Raw flavors let the original bytes be copied as they are. RENDERED_IMAGE covers any other
   * image, which is re-encoded as PNG below.
   */
  private static final ImageFlavor[] FLAVORS = new ImageFlavor[] {
          ImageFlavor.RAW_JPEG,
          ImageFlavor.RAW_PNG,
          ImageFlavor.RAW_GIF,
          ImageFlavor.RAW_SVG,
          ImageFlavor.RENDERED_IMAGE };

  @Override
  @SneakyThrows
  public void writeImageStream(String uri, Object inlineImageData, WriteImageTarget target) throws ImageException, IOException {
    ImageMapping imageMapping = getImageMapping(uri);
    ImageHandling imageHandling = imageMapping.getImageHandling();
    if (imageHandling == ImageHandling.IGNORE) {
      return;
    }
    else if (imageHandling == ImageHandling.REFERENCE) {
      target.createRef(imageMapping.getReplacement());
      return;
    }

    ImageInfo imageInfo;
    // Inline data is wrapped so the manager preloads from that object instead of resolving the uri
    // through the session context.
    if (inlineImageData != null) {
      imageInfo = mImageManager.preloadImage(uri, new ObjectSource(inlineImageData));
    }
    else {
      imageInfo = mImageManager.preloadImage(uri, mImageContext);
    }

    // DATA_URI images are embedded again at every occurrence. Only MIME parts are shared by their
    // original URI.
    if (imageHandling == ImageHandling.MIME_PART) {
      // Instead of loading the image again, we can later just insert the link if the document has multiple occurrences of the same image
      String ref = mMappedImages.get(imageInfo.getOriginalURI());
      if (ref != null) {
        target.createRef(ref);
        return;
      }
    }

    Image image = mImageManager.getImage(imageInfo, FLAVORS, mImageContext);

    // A rendered image gets image/png because the PNG writer below produces its bytes.
    String mime = image instanceof ImageRawStream ? ((ImageRawStream) image).getMimeType() : "image/png";
    try (OutputStream out = createImageStream(imageInfo, imageHandling, target, mime)) {
      if (image instanceof ImageRawStream) {
        ((ImageRawStream) image).writeTo(out);
      }
      else {
        // Takes the first writer registered for the png suffix. The finally block disposes of it
        // whether or not writing succeeds.
        ImageWriter imageWriter = ImageIO.getImageWritersBySuffix("png").next();
        // Closed before the outer try block closes out, so buffered image bytes reach out first.
        try (ImageOutputStream imgOut = ImageIO.createImageOutputStream(out)) {
          imageWriter.setOutput(imgOut);

          RenderedImage img = BitmapImageUtil.convertTosRGB(((ImageRendered) image).getRenderedImage(), null);
          imageWriter.write(img);
        }
        finally {
          imageWriter.dispose();
        }
      }
    }
  }

  public OutputStream createImageStream(ImageInfo imageInfo, ImageHandling imageHandling, WriteImageTarget target, String mimeType) throws IOException {
    // The target supplies the stream directly, so neither the counter nor the map is touched.
    if (imageHandling == ImageHandling.DATA_URI) {
      return target.createStream(mimeType);
    }
    else {
      // For example, the second MIME image with type image/jpeg gets the id "img2.jpeg". Its
      // reference "cid:img2.jpeg" is recorded and emitted before any bytes are streamed.
      mMimePartCounter++;
      String mimeId = "img" + mMimePartCounter + "." + getMimeTypeExt(mimeType);
      String ref = "cid:" + mimeId;
      mMappedImages.put(imageInfo.getOriginalURI(), ref);
      target.createRef(ref);

      return createImageStream(mimeId);
    }
  }

  /**
   * Keeps the text after the last slash, so "image/svg+xml" gives "svg+xml". A value without a
   * slash is returned whole.
   */
  protected String getMimeTypeExt(String mimeType) {
    if (mimeType == null) {
      return "";
    }
    int idx = mimeType.lastIndexOf('/');
    return idx > -1 ? mimeType.substring(idx + 1) : mimeType;
  }

  /**
   * Returns the stream for the MIME part named by mimeId. writeImageStream closes it once the
   * image is written.
   */
  protected abstract OutputStream createImageStream(String mimeId) throws IOException;
}
