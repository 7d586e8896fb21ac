/*
 * Exposes a bitmap object as properties backed by two child atoms: a PFR atom, whose presence
 * alone makes isPfr true, and a bitmap atom that stores file name, position, size, size unit,
 * rotation, relative flag and id. childAdded records each incoming atom of either kind and first
 * removes the one it replaces. getBounds converts the stored size to twips according to the size
 * unit, and setSize and setBounds convert back. Every bitmap accessor does nothing, or returns
 * null or false, when no bitmap atom is present. View position and line height are kept only in
 * this object's fields and are not written to any atom.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.ImageProperty.SizeUnit;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.HashMap;

/**
 * Syntax element for a bitmap object.
 */
public class GrfBitmapSyntax extends GrfObjectSyntax implements BitmapObjectSyntax, IIdentifiableSyntax {

    /**
     * PFR child atom; set by childAdded or setPfr, reset to null in childRemoved.
     */
    private AtomGrfPfrSyntax mPfr;
    /**
     * Bitmap atom that every file, geometry, rotation and id accessor reads or writes.
     */
    private AtomGrfBitmapSyntax mBitmap;

    /**
     * Set from outside through setViewPosition; not derived from or written to the atoms.
     */
    private Point mViewPosition;
    private int mLineHeight;

    public GrfBitmapSyntax() {
        // Builds detached atoms with no parent or source, so a new element starts with both a PFR
        // and a bitmap atom.
        this(null, null, new AtomGrfPfrSyntax(null, null), new AtomGrfBitmapSyntax(null, null));
    }

    public GrfBitmapSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomGrfPfrSyntax pfr,
            AtomGrfBitmapSyntax bitmap) {
        super(parent, sourceCode);
        transferSnippet(pfr);
        transferSnippet(bitmap);
    }

    protected void childAdded(ISyntaxElement command) {
        super.childAdded(command);
        if (command instanceof AtomGrfPfrSyntax) {
            // A second PFR atom replaces the first: the old one is removed before the reference is
            // overwritten.
            if (mPfr != null) {
                remove(mPfr, true);
            }
            mPfr = (AtomGrfPfrSyntax)command;
            mPfr.setSortOrder(1001);
            transferSnippet(command);
        } else if (command instanceof AtomGrfBitmapSyntax) {
            // As with PFR, an incoming bitmap atom displaces the current one.
            if (mBitmap != null) {
                remove(mBitmap, true);
            }
            mBitmap = (AtomGrfBitmapSyntax)command;
            transferSnippet(command);
        }
    }

    protected void childRemoved(ISyntaxElement command) {
        super.childRemoved(command);
        // Only the PFR reference is reset here; mBitmap keeps its value when its atom is removed.
        if (command instanceof AtomGrfPfrSyntax) {
            if (mPfr != null) {
                mPfr = null;
            }
        }
    }

    public boolean isPfr() {
        if (mPfr!=null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True creates a fresh PFR atom on this element's snippet and updates its snippet; false
     * removes the current atom, and childRemoved then resets mPfr.
     */
    public void setPfr(boolean pfr) {
        if (pfr) {
            mPfr = new AtomGrfPfrSyntax(this, getSnippet());
            mPfr.updateSnippet(true);
            transferSnippet(mPfr);
        } else {
            remove(mPfr, true);
        }
    }

    public String getFileName() {
        String result = null;
        if (mBitmap != null) {
            result = mBitmap.getFileName();
        }
        return result;
    }

    public void setFileName(String filename) {
        if (mBitmap != null) {
            mBitmap.setFileName(filename);
        }
    }

    /**
     * Returns null without a bitmap atom. A null unit, a null size or FIX gives EMPTY_SIZE; CL
     * goes through mtextToTwipsX/Y; MGRAF goes through mgrafToTwips; any other unit keeps the
     * stored numbers. A missing position becomes the origin (0, 0).
     */
    public Rectangle getBounds() {
        if (mBitmap!=null) {
            Point position = mBitmap.getPosition();
            Point size = mBitmap.getSize(); 
            SizeUnit sizeUnit = mBitmap.getSizeUnit();
            
            if (sizeUnit == null || size == null || 
                    SizeUnit.FIX.equals(sizeUnit)) {
                size = EMPTY_SIZE;
            } else if (SizeUnit.CL.equals(sizeUnit)) {
                size = new Point(Constants.mtextToTwipsX(size.getX(), true),
                                 Constants.mtextToTwipsY(size.getY()));
            } else if (SizeUnit.MGRAF.equals(sizeUnit)) {
                size = new Point(Constants.mgrafToTwips(size.getX()),
                                 Constants.mgrafToTwips(size.getY()));                
            }
            if (position == null) {
                position = new Point(0, 0);
            }
            return new Rectangle(position.getX(), position.getY(), 
                                 size.getX(), size.getY());
        }
        return null;
    }

    /**
     * A non-null twips size always switches the unit to MGRAF before storing it; null switches to
     * FIX and clears the size, so getBounds then reports EMPTY_SIZE.
     */
    public void setSize(Point size) {
        if (mBitmap != null) {
            if (size!=null) {
                mBitmap.setSizeUnit(SizeUnit.MGRAF);
                mBitmap.setSize(new Point(Constants.twipsToMGraf(size.getX()), Constants.twipsToMGraf(size.getY())));
            } else {
                mBitmap.setSizeUnit(SizeUnit.FIX);
                mBitmap.setSize(null);
            }
        }
    }

    public void setPosition(Point position) {
        if (mBitmap!=null) {
            mBitmap.setPosition(new Point(position.getX(), position.getY()));
        }
    }

    /**
     * Unlike setSize, this keeps the atom's current unit: CL widths go through twipsToMTextX/Y,
     * MGRAF through twipsToMGraf, FIX or a missing unit clears the size, and any other unit leaves
     * the size untouched.
     */
    public void setBounds(Rectangle bounds) {
        if (mBitmap!=null) {
            mBitmap.setPosition(new Point(bounds.getLeft(), bounds.getTop()));
            SizeUnit sizeUnit = mBitmap.getSizeUnit();
            if (sizeUnit != null && !SizeUnit.FIX.equals(sizeUnit)) {
                if (SizeUnit.CL.equals(sizeUnit)) {
                    mBitmap.setSize(new Point(Constants.twipsToMTextX(bounds.getWidth(), true), 
                            Constants.twipsToMTextY(bounds.getHeight())));
                } else if (SizeUnit.MGRAF.equals(sizeUnit)) {
                    mBitmap.setSize(new Point(Constants.twipsToMGraf(bounds.getWidth()), 
                            Constants.twipsToMGraf(bounds.getHeight())));                    
                }
            } else {
                mBitmap.setSize(null);
            }            
        }
    }

    public Integer getRotation() {
        if (mBitmap != null) {
            return mBitmap.getRotation();
        }
        return null;
    }

    public void setRotation(Integer rotation) {
        if (mBitmap != null) {
            mBitmap.setRotation(rotation);
        }
    }

    public void update(HashMap context) {
        super.update(context);
    }

    public boolean isPositionRelative() {
        // False both when the flag is off and when there is no bitmap atom.
        if (mBitmap!=null && mBitmap.isPositionRelative()) {
            return true;
        }
        return false;
    }

    public void setPositionRelative(boolean positionRelative) {
        if (mBitmap != null) {
            mBitmap.setPositionRelative(positionRelative);
        }
    }

    public Point getViewPosition() {
        return mViewPosition;
    }

    public void setViewPosition(Point value) {
        mViewPosition = value;
    }

    /**
     * Stored only here, like the view position.
     */
    public int getLineHeight() {
        return mLineHeight;
    }

    public void setLineHeight(int lineHeight) {
        mLineHeight = lineHeight;
    }

    /**
     * Returns the line number of the BMP command of the bitmap.
     *
     * @return the number of the line where the BMP command is located.
     */
    public Integer getBitmapCommandLineNumber() {
        // Passes mBitmap even when it is null; the result then depends on getAtomLineNumber.
        return getAtomLineNumber(mBitmap);
    }

    /**
     * Reads the id from the bitmap atom; when it is empty and forceGenerate is set, generates one
     * and stores it in the atom so later calls return the same id. Returns null without a bitmap
     * atom, even when forceGenerate is set.
     */
    public String getId(boolean forceGenerate) {
        String id = null;
        if (mBitmap != null) {
            id = mBitmap.getId();
            if (StringUtilities.isEmpty(id) && forceGenerate) {
                id = SyntaxElementIdGenerator.generateId(this);
                mBitmap.setId(id);
            }
        }
        return id;
    }

    public void setId(String id) {
        if (mBitmap != null) {
            mBitmap.setId(id);
        }
    }

    @Override
    public String getGeneratedIdBase() {
        return "image";
    }
}
