/*
 * Shared helpers for HTML image handlers: reading the rotation angle from the rendering context,
 * and moving a rectangle's origin and swapping its sides for quarter turns.
 * HTMLResourceProviderRawData keeps an image's bytes in memory.
 * HTMLResourceProviderToBakedImageAdapter later draws such a provider: it asks the generator for a
 * src value, then either fills an img element taken from the template or has a new, absolutely
 * positioned img tag written.
 */
package de.dorrevia.mtext.fop.render.html;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.fop.render.ImageHandler;
import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.bake.BakeEnvironment;
import org.apache.fop.render.bake.BakedImage;
import org.apache.fop.render.bake.BakedImageDrawFailedException;
import org.apache.fop.render.bake.ImageBaker;
import org.apache.xmlgraphics.util.TransformUtil;
import org.apache.xmlgraphics.util.UnitConv;

/**
 * Common superclass for all HTML image handlers.
 */
abstract class HTMLImageHandler implements ImageHandler, ImageBaker {

	/**
	 * Casts without checking, so a context that is not an HTMLRenderingContext raises
	 * ClassCastException.
	 */
	protected static int getRotationAngle(RenderingContext context) {
		HTMLRenderingContext htmlContext = (HTMLRenderingContext) context;
		return TransformUtil.getRotationAngle(htmlContext.getTransform());
	}

	/**
	 * Works on a copy. For x 10, y 20, width 100, height 50: 90 gives (110, 20, 50, 100), 180
	 * gives (110, 70, 100, 50) and 270 gives (10, 70, 50, 100); any other angle returns an
	 * unchanged copy.
	 */
	protected static Rectangle rotateRectangle(Rectangle rectangle, int rotationAngle) {
		Rectangle result = new Rectangle(rectangle);
		switch (rotationAngle) {
		case 90:
			result.x += result.width;
			swapWidthAndHeight(result);
			break;
		case 180:
			result.x += result.width;
			result.y += result.height;
			break;
		case 270:
			result.y += result.height;
			swapWidthAndHeight(result);
			break;
		default:
			// nothing to do
		}
		return result;
	}

	private static void swapWidthAndHeight(Rectangle rec) {
		int tmp = rec.width;
		rec.width = rec.height;
		rec.height = tmp;
	}

	protected final static class HTMLResourceProviderToBakedImageAdapter implements BakedImage {

		private final HTMLGenerator.HTMLResourceProvider mResourceProvider;
		private final String mTitle;

		public HTMLResourceProviderToBakedImageAdapter(HTMLGenerator.HTMLResourceProvider resourceProvider, String title) {
			mResourceProvider = resourceProvider;
			mTitle = title;
		}

		@Override
		public void draw(RenderingContext context, Rectangle position, BakeEnvironment environment)
				throws BakedImageDrawFailedException, IOException {
			HTMLRenderingContext htmlContext = (HTMLRenderingContext) context;
			HTMLGenerator generator = htmlContext.getGenerator();

			// The src value is fetched first; with HTMLEmbeddingGenerator it is a data URI, reused
			// for images that share a key.
			String srcValue = generator.addImageResource(mResourceProvider);
			int rotationAngle = HTMLImageHandler.getRotationAngle(context);
			position = HTMLImageHandler.rotateRectangle(position, rotationAngle);
			HTMLElement imgElement = htmlContext.getCorrespondingHtmlElement();
			if (imgElement != null) {
				// take over from image tag from template
				int imgWidth = (int) Math.ceil(UnitConv.mpt2px(position.width, HTMLGenerator.DEFAULT_BROWSER_DPI));
				int imgHeight = (int) Math.ceil(UnitConv.mpt2px(position.height, HTMLGenerator.DEFAULT_BROWSER_DPI));

				imgElement.addAttribute("height", Integer.toString(imgHeight));
				imgElement.addAttribute("width", Integer.toString(imgWidth));
				imgElement.addAttribute("src", srcValue);
				// An alt text the template already has is kept, while height, width and src are
				// replaced.
				if (!imgElement.getAttributes().containsKey("alt")) {
					// write title attribute only when there is no from the
					// template
					imgElement.addAttribute("alt", HTMLGenerator.escapeHTML(generator.arrangeImageTitle(mTitle)));
				}
			} else {
				// Without a template element, the generator writes an absolutely positioned div
				// that holds the img.
				generator.writeImageTag(htmlContext, position, srcValue, mTitle);
			}
		}
	}

	protected static final class HTMLResourceProviderRawData implements HTMLGenerator.HTMLResourceProvider, Serializable {

		private final String mUniqueResourceKey;
		private final String mEncodedMimeType;
		private final String mFileExtension;
		private final byte[] mData;

		public HTMLResourceProviderRawData(String uniqueResourceKey, String encodedMimeType, String fileExtension, byte[] data) {
			mUniqueResourceKey = uniqueResourceKey;
			mEncodedMimeType = encodedMimeType;
			mFileExtension = fileExtension;
			mData = data;
		}

		@Override
		public String getUniqueResourceKey() {
			return mUniqueResourceKey;
		}

		@Override
		public String getEncodedMimeType() {
			return mEncodedMimeType;
		}

		@Override
		public String getFileExtension() {
			return mFileExtension;
		}

		@Override
		public void writeResource(OutputStream out) throws IOException {
			// Writes the whole array on each call, so the resource can be written more than once,
			// e.g. each time an uncached image is encoded.
			out.write(mData);
		}
	}
}
