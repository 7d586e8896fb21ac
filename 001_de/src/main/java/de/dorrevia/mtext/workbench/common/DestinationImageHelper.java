package de.dorrevia.mtext.workbench.common;

import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.format.ext.FileOutputPostProcessor;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorDescriptor;

/**
 * Support for loading icon instances for the supported document types (PDF, Word, ...)
 */
public class DestinationImageHelper {
	/**
	 * Created on the first getImage call. Images are cached per file extension for the lifetime of
	 * the registry.
	 */
	private static ImageRegistry IMAGE_REGISTRY;

	private DestinationImageHelper() {
	}

	/**
	 * Try to find the image for the Destination instance if not a renderer-specific icon can be found, the default image descriptor <code>defaultImageDescriptor</code> is
	 * returned.
	 *
	 * @param destination for which the icon instance should be found
	 * @param defaultImageDescriptor image descriptor to be used if no renderer-specific icon can be found
	 *
	 * @return ImageDescriptor instance
	 */
	public static ImageDescriptor getImageDescriptor(Destination destination, ImageDescriptor defaultImageDescriptor) {
		Image image = getImage(destination);
		if (image != null) return ImageDescriptor.createFromImage(image);

		return defaultImageDescriptor;
	}

	/**
	 * Try to find the image for the Destination instance
	 * 
	 * @param destination for which the icon instance should be found
	 * @return image instance found for the destination or <code>null</code>
	 */
	public static Image getImage(Destination destination) {
		String ext = getFileExtension(destination);

		if (IMAGE_REGISTRY == null) {
			IMAGE_REGISTRY = new ImageRegistry();
		}
		Image image = IMAGE_REGISTRY.get(ext.toLowerCase());
		if (image != null) return image;

		ImageData imageData = null;

		// A placeholder file name with the right extension is enough to look up the editor
		// configured for that extension.
		IEditorDescriptor viewer = OpenExportedFileHelper.findConfiguredViewer(new File("x." + ext));
		
		// The system external editor is skipped, so the icon of the program registered in the
		// operating system is tried instead.
		if (viewer != null && !"org.eclipse.ui.systemExternalEditor".equals(viewer.getId())) {
			ImageDescriptor imageDescriptor = viewer.getImageDescriptor();
			// 100 is the zoom level in percent, i.e. unscaled image data.
			imageData = imageDescriptor.getImageData(100);
		}
		if (imageData == null) {
			Program program = Program.findProgram(ext);
			if (program != null) {
				imageData = program.getImageData();
			}
		}
		
		if (imageData != null) {
			// Display.getCurrent() is only non-null on a UI thread, so this path expects to be
			// called from one.
			image = new Image(Display.getCurrent(), imageData);
			IMAGE_REGISTRY.put(ext, image);
		}
		// null when neither an editor nor a program supplies image data. Nothing is cached then,
		// so the lookup repeats on the next call.
		return image;
	}

	/**
	 * Find the file extension for the specified destination
	 * @param destination for which the file extension should be found
	 * @return file extension without dot, for example "pdf", "html"
	 */
	protected static String getFileExtension(Destination destination) {
		String mimeType = destination.getRendererMimeType();

		return FileOutputPostProcessor.getDefaultExt(mimeType);
	}
}
