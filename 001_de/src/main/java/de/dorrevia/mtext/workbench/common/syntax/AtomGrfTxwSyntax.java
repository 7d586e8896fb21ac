/*
 * Models one '.GRF .TXW' graphics command that describes a text element by position, size,
 * optional rotation and optional identifier. generateLine writes the position, then a '/rotation'
 * suffix only for a non-zero rotation, a space, the size, and an ' Id=' clause only when isSet
 * accepts the id. Each of the four fields has a getter, a change test and a setter. A setter does
 * nothing for an equal value; otherwise it stores the value, calls modified() and
 * updateSnippet(true), and fires a property change under its id. The generic property accessors
 * and the three static arrays cover the same four properties in the same order.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Represents a single graphics command '.GRF .TXW xx/yy Bxx,yy Id=text'.
 */
public final class AtomGrfTxwSyntax
    extends AbstractGrfTextPositionSyntax
{
    /**
     * Creates a new instance of AtomGrfTxwSyntax.
     * 
     * @param parent
     *            parent of the new object.
     * @param snippet
     *            initial source snippet that derived the created command.
     * @param position
     *            the text element's position
     * @param size
     *            the text element's size
     * @param rotation
     *            the text element's rotation
     * @param id
     *            the text element's identifier
     */
    public AtomGrfTxwSyntax(ISyntaxElement parent, ISourceSnippet snippet,
            Point position, Point size, int rotation, String id)
    {
        super(parent, snippet, MGrafCommand.TXW, "AtomGrfTxwSyntax"
                + uniqueTagIdent());
        
        mPosition = position;
        mSize = size;
        mRotation = rotation;
        mId = id;
    }

    String generateLine()
    {
        if (isEmpty())
            return null;
        
        StringBuffer result = new StringBuffer();
        result.append(".GRF .TXW ");
        result.append(formatPoint(mPosition));
        // Rotation is written only when non-zero, so 0 and an omitted rotation produce the same
        // text. With rotation 90, a position formatted as P and a size formatted as S, the line
        // reads '.GRF .TXW P/90 S'.
        result.append(mRotation != 0 ? "/"+mRotation : "");
        result.append(" ");
        result.append(formatPoint(mSize));
        // The Id clause is added only when isSet accepts mId; for example, id 'abc' appends '
        // Id=abc'.
        result.append(isSet(mId) ? " Id="+mId : "");
        
        return result.toString();
    }
    
    
    //-------------------------------------------------------------------------
    // getter and setter methods for 'position'
    //-------------------------------------------------------------------------
    
    public Point getPosition()
    {
        return mPosition;
    }

    public boolean isPositionChanged(Point position)
    {
        // Null-safe: two nulls count as unchanged, and otherwise Point.equals decides.
        if ((mPosition == null && position != null)
                || (mPosition != null && !mPosition.equals(position))) return true;
        return false;
    }
    
    public void setPosition(Point position)
    {
        if(isPositionChanged(position)) {
            // The position is assigned before modified(), updateSnippet(true) and the event, so
            // any of them that reads it sees the new value.
            mPosition = position;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_POSITION);
        }
    }
    
    //-------------------------------------------------------------------------
    // getter and setter methods for 'size'
    //-------------------------------------------------------------------------
    
    public Point getSize()
    {
        return mSize;
    }

    public boolean isSizeChanged(Point size)
    {
        if ((mSize == null && size != null)
                || (mSize != null && !mSize.equals(size))) return true;
        return false;
    }
    
    public void setSize(Point size)
    {
        if(isSizeChanged(size)) {
            mSize = size;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_SIZE);
        }
    }
    
    //-------------------------------------------------------------------------
    // getter and setter methods for 'rotation'
    //-------------------------------------------------------------------------
    
    public int getRotation()
    {
        return mRotation;
    }
    
    public boolean isRotationChanged(int rotation)
    {
        // Plain int comparison: any different value counts as a change, including a return to 0,
        // which also removes the '/rotation' part from the line.
        if(mRotation != rotation) return true;
        return false;
    }
    
    public void setRotation(int rotation)
    {
        if(isRotationChanged(rotation)) {
            mRotation = rotation;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_ROTATION);
        }
    }
    
    //-------------------------------------------------------------------------
    // getter and setter methods for 'id'
    //-------------------------------------------------------------------------
    
    public String getId()
    {
        return mId;
    }
    
    public boolean isIdChanged(String id)
    {
        // Null-safe comparison of the identifier; String.equals decides whenever the current id is
        // set.
        if ((mId == null && id != null) || (mId != null && !mId.equals(id))) return true;
        return false;
    }
    
    public void setId(String id)
    {
        if(isIdChanged(id)) {
            mId = id;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_ID);
        }
    }
    
    //-------------------------------------------------------------------------
    // property access
    //-------------------------------------------------------------------------

    boolean isGlobalValue()
    {
        return false;
    }
   
    public Object getPropertyValue(String id)
    {
        if (PROPERTY_POSITION.equals(id)) {
        	return toObject(getPosition());
        }
        if (PROPERTY_SIZE.equals(id)) {
        	return toObject(getSize());
        }
        if (PROPERTY_ROTATION.equals(id)) {
        	return toObject(getRotation());
        }
        if (PROPERTY_ID.equals(id)) {
        	return toObject(getId());
        }
        return null;
    }
    
    public void setPropertyValue(String id, Object value)
    {
        // Each id is checked by its own if, but the ids are distinct, so at most one setter runs.
        // The Point and String casts raise ClassCastException for values of another type, while
        // rotation goes through intValue.
        if (PROPERTY_POSITION.equals(id)) {
			setPosition((Point) value);
		}
        if (PROPERTY_SIZE.equals(id)) {
			setSize((Point) value);
		}
        if (PROPERTY_ROTATION.equals(id)) {
			setRotation(intValue(value));
		}
        if (PROPERTY_ID.equals(id)) {
			setId((String) value);
		}
    }
    
    private static final String PROPERTY_POSITION = "position";
    private static final String PROPERTY_SIZE = "size";
    private static final String PROPERTY_ROTATION = "rotation";
    private static final String PROPERTY_ID = "id";

    private static final String PROPERTY_NAMES[] =
    {
        PROPERTY_POSITION,
        PROPERTY_SIZE,
        PROPERTY_ROTATION,
        PROPERTY_ID
    };
    private static final String PROPERTY_CATEGORIES[] =
    {
        null,
        null,
        null,
        null
    };
    /**
     * Parallel to PROPERTY_NAMES: position and size are Point, rotation is the primitive int type
     * and id is a String. All three arrays must keep the same length and order.
     */
    private static final Class PROPERTY_CLASSES[] =
    {
        Point.class,
        Point.class,
        Integer.TYPE,
        String.class
    };
    
    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }
    
    public Class[] getPropertyClasses()
    {
        return PROPERTY_CLASSES;
    }
    
    public String[] getPropertyCategories()
    {
        return PROPERTY_CATEGORIES;
    }
    
    //-------------------------------------------------------------------------
    // private members
    //-------------------------------------------------------------------------
    
    
    /** the text element's position **/
    private Point mPosition;
    
    /** the text element's size **/
    private Point mSize;
    
    /** the text element's rotation **/
    private int mRotation;
    
    /** the text element's identifier **/
    private String mId;
}
