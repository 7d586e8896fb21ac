/*
 * Passes raw JPEG, PNG and GIF streams into HTML output without decoding them. isCompatible
 * accepts only unrotated HTML contexts, and the direct handleImage path is refused. bake copies
 * the stream's bytes into an in-memory provider and wraps it in a baked image, which writes the
 * img once it is drawn.
 */
package de.dorrevia.mtext.fop.render.html;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.fop.render.ImageHandler;
import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.bake.BakeEnvironment;
import org.apache.fop.render.bake.BakeKey;
import org.apache.fop.render.bake.BakedImage;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.ImageRawStream;
import org.apache.xmlgraphics.util.TransformUtil;

/**
 * {@link HTMLImageHandler} for raw JPEG, PNG and GIF image streams.
 */
public class HTMLImageHandlerRawStream extends HTMLImageHandler {

	private static final ImageFlavor[] FLAVORS = {ImageFlavor.RAW_JPEG, ImageFlavor.RAW_PNG, ImageFlavor.RAW_GIF};

	@Override
	public boolean isCompatible(RenderingContext targetContext, ImageInfo originalInfo, Rectangle position, Image actualImage) {
		boolean isCompatible = false;
		if (targetContext instanceof HTMLRenderingContext) {
			AffineTransform transform = ((HTMLRenderingContext) targetContext).getTransform();
			int angle = TransformUtil.getRotationAngle(transform);
			// A null actualImage is accepted, so the check then depends on the rotation alone.
			isCompatible = (angle == 0) && ((actualImage == null) || (actualImage instanceof ImageRawStream));
		}
		return isCompatible;
	}

	@Override
	public ImageHandler.ImageFallbackInfo handleImage(RenderingContext context, Image image, Rectangle position) throws IOException {
		// Images reach this handler through bake; this direct path always fails.
		throw new IllegalStateException("Call to handleImage() in ImageBaker() is not allowed.");
	}

	@Override
	public String getIsolatedBakeEnvironmentKey(ImageInfo info) {
		// use the ImageInfo object as is
		return info.toString();
	}

	@Override
	public BakedImage bake(Image image, RenderingContext context, Rectangle position, BakeKey key, BakeEnvironment environment)
			throws IOException {
		// A key without rotation yields no baked image, so null is returned.
		if (key.getRotation() == null) {
			// without rotation information the image is not baked
			return null;
		} else {
			// Create wrapper object that handles adding the image
			HTMLGenerator.HTMLResourceProvider resourceProvider = makeResourceProvider((HTMLRenderingContext) context, image, position);
			String title = image.getInfo().getOriginalURI();
			return new HTMLResourceProviderToBakedImageAdapter(resourceProvider, title);
		}
	}

	@Override
	public int getPriority() {
		return 200;
	}

	@Override
	public ImageFlavor[] getSupportedImageFlavors() {
		return FLAVORS;
	}

	private HTMLGenerator.HTMLResourceProvider makeResourceProvider(HTMLRenderingContext context, Image image, Rectangle position)
			throws IOException {
		String originalURI = image.getInfo().getOriginalURI();

		// Null or empty URIs give no key, so such images are not cached by key; otherwise, e.g.,
		// img/logo.png becomes RawStream:img/logo.png.
		String uniqueResourceKey =
				((originalURI == null) || (originalURI.length() == 0)) ? null : "RawStream" + ":" + originalURI;
		String mimeType = image.getFlavor().getMimeType();
		// Takes the text after the last slash of the MIME type, so image/jpeg gives jpeg; without
		// a slash, the whole type is used.
		String fileExtension = mimeType.substring(mimeType.lastIndexOf("/") + 1);
		// The image is cast to ImageRawStream and its bytes are copied now, so the provider can
		// write them later, after the stream is gone.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		((ImageRawStream) image).writeTo(baos);
		baos.close();
		return new HTMLResourceProviderRawData(uniqueResourceKey, mimeType, fileExtension, baos.toByteArray());
	}
}
