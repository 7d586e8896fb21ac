package de.dorrevia.mtext.workbench.common.views;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.LeafSyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomModelCallSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomSectionSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfPolygonSyntax;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Root label provider we call depending on the current leaf element's
 * class.
 * 
 */
public class SyntaxTreeLabelProviders extends BaseLabelProvider implements ILabelProvider {

	/**
	 * Keyed by class. An exact-class match wins; otherwise the instanceof fallbacks in
	 * getLabelProvider apply.
	 */
	private final HashMap<Class, ILabelProvider> mProviders = new HashMap<Class, ILabelProvider>();
	/**
	 * One registry is shared by all sub-providers, so each image is loaded once and disposed once
	 * in dispose().
	 */
	private final ImageRegistry mImages = new ImageRegistry();

	/**
	 * Create a new label provider instance for contained results.
	 */
	public SyntaxTreeLabelProviders() {
		mProviders.put(LeafSyntaxElement.class, new AtomLabelProvider(mImages));
		mProviders.put(ISyntaxElement.class, new DefaultLabelProvider(mImages));
		mProviders.put(AbstractFieldSyntax.class, new DialogFieldLabelProvider(mImages));
		// Reached only by an exact class match; subclasses fall back to the default or field
		// providers.
		mProviders.put(AtomModelCallSyntax.class, new ModelCallLabelProvider(mImages));
		mProviders.put(GrfPolygonSyntax.class, new PolygonLabelProvider(mImages));
		// The exact-class entry comes before the instanceof fallbacks, so this class gets the
		// default provider even if it is a leaf element.
		mProviders.put(AtomSectionSyntax.class, new DefaultLabelProvider(mImages));
	}

	/**
	 * 
	 * @param element
	 *            a value of type Object
	 * @return Image
	 */
	public Image getImage(Object element) {
		final ILabelProvider provider = getLabelProvider(element);
		// The element must not be null, because the lookup calls getClass() on it.
		return (provider == null) ? null : provider.getImage(element);
	}

	/**
	 * 
	 * @param element
	 *            a value of type Object
	 * @return String
	 */
	public String getText(Object element) {
		final ILabelProvider provider = getLabelProvider(element);

		return ((provider == null) ? element.toString() : provider.getText(element));
	}

	ILabelProvider getLabelProvider(Object element) {
		// Look up the provider registered for the exact class first
		ILabelProvider result = mProviders.get(element.getClass());
		if (result != null) {
			return result;
		}

		// Check for more concrete label providers
		if (element instanceof LeafSyntaxElement) {
			// Leaf node, assume an atom element is the node producing text segments
			return mProviders.get(LeafSyntaxElement.class);
		} else if (element instanceof AbstractFieldSyntax) {
			// Dialog field syntax has the default label provider related to the context
			return mProviders.get(AbstractFieldSyntax.class);
		}

		// Never null while this entry is registered. Objects that are not syntax elements also end
		// up here and show their toString.
		return mProviders.get(ISyntaxElement.class);
	}

	public void dispose() {
		super.dispose();

		mImages.dispose();
	}

	/**
	 * Caches the images loaded from resources so they can be disposed.
	 * 
	 */
	private static class ImageRegistry {

		/**
		 * Keys are resource paths relative to this class. The stored images belong to the
		 * registry, and callers must not dispose them.
		 */
		private final HashMap<String, Image> mRegistry = new HashMap<String, Image>();

		/**
		 * Fetches the descriptor for the specified image file.
		 * 
		 * @param imageFilePath
		 *            a value of type String
		 * @return ImageDescriptor
		 */
		private ImageDescriptor getImageDescriptor(String imageFilePath) {
			// Resolved relative to the package of SyntaxTreeLabelProviders.
			return ImageDescriptor.createFromFile(SyntaxTreeLabelProviders.class, imageFilePath);
		}

		/**
		 * Content provider method to receive the image resource for an icon.
		 * 
		 * @param imageFilePath
		 *            a value of type String
		 * @return Image
		 */
		private Image getImage(String imageFilePath) {
			Image result = mRegistry.get(imageFilePath);

			if (result != null) {
				return result;
			}

			final ImageDescriptor imageDescriptor = getImageDescriptor(imageFilePath);

			if (imageDescriptor == null) {
				mRegistry.put(imageFilePath, null);
				return null;
			}

			// With false, a failed load gives null instead of a placeholder image.
			result = imageDescriptor.createImage(false);

			if (result == null) {
				mRegistry.put(imageFilePath, null);
				return null;
			}

			mRegistry.put(imageFilePath, result);
			return result;
		}

		void dispose() {
			for (final Iterator<Image> i = mRegistry.values().iterator(); i.hasNext();) {
				final Image next = i.next();

				if (next != null) {
					next.dispose();
				}
			}

			// Cleared so that a later getImage loads a fresh image instead of returning a disposed
			// one.
			mRegistry.clear();
		}

	}

	/**
	 * Default label provider we use for nodes (<code>ISyntaxElement</code>)
	 * w/o a context dependent label privider we offer to the user, displaying
	 * the class name.
	 * 
	 */
	private static class DefaultLabelProvider extends LabelProvider {

		/**
		 * Shared images belong to the workbench and are never disposed here. A running workbench
		 * is needed at construction.
		 */
		private final ISharedImages mWorkbenchImages = PlatformUI.getWorkbench().getSharedImages();
		private final ImageRegistry mImages;
		private final String mIconFile;

		public DefaultLabelProvider(ImageRegistry images) {
			this(null, images);
		}

		/**
		 * 
		 * @param iconFile
		 *            a value of type String
		 */
		public DefaultLabelProvider(String iconFile, ImageRegistry images) {
			mIconFile = iconFile;
			mImages = images;
		}

		/**
		 * Display the added class names as labels (prefixed 'SyntaxTreeLabelProviders' if
		 * available)
		 * 
		 * @param obj
		 *            a value of type Object
		 * @return String
		 */
		public String getText(Object obj) {
			if (obj instanceof ISyntaxElement) {
				final String className = getClassName(obj);

				// Return related label
				return (getClassLabel(className));
			}

			return obj.toString();
		}

		String getClassName(Object obj) {
			// Example: GrfPolygonSyntax gives the key "SyntaxTreeLabelProviders.GrfPolygonSyntax";
			// when that key is undefined, the name itself is the label.
			return obj.getClass().getSimpleName();
		}

		/**
		 * @param className
		 *            a value of type String
		 * @return a value of type String
		 */
		String getClassLabel(String className) {
			final String resourceKey = "SyntaxTreeLabelProviders." + className;
			final String fieldName = (Messages.isDefined(resourceKey)) ? Messages.getString(resourceKey) : className;

			return fieldName;
		}

		/**
		 * For syntax elements (<code>ISyntaxElement</code>) we add an image by the element's
		 * class name.
		 * 
		 * @param obj
		 *            a value of type Object
		 * @return Image
		 */
		public Image getImage(Object obj) {
			// A fixed icon file overrides the per-class image. The providers built in this class
			// get none, so the class name decides.
			Image result = getImage();
			if (result != null) {
				return result;
			}

			final String className = getClassName(obj);
			return getClassImage(className);
		}

		/**
		 * @param className
		 *            a value of type String
		 * @return a value of type Image
		 */
		Image getClassImage(final String className) {
			Image result = getImageResource(className);
			if (result != null) {
				return result;
			}

			// Folder icon when images/<name>.gif cannot be loaded.
			return mWorkbenchImages.getImage(ISharedImages.IMG_OBJ_FOLDER);
		}

		/**
		 * @return a value of type Image
		 */
		Image getImage() {
			if (mIconFile != null) {
				return mImages.getImage(mIconFile);
			}

			return null;
		}

		/**
		 * Locates the specified base name icon resource (by standard name sheme
		 * <code>images/basename.gif</code>, create and return the image resource.
		 * 
		 * @param name
		 *            a value of type String
		 * @return Image
		 */
		Image getImageResource(String name) {
			// Example: "AtomSectionSyntax" gives "images/AtomSectionSyntax.gif".
			final String defaultImage = "images/" + name + ".gif";

			return mImages.getImage(defaultImage);
		}

	}

	/**
	 * Label provider we use for nodes (<code>GrfPolygonSyntax
	 * </code>), distinguishing polygons from polylines.
	 * 
	 */
	private static class PolygonLabelProvider extends DefaultLabelProvider {

		PolygonLabelProvider(ImageRegistry images) {
			super(images);
		}

		PolygonLabelProvider(String iconFile, ImageRegistry images) {
			super(iconFile, images);
		}

		/**
		 * @param object
		 *            a value of type Object
		 */
		String getClassName(Object object) {
			if (object instanceof GrfPolygonSyntax) {
				final GrfPolygonSyntax poly = (GrfPolygonSyntax) object;

				// One class yields two labels and icons, so polylines use the GrfPolylineSyntax
				// key and images/GrfPolylineSyntax.gif.
				return poly.isPolygon() ? "GrfPolygonSyntax" : "GrfPolylineSyntax";
			}

			return super.getClassName(object);
		}

	}

	/**
	 * Label provider we use for nodes (<code>AtomModelCallSyntax
	 * </code>) to display the called model's name.
	 * 
	 */
	private static class ModelCallLabelProvider extends DefaultLabelProvider {

		ModelCallLabelProvider(ImageRegistry images) {
			super(images);
		}

		ModelCallLabelProvider(String iconFile, ImageRegistry images) {
			super(iconFile, images);
		}

		/**
		 * Display the called model's name as label.
		 * 
		 * @param obj
		 *            a value of type Object
		 * @return String
		 */
		public String getText(Object obj) {
			// The cast holds because only the exact-class entry for AtomModelCallSyntax maps here.
			// The image still comes from the class name.
			final AtomModelCallSyntax model = (AtomModelCallSyntax) obj;
			final String modelName = model.getModelName().getName();
			return Messages.format("SyntaxTreeLabelProviders.ModelCallSyntax", new String[] {
				modelName
			});
		}

	}

	/**
	 * Label provider we use for dialog field nodes (<code>AbstractFieldSyntax
	 * </code>), displaying the class label together with the field's display label.
	 * 
	 */
	private static class DialogFieldLabelProvider extends DefaultLabelProvider {

		public DialogFieldLabelProvider(ImageRegistry images) {
			super(images);
		}

		public DialogFieldLabelProvider(String iconFile, ImageRegistry images) {
			super(iconFile, images);
		}

		/**
		 * Display the added class names as labels (prefixed 'SyntaxTreeLabelProviders' if
		 * available), followed by the field's display label if it is not empty.
		 * 
		 * @param obj
		 *            a value of type Object
		 * @return String
		 */
		public String getText(Object obj) {
			// Reached for any AbstractFieldSyntax, through the exact-class entry or the instanceof
			// fallback.
			final AbstractFieldSyntax fld = (AbstractFieldSyntax) obj;
			final String className = getClassName(obj);
			final String resourceKey = "SyntaxTreeLabelProviders." + className;
			final String fieldName = (Messages.isDefined(resourceKey)) ? Messages.getString(resourceKey) : className;
			final String text = fld.getDisplayLabel();

			// Without a display label, only the class label is shown.
			if (text.length() > 0) {
				return Messages.format("SyntaxTreeLabelProviders.DialogFieldFormat", fieldName, text);
			}

			return fieldName;
		}

	}

	/**
	 * Default label provider we use for nodes (<code>LeafSyntaxElement
	 * </code>) to display the text segment.
	 * 
	 */
	private static class AtomLabelProvider extends DefaultLabelProvider {

		public AtomLabelProvider(ImageRegistry images) {
			super(images);
		}

		public AtomLabelProvider(String iconFile, ImageRegistry images) {
			super(iconFile, images);
		}

		/**
		 * Hides the field of the same name in DefaultLabelProvider; both hold the workbench's
		 * shared images.
		 */
		private final ISharedImages mWorkbenchImages = PlatformUI.getWorkbench().getSharedImages();

		public Image getImage(Object element) {
			Image result = getImage();
			if (result != null) {
				return result;
			}

			// Every leaf uses images/LeafSyntaxElement.gif, whatever its subclass, before falling
			// back to the shared image.
			result = getImageResource("LeafSyntaxElement");
			if (result != null) {
				return result;
			}

			return mWorkbenchImages.getImage("IMG_OBJ_ELEMENTS");
		}

		/**
		 * Display the current text segment as node's label.
		 * 
		 * @param element
		 *            a value of type Object
		 * @return String
		 */
		public String getText(Object element) {
			// Leaves show their text through toString, not a class label.
			return element.toString();
		}

	}

}
