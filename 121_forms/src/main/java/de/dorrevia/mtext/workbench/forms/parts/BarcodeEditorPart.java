/*
 * Serves a barcode object in the forms editor to the property sheet and the canvas. The barcode
 * image comes from the model and is drawn without a frame. getPropertyDescriptors hides barcode
 * options that the active barcode engine does not accept for the current code type.
 * getPropertyValue and setPropertyValue translate each BarcodeSyntax field to and from
 * property-sheet values, such as combo indexes, strings or editor objects, and every write fires
 * model change events. When bounds are set, one side is shrunk so the box keeps the image's aspect
 * ratio.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.util.BarcodeUtil;
import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.common.syntax.BarcodeSyntax;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.common.util.BarcodePropertyHelper;
import de.dorrevia.mtext.workbench.forms.model.BarcodeObject;
import de.dorrevia.mtext.workbench.forms.model.command.SetIdCommand;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Editor part whose model is always a BarcodeObject and whose model element is a BarcodeSyntax;
 * the casts throughout this class rely on both.
 */
public class BarcodeEditorPart extends AbstractImageEditorPart {

	public BarcodeEditorPart(BarcodeObject model) {
		super(model);
	}

	@Override
	protected boolean drawFrame() {
		return false;
	}

	@Override
	protected BufferedImage getBufferedImage() {
		// Gives the rendered barcode image held by the model, or null when no model is attached.
		BarcodeObject model = (BarcodeObject) getModel();
		if (model != null) {
			return model.getImage();
		}
		return null;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		// Starts from the superclass descriptors and keeps their order. A descriptor that
		// BarcodePropertyHelper does not recognise as a barcode property is always kept. A barcode
		// property is kept only if the helper reports it valid for the engine and the syntax's
		// current code.
		IPropertyDescriptor[] propertyDescriptors = super.getPropertyDescriptors();
		BarcodeSyntax syntax = (BarcodeSyntax) getModel().getElement();
		String code = syntax.getCode();
		BarcodeEngine barcodeEngine = UI.getInstance().getBarcodeEngine();
		List<IPropertyDescriptor> result = new ArrayList<>();
		for (IPropertyDescriptor descriptor: propertyDescriptors) {
			Object descriptorId = descriptor.getId();
			// The ID descriptor gets a validator bound to this syntax. This happens before
			// filtering, so the validator is set whether or not the descriptor is kept.
			if ("ID_PROPERTY".equals(descriptorId)) {
				setPropertyDescriptorValidator(descriptor, new IdPropertyValidator(syntax));
			}
			// Assumes every descriptor has a non-null id, because toString is called on it
			// directly.
			String descriptorIdString = descriptorId.toString();
			if (!BarcodePropertyHelper.isBarcodeProperty(descriptorIdString)	|| BarcodePropertyHelper.isValidProperty(descriptorIdString, barcodeEngine, code)) {
				result.add(descriptor);
			}
		}

		return	result.toArray(new IPropertyDescriptor[result.size()]);
	}

	@Override
	protected PropertySourceDescriptors getPropertySourceDescriptors() {
		return PropertySourceDescriptors.BarcodePropertyDescriptors.INSTANCE;
	}

	@Override
	public Object getPropertyValue(Object id) {
		Object value = null;
		// Geometry ids are answered by the superclass. The branches below match none of them, so a
		// null result from the superclass is returned as null.
		if ("X_POS_PROPERTY".equals(id) || "Y_POS_PROPERTY".equals(id) || "WIDTH_PROPERTY".equals(id) || "HEIGHT_PROPERTY".equals(id)) {
			value = super.getPropertyValue(id);
		}
		// For any non-geometry id, value is still null here, so this lookup always runs for those
		// ids.
		if (value == null) {
			BarcodeObject model = (BarcodeObject) getModel();
			BarcodeSyntax barcodeSyntax = (BarcodeSyntax) model.getElement();
			if (barcodeSyntax != null) {
				if (BarcodePropertyHelper.BarcodeProperties.CODE_TYPE.toString().equals(id)) {
					if (barcodeSyntax.getCode() != null) {
						// Returns the position of the stored code in CODE_TYPE_VALUES, or -1 when
						// no code is set or the code is not listed. The setter indexes the same
						// array, so a listed code returns to the same string.
						for (int i = 0; i < BarcodePropertyHelper.CODE_TYPE_VALUES.length; i++) {
							if (BarcodePropertyHelper.CODE_TYPE_VALUES[i].equals(barcodeSyntax.getCode())) {
								return i;
							}
						}
					}
					return -1;
				} else if (BarcodePropertyHelper.BarcodeProperties.CODE_ECC200_SIZE.toString().equals(id)) {
					// ECC200 and QR sizes share the single codeSize field. Each branch searches
					// its own array and gives -1 when the size is unset or not in that array.
					if (barcodeSyntax.getCodeSize() != null) {
						for (int i = 0; i < BarcodePropertyHelper.CODE_ECC200_SIZE_VALUES.length; i++) {
							if (BarcodePropertyHelper.CODE_ECC200_SIZE_VALUES[i].equals(barcodeSyntax.getCodeSize())) {
								return i;
							}
						}						
					}
					return -1;
				}
				else if (BarcodePropertyHelper.BarcodeProperties.CODE_QR_SIZE.toString().equals(id)) {
					if (barcodeSyntax.getCodeSize() != null) {
						for (int i = 0; i < BarcodePropertyHelper.CODE_QR_SIZE_VALUES.length; i++) {
							if (BarcodePropertyHelper.CODE_QR_SIZE_VALUES[i].equals(barcodeSyntax.getCodeSize())) {
								return i;
							}
						}						
					}
					return -1;
				} 
				else if (BarcodePropertyHelper.BarcodeProperties.INPUT.toString().equals(id)) {
					// Resolves the file open in the active editor through its IFile adapter. The
					// file is null when there is no active page or editor. The stored input is
					// decoded before display and passed on together with the syntax and the file.
					IWorkbenchPage activePage = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
					IEditorPart activeEditor = activePage == null ?	null : activePage.getActiveEditor();
					IFile editedFile = activeEditor == null ? null : (IFile) activeEditor.getEditorInput().getAdapter(IFile.class);
					String s = BarcodeSyntax.decode(barcodeSyntax.getInput());
					return	new AutoCompleteTextPropertyValue(s, barcodeSyntax, editedFile);
				} 
				else if (BarcodePropertyHelper.BarcodeProperties.TILESIZE_X.toString().equals(id)) {
					Integer i = barcodeSyntax.getTileSizeX();
					// Free-text numeric fields are shown as decimal strings, and an unset field is
					// shown as an empty string.
					return i == null ? "" : i.toString();
				} 
				else if (BarcodePropertyHelper.BarcodeProperties.TILESIZE_Y.toString().equals(id)) {
					Integer i = barcodeSyntax.getTileSizeY();
					return i == null ? "" : i.toString();
				} 
				else if (BarcodePropertyHelper.BarcodeProperties.CONTINUATION.toString().equals(id)) {
					Integer i = barcodeSyntax.getContinuation();
					// Three-state combo: unset gives 0, a stored 0 gives 2, and any other stored
					// number gives 1. For example, 0 → (1)+1 = 2, and 1 → (0)+1 = 1. The setter
					// maps 2 back to 0 and 1 back to 1.
					return i == null ? 0 : (i == 0 ? 1 : 0) + 1;
				} 
				else if (BarcodePropertyHelper.BarcodeProperties.DATA_COLUMNS.toString().equals(id)) {
					Integer i = barcodeSyntax.getDataColumns();
					return i == null ? "" : i.toString();
				} 
				else if (BarcodePropertyHelper.BarcodeProperties.ERROR_LEVEL.toString().equals(id)) {
					Integer i = barcodeSyntax.getErrorLevel();
					return i == null ? "" : i.toString();
				} 
				else if (BarcodePropertyHelper.BarcodeProperties.ORIENTATION.toString().equals(id)) {
					Integer i = barcodeSyntax.getOrientation();
					// Unset gives index 0; otherwise the stored value is shifted up by one, so
					// orientation 2 shows as index 3. The setter subtracts the one again.
					return i == null ? 0 : i + 1;
				} 
				else if (BarcodePropertyHelper.BarcodeProperties.ORIENTATION_INVERTED.toString().equals(id)) {
					Integer i = barcodeSyntax.getOrientationInverted();
					// Uses the same three-state mapping as continuation: null→0, 0→2, otherwise 1.
					return i == null ? 0 : (i == 0 ? 1 : 0) + 1;
				} 
				else if (BarcodePropertyHelper.BarcodeProperties.RESOLUTION.toString().equals(id)) {
					Integer i = barcodeSyntax.getResolution();
					return i == null ? "" : i.toString();
				} 
				else if (BarcodePropertyHelper.BarcodeProperties.TEXT_POSITION.toString().equals(id)) {
					Integer i = barcodeSyntax.getTextPosition();
					// Unset gives -1, and a stored value is returned without any offset; the
					// setter stores the decoded value as it comes.
					return i == null ? -1 : i;
				} 
				else if (BarcodePropertyHelper.BarcodeProperties.FONT_NAME.toString().equals(id)) {
					String s = barcodeSyntax.getTextFontName();
					return s == null ? "" : s;
				} 
				else if (BarcodePropertyHelper.BarcodeProperties.FONT_SIZE.toString().equals(id)) {
					Integer i = barcodeSyntax.getTextFontSize();
					return i == null ? "" : i.toString();
				} 
				else if (BarcodePropertyHelper.BarcodeProperties.COLOR_INVERTED.toString().equals(id)) {
					Integer i = barcodeSyntax.getColorInverted();
					// Color inversion and rotation compatibility use the same null→0, 0→2,
					// otherwise-1 mapping.
					return i == null ? 0 : (i == 0 ? 1 : 0) + 1;
				} 
				else if (BarcodePropertyHelper.BarcodeProperties.ROTATION_COMPATIBILITY.toString().equals(id)) {
					Integer i = barcodeSyntax.getRotationCompatibility();
					return i == null ? 0 : (i == 0 ? 1 : 0) + 1;
				} 
				else if (BarcodePropertyHelper.BarcodeProperties.TRANSPARENT.toString().equals(id)) {
					Boolean b = barcodeSyntax.getTransparent();
					// Unset gives 0, true gives 1 and false gives 2. The setter turns 1 back into
					// true and 2 back into false.
					return b == null ? 0 : (b ? 0 : 1) + 1;
				} 
				else if ("ID_PROPERTY".equals(id)) {
					// Reads the id from the element as an IIdentifiableSyntax, passing false to
					// getId, and shows an empty string when it is null.
					String elementId = ((IIdentifiableSyntax) model.getElement()).getId(false);
					return	elementId == null ? "" : elementId;
				} 
				else if (BarcodePropertyHelper.BarcodeProperties.ENCODING.toString().equals(id)) {
					Integer  i = barcodeSyntax.getEncoding();
					return	i == null ? "" : i.toString();
				} 
				else if (BarcodePropertyHelper.BarcodeProperties.QR_ENCODING.toString().equals(id)) {
					// Reads the same encoding field as ENCODING, but as an Integer that defaults
					// to 0 rather than as a string.
					Integer  result = barcodeSyntax.getEncoding();
					return	result == null ? 0	: result;
				} 
				else if ("WRAP_PROPERTY".equals(id)) {
					// Layout properties go through the shared propertyToEditor conversion keyed by
					// id; the setter reverses it with editorToProperty.
					return	propertyToEditor(id, barcodeSyntax.getWrap());
				} 
				else if ("BOTTOM_SPACE_PROPERTY".equals(id)) {
					return	propertyToEditor(id, barcodeSyntax.getBottom());
				} 
				else if ("X_POSITION_TYPE_PROPERTY".equals(id)) {
					return	propertyToEditor(id, barcodeSyntax.getAnchorX());
				} 
				else if ("Y_POSITION_TYPE_PROPERTY".equals(id)) {
					return	propertyToEditor(id, barcodeSyntax.getAnchorY());
				} 
				else if ("BREAK_AFTER_PROPERTY".equals(id)) {
					return	propertyToEditor(id, barcodeSyntax.getBreakAfter());
				} 
				else if ("BREAK_BEFORE_PROPERTY".equals(id)) {
					return	propertyToEditor(id, barcodeSyntax.getBreakBefore());
				} 
				else if ("KEEP_WITH_NEXT_PROPERTY".equals(id)) {
					return	propertyToEditor(id, barcodeSyntax.getKeepWithNext());
				} 
				else if ("KEEP_WITH_PREV_PROPERTY".equals(id)) {
					return	propertyToEditor(id, barcodeSyntax.getKeepWithPrevious());
				} 
				else if ("MIN_SPACE_PROPERTY".equals(id)) {
					return	propertyToEditor(id, barcodeSyntax.getMinSpace());
				} 
				else if ("PREV_WIDOWS_PROPERTY".equals(id)) {
					return	propertyToEditor(id, barcodeSyntax.getPrevWidows());
				} 
				else if ("SPACE_BEFORE_RESOLUTION_PROPERTY".equals(id)) {
					return	propertyToEditor(id, barcodeSyntax.getSpaceBeforeResolution());
				} 
				else if ("SPACE_AFTER_RESOLUTION_PROPERTY".equals(id)) {
					return	propertyToEditor(id, barcodeSyntax.getSpaceAfterResolution());
				}
			}
		}
		return value;
	}

	/**
	 * Combo indexes go through Integer.decode and typed numbers are read as decimal; both throw
	 * NumberFormatException on non-numeric text. Change events are fired after every call while
	 * the syntax exists, even for ids no branch handles.
	 */
	@Override
	public void setPropertyValue(Object id, Object value) {
		BarcodeObject model = (BarcodeObject) getModel();
		BarcodeSyntax barcodeSyntax = (BarcodeSyntax) model.getElement();
		if (barcodeSyntax != null) {
			if (BarcodePropertyHelper.BarcodeProperties.CODE_TYPE.toString().equals(id)) {
				// The decoded combo index selects the code string directly, so an index outside
				// CODE_TYPE_VALUES throws ArrayIndexOutOfBoundsException.
				barcodeSyntax.setCode(BarcodePropertyHelper.CODE_TYPE_VALUES[Integer.decode(value.toString())]);
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.CODE_ECC200_SIZE.toString().equals(id)) {
				Integer size = Integer.decode(value.toString());
				// Index 0 clears the size, and any other index picks an entry from the ECC200
				// array. The QR branch below writes the same codeSize field from its own array.
				if (size == 0) {
					barcodeSyntax.setCodeSize(null);
				} 
				else {
					barcodeSyntax.setCodeSize(BarcodePropertyHelper.CODE_ECC200_SIZE_VALUES[size.intValue()]);						
				}
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.CODE_QR_SIZE.toString().equals(id)) {
				Integer size = Integer.decode(value.toString());
				if (size == 0) {
					barcodeSyntax.setCodeSize( null);
				} 
				else {
					barcodeSyntax.setCodeSize( BarcodePropertyHelper.CODE_QR_SIZE_VALUES[size.intValue()]);						
				}
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.INPUT.toString().equals(id)) {
				// Values of any other type are ignored. The text is encoded with BarcodeUtil
				// before it is stored, while the read path decodes it with BarcodeSyntax.decode.
				if (value instanceof AutoCompleteTextPropertyValue) {
					barcodeSyntax.setInput(BarcodeUtil.encode((((AutoCompleteTextPropertyValue)	value).getText())));
				}
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.TILESIZE_X.toString().equals(id)) {
				// Empty text leaves the tile size unchanged, whereas error level, data columns and
				// resolution reset to null on empty text.
				if (value.toString().length() > 0) {
					barcodeSyntax.setTileSizeX(Integer.valueOf(value.toString()));
				}
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.TILESIZE_Y.toString().equals(id)) {
				if (value.toString().length() > 0) {
					barcodeSyntax.setTileSizeY(Integer.valueOf(value.toString()));
				}
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.CONTINUATION.toString().equals(id)) {
				// Reverses the getter's mapping: 0 clears the value, index 1 minus one is 0 and
				// stores 1, and index 2 minus one is 1 and stores 0.
				Integer continuation = Integer.decode(value.toString());
				if (continuation == 0) {
					barcodeSyntax.setContinuation(null);					
				}
				else {
					continuation = continuation - 1;
					barcodeSyntax.setContinuation(continuation == 0	? 1 : 0);
				}
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.ERROR_LEVEL.toString().equals(id)) {
				if (value.toString().length() > 0) {
					barcodeSyntax.setErrorLevel(Integer.valueOf(value.toString()));
				}
				else {
					barcodeSyntax.setErrorLevel(null);
				}
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.DATA_COLUMNS.toString().equals(id)) {
				if (value.toString().length() > 0) {
					barcodeSyntax.setDataColumns(Integer.valueOf(value.toString()));
				}
				else {
					barcodeSyntax.setDataColumns(null);
				}
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.ORIENTATION.toString().equals(id)) {
				// Index 0 clears the orientation; index n stores n-1, so index 3 stores 2.
				Integer ori = Integer.decode(value.toString());
				if (ori == 0) {
					barcodeSyntax.setOrientation(null);
				} 
				else {
					barcodeSyntax.setOrientation(ori - 1);
				}
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.ORIENTATION_INVERTED.toString().equals(id)) {
				// Uses the same three-state mapping as continuation: 0→null, 1→1, 2→0.
				Integer oriInv = Integer.decode(value.toString());
				if (oriInv == 0) {
					barcodeSyntax.setOrientationInverted(null);
				} 
				else {
					oriInv = oriInv - 1;
					barcodeSyntax.setOrientationInverted(oriInv == 0 ? 1 : 0);
				}
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.RESOLUTION.toString().equals(id)) {
				if (value.toString().length() > 0) {
					barcodeSyntax.setResolution( Integer.valueOf(value.toString()));
				}
				else {
					barcodeSyntax.setResolution( null);
				}
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.TEXT_POSITION.toString().equals(id)) {
				barcodeSyntax.setTextPosition(Integer.decode(value.toString()));
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.FONT_NAME.toString().equals(id)) {
				// Empty font name or size text leaves the stored value unchanged rather than
				// clearing it.
				if (value.toString().length() > 0) {
					barcodeSyntax.setTextFontName(value.toString());
				}
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.FONT_SIZE.toString().equals(id)) {
				if (value.toString().length() > 0) {
					barcodeSyntax.setTextFontSize(Integer.decode(value.toString()));
				}
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.COLOR_INVERTED.toString().equals(id)) {
				// Color inversion and rotation compatibility reverse the getter the same way:
				// 0→null, 1→1, 2→0.
				Integer clrInv = Integer.decode(value.toString());
				if (clrInv == 0) {
					barcodeSyntax.setColorInverted(null);
				} 
				else {
					clrInv = clrInv - 1;
					barcodeSyntax.setColorInverted(clrInv == 0 ? 1 : 0);
				}
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.ROTATION_COMPATIBILITY.toString().equals(id)) {
				Integer rotationCompatibility = Integer.decode(value.toString());
				if (rotationCompatibility == 0) {
					barcodeSyntax.setRotationCompatibility(null);
				} 
				else {
					rotationCompatibility = rotationCompatibility - 1;
					barcodeSyntax.setRotationCompatibility(rotationCompatibility == 0 ? 1 : 0);
				}
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.TRANSPARENT.toString().equals(id)) {
				// Index 1 gives 1-1 = 0, which stores true; index 2 gives 1, which stores false;
				// index 0 clears the flag.
				Integer transparent = Integer.decode(value.toString());
				if (transparent == 0) {
					barcodeSyntax.setTransparent(null);
				} 
				else {
					transparent = transparent - 1;
					barcodeSyntax.setTransparent(transparent == 0	? true : false);
				}
			}
			else if ("ID_PROPERTY".equals(id)) {
				// The id is not written through the syntax directly. A SetIdCommand is built with
				// the guideline handler and executed at once.
				SetIdCommand cmd	= new SetIdCommand(model, (String) value, getGuidelineHandler());
				cmd.execute();
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.ENCODING.toString().equals(id)) {
				if (value.toString().length() > 0) {
					// Empty text keeps the current encoding. Non-numeric text throws
					// NumberFormatException from Integer.valueOf.
					barcodeSyntax.setEncoding(Integer.valueOf(	value.toString()));
				}
			} 
			else if (BarcodePropertyHelper.BarcodeProperties.QR_ENCODING.toString().equals(id)) {
				// Null stores 0. Any other value is cast to Integer, so a string here would throw
				// ClassCastException.
				barcodeSyntax.setEncoding( value==null ? 0	: (Integer) value);
			}
			else if ("WRAP_PROPERTY".equals(id)) {
				// Each layout branch converts the editor value with editorToProperty and casts it
				// to the setter's type. The cast fails if the conversion for that id returns
				// another type.
				ImageProperty.Wrap property = (ImageProperty.Wrap) editorToProperty(id, value);
				barcodeSyntax.setWrap(property);
			} 
			else if ("BOTTOM_SPACE_PROPERTY".equals(id)) {
				UnitValue property = (UnitValue) editorToProperty(id, value);
				barcodeSyntax.setBottom(property);
			} 
			else if ("X_POSITION_TYPE_PROPERTY".equals(id)) { 
				Anchor.Horizontal	property = (Anchor.Horizontal) editorToProperty(id, value);
				barcodeSyntax.setAnchorX(property);
			} 
			else if ("Y_POSITION_TYPE_PROPERTY".equals(id)) {
				Anchor.Vertical		property = (Anchor.Vertical) editorToProperty(id, value);
				barcodeSyntax.setAnchorY(property);
			} 
			else if ("BREAK_AFTER_PROPERTY".equals(id)) {
				BreakType property = (BreakType) editorToProperty(id, value);
				barcodeSyntax.setBreakAfter(property);
			} 
			else if ("BREAK_BEFORE_PROPERTY".equals(id)) {
				BreakType property = (BreakType) editorToProperty(id, value);
				barcodeSyntax.setBreakBefore(property);
			} 
			else if ("KEEP_WITH_NEXT_PROPERTY".equals(id)) {
				Boolean property = (Boolean) editorToProperty(id, value);
				barcodeSyntax.setKeepWithNext(property);
			} 
			else if ("KEEP_WITH_PREV_PROPERTY".equals(id)) {
				Boolean property =(Boolean) editorToProperty(id, value);
				barcodeSyntax.setKeepWithPrevious(property);
			} 
			else if ("MIN_SPACE_PROPERTY".equals(id)) {
				UnitValue property = (UnitValue) editorToProperty(id, value);
				barcodeSyntax.setMinSpace(property);
			} 
			else if ("PREV_WIDOWS_PROPERTY".equals(id)) {
				Integer property =(Integer) editorToProperty(id, value);
				barcodeSyntax.setPrevWidows(property);
			} 
			else if ("SPACE_BEFORE_RESOLUTION_PROPERTY".equals(id)) {
				SpaceResolution property = (SpaceResolution) editorToProperty(id, value);
				barcodeSyntax.setSpaceBeforeResolution(property);
			} 
			else if ("SPACE_AFTER_RESOLUTION_PROPERTY".equals(id)) {
				SpaceResolution property =(SpaceResolution) editorToProperty(id, value);
				barcodeSyntax.setSpaceAfterResolution(property);
			} 
			else if ("X_POS_PROPERTY".equals(id) || "Y_POS_PROPERTY".equals(id) || "WIDTH_PROPERTY".equals(id) || "HEIGHT_PROPERTY".equals(id)) {
				// Geometry changes are left to the superclass, yet still fall through to the
				// change events below.
				super.setPropertyValue(id, value);
			}

			// Both events fire after every handled or unhandled id, so the property sheet and the
			// figure bounds refresh even when nothing changed.
			model.firePropertyChange();
			model.fireSetBounds();
		}
	}

	@Override
	protected void adjustImageBoundsToAspectRatio(Rectangle bounds, ImageData imageData) {
		// Only shrinks bounds; one side is reduced until the box matches the image's
		// width-to-height ratio. Bounds with a zero or negative side are left untouched.
		double width = bounds.preciseWidth();
		double height = bounds.preciseHeight();

		if (width > 0 && height > 0) {
			double oriW = (double) imageData.width;
			double oriH = (double) imageData.height;
			// Scale factors from image size to bounds. The smaller factor decides, so the image
			// fits inside the original box.
			double wr = width / oriW;
			double hr = height / oriH;
			// Example: bounds 200x100 and image 50x50 give wr = 4 and hr = 2. Since wr > hr, the
			// width becomes 2*50 = 100, which yields 100x100.
			if (wr > hr) {
				// Reduce width, original height is invariant
				double newWidth = hr * oriW;
				// The cast truncates toward zero, so a result such as 99.7 becomes 99 pixels.
				bounds.width = (int) newWidth;
			} 
			else {
				// Reduce height, original width is invariant
				double newHeight = wr * oriH;
				// Example: bounds 100x300 and image 50x50 give wr = 2 and hr = 6. The height
				// becomes 2*50 = 100.
				bounds.height = (int) newHeight;
			}
		}

	}
}
