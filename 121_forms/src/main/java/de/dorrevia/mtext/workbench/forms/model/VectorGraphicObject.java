/*
 * Wraps a vector-graphic (GRAF) syntax element for the forms designer. It reads and writes the
 * element's position, size, scale, rotation, anchoring, role, description, wrap and layer, mostly
 * through the element's GRAF command. The local mBounds take their origin from the element's view
 * position and their size from a rendered image, converted to twips at screen DPI. setBounds
 * ignores its argument, so moves and resizes go through setPosition and setSize, which write back
 * into the syntax. The constructor and setSize recompute the scale and centring offset from the
 * current size against the fixed size.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.ImageLayer;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.ImageUpdater;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AtomGrfMGrafSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;

import java.util.Map;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Model object for commands that support vector graphics (GRAF).
 * 
 */
public class VectorGraphicObject extends SimpleObject {

	/**
	 * Read once, when the class loads, from the current display's horizontal DPI;
	 * Display.getCurrent() returns null off the UI thread, so the class must first be loaded on
	 * that thread.
	 */
	private static final int DPI = Display.getCurrent().getDPI().x;

	/**
	 * Origin in twips comes from the view position; width and height come only from
	 * updateBoundsFromImage. It starts as an empty rectangle.
	 */
	private Rectangle mBounds = new Rectangle(0, 0, 0, 0);

	VectorGraphicObject(ISyntaxElement element) {
		super(element);
		// The position is copied first; updateScale then derives scale and offset from getSize,
		// which reads only the element.
		updatePosition();
		updateScale();
	}
	
	/**
	 * Copies the element's view position into the origin of mBounds. A null view position leaves
	 * the previous origin unchanged.
	 */
	public void updatePosition() {
		GrfVectorGraphicSyntax syntax = (GrfVectorGraphicSyntax) getElement();
		de.dorrevia.mtext.editor.device.Point position = syntax.getViewPosition();
		if (position != null) {
		    mBounds.x = position.getX();
		    mBounds.y = position.getY();
		}
	}
	
	@Override
	void setElement(ISyntaxElement element) {
		super.setElement(element);
		// Only the position is refreshed for a new element; scale and offset are not recomputed
		// here.
		updatePosition();
	}


	/**
	 * No default syntax is built; this object always wraps an element passed in.
	 */
	@Override
	ISyntaxElement createDefaultData() {
		return null;
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("VectorGraphicObject.DISPLAY_NAME"); //$NON-NLS-1$
	}

	/**
	 * Deliberately does nothing: origin changes go through setPosition and size changes through
	 * setSize or updateBoundsFromImage.
	 */
	@Override
	public void setBounds(Rectangle bounds) {
	}
	
	@Override
	public Rectangle getOriginalBounds() {
	    // Returns the live field, so a caller that changes the rectangle changes this object's
	    // bounds.
	    return mBounds;
	}
	
	public void updateBoundsFromImage(Image image) {
		if (image != null) {
			org.eclipse.swt.graphics.Rectangle bounds = image.getBounds();
			// Pixels divided by DPI give inches, which inchToTwipsI turns into twips; for example,
			// 192 px at 96 DPI is 2.0 inches.
			int width = Constants.inchToTwipsI((double) bounds.width / DPI);
			int height = Constants.inchToTwipsI((double) bounds.height / DPI);

			mBounds.setSize(width, height);
		}
	}
	
	/**
	 * Scale is the smaller of the size-to-fixed-size ratios, so the graphic fits both dimensions
	 * with its aspect ratio kept; a zero fixed dimension counts as ratio 1. The scaled fixed size
	 * is then centred inside the size. For example, size 2000x1000 with fixed 1000x1000 gives
	 * ratios 2 and 1, scale 1, offset (500, 0).
	 */
	private void updateScale() {
	    GrfVectorGraphicSyntax syntax = (GrfVectorGraphicSyntax) getElement();
	    if (syntax != null) {
	        de.dorrevia.mtext.editor.device.Point fixedSize = syntax.getFixedSize();
	        de.dorrevia.mtext.editor.device.Point size = this.getSize();
	        if (size != null) {
	            double scaleX = fixedSize.getXFloat() != 0.0 ? size.getXFloat() / fixedSize.getXFloat() : 1.0;
	            double scaleY = fixedSize.getYFloat() != 0.0 ? size.getYFloat() / fixedSize.getYFloat() : 1.0;
	            syntax.setScale(Math.min(scaleX, scaleY));
	            fixedSize = new de.dorrevia.mtext.editor.device.Point(fixedSize.getX() * syntax.getScale(), fixedSize.getY() * syntax.getScale());
	            int offsetY = (size.getY() - fixedSize.getY()) / 2;
	            int offsetX = (size.getX() - fixedSize.getX()) / 2;
	            syntax.setOffset(new de.dorrevia.mtext.editor.device.Point(offsetX, offsetY));
	        }
	    }
	}
	
	/**
	 * 
	 * @return The view position in TWIPs 
	 */
    public de.dorrevia.mtext.editor.device.Point getViewPosition() {
        GrfVectorGraphicSyntax syntax = (GrfVectorGraphicSyntax) getElement();
        return syntax.getViewPosition();
    }
	
	/**
	 * 
	 * @return The size in TWIPs 
	 */
	public de.dorrevia.mtext.editor.device.Point getSize() {
		GrfVectorGraphicSyntax syntax = (GrfVectorGraphicSyntax) getElement();
		de.dorrevia.mtext.editor.device.Point size = null;

		if (syntax.getGrafCommand() != null) {
			ImageProperty.SizeUnit sizeUnit = syntax.getGrafCommand()
					.getSizeUnit();
			if (sizeUnit == ImageProperty.SizeUnit.FIX) {
				// Get twips defined with @@fix command
				size = syntax.getFixedSize();
			} else if (sizeUnit == ImageProperty.SizeUnit.MGRAF) {
				// Get twips derived from MGRAF units
				size = syntax.getSize();
				int sizeX = size.getX();
				int sizeY = size.getY();
				// -1 in either coordinate is the marker that setSizeType(true) writes; the fixed
				// size is then used instead.
				if ((sizeX != -1) && (sizeY != -1)) {
					size = new de.dorrevia.mtext.editor.device.Point(Constants.mgrafToTwips(sizeX), Constants
							.mgrafToTwips(sizeY));
				} else {
					// Get twips defined with @@fix command
					size = syntax.getFixedSize();
				}
			} else if (sizeUnit == ImageProperty.SizeUnit.INTERNAL) {
				size = syntax.getSize();
				// A new Point is built, so callers do not hold the element's own size object.
				size = new de.dorrevia.mtext.editor.device.Point(size.getX(), size.getY());
			} else {
				// Get twips derived from CL units
				size = syntax.getSize();
				size = ImageUpdater.updateSizeTwips(null, size, false, syntax
						.getLineHeight());
			}
		}

		return (size);
	}
	
	/**
	 * Null when the element has no GRAF command.
	 */
	public Integer getRotation() {
		GrfVectorGraphicSyntax syntax = (GrfVectorGraphicSyntax)getElement();
		if (syntax.getGrafCommand() != null) {
			return syntax.getGrafCommand().getRotation();
		}
		return null;
	}

	public boolean isPositionXRelative() {
		return ((GrfVectorGraphicSyntax)getElement()).isPositionXRelative();
	}
	
	public Anchor.Vertical getVerticalAnchor() {
		return (((GrfVectorGraphicSyntax)getElement()).getVerticalAnchor());
	}

	public boolean isFixedSize() {
	    GrfVectorGraphicSyntax syntax = (GrfVectorGraphicSyntax)getElement();
	    if (syntax != null) {
	        return syntax.isFixedSize();
	    }
	    // With no element, the size counts as fixed.
	    return true;
	}
	
	public void setRotation(Integer rotation) {
		GrfVectorGraphicSyntax syntax = (GrfVectorGraphicSyntax)getElement();
		if (syntax != null && syntax.getGrafCommand() != null) {
			syntax.getGrafCommand().setRotation(rotation);
		}
	}
	
	/**
	 * The value, in twips, replaces one coordinate of the current view position. It is written
	 * directly as an MGRAF position only when neither the X position nor the vertical anchor is
	 * relative. Otherwise the stored position is shifted by the same delta, and the view position
	 * is recomputed from the new position.
	 */
	public void setPosition(int value, boolean isPosX) {
		GrfVectorGraphicSyntax syntax = (GrfVectorGraphicSyntax)getElement();
		if (syntax != null) {
			AtomGrfMGrafSyntax grafCommand = syntax.getGrafCommand();
			de.dorrevia.mtext.editor.device.Point originalPosition = syntax.getViewPosition();
			
			if (grafCommand != null) {
				de.dorrevia.mtext.editor.device.Point newPosition = null;
				if (isPosX) {
					newPosition = new de.dorrevia.mtext.editor.device.Point(value, originalPosition.getY());
				} else {
					newPosition = new de.dorrevia.mtext.editor.device.Point(originalPosition.getX(), value);
				}

				// We directly set the GRAF MGRAF position if position type is relative to
				// left page margin and if vertical anchor is not relative
				if (!syntax.isPositionXRelative() && !syntax.getVerticalAnchor().isRelative()) {
					grafCommand.setPositionUnit(ImageProperty.SizeUnit.MGRAF);
					grafCommand.setPosition(new de.dorrevia.mtext.editor.device.Point(Constants.twipsToMGraf(newPosition.getX()),
							Constants.twipsToMGraf(newPosition.getY())));
					syntax.setViewPosition(newPosition);
				} else {
					// In all other cases the position must be converted to GRAF relative position
					ImageProperty.SizeUnit sizeUnit = grafCommand.getSizeUnit();
					// The size counts as fixed when the unit is unset or FIX; ImageUpdater uses
					// this together with the line height.
					boolean sizeFix = sizeUnit == null || sizeUnit.equals(ImageProperty.SizeUnit.FIX);
					int lineHeight = syntax.getLineHeight();
	
					// The stored position in twips: CL units are converted, other units are taken
					// as they are, and a missing position stays at (0, 0).
					de.dorrevia.mtext.editor.device.Point current = new de.dorrevia.mtext.editor.device.Point(0, 0);
					de.dorrevia.mtext.editor.device.Point pos = syntax.getPosition();
					if (pos != null) {
						if (ImageProperty.SizeUnit.CL.equals(syntax.getPositionUnit())) {
							current = ImageUpdater.updatePositionTwips(null, pos, syntax.isPositionXRelative(),
								syntax.getVerticalAnchor(), sizeFix, lineHeight);
						} else {
							current = pos;
						}
					}
                    grafCommand.setPositionUnit(ImageProperty.SizeUnit.MGRAF);
					// The stored position moves by the same delta as the view. For example, view X
					// from 1000 to 1500 with stored X 200 gives 700 twips, converted to MGRAF.
					grafCommand.setPosition(new de.dorrevia.mtext.editor.device.Point(Constants
							.twipsToMGraf(newPosition.getX()
									- originalPosition.getX() + current.getX()), Constants
							.twipsToMGraf(newPosition.getY()
									- originalPosition.getY() + current.getY())));
	
					// Set the result in the element
					de.dorrevia.mtext.editor.device.Point newRelativePosition = ImageUpdater.updatePositionTwips(new de.dorrevia.mtext.editor.device.Point(
							newPosition.getX(), newPosition.getY()), null,
							false, Anchor.Vertical.ABSOLUTE, sizeFix, lineHeight);
					// Only the edited coordinate takes the recomputed value; the other keeps the
					// original view coordinate.
					if (isPosX) {
						newRelativePosition = new de.dorrevia.mtext.editor.device.Point(
								newRelativePosition.getX(), originalPosition.getY());
					} else {
						newRelativePosition = new de.dorrevia.mtext.editor.device.Point(originalPosition
								.getX(), newRelativePosition.getY());
					}
					syntax.setViewPosition(newRelativePosition);
				}
				
				// Refreshes the mBounds origin from the view position just written.
				this.updatePosition();
			}
		}
	}

	/**
	 * The value is in twips. The size unit is forced to MGRAF, and the other dimension follows the
	 * fixed size's aspect ratio. For example, width 2000 with fixed 1000x500 gives height 1000;
	 * both are stored in MGRAF, and then scale and offset are recomputed.
	 */
	public void setSize(int value, boolean isWidth) {
		GrfVectorGraphicSyntax syntax = (GrfVectorGraphicSyntax) getElement();
		if (syntax != null) {
			AtomGrfMGrafSyntax grafCommand = syntax.getGrafCommand();
			if (grafCommand != null) {
				if (grafCommand.getSizeUnit() != ImageProperty.SizeUnit.MGRAF) {
                    grafCommand.setSizeUnit(ImageProperty.SizeUnit.MGRAF);
				}
				
				de.dorrevia.mtext.editor.device.Point fixedSize = syntax.getFixedSize();
				int newWidth;
				int newHeight;
				if (isWidth) {
					newWidth = value;
					newHeight = (int) ((newWidth / fixedSize.getXFloat()) * fixedSize.getY());
				} else {
					newHeight = value;
					newWidth = (int) ((newHeight / fixedSize.getYFloat()) * fixedSize.getX());
				}
				syntax.setSize(new de.dorrevia.mtext.editor.device.Point(Constants.twipsToMGraf(newWidth), Constants.twipsToMGraf(newHeight)));
				
				updateScale();
			}
		}
	}

	/**
	 * FIX stores -1,-1 as the element size so that MGRAF lookups fall back to the fixed size.
	 * Switching away from FIX copies the fixed size into the element in MGRAF units. Either way
	 * the scale resets to 1.0.
	 */
	public void setSizeType(boolean isFixedSize) {
		GrfVectorGraphicSyntax syntax = (GrfVectorGraphicSyntax) getElement();
		if (syntax != null && syntax.getGrafCommand() != null) {
		    AtomGrfMGrafSyntax grafCommand = syntax.getGrafCommand();
		    if (isFixedSize) {
		        grafCommand.setSizeUnit(ImageProperty.SizeUnit.FIX);
		        syntax.setSize(new de.dorrevia.mtext.editor.device.Point(-1, -1));
		    } else {
		        // Take over the fixed size, converted to MGRAF units
		        de.dorrevia.mtext.editor.device.Point fixedSize = syntax.getFixedSize();
		        fixedSize = new de.dorrevia.mtext.editor.device.Point(Constants.twipsToMGraf(fixedSize.getX()), Constants.twipsToMGraf(fixedSize.getY()));
		        syntax.setSize(fixedSize);
		        grafCommand.setSizeUnit(ImageProperty.SizeUnit.MGRAF);
		    }
	        this.setScale(1.0);
		}
	}

	/**
	 * 1.0 when there is no element.
	 */
	public double getScale() {
		GrfVectorGraphicSyntax syntax = (GrfVectorGraphicSyntax) getElement();
		if (syntax != null) {
		    return syntax.getScale();
		}
		return 1.0;
	}
	
	public void setScale(double scale) {
		GrfVectorGraphicSyntax syntax = (GrfVectorGraphicSyntax) getElement();
		if (syntax != null) {
	        syntax.setScale(scale);
		}
	}

    /**
     * The old scale is captured before it resets to 1.0. Each child then gets its given bounds,
     * and text chunks have their font size multiplied by the old scale, so that 12 pt at scale 0.5
     * becomes 6 pt.
     */
    @SuppressWarnings("deprecation")
    public void scaleChildren(Map<DesignerObject, Rectangle> modelBounds) {
        double oldScale = this.getScale();
        this.setScale(1.0);
        for (DesignerObject model : modelBounds.keySet()) {
            model.setBounds(modelBounds.get(model));
            if (model instanceof TextChunkObject) {
                FontInformation font = ((TextChunkObject) model).getFont();
                ((TextChunkObject) model).setFont(font.getFontName(), font.getStyle(), font.getPointSize() * oldScale);
            }
        }
    }

	/**
	 * The position is read before the flag changes. It is then rewritten through ImageUpdater as a
	 * non-relative X with an ABSOLUTE anchor, using the same fixed-size and line-height rule as
	 * setPosition.
	 */
	public void setPositionXType(boolean relativePosition) {
		GrfVectorGraphicSyntax syntax = (GrfVectorGraphicSyntax) getElement();
		AtomGrfMGrafSyntax grafCommand = syntax.getGrafCommand();
		if (grafCommand != null) {
			de.dorrevia.mtext.editor.device.Point position = syntax.getPosition();
			syntax.setPositionXRelative(relativePosition);
			ImageProperty.SizeUnit sizeUnit = grafCommand.getSizeUnit();
			boolean sizeFix = sizeUnit == null || sizeUnit.equals(ImageProperty.SizeUnit.FIX);
			int lineHeight = syntax.getLineHeight();
			syntax.setPosition(ImageUpdater.updatePositionTwips(position, null, false, Anchor.Vertical.ABSOLUTE, sizeFix, lineHeight));
		}
	}

	/**
	 * Same sequence as setPositionXType: the position is read first, the anchor is set, and the
	 * position is rewritten through ImageUpdater.
	 */
	public void setVerticalAnchor(Anchor.Vertical anchor) {
		GrfVectorGraphicSyntax syntax = (GrfVectorGraphicSyntax) getElement();
		AtomGrfMGrafSyntax grafCommand = syntax.getGrafCommand();
		if (grafCommand != null) {
			de.dorrevia.mtext.editor.device.Point position = syntax.getPosition();
			syntax.setVerticalAnchor(anchor);
			ImageProperty.SizeUnit sizeUnit = grafCommand.getSizeUnit();
			boolean sizeFix = sizeUnit == null || sizeUnit.equals(ImageProperty.SizeUnit.FIX);
			int lineHeight = syntax.getLineHeight();
			syntax.setPosition(ImageUpdater.updatePositionTwips(position, null, false, Anchor.Vertical.ABSOLUTE, sizeFix, lineHeight));
		}
	}
	
	public ElementRoleType getRole() {
        GrfVectorGraphicSyntax syntax = (GrfVectorGraphicSyntax) getElement();
	    // Null when there is no element; setRole below has no such check.
	    return syntax != null ? syntax.getRole() : null;
	}
	
	public void setRole(ElementRoleType value) {
        GrfVectorGraphicSyntax syntax = (GrfVectorGraphicSyntax) getElement();
        syntax.setRole(value);
	}

    /**
     * Null when there is no element or no GRAF command; the setter does nothing in those cases,
     * and the wrap and layer pairs below follow the same rule.
     */
    public String getDescription() {
        String description = null;
        if (this.getElement() != null) {
            AtomGrfMGrafSyntax grafCommand = ((GrfVectorGraphicSyntax)getElement()).getGrafCommand(); 
            if (grafCommand != null) {
                description = grafCommand.getDescription();
            }
        }
        return description;
    }
    
    public void setDescription(String description) {
        if (this.getElement() != null) {
            AtomGrfMGrafSyntax grafCommand = ((GrfVectorGraphicSyntax)getElement()).getGrafCommand(); 
            if (grafCommand != null) {
                grafCommand.setDescription(description);
            }
        }
    }

    public ImageProperty.Wrap getWrap() {
        ImageProperty.Wrap wrap = null;
        if (this.getElement() != null) {
            AtomGrfMGrafSyntax grafCommand = ((GrfVectorGraphicSyntax)getElement()).getGrafCommand(); 
            if (grafCommand != null) {
                wrap = grafCommand.getWrap();
            }
        }
        return wrap;
    }

    public void setWrap(ImageProperty.Wrap wrap) {
        if (this.getElement() != null) {
            AtomGrfMGrafSyntax grafCommand = ((GrfVectorGraphicSyntax)getElement()).getGrafCommand(); 
            if (grafCommand != null) {
                grafCommand.setWrap(wrap);
            }
        }
    }

    public ImageLayer getImageLayer() {
        ImageLayer layer = null;
        if (this.getElement() != null) {
            AtomGrfMGrafSyntax grafCommand = ((GrfVectorGraphicSyntax)getElement()).getGrafCommand(); 
            if (grafCommand != null) {
                layer = grafCommand.getLayer();
            }
        }
        return layer;
    }

    public void setImageLayer(ImageLayer layer) {
        if (this.getElement() != null) {
            AtomGrfMGrafSyntax grafCommand = ((GrfVectorGraphicSyntax)getElement()).getGrafCommand(); 
            if (grafCommand != null) {
                grafCommand.setLayer(layer);
            }
        }
    }
}
