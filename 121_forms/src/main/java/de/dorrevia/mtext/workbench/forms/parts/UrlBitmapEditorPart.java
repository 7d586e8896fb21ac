/*
 * Shows a bitmap from the model in the forms designer and maps the image's settings to the
 * property sheet. The figure's paint method draws the SWT image rotated about the centre of the
 * figure, into the rectangle that refreshFigureImage last stored in mImageBounds, and can draw a
 * frame around it. Property reads and writes turn model values into editor indices and back. When
 * the model carries a barcode object, barcode-related properties go to a short-lived
 * BarcodeEditorPart. activate registers a workspace resource listener that reloads the image when
 * its file changes, and deactivate removes that listener again.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.AngleUnit;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.ImageLayer;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.math.Geometry;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.parts.CommonFigureHelper;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.provider.CommonResourceChangeListener;
import de.dorrevia.mtext.workbench.common.syntax.BarcodeSyntax;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.util.BarcodePropertyHelper;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Localizator;
import de.dorrevia.mtext.workbench.forms.VGUtils;
import de.dorrevia.mtext.workbench.forms.model.BarcodeObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.UrlBitmapObject;
import de.dorrevia.mtext.workbench.forms.model.command.SetBitmapFilenameCommand;
import de.dorrevia.mtext.workbench.forms.model.command.SetIdCommand;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class UrlBitmapEditorPart extends AbstractImageEditorPart {
	/**
	 * Created anew in each activate and removed and cleared in deactivate, so each activation
	 * registers exactly one listener.
	 */
	private IResourceChangeListener mResourceListener;
	/**
	 * The image's drawing area in screen coordinates, written by refreshFigureImage and read by
	 * paintFigure. createFigure runs refreshFigureImage before it returns the figure, so the field
	 * is set before the first paint.
	 */
	private Rectangle mImageBounds;
	/**
	 * Cached by getZeroPoint on the first match; it stays null, and the sibling search repeats,
	 * while no matching child exists.
	 */
	private BitmapZeroPointEditorPart mZeroPoint;
	/**
	 * Built once and reused, so the contains check in getPropertyDescriptors can find this same
	 * instance in the descriptor list.
	 */
	private ResourceBundleStringPropertyDescriptor mDescriptionDescriptor;
	
	public UrlBitmapEditorPart(UrlBitmapObject model, IEditorInput editorInput) {
		super(model);
		// The model receives the editor input as soon as it is attached to this part.
		model.setEditorInput(editorInput);
	}

	@Override
	protected IFigure createFigure() {
		ImageFigure figureImage = new ImageFigure() {
			@Override
			protected void paintFigure(Graphics graphics) {
				Image image = getImage();
				Rectangle frameRect = getBounds();
				
				UrlBitmapObject model = (UrlBitmapObject)getModel();
				Integer rotation = model.getRotation();
				
				// setTransparency returns the previous alpha, and the outer finally restores it
				// even if drawing throws.
				int alpha = setTransparency(graphics);
				try {
					if (getImage() != null) {
						org.eclipse.swt.graphics.Rectangle size = image.getBounds();
						graphics.pushState();
						try {
							// Moving the origin to the centre of the frame makes the rotation
							// pivot about that centre. For example, a frame at (10,20) sized
							// 100x60 gives an origin of (60,50), and an 80x40 image area is then
							// drawn from (-40,-20).
							graphics.translate(frameRect.x + frameRect.width / 2,  frameRect.y + frameRect.height / 2);
							if (rotation != null && rotation.intValue() != 0) {
								// The model's angle is negated before it is passed to
								// Graphics.rotate. A null or zero rotation skips this step
								// entirely.
								graphics.rotate(-rotation.intValue());
							}
							// The whole source image, from its own pixel bounds, is scaled into
							// the stored image area centred on the new origin.
							graphics.drawImage(image,
								0, 0, size.width, size.height,
								-mImageBounds.width / 2, -mImageBounds.height / 2, mImageBounds.width, mImageBounds.height);
						} finally {
							// popState undoes the translation and rotation, so the frame below is
							// drawn in the figure's untransformed coordinates.
							graphics.popState();
						}
					}
					
		        	if (model.isFrame()) {
		        		if (rotation != null && rotation.intValue() != 0) {
	    					// With a rotation, the frame is the polygon of an inner rectangle
	    					// inside frameRect, turned by the angle and shaped by the image's
	    					// height/width ratio, so the outline follows the rotated image rather
	    					// than the figure box.
	    					graphics.drawPolygon(Geometry.getInnerRectangleCorners(
	    						new java.awt.Rectangle(frameRect.x, frameRect.y, frameRect.width, frameRect.height), rotation.intValue(), 
	    						(double)image.getImageData().height / image.getImageData().width));
		        		} else {
				            graphics.drawRectangle(frameRect);
		        		}
		        	}
				} finally {
					restoreTransparency(graphics, alpha);
				}
			}
			
			@Override
			public Rectangle getBounds() {
				Rectangle result;
				
				// Inside a virtual group, the bounds are rebuilt from the model's bounds rather
				// than taken from the bounds stored on the figure.
				if (VGUtils.isVirtualGroupFigure(getParent())) {
					result = VGUtils.createUpdatedScreenRectangle(getModel().getBounds());
				} else {
					result = super.getBounds();
				}
				
				return result;
			}
			
			@Override
			public void setBounds(Rectangle rect) {
				super.setBounds(rect);
			}
			
			@Override
			public void setParent(IFigure parent) {
				super.setParent(parent);
			}
		};
		
		refreshFigureImage(figureImage);
		return figureImage;
	}

	@Override
	protected void refreshFigureImage(ImageFigure figureImage) {
		BufferedImage bufferedImage = getBufferedImage();
		// When the model has no image, an empty placeholder image is used, so the figure still
		// gets an SWT image and bounds.
		if (bufferedImage == null) bufferedImage = createEmptyBufferedImage();
		
		ImageData imageData = CommonFigureHelper.convertImageToSWT(bufferedImage);
		Rectangle bounds = getBounds();
		
		UrlBitmapObject model = (UrlBitmapObject)getModel();
		Integer rotation = model.getRotation();
		// Any non-null rotation, including 0, replaces the bounds with the rectangle that
		// Geometry.getInnerRectangleSize derives from the frame, the angle and the image's
		// height/width ratio. A 200x100 image, for example, passes a ratio of 0.5.
		if (rotation != null) {
			java.awt.Rectangle rect = Geometry.getInnerRectangleSize(new java.awt.Rectangle(bounds.x, bounds.y, bounds.width, bounds.height), 
				rotation,  (double)imageData.height / imageData.width);
			bounds = new Rectangle(rect.x, rect.y, rect.width, rect.height);
		}
		
        // The bounds object is used afterwards without being reassigned, so any aspect-ratio
        // change has to happen on this same instance.
        adjustImageBoundsToAspectRatio(bounds, imageData);
        
        // An SWT Image holds operating-system resources that garbage collection does not free, so
        // the previous image is disposed before it is replaced.
        if (mImage != null) mImage.dispose();
		mImage = new Image(Workbench.getInstance().getDisplay(), imageData);
		figureImage.setImage(mImage);
		
		// A copy is stored, so later changes to the figure's bounds leave the paint rectangle
		// untouched.
		mImageBounds = new Rectangle(bounds);

		figureImage.setBounds(bounds);
	}

	@Override
	Rectangle getBounds() {
		// With a barcode, the size comes from the barcode model converted to screen units, while
		// the location is kept from the part's own bounds.
		BarcodeObject barcodeObject = getBarcodeObject();
		
		Rectangle rectangle = super.getBounds();
		if (barcodeObject != null) {
			Rectangle barcodeBounds = barcodeObject.getBounds();
			PrecisionRectangle bounds = new PrecisionRectangle(barcodeBounds);
			DesignerXYLayoutPolicy.modelToScreen(bounds);
			
			checkGroupTranslation(bounds);
			
			// Only the size of the barcode rectangle survives; its position is overwritten with
			// the part's own location.
			bounds.setLocation(rectangle.getLocation());
			return bounds;
		} else {
			return rectangle;
		}
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		DesignerObject model = getModel();
		
		// The base descriptors depend on whether a barcode is present (see
		// getPropertySourceDescriptors).
		List<IPropertyDescriptor> propertyDescriptors = getPropertySourceDescriptors().getPropertyDescriptorList();
		List<IPropertyDescriptor> result = new ArrayList<IPropertyDescriptor>();
		
		ResourceBundleStringPropertyDescriptor descriptionPropertyDescriptor = getDescriptionPropertyDescriptor();
		// The cached description descriptor is put at the front of the result unless the base list
		// already contains it.
		if (!propertyDescriptors.contains(descriptionPropertyDescriptor)) {
			result.add(getDescriptionPropertyDescriptor());
		}
		
		BarcodeEngine barcodeEngine= UI.getInstance().getBarcodeEngine();
		BarcodeObject barcodeObject = getBarcodeObject();
		
		for (IPropertyDescriptor descriptor : propertyDescriptors) {
			Object descriptorId = descriptor.getId();
			
			if ("ID_PROPERTY".equals(descriptorId)) {
				// The ID descriptor gets a validator bound to this model's syntax element.
				setPropertyDescriptorValidator(descriptor, new IdPropertyValidator((IIdentifiableSyntax)model.getElement()));
			}
			
			if (barcodeObject != null) {
				BarcodeSyntax syntax = (BarcodeSyntax)barcodeObject.getElement();
				String code = syntax.getCode();

				String descriptorIdString = descriptorId.toString();
				// With a barcode, a barcode property is dropped when it is not valid for the
				// configured barcode engine and the barcode's current code. Every other descriptor
				// is kept.
				if (BarcodePropertyHelper.isBarcodeProperty(descriptorIdString)) {
					if (!BarcodePropertyHelper.isValidProperty(descriptorIdString, barcodeEngine, code)) {
						continue;
					}
				}

				result.add(descriptor);
			} else {
				result.add(descriptor);
			}
		}
		return result.toArray(new IPropertyDescriptor[result.size()]);
	}
	
	@Override
	protected PropertySourceDescriptors getPropertySourceDescriptors() {
		// The descriptor set is chosen by whether the model holds a barcode object.
		if (getBarcodeObject() != null) {
			return PropertySourceDescriptors.InlineBarcode.INSTANCE;
		} else {
			return PropertySourceDescriptors.UrlBitmap.INSTANCE;
		}
	}
	
	private ResourceBundleStringPropertyDescriptor getDescriptionPropertyDescriptor() {
		if (mDescriptionDescriptor == null) {
			final UrlBitmapObject model = (UrlBitmapObject)getModel();
			// The document name is taken from the root of the model's syntax tree, which is cast
			// to MTextDocumentSyntax.
			MTextDocumentSyntax syntax = (MTextDocumentSyntax)model.getElement().getRoot();
			DocumentName docName = syntax.getDocumentName();
			
			Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
			
			// The helper reads and writes the model's description as the default-language value
			// and asks CommonPlugin for translation keys and available locales.
			mDescriptionDescriptor = new ResourceBundleStringPropertyDescriptor("IMAGE_DESCRIPTION_PROPERTY",
				localizator.getString("DESCRIPTION_PROPERTY_NAME"),
				docName,
				new IResourceBundleStringEditorHelper() {
					@Override
					public void setDefaultLanguageValue(String text) {
						model.setDescription(text);
					}
					
					@Override
					public String getFreeTranslationResourceKey() {
						return CommonPlugin.getInstance().getFreeTranslationResourceKey(model.getElement().getRoot());
					}
					
					@Override
					public String getDefaultLanguageValue() {
						return model.getDescription();
					}
					
					@Override
					public Locale getCurrentLocale() {
						return null;
					}
					
					@Override
					public List<Locale> getAvailableTranslations(DocumentName documentName) throws CoreException {
						return CommonPlugin.getInstance().getAllTranslations(documentName);
					}
			}, false);
			
			mDescriptionDescriptor.setCategory(PropertySourceDescriptors.CATEGORY_BASIC);
		}
		
		return mDescriptionDescriptor;
	}
	
	
	@Override
	public Object getPropertyValue(Object id) {
		UrlBitmapObject model = (UrlBitmapObject)getModel();
		
		// Width comes from the barcode when one exists, and from the model bounds otherwise. A
		// value of -1 falls back to the SWT image's pixel width converted to model units, and the
		// result is returned in internal units.
		if ("WIDTH_PROPERTY".equals(id)) {
			int width = -1;
			if (model.getBarcodeObject() != null) {
				width = model.getBarcodeObject().getBounds().width;
			} else {
				width = model.getBounds().width;
			}
			
			if (width == -1 && mImage != null) {
				org.eclipse.swt.graphics.Rectangle imageBounds = mImage.getBounds();
				Rectangle bounds;
				bounds = new Rectangle(imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height);
				
				DesignerXYLayoutPolicy.screenToModel(bounds);
				width = bounds.width;
			}

			return new UnitValue(width, UnitValue.INTERNAL);
		} else if ("HEIGHT_PROPERTY".equals(id)) {
			// Height follows the same rule as width, including the -1 fallback to the image's
			// pixel height.
			int height = -1;
			if (model.getBarcodeObject() != null) {
				height = model.getBarcodeObject().getBounds().height;
			} else {
				height = model.getBounds().height;
			}
			
			if (height == -1 && mImage != null) {
				org.eclipse.swt.graphics.Rectangle imageBounds = mImage.getBounds();
				Rectangle bounds;
				bounds = new Rectangle(imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height);
				
				DesignerXYLayoutPolicy.screenToModel(bounds);
				height = bounds.height;
			}

			return new UnitValue(height, UnitValue.INTERNAL);
		} else if ("ROTATION_PROPERTY".equals(id)) {
			Integer rotation = model.getRotation();
			// The stored integer is wrapped as an angle in degrees.
			return new AngleUnit(rotation.intValue(), AngleUnit.DEGREE);
		} else if ("HIDDEN_PROPERTY".equals(id)) {
			// Boolean choices use index 0 for true and 1 for false, and setPropertyValue maps them
			// back with "== 0".
			return Boolean.TRUE.equals(model.getHidden()) ? 0 : 1;
		} else if ("ROLE_PROPERTY".equals(id)) {
			// The role is shown as its position in the image role display list, with 0 meaning no
			// role. setPropertyValue maps 0 or null back to no role.
			return model.getRole() != null ? ElementRoleType.getOrderInDisplayList(MTextCommand.IMAGE, model.getRole().getAsString()) : 0;
		}
		
		// The superclass is asked first, and the ids below are resolved only when it returns null.
		Object value = super.getPropertyValue(id);
		if (value == null) {
			model = (UrlBitmapObject)getModel();
			if ("FRAME_PROPERTY".equals(id)) {
				return model.isFrame() ? 0 : 1;
			} else if ("BITMAP_FILENAME_PROPERTY".equals(id)) {
				return model.getFilename();
			} else if ("BITMAP_FIXED_SIZE_PROPERTY".equals(id)) {
				return model.isFixedSize() ? 0 : 1; 
			} else if ("WRAP_PROPERTY".equals(id)) {
				// Wrap maps null to 0, THROUGH to 1 and BETWEEN to 2. Any other constant breaks
				// out, and the method returns the superclass's null.
				ImageProperty.Wrap wrap = model.getWrap();
				if (wrap == null) { 
					return 0;
				} else {
					switch (wrap) {
					case THROUGH: return 1;
					case BETWEEN: return 2;
					default: break;
					}
				}
			} else if ("X_POSITION_TYPE_PROPERTY".equals(id)) {
				// Both a null anchor and ABSOLUTE map to index 0, and setPropertyValue maps 0 back
				// to ABSOLUTE.
				Anchor.Horizontal anchorX = model.getAnchorX();
				if (anchorX == null) { 
					return 0;
				} else {
					switch (anchorX) {
					case ABSOLUTE: return 0;
					case RELATIVE: return 1;
					default: break;
					}
				}
			} else if ("Y_POSITION_TYPE_PROPERTY".equals(id)) {
				// The vertical anchor uses propertyToEditor here and editorToProperty when written
				// back.
				return propertyToEditor(id, model.getAnchorY());
			} else if ("IMAGE_LAYER_PROPERTY".equals(id)) {
				ImageLayer imageLayer = model.getImageLayer();
				if (imageLayer == null) {
					return 0;
				} else {
					// The layer's ident is returned directly as the editor index.
					return imageLayer.getIdent();
				}
			} else if ("BREAK_AFTER_PROPERTY".equals(id)) {
				BreakType breakType = model.getBreakAfter();
				if (breakType == null) {
					return 0;
				} else {
					// Break idents 0, 1 and 8 map to indices 0, 1 and 2. setPropertyValue maps 1
					// to PAGE_BREAK and 2 to PAGE_BREAK_FORCED.
					switch (breakType.getIdent()) {
					case 0: 			
						return 0;
					case 1: 
						return 1;
					case 8: 
						return 2;
					default: break;
					}
				}
			} else if ("BREAK_BEFORE_PROPERTY".equals(id)) {
				BreakType breakType = model.getBreakBefore();
				if (breakType == null) {
					return 0;
				} else {
					switch (breakType.getIdent()) {
					case 0: 			
						return 0;
					case 1: 
						return 1;
					case 8: 
						return 2;
					default: break;
					}
				}
			} else if ("KEEP_WITH_NEXT_PROPERTY".equals(id)) {
				return Boolean.TRUE.equals(model.getKeepWithNext()) ? 0 : 1;
			} else if ("KEEP_WITH_PREV_PROPERTY".equals(id)) {
				return Boolean.TRUE.equals(model.getKeepWithPrevious()) ? 0 : 1;
			} else if ("MIN_SPACE_PROPERTY".equals(id)) {
				return model.getMinSpace();
			} else if ("PREV_WIDOWS_PROPERTY".equals(id)) {
				Integer widows = model.getPrevWidows();
				// An unset value is shown as an empty string, which setPropertyValue turns back
				// into null.
				return widows == null ? "" : widows.toString();
			} else if ("SPACE_BEFORE_RESOLUTION_PROPERTY".equals(id)) {
				SpaceResolution spaceResolution = model.getSpaceBeforeResolution();
				if (spaceResolution == null) {
					return 0;
				} else {
					// The index is shifted by one, so 0 stays free for "unset". The first
					// constant, with ordinal 0, is shown as 1, and setPropertyValue subtracts 1
					// again.
					return spaceResolution.ordinal() + 1;
				}
			} else if ("SPACE_AFTER_RESOLUTION_PROPERTY".equals(id)) {
				SpaceResolution spaceResolution = model.getSpaceAfterResolution();
				if (spaceResolution == null) {
					return 0;
				} else {
					return spaceResolution.ordinal() + 1;
				}
			} else if ("ID_PROPERTY".equals(id)) {
				String elementId = ((IIdentifiableSyntax)model.getElement()).getId(false);
				return elementId == null ? "" : elementId;
			} else if ("BOTTOM_SPACE_PROPERTY".equals(id)) {
				return model.getBottom();
			} else if ("IMAGE_DESCRIPTION_PROPERTY".equals(id)) {
				String description = model.getDescription();
				return description == null ? "" : description;
			} else if ("LINK_PROPERTY".equals(id)) {
				String link = model.getLink();
				return link == null ? "" : link;
			} else {
				// Any remaining id is offered to a temporary BarcodeEditorPart wrapped around the
				// barcode object, and a non-null answer from it is returned.
				if (model.getBarcodeObject() != null) {
					BarcodeEditorPart barcodeEditorPart = new BarcodeEditorPart(model.getBarcodeObject());
					Object propValue = barcodeEditorPart.getPropertyValue(id);
					if (propValue != null) {
						return propValue;
					}
				}
			}
		}
		
		return value;
	}

	@Override
	public void setPropertyValue(Object id, Object value) {
		UrlBitmapObject model = (UrlBitmapObject)getModel();
		Rectangle bounds = getBounds();
		// The part's bounds are converted to model units here. Only the fixed-size branch uses
		// them.
		DesignerXYLayoutPolicy.screenToModel(bounds);
		
		if ("BITMAP_FILENAME_PROPERTY".equals(id)) {
			String filename = (String)value;
			// A filename change goes through a command that is executed immediately.
			SetBitmapFilenameCommand cmd = new SetBitmapFilenameCommand(model, filename);
			cmd.execute();
		} else if ("FRAME_PROPERTY".equals(id)) {
			Integer frame = (Integer)value;
			model.setFrame(frame == 0);
		} else if ("HIDDEN_PROPERTY".equals(id)) {
			Integer hidden = (Integer)value;
			model.setHidden(hidden == 0);
		} else if ("ROLE_PROPERTY".equals(id)) {
			Integer role = (Integer)value;
			if (role == null || role == 0) {
				model.setRole(null);
			} else {
				model.setRole(ElementRoleType.getByOrder(MTextCommand.IMAGE, role));
			}
		} else if ("WRAP_PROPERTY".equals(id)) {
			int idx = Integer.valueOf(value.toString());
			switch (idx) {
				case 0: model.setWrap(null); break;
				case 1: model.setWrap(ImageProperty.Wrap.THROUGH); break;
				case 2: model.setWrap(ImageProperty.Wrap.BETWEEN); break;
			}
			
			// The wrap, anchor, layer and break settings request a rebuild of the element's model
			// after the change. The other setters only change the model.
			fireRecreateModelRequest(new ISyntaxElement[] { model.getElement() });

		} else if ("BITMAP_FIXED_SIZE_PROPERTY".equals(id)) {
			Integer fixed = (Integer)value;
			// Index 0 clears the stored size. Any other index stores the current size in model
			// units, taken from the bounds computed at the top of the method.
			model.setBounds(null, fixed == 0 ? null : bounds.getSize());
		} else if ("ROTATION_PROPERTY".equals(id)) {
			// The angle is converted to degrees and truncated to an int, so 45.7 degrees is stored
			// as 45.
			int rotation = (int)((AngleUnit)value).getValue(AngleUnit.DEGREE);
			model.setRotation(rotation);
		} else if ("X_POSITION_TYPE_PROPERTY".equals(id)) {
			int idx = Integer.valueOf(value.toString());
			switch (idx) {
				case 0: model.setAnchorX(Anchor.Horizontal.ABSOLUTE); break;
				case 1: model.setAnchorX(Anchor.Horizontal.RELATIVE); break;
			}
			fireRecreateModelRequest(new ISyntaxElement[] { model.getElement() });
		} else if ("Y_POSITION_TYPE_PROPERTY".equals(id)) {
			model.setAnchorY((Anchor.Vertical)editorToProperty(id, value));
			fireRecreateModelRequest(new ISyntaxElement[] { model.getElement() });
		} else if ("IMAGE_LAYER_PROPERTY".equals(id)) {
			int idx = Integer.valueOf(value.toString());
			switch (idx) {
				// Index 0 selects ImageLayer.IMAGE and 1 selects ImageLayer.BARCODE. Other indices
				// leave the layer unchanged but still trigger the rebuild request.
				case 0: model.setImageLayer(ImageLayer.IMAGE); break;
				case 1: model.setImageLayer(ImageLayer.BARCODE); break;
			}
			fireRecreateModelRequest(new ISyntaxElement[] { model.getElement() });
		} else if ("BREAK_BEFORE_PROPERTY".equals(id)) {
			int idx = Integer.valueOf(value.toString());
			switch (idx) {
				case 0: model.setBreakBefore(null); break;
				case 1: model.setBreakBefore(BreakType.PAGE_BREAK); break;
				case 2: model.setBreakBefore(BreakType.PAGE_BREAK_FORCED); break;
			}
			fireRecreateModelRequest(new ISyntaxElement[] { model.getElement() });
		} else if ("BREAK_AFTER_PROPERTY".equals(id)) {
			int idx = Integer.valueOf(value.toString());
			switch (idx) {
				case 0: model.setBreakAfter(null); break;
				case 1: model.setBreakAfter(BreakType.PAGE_BREAK); break;
				case 2: model.setBreakAfter(BreakType.PAGE_BREAK_FORCED); break;
			}
			fireRecreateModelRequest(new ISyntaxElement[] { model.getElement() });
		} else if ("KEEP_WITH_NEXT_PROPERTY".equals(id)) {
			Integer keepWithNext = (Integer)value;
			model.setKeepWithNext(keepWithNext == 0);
		} else if ("KEEP_WITH_PREV_PROPERTY".equals(id)) {
			Integer keepWithPrev = (Integer)value;
			model.setKeepWithPrevious(keepWithPrev == 0);
		} else if ("MIN_SPACE_PROPERTY".equals(id)) {
			UnitValue minSpace = (UnitValue)value;
			model.setMinSpace(minSpace);
		} else if ("PREV_WIDOWS_PROPERTY".equals(id)) {
			// An empty string clears the value. Otherwise Integer.decode also accepts hex and
			// octal forms, so "0x10" gives 16 and "010" gives 8.
			if (value.toString().length() > 0) {
				model.setPrevWidows(Integer.decode(value.toString()));
			} else {
				model.setPrevWidows(null);
			}
		} else if ("SPACE_BEFORE_RESOLUTION_PROPERTY".equals(id)) {
			int idx = ((Integer)value).intValue();
			if (idx == 0) {
				model.setSpaceBeforeResolution(null);
			} else {
				// The index is shifted back by one to undo the offset used in getPropertyValue, so
				// index 1 selects the first SpaceResolution constant.
				model.setSpaceBeforeResolution(SpaceResolution.values()[idx - 1]);
			}
		} else if ("SPACE_AFTER_RESOLUTION_PROPERTY".equals(id)) {
			int idx = ((Integer)value).intValue();
			if (idx == 0) {
				model.setSpaceAfterResolution(null);
			} else {
				model.setSpaceAfterResolution(SpaceResolution.values()[idx - 1]);
			}
		} else if ("BOTTOM_SPACE_PROPERTY".equals(id)) {
			model.setBottom((UnitValue)value);
		} else if ("IMAGE_DESCRIPTION_PROPERTY".equals(id)) {
			// A null value leaves the description unchanged instead of clearing it. The link below
			// follows the same rule.
			if (value != null) {
				String desc = value.toString();
				model.setDescription(desc);
			}
		} else if ("ID_PROPERTY".equals(id)) {
			// The ID change goes through a command that also receives the part's guideline
			// handler.
			SetIdCommand cmd = new SetIdCommand(model, (String)value, getGuidelineHandler());
			cmd.execute();
		} else if ("LINK_PROPERTY".equals(id)) {
			if (value != null) {
				model.setLink(value.toString());
			}
		} else {
			// With a barcode, barcode properties, width and height go to a temporary
			// BarcodeEditorPart, and refresh then redraws this part. Without a barcode, width and
			// height go to the superclass.
			if ((getBarcodeObject() != null) && (
				BarcodePropertyHelper.isBarcodeProperty(id.toString()) ||
				"HEIGHT_PROPERTY".equals(id) ||
				"WIDTH_PROPERTY".equals(id)
			)) {
				BarcodeEditorPart barcodeEditorPart = new BarcodeEditorPart(model.getBarcodeObject());
				barcodeEditorPart.setPropertyValue(id, value);
				refresh();
			} else {
				super.setPropertyValue(id, value);
			}
		}
	}

	@Override
	public void activate() {
		super.activate();
		
		mResourceListener = createResourceChangeListener();
		// The listener is added to the workspace on each activation and removed in deactivate.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(mResourceListener);
	}
	
	
	private IResourceChangeListener createResourceChangeListener() {
		IResourceChangeListener theListener = new CommonResourceChangeListener() {
			@Override
			protected void resourceChanged(DocumentName resource) {
				// reload the bitmap when the changed resource is its file
				final UrlBitmapObject bitmap = (UrlBitmapObject)UrlBitmapEditorPart.this.getModel();
				// The handler returns early when any of the model, the filename, the changed
				// resource or its name is missing or empty.
				if (bitmap == null) return;
				
				String fileName = bitmap.getFilename();
				if (resource == null || fileName == null) return;
				
				String changed = resource.getName();
				if ((changed == null) || (changed.length() <= 0))  return;
				
				
				// Matching is done by suffix: a change to "logo.png" matches a filename
				// "img/logo.png" and also "mylogo.png".
				if (fileName.endsWith(changed)) {
					// The reload and the visual refresh are deferred through
					// CommonPlugin.asyncExec instead of running inside the change notification.
					CommonPlugin.asyncExec(new Runnable() {
						@Override
						public void run() {
							bitmap.updateFile();
							refreshVisualProperties();
						}
					});
				}				
			}
		};
		
		return theListener;
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		// Clearing the field after removal lets the next activate start with a fresh listener.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(mResourceListener);
		mResourceListener = null;
	}
	
	@Override
	protected boolean drawFrame() {
		UrlBitmapObject model = (UrlBitmapObject)getModel();
		// A null model means no frame.
		if (model != null && model.isFrame()) {
			return true;
		}
		
		return false;
	}
	@Override
	protected BufferedImage getBufferedImage() {
		UrlBitmapObject model = (UrlBitmapObject)getModel();
		if (model != null) {
			// The model's image is returned, and a missing model gives null, which
			// refreshFigureImage replaces with an empty image.
			return model.getImage();
		} else {
			return null;
		}
	}
	
	
	@Override
	public void setSelected(int value) {
		super.setSelected(value);
		if (getZeroPoint() != null) {
			// The matching zero-point part is visible only while this part is the primary
			// selection.
			getZeroPoint().setHidden(value != SELECTED_PRIMARY);
		}
	}
	
	private AbstractZeroPointEditorPart getZeroPoint() {
		if (mZeroPoint == null) {
			// Sibling parts are searched for a zero-point part whose syntax element equals this
			// model's element, and the first match is cached.
			for (Object child : getParent().getChildren()) {
				if (child instanceof BitmapZeroPointEditorPart) {
					ISyntaxElement element = ((BitmapZeroPointEditorPart)child).getModel().getElement();
					
					if (element != null && element.equals(getModel().getElement())) {
						mZeroPoint = (BitmapZeroPointEditorPart)child;
						break;
					}
				}
				
			}
		}
		
		return mZeroPoint;
	}
	
	private BarcodeObject getBarcodeObject() {
		// The instance check guards the cast, and any other model type yields null, which callers
		// treat as "no barcode".
		if (getModel() instanceof UrlBitmapObject) {
			return ((UrlBitmapObject)getModel()).getBarcodeObject();
		} else {
			return null;
		}
	}
}
