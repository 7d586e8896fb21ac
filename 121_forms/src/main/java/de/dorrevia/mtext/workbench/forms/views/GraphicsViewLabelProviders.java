package de.dorrevia.mtext.workbench.forms.views;

import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFormFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfTextChunkSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfTextWindowSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.common.syntax.TextFrameSyntax;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Label provider of all columns for graphics view.
 * 
 *
 */
public class GraphicsViewLabelProviders extends ColumnLabelProvider {
	/**
	 * Image handling for one to one image to image file name
	 * association (so that identical images are only loaded and
	 * managed one time). The association is return by constructor,
	 * should be done once for the label provider.
	 */
	private static class ImageRegistry {
		/**
		 * Cache keyed by image path; images stored here are created by this registry and disposed
		 * by dispose().
		 */
		private final HashMap<String, Image> mRegistry = new HashMap<String, Image>();

		private ImageRegistry() {
		}

		/**
		 * Provide topic specific image descriptor for
		 * the given image file.
		 * 
		 * @param imageFilePath file name of image
		 * @return  image descriptor for image file
		 */
		private ImageDescriptor getImageDescriptor(String imageFilePath) {
			// Paths are resolved relative to the package of this class.
			return ImageDescriptor.createFromFile(GraphicsViewLabelProviders.class, 
					imageFilePath);
		}

		private Image getImage(String imageFilePath) {
			Image result = mRegistry.get(imageFilePath);

			if (result != null) {
				// image already in storage
				return result;
			}

			ImageDescriptor imageDescriptor = getImageDescriptor(imageFilePath);
			if (imageDescriptor == null) {
				// we have to indicate the none state
				mRegistry.put(imageFilePath, null);

				return null;
			}

			// With false, createImage returns null instead of a placeholder image when loading
			// fails.
			result = imageDescriptor.createImage(false);

			if (result == null) {
				// we have to indicate the none state
				mRegistry.put(imageFilePath, null);

				return null;
			}

			mRegistry.put(imageFilePath, result);

			return result;
		}

		void dispose() {
			for ( Iterator <Image> it = mRegistry.values().iterator(); it.hasNext(); ) {
				Image value = it.next();
				
				// Null entries mark paths that produced no image and need no disposal.
				if (value != null) {
					value.dispose();
				}
			}

			mRegistry.clear();
		}
	}

	private static final int MAX_TEXT_LENGTH = 30;
	private static final String ELLIPSIS = "...";
	/**
	 * Shared workbench images are owned by the workbench and never go into the registry, so
	 * dispose() leaves them alone.
	 */
	private final ISharedImages mWorkbenchImages = PlatformUI.getWorkbench()
			.getSharedImages();
	private ImageRegistry mImages = new ImageRegistry();

	private FormsDesignerGraphicsView mView;
	/**
	 * 0 is the name column, 1 the visibility icon column; other indexes show toString().
	 */
	private int mColumnIndex;

	public GraphicsViewLabelProviders(FormsDesignerGraphicsView view, int colIndex) {
		mView = view;
		mColumnIndex = colIndex;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	public void addListener(ILabelProviderListener listener) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
	 */
	public void dispose() {
		mImages.dispose();
		mView = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang.Object,
	 *      java.lang.String)
	 */
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	public void removeListener(ILabelProviderListener listener) {
	}

	/**
	 * Returns the text to be shown in the given column. In case of the name
	 * column contains the object class name plus a description (e.g. the name
	 * of a SimpleObject) of the object.
	 * 
	 * @param obj
	 *            the object to show the text for
	 * @return the text to show for the object for the given column
	 */
	public String getText(Object obj) {
		switch (mColumnIndex) {
		case 0:
			String classLabel = getClassLabel(getClassName(obj));

			if (obj instanceof ISyntaxElement) {
				String name = "";
				// Form fields show their atom name alone, or the class label if the name is empty.
				if (obj instanceof AbstractFormFieldSyntax) {
					name = ((AbstractFormFieldSyntax) obj).getAtom().getName();
					return StringUtilities.isEmpty(name) ? classLabel : name;
				}

				if (obj instanceof GrfVectorGraphicSyntax) {
					name = ((GrfVectorGraphicSyntax) obj).getId(false);
				}

				if (obj instanceof GrfTextWindowSyntax) {
					GrfTextWindowSyntax window = (GrfTextWindowSyntax) obj;
					// A text window is labelled with the display text of its first chunk only.
					if (window.getChunkCount() > 0) {
						GrfTextChunkSyntax chunk = window.getChunk(0);
						
						String[] data = chunk.getDisplayText();
						
						name = buildTextStr(data);
					}
				}
				
				if (obj instanceof TextFrameSyntax) {
					FormattedView contentView = ((TextFrameSyntax) obj).getContentView();
					name = (contentView == null) ? null : contentView.getAsText();
				}
				// Other elements show "label - name" with the name shortened, or just the label
				// when no name was found.
				return StringUtilities.isEmpty(name) ? classLabel :
					classLabel + " - " + shortenText(name);
			} else {
				return obj.toString();
			}
		case 1:
			return "";
		default:
			return obj.toString();
		}
	}

	/**
	 * Shorten the input text to a maximum length of MAX_TEXT_LENGTH, append
	 * ellipsis if necessary.
	 * @param text the text to be shortened as String
	 * @return input string, if its length is not larger then MAX_TEXT_LENGTH char, otherwise
	 * shortened input string abbreviated by appending ellipsis
	 */
	private String shortenText(String text) {
		if (text != null && text.length() > MAX_TEXT_LENGTH) {
			// Keeps the result at MAX_TEXT_LENGTH: a 40-character text becomes its first 27
			// characters plus "...", 30 in all.
			return text.substring(0, MAX_TEXT_LENGTH - ELLIPSIS.length()) + ELLIPSIS;
		}
		return text;
	}

	/**
	 * Concatenate the input string by appending a blank
	 * to each substring except the last one.
	 * 
	 * @param data the input array, each element will be appended
	 * @return concatenated input string
	 */
	private String buildTextStr(String[] data) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < data.length; i++){
			// The blank is added only once something is written, so {"a", "b"} gives "a b" but a
			// leading empty piece adds none: {"", "x"} gives "x".
			if (result.length() > 0) {
				result.append(" ");
			}
			
			result.append(data[i]);
		}
		return result.toString();
	}
	
	String getClassName(Object obj) {
		return obj.getClass().getSimpleName();
	}

	/**
	 * Return class label from the plugin specific resource file.
	 * 
	 * @param className simple name of the class (without package name)
	 * @return label of class or className as fallback
	 */
	String getClassLabel(String className) {
		String resourceKey = "SyntaxTreeLabelProviders." + className;
		// Looks up for example "SyntaxTreeLabelProviders.TextFrameSyntax"; an undefined key falls
		// back to the simple class name.
		String fieldName = Messages.isDefined(resourceKey) ? Messages
				.getString(resourceKey) : className;

		return fieldName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
	 */
	public Image getImage(Object obj) {
		switch (mColumnIndex) {
		case 0:
			String className = getClassName(obj);
			return getImageByName(className);
		case 1:
			// Only elements that can be hidden get an icon; the cast below relies on
			// canHideElement accepting syntax elements only.
			if (!mView.canHideElement(obj)) {
				// bail out on non form elements which cannot be hidden
				return null;
			}
			GraphicsViewProvider provider = mView.getProvider();
			if (provider == null) {
				return null;
			}
			if (provider.isHiddenElement((ISyntaxElement) obj)) {
				return getHiddenImage();
			} else {
				return getVisibleImage();
			}
		default:
			return null;
		}
	}

	private Image getVisibleImage() {
		return getImageByName("visibleElement");
	}

	private Image getHiddenImage() {
		return getImageByName("hiddenElement");
	}

	/**
	 * Returns the image resource for the given name, or the workbench
	 * folder image as fallback.
	 */
	Image getImageByName(String className) {
		Image result = getImageResource(className);

		if (result != null) {
			return result;
		}

		// Missing class images fall back to the shared folder icon.
		return mWorkbenchImages.getImage(ISharedImages.IMG_OBJ_FOLDER);
	}

	/**
	 * Returns the image for the specified class name, uses a lookup in the
	 * images directory.
	 * 
	 * @param className
	 *            the name of the class as String
	 * @return the image for the given class, or null
	 */
	Image getImageResource(String className) {
		// For example a TextFrameSyntax object looks up "images/TextFrameSyntax.gif".
		String img = "images/" + className + ".gif";
		return mImages.getImage(img);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ColumnLabelProvider#getFont(java.lang.Object)
	 */
	@Override
	public Font getFont(Object element) {
		GraphicsViewProvider provider = mView.getProvider();
		if (element instanceof ISyntaxElement
				&& provider != null
				&& provider.hasActiveParent((ISyntaxElement) element)) {
			// Bold marks elements whose provider reports an active parent; fonts come from the
			// JFace registry and are not disposed here.
			return JFaceResources.getFontRegistry().getBold(
					JFaceResources.DIALOG_FONT);
		}
		return JFaceResources.getFontRegistry().get(JFaceResources.DIALOG_FONT);
	}
}
