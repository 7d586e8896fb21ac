/*
 * Builds the read-only table that the Eclipse Properties view shows for the image open in an
 * ImageInspectorEditor. refresh clears and refills two collections that share keys: a descriptor
 * list that gives each key a display name and category, and a map from the same key to its value.
 * getPropertyDescriptors and getPropertyValue read from these two collections. The data comes from
 * the editor: file facts from its input, size and resolution from the selected page's
 * ImageBuffered, colour-model details from its BufferedImage, a transparent colour from the image
 * metadata, and conversions of each colour the editor lists. The constructor and handleInputChange
 * both rebuild the table, and every setter does nothing.
 */
package de.dorrevia.mtext.workbench.imageinspector.editors;

import de.dorrevia.imagedebugger.ImageUtil;
import de.dorrevia.mtext.workbench.imageinspector.Messages;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.impl.ImageBuffered;
import org.apache.xmlgraphics.image.loader.impl.imageio.ImageIOUtil;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.w3c.dom.Element;

public class ImageInspectorPropertySource implements IPropertySource
{
	/**
	 * Formats one float component with at least one integer digit and exactly three decimals, so
	 * 0.5f becomes "0.500", using the default locale's symbols.
	 */
	private static final NumberFormat FORMAT_COMPONENTS = new DecimalFormat("#0.000");

	/**
	 * C_ constants are localized category labels taken from Messages, while P_ constants are the
	 * property ids used as keys in both the descriptor list and the value map.
	 */
	private static final String C_IMAGE_INFO = Messages.ImageInspectorPropertySource_ImageCategory; 
	
	private static final String P_TYPE = "type"; //$NON-NLS-1$
	
	private static final String P_TRANSPARENCY = "transparency"; //$NON-NLS-1$
	
	private static final String P_WIDTH_PX = "widthpx"; //$NON-NLS-1$
	
	private static final String P_WIDTH_PT = "widthpt"; //$NON-NLS-1$
	
	private static final String P_HORIZONTAL_DPI = "horizontalDPI"; //$NON-NLS-1$
	
	private static final String P_HEIGHT_PX = "heightpx"; //$NON-NLS-1$

	private static final String P_HEIGHT_PT = "heightpt"; //$NON-NLS-1$

	private static final String P_VERTICAL_DPI = "verticalDPI"; //$NON-NLS-1$

	private static final String P_RAW_SIZE = "rawSize"; //$NON-NLS-1$
	
	private static final String P_ASPECT = "aspect"; //$NON-NLS-1$

	private static final String C_COLOR_MODEL = Messages.ImageInspectorPropertySource_ColorCategory; 

	private static final String P_COLOR_MODEL_CLASS = "colorModelClass"; //$NON-NLS-1$

	private static final String P_COLOR_SPACE_CLASS = "colorSpaceClass"; //$NON-NLS-1$

	private static final String P_COLOR_SPACE_TYPE = "colorSpaceType"; //$NON-NLS-1$

	private static final String P_NUM_COLOR_COMPONENTS = "numColorComponents"; //$NON-NLS-1$

	private static final String P_HAS_ALPHA = "hasAlpha"; //$NON-NLS-1$

	private static final String P_TRANSFER_TYPE = "transferType"; //$NON-NLS-1$

	private static final String P_TRANSPARENT_COLOR = "transparentColor"; //$NON-NLS-1$

	/**
	 * Per-channel ids append the channel index, e.g. "component0", "component1".
	 */
	private static final String P_COMPONENT_PREFIX = "component"; //$NON-NLS-1$

	private static final String C_ICC_PROFILE_INFO = Messages.ImageInspectorPropertySource_ICCProfileCategory; 

	private static final String P_ICC_PROFILE_CLASS = "profileClass"; //$NON-NLS-1$

	private static final String C_COLOR_INFO_PREFIX = Messages.ImageInspectorPropertySource_ColorInfoPrefix; 
	
	/**
	 * Listed-colour ids append the colour's index and then a P_COMPONENTS_ suffix, e.g.
	 * "colorInfo1componentsCIEXYZ".
	 */
	private static final String P_COLOR_INFO_PREFIX = "colorInfo"; //$NON-NLS-1$

	private static final String P_COMPONENTS_ORIGINAL = "componentsOriginal"; //$NON-NLS-1$

	private static final String P_COMPONENTS_CIEXYZ = "componentsCIEXYZ"; //$NON-NLS-1$

	private static final String P_COMPONENTS_sRGB = "componentssRGB"; //$NON-NLS-1$

	private static final String C_FILE_INFO = Messages.ImageInspectorPropertySource_FileInfo; 

	private static final String P_FILE_SIZE = "fileSize"; //$NON-NLS-1$

	private static final String P_PATH = "path"; //$NON-NLS-1$

	private static final String P_NAME = "name"; //$NON-NLS-1$

	private static final String P_LAST_MODIFICATION = "lastModification"; //$NON-NLS-1$

	private static final String P_FILE_LOCATION = "fileLocation"; //$NON-NLS-1$

	private static final String P_FILE_LINKED = "fileLinked"; //$NON-NLS-1$

	private static final String P_FILE_DERIVED = "fileDerived"; //$NON-NLS-1$

	private static final String P_FILE_EDITABLE = "fileEditable"; //$NON-NLS-1$
	
	/**
	 * Source of everything shown: image pages, current page, input file, metadata and listed
	 * colours.
	 */
	private ImageInspectorEditor mEditor;

	/**
	 * Order of insertion is the order handed to the view; each descriptor's id is also a key in
	 * mValueMap.
	 */
	private List<IPropertyDescriptor> mDescriptors = new ArrayList<IPropertyDescriptor>();

	private Map<Object, Object> mValueMap = new HashMap<Object, Object>();

	/**
	 * Registers a plain descriptor and its value under the same key; reusing a key would add a
	 * second descriptor but overwrite the earlier value.
	 */
	private void addProperty(Object key, String category, String name, Object value)
	{
		PropertyDescriptor desc = new PropertyDescriptor(key, name);
		desc.setCategory(category);
		mDescriptors.add(desc);

		mValueMap.put(key, value);
	}

	/**
	 * Same pairing as addProperty, but the descriptor type lets the view show the NamedColor as a
	 * colour with its label.
	 */
	private void addNamedColorProperty(Object key, String category, String name, NamedColor value)
	{
		NamedColorPropertyDescriptor desc = new NamedColorPropertyDescriptor(key, name);
		desc.setCategory(category);
		mDescriptors.add(desc);

		mValueMap.put(key, value);
	}
	
	public ImageInspectorPropertySource(ImageInspectorEditor editor)
	{
		mEditor = editor;
		refresh();
	}

	/**
	 * Clearing first drops entries left over from an earlier input or page, so each early return
	 * leaves an empty table: no image array, an empty array, or a null page image.
	 */
	private void refresh()
	{
		mDescriptors.clear();
		mValueMap.clear();

		ImageBuffered[] images = mEditor.getImage();
		if (images == null)
		{
			return;
		}

		if (images.length > 0)
		{
			ImageBuffered image;
			// An out-of-range page index falls back to page 0, e.g. 3 pages with current page 5
			// shows images[0].
			if (mEditor.getCurrentPage() < images.length)
			{
				image = images[mEditor.getCurrentPage()];
			}
			else
			{
				image = images[0];
			}
			
			if (image == null)
			{
				return;
			}
			
			// Long date style with medium time style, in the default locale.
			DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
						
			addProperty(P_FILE_SIZE, C_FILE_INFO, Messages.ImageInspectorPropertySource_FileSize, mEditor.getInput().getSize() + " Bytes"); //$NON-NLS-1$
			addProperty(P_NAME, C_FILE_INFO, Messages.ImageInspectorPropertySource_FileName, mEditor.getInput().getName());
			addProperty(P_FILE_LOCATION, C_FILE_INFO, Messages.ImageInspectorPropertySource_FileLocation, mEditor.getInput().getFile().getAbsolutePath());
			addProperty(P_LAST_MODIFICATION, C_FILE_INFO, Messages.ImageInspectorPropertySource_LastModification, 
					dateFormatter.format(new Date(mEditor.getInput().getModificationTimestamp())));
			addProperty(P_FILE_EDITABLE, C_FILE_INFO, Messages.ImageInspectorPropertySource_FileEditable, mEditor.getInput().getFile().canWrite());
			
			
			
			// Only workspace inputs have a project resource; the path is built as "/" + project +
			// "/" + project-relative path, e.g. project "demo" and "img/a.png" gives
			// "/demo/img/a.png".
			if (mEditor.getInput() instanceof ImageInspectorInput.WorkspaceFile)
			{
				ImageInspectorInput.WorkspaceFile wf = (ImageInspectorInput.WorkspaceFile) mEditor.getInput();
				addProperty(P_PATH, C_FILE_INFO, Messages.ImageInspectorPropertySource_Path, "/" + wf.getResource().getProject().getName() + "/" + wf.getResource().getProjectRelativePath()); //$NON-NLS-1$ //$NON-NLS-2$
				addProperty(P_FILE_LINKED, C_FILE_INFO, Messages.ImageInspectorPropertySource_FileLinked, wf.getResource().isLinked());
				addProperty(P_FILE_DERIVED, C_FILE_INFO, Messages.ImageInspectorPropertySource_FileDerived, wf.getResource().isDerived());
			}
						
			ImageSize imageSize = image.getSize();
			BufferedImage awtImage = image.getBufferedImage();
			
			// ImageUtil tables turn AWT integer constants into display text for the type and
			// transparency.
			addProperty(P_TYPE, C_IMAGE_INFO, Messages.ImageInspectorPropertySource_ImageType, ImageUtil.IMAGE_TYPES.get(awtImage.getType()));
			addProperty(P_TRANSPARENCY, C_IMAGE_INFO, Messages.ImageInspectorPropertySource_Transparency, ImageUtil.TRANSPARENCY_VALUES.get(awtImage.getTransparency()));
			
			addProperty(P_WIDTH_PX, C_IMAGE_INFO, Messages.ImageInspectorPropertySource_WidthPx, awtImage.getWidth() + Messages.ImageInspectorPropertySource_PixelsSuffix);
			// ImageSize holds millipoints, so dividing by 1000.0 gives points, e.g. 595276 mpt
			// shows as 595.276 plus the point suffix.
			addProperty(P_WIDTH_PT, C_IMAGE_INFO, Messages.ImageInspectorPropertySource_WidthPt, imageSize.getWidthMpt() / 1000.0 + Messages.ImageInspectorPropertySource_PointSuffix);
			addProperty(P_HORIZONTAL_DPI, C_IMAGE_INFO, Messages.ImageInspectorPropertySource_HorizontalDPI, imageSize.getDpiHorizontal() + Messages.ImageInspectorPropertySource_DPISuffix);
			addProperty(P_HEIGHT_PX, C_IMAGE_INFO, Messages.ImageInspectorPropertySource_HeightPx, awtImage.getHeight() + Messages.ImageInspectorPropertySource_PixelsSuffix);
			addProperty(P_HEIGHT_PT, C_IMAGE_INFO, Messages.ImageInspectorPropertySource_HeightPt, imageSize.getHeightMpt() / 1000.0 + Messages.ImageInspectorPropertySource_PointSuffix);
			addProperty(P_VERTICAL_DPI, C_IMAGE_INFO, Messages.ImageInspectorPropertySource_VerticalDPI, imageSize.getDpiVertical() + Messages.ImageInspectorPropertySource_DPISuffix);
			DataBuffer dataBuffer = awtImage.getData().getDataBuffer();
			// Element count times bits per element divided by 8; the cast to long keeps the
			// product from overflowing int, e.g. a 1000x1000 int-packed image gives 1,000,000 * 32
			// / 8 = 4,000,000 bytes.
			addProperty(P_RAW_SIZE, C_IMAGE_INFO, Messages.ImageInspectorPropertySource_RawSize, (long) dataBuffer.getSize() * DataBuffer.getDataTypeSize(dataBuffer.getDataType()) / 8 + Messages.ImageInspectorPropertySource_BytesSuffix);
			// Ratio of horizontal to vertical DPI, e.g. 300 / 150 gives 2.0, so equal resolutions
			// show 1.0.
			addProperty(P_ASPECT, C_IMAGE_INFO, Messages.ImageInspectorPropertySource_Aspect, imageSize.getDpiHorizontal() / imageSize.getDpiVertical());			
			
			ColorModel colorModel = awtImage.getColorModel();
			ColorSpace colorSpace = colorModel.getColorSpace();
			addProperty(P_COLOR_MODEL_CLASS, C_COLOR_MODEL, Messages.ImageInspectorPropertySource_ColorModelClass, colorModel.getClass().getName());
			addProperty(P_COLOR_SPACE_CLASS, C_COLOR_MODEL, Messages.ImageInspectorPropertySource_ColorSpaceClass, colorSpace.getClass().getName());
			addProperty(P_COLOR_SPACE_TYPE, C_COLOR_MODEL, Messages.ImageInspectorPropertySource_ColorSpaceType, ImageUtil.COLOR_SPACE_TYPES.get(colorSpace.getType()));
			addProperty(P_NUM_COLOR_COMPONENTS, C_COLOR_MODEL, Messages.ImageInspectorPropertySource_NumColorComponents, colorSpace.getNumComponents());
			addProperty(P_HAS_ALPHA, C_COLOR_MODEL, Messages.ImageInspectorPropertySource_HasAlpha, colorModel.hasAlpha());
			
			// The metadata string may be null, and parseMetadataColor returns null for it, so the
			// NamedColor can carry a null colour and a null name.
			String transparentColor = extractTransparentColorFromMetadata();
			NamedColor namedTransparentColor = new NamedColor(parseMetadataColor(transparentColor), transparentColor);
			addNamedColorProperty(P_TRANSPARENT_COLOR, C_COLOR_MODEL, Messages.ImageInspectorPropertySource_TransparentColor, namedTransparentColor);
						
			addProperty(P_TRANSFER_TYPE, C_COLOR_MODEL, Messages.ImageInspectorPropertySource_TransferType, ImageUtil.TRANSFER_TYPES.get(colorModel.getTransferType()));
			
			// One entry for each colour-space component, labelled with the space's own component
			// name and shown with ImageUtil's representative colour for that channel index.
			for (int i = 0; i < colorSpace.getNumComponents(); i++)
			{
				String componentName = colorSpace.getName(i);
				Color color = ImageUtil.getChannelRepresentativeColor(awtImage, i);
				NamedColor namedColor = new NamedColor(color, componentName);
				
				addNamedColorProperty(P_COMPONENT_PREFIX + i, C_COLOR_MODEL, Messages.ImageInspectorPropertySource_ComponentPrefix + i, namedColor);
			}
			
			// Only ICC-based spaces carry a profile; the other branch still registers the same key
			// with the not-available text, so the row is always present.
			if (colorSpace instanceof ICC_ColorSpace)
			{
				ICC_ColorSpace iccColorSpace = (ICC_ColorSpace) colorSpace;
				ICC_Profile iccProfile = iccColorSpace.getProfile();

				addProperty(P_ICC_PROFILE_CLASS, C_ICC_PROFILE_INFO, Messages.ImageInspectorPropertySource_ICCProfileClass, iccProfile.getClass().getName());
			}
			else
			{
				addProperty(P_ICC_PROFILE_CLASS, C_ICC_PROFILE_INFO, Messages.ImageInspectorPropertySource_ICCProfileClass, Messages.ImageInspectorPropertySource_NotAvailable); 
			}
			
			// The index numbers both the ids and the category, so each listed colour gets its own
			// group holding three entries: original, CIE-XYZ and sRGB components.
			int index = 0;
			for (Color color : mEditor.getListedColors())
			{
				String idPrefix = P_COLOR_INFO_PREFIX + index;
				String category = C_COLOR_INFO_PREFIX + index;
				
				// Color.getComponents returns the colour components plus alpha, so an opaque sRGB
				// red shows as "[1.000, 0.000, 0.000, 1.000]".
				NamedColor nc = new NamedColor(color, formatComponents(color.getComponents(null)));
				addNamedColorProperty(idPrefix + P_COMPONENTS_ORIGINAL, category, "Original", nc); //$NON-NLS-1$
				
				nc = new NamedColor(color, formatComponents(color.getComponents(ImageUtil.COLOR_SPACE_CIEXYZ, null)));
				addNamedColorProperty(idPrefix + P_COMPONENTS_CIEXYZ, category, "CIE-XYZ", nc); //$NON-NLS-1$
				
				nc = new NamedColor(color, formatComponents(color.getComponents(ImageUtil.COLOR_SPACE_sRGB, null)));
				addNamedColorProperty(idPrefix + P_COMPONENTS_sRGB, category, "sRGB", nc); //$NON-NLS-1$
				
				index++;
			}

		}
	}

	/**
	 * Converts the editor's metadata to a DOM tree and walks Transparency, then TransparentColor,
	 * then reads its value attribute; a missing level at any step gives null.
	 */
	private String extractTransparentColorFromMetadata()
	{
		Element metadataElement = ImageInspectorImageIOUtils.convertMetadataToXML(mEditor.getMetadata());
		if (metadataElement == null) 
		{
			return null;
		}
			
		// Search transparency node
		Element transparencyElement = ImageIOUtil.getChild(metadataElement, "Transparency"); //$NON-NLS-1$
		if (transparencyElement == null)
		{
			return null;
		}

		// Get transparent color element
		Element transparentColorElement = ImageIOUtil.getChild(transparencyElement, "TransparentColor"); //$NON-NLS-1$
		if (transparentColorElement == null) 
		{
			return null;
		}

		// Get color from attribute value
		return transparentColorElement.getAttribute("value"); //$NON-NLS-1$
	}

	/**
	 * This picks the page the same way refresh does. It is only called from refresh after the
	 * image array was checked to be non-null and non-empty. It returns null for a null or empty
	 * value, for too few tokens, or when the page image is null.
	 */
	private Color parseMetadataColor(String value) 
	{
		ImageBuffered testImage;
		if (mEditor.getCurrentPage() < mEditor.getImage().length) 
		{
			// selected page
			testImage = mEditor.getImage()[mEditor.getCurrentPage()];
		}
		else
		{
			// fallback to first page
			testImage = mEditor.getImage()[0];
		}
			
		if (testImage == null) 
		{
			return null;
		}

		if (value != null && value.length() != 0)
		{
			// Takes the component count from the page's colour space but each component's bit
			// depth from the BufferedImage's colour model.
			ColorSpace colorSpace = testImage.getColorSpace();
			ColorModel colorModel = testImage.getBufferedImage().getColorModel();

			StringTokenizer st = new StringTokenizer(value);
			float[] transparentComponents = new float[colorSpace.getNumComponents()];
			for (int i = 0; i < transparentComponents.length; i++)
			{
				// Each whitespace-separated token is read as an integer up to the component's
				// maximum value and scaled to 0..1, so "255 128 0" at 8 bits becomes 1.0, 0.502,
				// 0.0. Fewer tokens than components gives null, and a non-integer token throws
				// NumberFormatException.
				if (!st.hasMoreTokens())
				{
					return null;
				}
				// Largest value a component of that bit depth can hold, e.g. 8 bits gives 255 and
				// 16 bits gives 65535; Math.min caps larger tokens at 1.0.
				long maxValue = (1L << colorModel.getComponentSize(i)) - 1;
				transparentComponents[i] = Math.min(1f, Integer.parseInt(st.nextToken()) / (float) maxValue);
			}

			// Alpha is fixed at 1, and any tokens beyond the component count are ignored.
			return new Color(colorSpace, transparentComponents, 1f);
		}

		return null;
	}

	/**
	 * Renders each component with FORMAT_COMPONENTS inside Arrays.toString brackets, e.g. {0.5f,
	 * 1f} becomes "[0.500, 1.000]"; an empty array gives "[]".
	 */
	private String formatComponents(float[] components)
	{
		String[] strComponents = new String[components.length]; 
		for (int i = 0; i < components.length; i++)
		{
			strComponents[i] = FORMAT_COMPONENTS.format(components[i]);
		}

		return Arrays.toString(strComponents);
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		// Returns a new array built from the current list, so a later refresh does not change an
		// array that was already handed out.
		return mDescriptors.toArray(new IPropertyDescriptor[0]);
	}

	@Override
	public Object getEditableValue()
	{
		// There is no single editable object behind these properties.
		return null;
	}

	@Override
	public Object getPropertyValue(Object key)
	{
		// Both an unknown id and an id registered with a null value give null.
		Object result = mValueMap.get(key);
		if (result != null)
		{
			return result;
		}

		return null;
	}

	@Override
	public boolean isPropertySet(Object id)
	{
		// Always false, so no property reports a changed value that could be reset.
		return false;
	}

	@Override
	public void resetPropertyValue(Object id)
	{
	}

	@Override
	public void setPropertyValue(Object id, Object value)
	{
	}

	public void handleInputChange()
	{
		// Rebuilds the whole table from the editor's current state.
		refresh();
	}
}
