/*
 * Supplies named border styles for tables and applies them by writing new borders to each cell in
 * a row and column range. The static initializer builds five predefined styles, each from its own
 * factory with default width, line type, color and insets. forName returns the shared instance for
 * a bare name; otherwise it parses a parenthesized parameter list into a fresh instance. Simple
 * styles give cells identical borders, while the box style draws only outer edges. Cell updates
 * all go through setCellBorders.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Border.BorderType;

import java.util.HashMap;

public abstract class TableBorderStyle
{
	public static final String EMPTY_NAME = "empty";
	public static final String BOX_NAME = "box";
	public static final String VERTICAL_NAME = "vertical";
	public static final String HORIZONTAL_NAME = "horizontal";
	public static final String SIMPLE_NAME = "simple";
	
	private final String mName;

	protected TableBorderStyle(String name)
	{
		mName = name;
	}

	/**
	 * A range of 0 to Integer.MAX_VALUE covers everything, because the implementations here clamp
	 * the upper bound to the real row and cell counts.
	 */
	public final void apply(Table table, boolean undoable)
	{
		apply(table, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, undoable);
	}

	/**
	 * Bounds are half-open: fromRow and fromColumn inclusive, toRow and toColumn exclusive.
	 */
	public abstract void apply(Table table, int fromRow, int toRow, int fromColumn, int toColumn, boolean undoable);

	public final void apply(TableRow row, boolean undoable)
	{
		apply(row, 0, Integer.MAX_VALUE, undoable);
	}

	public abstract void apply(TableRow row, int fromColumn, int toColumn, boolean undoable);

	public abstract void apply(TableCell cell, boolean undoable);

	public String getName()
	{
		return mName;
	}

	/**
	 * Gives every affected cell the same four borders taken from mBorders, whatever its position
	 * in the table.
	 */
	private static class Simple extends TableBorderStyle
	{
		private final TableCellBorders mBorders;

		Simple(String name, TableCellBorders borders)
		{
			super(name);
			mBorders = borders;
		}
		
		public TableCellBorders getBorders()
		{
			return mBorders;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.editor.model.TableBorderStyle#apply(de.dorrevia.mtext.editor.model.Table, int, int, int, int, boolean)
		 */
		public void apply(Table table, int fromRow, int toRow, int fromColumn, int toColumn, boolean undoable)
		{
			// Clamping keeps negative or oversized bounds inside the table, e.g. 0 to
			// Integer.MAX_VALUE on a 4-row table visits rows 0 to 3.
			int from = Math.max(0, fromRow);
			int to = Math.min(table.getRowCount(), toRow);
			for (int i = from; i < to; i++)
			{
				apply(table.getRow(i), fromColumn, toColumn, undoable);
			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.editor.model.TableBorderStyle#apply(de.dorrevia.mtext.editor.model.TableRow, int, int, boolean)
		 */
		public void apply(TableRow row, int fromColumn, int toColumn, boolean undoable)
		{
			int from = Math.max(0, fromColumn);
			int to = Math.min(row.getCellCount(), toColumn);
			for (int i = from; i < to; i++)
			{
				apply(row.getCell(i), undoable);
			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.editor.model.TableBorderStyle#apply(de.dorrevia.mtext.editor.model.TableCell, boolean)
		 */
		public void apply(TableCell cell, boolean undoable)
		{
			setCellBorders(cell, undoable, getLeftBorder(), getTopBorder(), getRightBorder(), getBottomBorder());
		}

		Border getBottomBorder()
		{
			return mBorders.getBottom();
		}

		Border getRightBorder()
		{
			return mBorders.getRight();
		}

		Border getTopBorder()
		{
			return mBorders.getTop();
		}

		Border getLeftBorder()
		{
			return mBorders.getLeft();
		}

	}

	/**
	 * Box style: only cells on the table's outside receive the configured borders. Inner edges get
	 * a zero-width NONE border carrying the same inset, so cell padding stays uniform across the
	 * table.
	 */
	private static class OuterEdge extends Simple
	{
		OuterEdge(String name, TableCellBorders borders)
		{
			super(name, borders);
		}

		public void apply(Table table, int fromRow, int toRow, int fromColumn, int toColumn, boolean undoable)
		{
			Border leftBorder = getLeftBorder();
			Border topBorder = getTopBorder();
			Border rightBorder = getRightBorder();
			Border bottomBorder = getBottomBorder();

			// Each invisible border copies its side's inset, so turning a line off does not change
			// spacing.
			Border nullLeft = Border.getBorder(0, BorderType.NONE, leftBorder.getInset().intValue());
			Border nullTop = Border.getBorder(0, BorderType.NONE, topBorder.getInset().intValue());
			Border nullRight = Border.getBorder(0, BorderType.NONE, rightBorder.getInset().intValue());
			Border nullBottom = Border.getBorder(0, BorderType.NONE, bottomBorder.getInset().intValue());

			int rows = table.getRowCount();
			fromRow = Math.max(0, fromRow);
			toRow = Math.min(rows, toRow);

			for (int i = fromRow; i < toRow; i++)
			{
				TableRow row = table.getRow(i);
				int cells = row.getCellCount();
				int from = Math.max(0, fromColumn);
				int to = Math.min(cells, toColumn);
				// Stays true until the first cell with non-zero outer width. The left border
				// therefore goes to the first visible cell in the range, which is column
				// fromColumn rather than column 0 when the range starts later.
				boolean firstCell = true;
				for (int j = from; j < to; j++)
				{
					TableCell cell = row.getCell(j);
					// Zero-width cells get no borders and do not count as the first cell.
					if (cell.getOuterWidth() == 0)
					{
						continue;
					}
					// Top and bottom depend on the row's place in the whole table, not in the
					// requested range. In a 3x3 table the middle cell (1,1) gets only invisible
					// borders, while (0,2) gets the real top and right.
					Border top = i == 0 ? topBorder : nullTop;
					// A footer instance never draws the top edge on its first row, and a header
					// instance below never draws the bottom edge on its last row.
					if (i == 0 && table instanceof TableFooterInstance)
					{
						top = nullTop;
					}	
					Border left = firstCell ? leftBorder : nullLeft;
					Border bottom = i == rows - 1 ? bottomBorder : nullBottom;
					if (i == rows - 1 && table instanceof TableHeaderInstance)
					{
						bottom = nullBottom;
					}
					// The right edge uses the row's full cell count, so a range ending before the
					// last column draws no right line.
					Border right = j == cells - 1 ? rightBorder : nullRight;
					firstCell = false;
					setCellBorders(cell, undoable, left, top, right, bottom);
				}
			}
		}

		/**
		 * For a single row, every cell in the range gets both the real top and bottom borders.
		 * Only left and right vary, with column 0 and the row's last cell getting the real lines.
		 */
		public void apply(TableRow row, int fromColumn, int toColumn, boolean undoable)
		{
			Border leftBorder = getLeftBorder();
			Border topBorder = getTopBorder();
			Border rightBorder = getRightBorder();
			Border bottomBorder = getBottomBorder();
			
			Border nullLeft = Border.getBorder(0, BorderType.NONE, leftBorder.getInset().intValue());
			Border nullRight = Border.getBorder(0, BorderType.NONE, rightBorder.getInset().intValue());
			
			int cells = row.getCellCount();
			int from = Math.max(0, fromColumn);
			int to = Math.min(cells, toColumn);
			for (int j = from; j < to; j++)
			{
				TableCell cell = row.getCell(j);
				Border left = j == 0 ? leftBorder : nullLeft;
				Border right = j == cells - 1 ? rightBorder : nullRight;
				setCellBorders(cell, undoable, left, topBorder, right, bottomBorder);
			}
		}		
	}

	/**
	 * TableCellBorders takes sides in left, top, right, bottom order, so left and right get the
	 * horizontal inset and top and bottom the vertical inset.
	 */
	private static TableCellBorders createSimpleBorders(int lineWidth, BorderType borderType, Color color, int horizontalInset,
		int verticalInset)
	{
		return new TableCellBorders(
			Border.getBorder(Integer.valueOf(lineWidth), borderType, color, Integer.valueOf(horizontalInset)),
			Border.getBorder(Integer.valueOf(lineWidth), borderType, color, Integer.valueOf(verticalInset)),
			Border.getBorder(Integer.valueOf(lineWidth), borderType, color, Integer.valueOf(horizontalInset)),
			Border.getBorder(Integer.valueOf(lineWidth), borderType, color, Integer.valueOf(verticalInset)));
	}
	
	/**
	 * Draws lines only at top and bottom; left and right are zero-width NONE borders that keep
	 * their inset.
	 */
	private static TableCellBorders createHorizontalBorders(int lineWidth, BorderType borderType, Color color,
		int horizontalInset, int verticalInset)
	{
		return new TableCellBorders(
			Border.getBorder(Integer.valueOf(0), BorderType.NONE, color, Integer.valueOf(horizontalInset)),
			Border.getBorder(Integer.valueOf(lineWidth), borderType, color, Integer.valueOf(verticalInset)),
			Border.getBorder(Integer.valueOf(0), BorderType.NONE, color, Integer.valueOf(horizontalInset)),
			Border.getBorder(Integer.valueOf(lineWidth), borderType, color, Integer.valueOf(verticalInset)));
	}

	/**
	 * The reverse of the horizontal set: lines only at left and right.
	 */
	private static TableCellBorders createVerticalBorders(int lineWidth, BorderType borderType, Color color, int horizontalInset,
		int verticalInset)
	{
		return new TableCellBorders(
			Border.getBorder(Integer.valueOf(lineWidth), borderType, color, Integer.valueOf(horizontalInset)),
			Border.getBorder(Integer.valueOf(0), BorderType.NONE, color, Integer.valueOf(verticalInset)),
			Border.getBorder(Integer.valueOf(lineWidth), borderType, color, Integer.valueOf(horizontalInset)),
			Border.getBorder(Integer.valueOf(0), BorderType.NONE, color, Integer.valueOf(verticalInset)));
	}
	
	/**
	 * Both maps and SIMPLE_BORDERS are declared before the static block, so Java initializes them
	 * first. Moving the block above them would make addStyleFactory put into null maps.
	 */
	private static final HashMap<String, TableBorderStyle> PREDEFINED_STYLES = new HashMap<String, TableBorderStyle>();
	private static final HashMap<String, StyleFactory> PREDEFINED_STYLES_FACTORIES = new HashMap<String, StyleFactory>();
	public static final TableCellBorders SIMPLE_BORDERS = 
		createSimpleBorders(1, BorderType.SIMPLE, Color.BLACK, Constants.DEFAULT_TABLE_INSET_HORIZONTAL, Constants.DEFAULT_TABLE_INSET_VERTICAL);

	static
	{
		addStyleFactory(SIMPLE_NAME, new SimpleStyleFactory());
		addStyleFactory(HORIZONTAL_NAME, new HorizontalStyleFactory());
		addStyleFactory(VERTICAL_NAME, new VerticalStyleFactory());
		addStyleFactory(BOX_NAME, new BoxStyleFactory());
		addStyleFactory(EMPTY_NAME, new EmptyStyleFactory());
	}
	
	/**
	 * Registers the factory for parameterized names and stores a default instance under the same
	 * name: width 1, simple black line, default insets.
	 */
	private static void addStyleFactory(String name, StyleFactory f)
	{
		PREDEFINED_STYLES_FACTORIES.put(name, f);
		PREDEFINED_STYLES.put(name, f.createStyle(name, 1, BorderType.SIMPLE, Color.BLACK,
			Constants.DEFAULT_TABLE_INSET_HORIZONTAL, Constants.DEFAULT_TABLE_INSET_VERTICAL));
	}

	private static abstract class StyleFactory
	{
		abstract TableBorderStyle createStyle(String name, int width, BorderType borderType, Color color, int horizontalInset, int verticalInset);
	}
	
	private static class SimpleStyleFactory extends StyleFactory
	{
		TableBorderStyle createStyle(String name, int width, BorderType borderType, Color color, int horizontalInset, int verticalInset)
		{
			return new Simple(name, createSimpleBorders(width, borderType, color, horizontalInset, verticalInset));
		}
	}
	
	private static class HorizontalStyleFactory extends StyleFactory
	{
		TableBorderStyle createStyle(String name, int width, BorderType borderType, Color color, int horizontalInset, int verticalInset)
		{
			return new Simple(name, createHorizontalBorders(width, borderType, color, horizontalInset, verticalInset));
		}
	}
	
	private static class VerticalStyleFactory extends StyleFactory
	{
		TableBorderStyle createStyle(String name, int width, BorderType borderType, Color color, int horizontalInset, int verticalInset)
		{
			return new Simple(name, createVerticalBorders(width, borderType, color, horizontalInset, verticalInset));
		}
	}
	
	/**
	 * Ignores width, line type and color and always builds black zero-width NONE borders, so only
	 * the insets take effect.
	 */
	private static class EmptyStyleFactory extends StyleFactory
	{
		TableBorderStyle createStyle(String name, int width, BorderType borderType, Color color, int horizontalInset, int verticalInset)
		{
			return new Simple(name, new TableCellBorders(
				Border.getBorder(Integer.valueOf(0), BorderType.NONE, Color.BLACK, Integer.valueOf(horizontalInset)),
				Border.getBorder(Integer.valueOf(0), BorderType.NONE, Color.BLACK, Integer.valueOf(verticalInset)),
				Border.getBorder(Integer.valueOf(0), BorderType.NONE, Color.BLACK, Integer.valueOf(horizontalInset)),
				Border.getBorder(Integer.valueOf(0), BorderType.NONE, Color.BLACK, Integer.valueOf(verticalInset))));
		}
	}
	
	/**
	 * The only factory producing the outer-edge behaviour; every other factory builds a Simple
	 * style.
	 */
	private static class BoxStyleFactory extends StyleFactory
	{
		TableBorderStyle createStyle(String name, int width, BorderType borderType, Color color, int horizontalInset, int verticalInset)
		{
			return new OuterEdge(name, createSimpleBorders(width, borderType, color, horizontalInset, verticalInset));
		}
	}

	/**
	 * The names come from a HashMap, so their order is not fixed.
	 */
	public static String[] getNames()
	{
		return PREDEFINED_STYLES.keySet().toArray(new String[PREDEFINED_STYLES.keySet().size()]);
	}
	
	/**
	 * Copies characters from pos into token up to the first comma outside parentheses, which is
	 * consumed but not copied. It returns the index after that comma, and parentheses are kept, so
	 * "a(b,c)" stays one token. Reaching the end returns value.length(), so later calls yield
	 * empty tokens. An unclosed '(' throws, and lb + start + 1 turns the offset within params into
	 * one within the complete name.
	 */
	private static int nextToken(int lb, String complete, int pos, String value, StringBuilder token)
	{
		token.setLength(0);
		int br = 0;
		int start = pos;
		for (; pos < value.length(); pos++)
		{
			char c = value.charAt(pos);
			switch (c)
			{
				case '(':
					br++;
					break;
				case ')':
					br--;
					break;
				case ',':
					if (br == 0)
					{
						return pos + 1;
					}
			}
			
			token.append(c);
		}
		
		if (br > 0)
		{
			throw new InvalidParameterValueException(MTextCommand.TABLE, 
				value.substring(start), lb + start + 1, complete, ParserToken.createKeyword(new String[]{")"}));
		}
		return value.length();
	}
	
	public static TableBorderStyle forName(String name) throws InvalidParameterValueException
	{
		// Bare predefined names match case-insensitively and return the shared instance; any other
		// name yields a new instance on each call.
		TableBorderStyle result = PREDEFINED_STYLES.get(name.toLowerCase());
		if (result == null)
		{
			int width = 1;
			Color color = Color.BLACK;
			BorderType borderType = BorderType.SIMPLE;
			int horizontalInset = Constants.DEFAULT_TABLE_INSET_HORIZONTAL;
			int verticalInset = Constants.DEFAULT_TABLE_INSET_VERTICAL;
			
			String styleName;
			
			// lb > 0 requires a style name before '('; a name starting with '(' takes the plain
			// lookup below and fails there.
			int lb = name.indexOf('(');
			if (lb > 0)
			{
				int rb = name.lastIndexOf(')');
				// This also catches a missing ')', since lastIndexOf then returns -1. Text after
				// the last ')' is ignored.
				if (rb < lb)
				{
					throw new InvalidParameterValueException(MTextCommand.TABLE, name, 0, name, ParserToken.createKeyword(new String[]{")"}));
				}
				styleName = name.substring(0, lb).toLowerCase();
				
				// Parameters are positional: width, color, line type, horizontal inset, vertical
				// inset. An empty or absent slot keeps its default, and anything after the fifth
				// is ignored, so "box(2)" changes only the width.
				String params = name.substring(lb+1, rb);
				int pos = 0;
				StringBuilder token = new StringBuilder();
				pos = nextToken(lb, name, pos, params, token);
				String widthValue = token.toString();
				if (widthValue.length() > 0)
				{
					try
					{
						width = Integer.parseInt(widthValue);
					}
					catch (NumberFormatException e)
					{
						throw new InvalidIntegerParameterValueException(MTextCommand.TABLE, widthValue, 
							pos + lb - widthValue.length(), name);
					}
				}

				pos = nextToken(lb, name, pos, params, token);
				String colorValue = token.toString();
				if (colorValue.length() > 0)
				{
					String originalColorValue = colorValue;
					// A value starting with a digit is wrapped as "Color(...)" before parsing, but
					// errors report the text as typed.
					if (Character.isDigit(colorValue.charAt(0)))
					{
						colorValue = "Color(" + colorValue + ")";
					}
					
					// The word default gives a null color, which is handed to the factory
					// unchanged.
					if ("default".equals(colorValue))
					{
						color = null;
					}
					else
					{
						try
						{
							color = Color.parse(colorValue);
						}
						catch (IllegalArgumentException e)
						{
							throw new InvalidParameterValueException(MTextCommand.TABLE, originalColorValue, 
								pos + lb - originalColorValue.length() + 1, name, ParserToken.create(ParserTokenType.COLOR));
						}
					}
				}

				pos = nextToken(lb, name, pos, params, token);
				if (token.length() > 0)
				{
					String typeValue = token.toString();
					borderType = BorderType.fromName(typeValue);
					if (borderType == null)
					{
						throw new InvalidParameterValueException(MTextCommand.TABLE, typeValue, 
							pos + lb - typeValue.length() + 1, name, ParserToken.create(ParserTokenType.KEYWORD, BorderType.getNames()));
					}
				}
				
				pos = nextToken(lb, name, pos, params, token);
				if (token.length() > 0)
				{
					// Insets are read in the MGRAF unit, converted to twips and cast to int.
					horizontalInset = (int) Constants.unitToTwips(token.toString(), Constants.MTextUnit.MGRAF);
				}
				
				pos = nextToken(lb, name, pos, params, token);
				if (token.length() > 0)
				{
					verticalInset = (int) Constants.unitToTwips(token.toString(), Constants.MTextUnit.MGRAF);
				}
			}
			else
			{
				styleName = name.toLowerCase();
			}
			
			// The lowercased part before '(' picks the factory, but the new style keeps the full
			// name as given. For example, "Box(2)" returns an OuterEdge named "Box(2)" with width
			// 2.
			StyleFactory factory = PREDEFINED_STYLES_FACTORIES.get(styleName);
			if (factory == null)
			{
				throw new InvalidParameterValueException(MTextCommand.TABLE, styleName, 0, name, ParserToken.create(ParserTokenType.KEYWORD, getNames()));
			}
			result = factory.createStyle(name, width, borderType, color, horizontalInset, verticalInset);
		}
		return result;
	}

	/**
	 * Each new side is passed with the cell's current side to Border.ensureDefaults. The four
	 * results are then set on the cell in one call that carries the undoable flag.
	 */
	static void setCellBorders(TableCell cell, boolean undoable, Border newLeft, Border newTop, Border newRight, Border newBottom)
	{
		TableCellBorders oriBorders = cell.getBorders();
		Border leftBorder = Border.ensureDefaults(newLeft, oriBorders.getLeft());
		Border topBorder = Border.ensureDefaults(newTop, oriBorders.getTop());
		Border rightBorder = Border.ensureDefaults(newRight, oriBorders.getRight());
		Border bottomBorder = Border.ensureDefaults(newBottom, oriBorders.getBottom());

		cell.setCellBorders(new TableCellBorders(leftBorder, topBorder, rightBorder, bottomBorder), undoable);
	}

	/**
	 * Simple and its subclass implement this by returning the borders they were built with.
	 */
	public abstract TableCellBorders getBorders();
	
	public String toString()
	{
		return mName;
	}
}
