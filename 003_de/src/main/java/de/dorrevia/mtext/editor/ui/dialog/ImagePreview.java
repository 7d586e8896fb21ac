/*
 * Swing component that shows a scaled, centred thumbnail of a bitmap resource given as folder and
 * document name. setResource stores the resource and builds the thumbnail at once, and later size
 * changes rebuild it through a property listener and deferred resize tasks. The build path first
 * reads metadata, then fits the image's twip size into the current or preferred component size,
 * then asks the resolver for a rendered image of that pixel size. paintComponent only draws
 * whatever thumbnail is currently held.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.java2d.ImageRenderer;
import de.dorrevia.mtext.editor.device.java2d.ImageRendererNotAvailableException;
import de.dorrevia.mtext.editor.model.BitmapImageMetadata;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.ResolvedImageData;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.RenderedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.JComponent;

public class ImagePreview extends JComponent implements
		PropertyChangeListener {

	private static final long serialVersionUID = 4463760494215285234L;
	
	private RenderedImage mThumbnail = null;
	private final ImageRenderer mImageRenderer;
	private final BitmapImageResolver mImageResolver;
	private FolderName mBase;
	private DocumentName mName;
	private BitmapImageMetadata mMeta;

	/**
	 * ImageRenderer creation can throw ImageRendererNotAvailableException, which aborts
	 * construction. Resize and show events each queue a ResizeThumbnail task that captures the
	 * size at the time of the event.
	 */
	public ImagePreview(final BitmapImageResolver imageResolver, final Dimension dim) throws ImageRendererNotAvailableException {
		mImageResolver = imageResolver;
		mImageRenderer = new ImageRenderer();
		setPreferredSize(dim);
		addPropertyChangeListener(this);
		mThumbnail = null;
		addComponentListener(new ComponentAdapter() {		
			@Override
			public void componentResized(ComponentEvent e) {
				EventQueue.invokeLater(new ResizeThumbnail(getSize()));
			}
			@Override
			public void componentShown(ComponentEvent e) {
				EventQueue.invokeLater(new ResizeThumbnail(getSize()));
			}
		});
	}

	/**
	 * Deferred rebuild run on the event queue; it rebuilds only when no thumbnail exists or when
	 * both its width and height differ from the newly fitted size.
	 */
	private class ResizeThumbnail implements Runnable {

		private Dimension mExpectedDimension;

		public ResizeThumbnail(Dimension expectedDimension) {
			this.mExpectedDimension = expectedDimension;
		}

		@Override
		public void run() {
			final Dimension current = getSize();
			// A size that no longer matches the captured one means a later resize is pending with
			// its own task, so this one does nothing.
			if (current.equals(mExpectedDimension)) {
				final Dimension resized = computeThumnailSize(current);
				if ((mThumbnail == null) || (Math.abs(mThumbnail.getWidth()-resized.width) > 0) && (Math.abs(mThumbnail.getHeight()-resized.height) > 0)) {
					mThumbnail = createThumbnail(mImageResolver, mBase, mName);
					repaint();
				}
			}
		}
	}
	
	/**
	 * The base and name are kept because every later rebuild reads them from the fields.
	 */
	public void setResource(FolderName base, DocumentName name) {
		mBase = base;
		mName = name;

		mThumbnail = createThumbnail(mImageResolver, base, name);
		if ( isShowing() ) {
			repaint();
		}
	}
	
	/**
	 * Returns null when metadata cannot be read, which leaves the preview empty; otherwise it
	 * requests the image at the fitted pixel size.
	 */
	private RenderedImage createThumbnail(BitmapImageResolver imageResolver, FolderName base, DocumentName name) {
		if ( !resolveMetadata(imageResolver, base, name) ) {
			return null;
		}
		
		Dimension renderSize = getRenderSize();
		Dimension size = computeThumnailSize(renderSize);

		final ResolvedImageData resolveImageData = imageResolver.resolveImage(base, name, size.width, size.height);
		return resolveImageData == null ? null : resolveImageData.getRenderedImage();
	}

	/**
	 * Without metadata the result is 1x1. Otherwise one zoom factor keeps the aspect ratio while
	 * fitting inside renderSize: 2880x2880 twips in 200x100 gives zoom min(0.069, 0.035) = 0.035,
	 * so the thumbnail is 100x100.
	 */
	private Dimension computeThumnailSize(Dimension renderSize) {
		if ( mMeta == null) {
			return new Dimension(1, 1);
		}
		
		double oriWidthInTwips = mMeta.getWidthInTwips();
		double oriHeightInTwips = mMeta.getHeightInTwips();
		
		double zoom = Math.min((renderSize.width / oriWidthInTwips), renderSize.height / oriHeightInTwips);
		
		return new Dimension( ((int) Math.round(zoom * oriWidthInTwips)), ((int) Math.round(zoom *oriHeightInTwips)));
	}

	private boolean resolveMetadata(BitmapImageResolver imageResolver, FolderName base, DocumentName name) {
		// Cleared first so that a failed lookup leaves no stale metadata for computeThumnailSize.
		// A null resolver or name, an IOException or a ProviderException all yield false.
		mMeta = null;
		if ((imageResolver == null) || (name == null)) {
			return false;
		}
		try {
			mMeta = imageResolver.getImageMetadata(base, name);
			return true;
		} catch (IOException e) {
			return false;
		} catch (ProviderException e) {
			return false;
		}
	}

	/**
	 * Before layout, when either dimension of the component is zero, the preferred size stands in
	 * so that a thumbnail can still be sized.
	 */
	Dimension getRenderSize() {
		Dimension dim = getSize();
		if ((dim.width == 0) || (dim.height == 0)) {
			dim = getPreferredSize();
		}
		return dim;
	}

	/**
	 * Preferred-size and size changes rebuild the thumbnail, or clear it when no resource name is
	 * set; repainting happens only while the component is showing.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();
		if (("preferredSize".equals(prop)) || ("size".equals(prop))) {
			mThumbnail = (mName == null) ? null : createThumbnail(mImageResolver, mBase, mName);
			if ( isShowing() ) {
				repaint();
			}
		}
	}

	protected void paintComponent(Graphics g) {
		if (mThumbnail != null) {
			try {
				Dimension dim = getRenderSize();
				int thumbWidth = mThumbnail.getWidth();
				int thumbHeight = mThumbnail.getHeight();
				// Centres the thumbnail; for a 200x100 area and a 100x100 thumbnail, x = 50 and y
				// = 0.
				int x = (dim.width - thumbWidth) / 2;
				int y = (dim.height - thumbHeight) / 2;
				mImageRenderer.renderImage((Graphics2D) g, mThumbnail, x, y, thumbWidth, thumbHeight, 0, false);
			} catch (Throwable e) {
				mThumbnail = null;
				Debug.message("ImagePreview: Error painting bitmap image. " + e.toString(), 3);
			}
		}
	}
}
