/*
 * Holds the placement of one output command and renders it as a single .GRF source line. The
 * placement covers the file name, size, size unit, rotation, and a position that is either
 * absolute or relative. Each setter stores its value, marks the element modified, regenerates the
 * snippet and then fires a property change, so listeners see the updated source. The same values
 * are exposed through the generic property methods, whose name, class and value lists share one
 * index order.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.ImageProperty.SizeUnit;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public abstract class AbstractGrfOutputSyntax extends AbstractGrfSyntax
{
	private static final String POSITION_PROPERTY = "position";
	private static final String SIZE_PROPERTY = "size";
	private static final String ROTATION_PROPERTY = "rotation";
	private static final String SIZE_UNIT_PROPERTY = "unit";
	private static final String POSITION_RELATIVE_PROPERTY = "positionRelative";

	final static int BITMAP_SORT_ORDER = 1100;
	final static int VECTOR_SORT_ORDER = 1000;

	protected static final CharSequence SPACE = " ";

	protected Point mSize;
	protected Point mPosition;
	protected boolean mPositionRelative;
	protected SizeUnit mSizeUnit;
	private Integer mRotation;

	public AbstractGrfOutputSyntax(ISyntaxElement parent, ISourceSnippet snippet, MGrafCommand grafCommand,
			Point position, boolean positionRelative, Point size, SizeUnit sizeUnit, Integer rotation)
	{
		super(parent, snippet, grafCommand, grafCommand.toString() + uniqueTagIdent());
		mPosition = position;
		mPositionRelative = positionRelative;
		mSize = size;
		mSizeUnit = sizeUnit;
		mRotation = rotation;
	}

	@Override
	String generateLine()
	{
		StringBuffer result = new StringBuffer(".GRF ");
		String fileName = getFileName();
		// Quoting keeps the space from splitting the file name off from the fields written after
		// it.
		if (fileName.contains(SPACE))
		{
			fileName = '"' + fileName + '"';
		}
		result.append(fileName);
		result.append(" ");
		// Size is written only when the unit is non-null and not FIX and a size is present;
		// otherwise the keyword FIX takes its place. Size is written as Y/X, the MGRAF unit adds
		// an A prefix, and a rotation adds a third part. For example, MGRAF with x=200, y=100 and
		// rotation 90 gives "A100/200/90 ".
		if (mSizeUnit != null && !SizeUnit.FIX.equals(mSizeUnit) && mSize != null)
		{
			if (SizeUnit.MGRAF.equals(mSizeUnit))
			{
				result.append('A');
			}
			result.append(mSize.getY());
			result.append('/');
			result.append(mSize.getX());
			if (mRotation != null)
			{
				result.append('/');
				result.append(mRotation.toString());
			}
			result.append(' ');
		} else
		{
			result.append("FIX ");
		}
		// mPosition must be non-null here. Absolute coordinates get an A prefix and pass through
		// twipsToMGraf; relative ones are written as stored, Y first. For example, relative x=10,
		// y=20 gives "20 10".
		int posY = mPosition.getY();
		if (!isPositionRelative())
		{ // absolute
			result.append('A');
			posY = Constants.twipsToMGraf(posY);
		}
		result.append(posY);
		result.append(' ');
		int posX = mPosition.getX();
		if (!isPositionRelative())
		{ // absolute
			result.append('A');
			posX = Constants.twipsToMGraf(posX);
		}
		result.append(posX);
		return result.toString();
	}

	public Point getSize()
	{
		return mSize;
	}

	public void setSize(Point size)
	{
		mSize = size;
		modified();
		updateSnippet(true);
		firePropertyChangeEvent(this, this, SIZE_PROPERTY);
	}

	public Point getPosition()
	{
		return mPosition;
	}

	public void setPosition(Point position)
	{
		mPosition = position;
		modified();
		updateSnippet(true);
		firePropertyChangeEvent(this, this, POSITION_PROPERTY);
	}

	public boolean isPositionRelative()
	{
		return mPositionRelative;
	}

	public void setPositionRelative(boolean positionRelative)
	{
		mPositionRelative = positionRelative;
		modified();
		updateSnippet(true);
		firePropertyChangeEvent(this, this, POSITION_RELATIVE_PROPERTY);
	}

	public SizeUnit getSizeUnit()
	{
		return mSizeUnit;
	}

	public void setSizeUnit(SizeUnit sizeUnit)
	{
		mSizeUnit = sizeUnit;
		modified();
		updateSnippet(true);
		firePropertyChangeEvent(this, this, SIZE_PROPERTY);
	}

	public Integer getRotation()
	{
		return mRotation;
	}

	public void setRotation(Integer rotation)
	{
		mRotation = rotation;
		modified();
		updateSnippet(true);
		firePropertyChangeEvent(this, this, ROTATION_PROPERTY);
	}

	abstract String getFileName();

	@Override
	public String[] getPropertyNames()
	{
		// This order must match getPropertyClasses entry for entry.
		return new String[] { SIZE_PROPERTY, POSITION_PROPERTY,
				SIZE_UNIT_PROPERTY, POSITION_RELATIVE_PROPERTY, ROTATION_PROPERTY };
	}

	@Override
	public Class[] getPropertyClasses()
	{
		return new Class[] { Point.class, Point.class,
				SizeUnit.class, Boolean.class, Integer.class };
	}

	@Override
	public Object getPropertyValue(String propertyName)
	{
		if (SIZE_PROPERTY.equals(propertyName))
		{
			return mSize;
		} else if (POSITION_PROPERTY.equals(propertyName))
		{
			return mPosition;
		} else if (SIZE_UNIT_PROPERTY.equals(propertyName))
		{
			return mSizeUnit;
		} else if (POSITION_RELATIVE_PROPERTY.equals(propertyName))
		{
			return isPositionRelative();
		} else if (ROTATION_PROPERTY.equals(propertyName))
		{
			return mRotation;
		}
		return super.getPropertyValue(propertyName);
	}

	@Override
	public void setPropertyValue(String propertyName, Object value)
	{
		// The checks are separate ifs, and every call, whether matched or not, is also passed on
		// to the superclass.
		if (SIZE_PROPERTY.equals(propertyName))
		{
			setSize((Point) value);
		}
		if (POSITION_PROPERTY.equals(propertyName))
		{
			setPosition((Point) value);
		}
		if (SIZE_UNIT_PROPERTY.equals(propertyName))
		{
			setSizeUnit((SizeUnit) value);
		}
		if (POSITION_RELATIVE_PROPERTY.equals(propertyName))
		{
			// A null value throws NullPointerException when it is unboxed.
			setPositionRelative(((Boolean) value).booleanValue());
		}
		if (ROTATION_PROPERTY.equals(propertyName))
		{
			setRotation((Integer) value);
		}
		super.setPropertyValue(propertyName, value);
	}
}
