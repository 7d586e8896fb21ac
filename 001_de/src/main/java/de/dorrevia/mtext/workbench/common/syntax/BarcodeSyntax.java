/*
 * Models one barcode block of the source as a parent syntax element whose children are single
 * commands, such as begin, code, position, sizes, text font and end, plus any number of input
 * elements. The childAdded and childRemoved hooks keep two indexes in step with the children: a
 * map from command class to its one current element, and an ordered list of input elements. Adding
 * a second command of a tracked class removes the older one, and every add ends with a re-sort by
 * the sort orders assigned here. The typed getters and setters read and write through these
 * indexes. The setters create a missing element with this object as parent before setting its
 * value, and layout values such as position, width and height are converted between twips and
 * mgraf at this boundary.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.ByteBuffer;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.format.util.BarcodeUtil;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The syntax object for barcodes
 *
 */
public class BarcodeSyntax extends ComplexMTextSyntax implements IIdentifiableSyntax
{
// -------------------------------------------------------------------------------------------------------------------
// Constants
// -------------------------------------------------------------------------------------------------------------------

  protected static final int OCL_BAR_BEGIN_SORT_ORDER = 0;
  /**
   * Sort orders assigned in childAdded before sort() runs: the begin element gets 0, the end
   * element 2, and every other tracked command and each input element 1, so those commands order
   * between begin and end.
   */
  protected static final int OCL_BAR_COMMAND_SORT_ORDER = 1;
  protected static final int OCL_BAR_END_SORT_ORDER = 2;

  /**
   * Values for the default elements built by the three-argument constructor when
   * createDefaultElements is true.
   */
  private static final String DEFAULT_INPUT_VALUE = "123456789";
  private static final int DEFAULT_TILE_SIZE_X = 1;
  private static final int DEFAULT_TILE_SIZE_Y = 30;
  public static final int DEFAULT_BARCODE_RESOLUTION = 75;
  /**
   * Used by setTextFontName as the size of a font element it has to create; setTextFontSize
   * creates its element with -1 instead.
   */
  public static final int DEFAULT_FONT_SIZE = 12;

// -------------------------------------------------------------------------------------------------------------------
// Members
// -------------------------------------------------------------------------------------------------------------------

  private final HashMap<Class, ISyntaxElement> mSyntaxElements = new HashMap<>();
  /**
   * Input elements in the order they were added; unlike the commands in mSyntaxElements, several
   * may coexist. The list is cleared whenever a new begin element is added.
   */
  private final List<AtomOclBarInputSyntax> mInputElements = new ArrayList<>();
  /**
   * Kept only as a plain stored value through its getter and setter; nothing in this class derives
   * it from the children.
   */
  private int mDocumentPosition;

  /**
   * Classes allowed at most once per barcode and indexed in mSyntaxElements. The input class is
   * deliberately absent so that inputs can repeat, and any child whose class is in neither group
   * is ignored by the bookkeeping in childAdded.
   */
  private static final List<Class> ELEMENT_CLASSES = new ArrayList<>();
  /**
   * The size getBounds reports for the barcode, (-1, -1), since this class computes no real
   * extent.
   */
  private static final Point EMPTY_SIZE = new Point(-1, -1);

// -------------------------------------------------------------------------------------------------------------------
// Static
// -------------------------------------------------------------------------------------------------------------------

  static
  {
    // childAdded only tests membership with contains, so the order of these entries has no effect.
    ELEMENT_CLASSES.add(AtomOclBarBeginSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarCodeSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarPositionSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarTileSizeXSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarTileSizeYSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarResolutionSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarOrientationSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarOrientationInvertedSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarSizeSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarDataColumnsSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarErrorLevelSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarContinuationSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarTextFontSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarTextPositionSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarHeightSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarWidthSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarColorInvertedSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarTransparentSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarRotationCompatibilitySyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarEncodingSyntax.class);
    ELEMENT_CLASSES.add(AtomOclBarEndSyntax.class);
  }

// -------------------------------------------------------------------------------------------------------------------
// Constructor
// -------------------------------------------------------------------------------------------------------------------

  public BarcodeSyntax(ISyntaxElement parent, ISourceCode sourceCode)
  {
    // Starts with no children; commands join the indexes only as they are added through
    // childAdded.
    this(parent, sourceCode, false);
  }

  public BarcodeSyntax(ISyntaxElement parent, ISourceCode sourceCode, boolean createDefaultElements)
  {
    super(parent, sourceCode);

    if (createDefaultElements)
    {
      // Each default element is constructed with this object as parent; the begin element carries
      // wrap THROUGH and leaves its other settings null.
      new AtomOclBarBeginSyntax(this, null, null, null, null, null, ImageProperty.Wrap.THROUGH, null, null, null,
          null,
          null, null, null, null, null,
          null);
      // A position of (-1, -1) mgraf; the false flag is passed through unchanged to the position
      // element.
      new AtomOclBarPositionSyntax(this, null, -1, -1, false);
      new AtomOclBarCodeSyntax(this, null, "CODE128");
      new AtomOclBarInputSyntax(this, null, DEFAULT_INPUT_VALUE);
      new AtomOclBarTileSizeXSyntax(this, null, DEFAULT_TILE_SIZE_X);
      new AtomOclBarTileSizeYSyntax(this, null, DEFAULT_TILE_SIZE_Y);
      // The end element is created last, so when the earlier defaults are added getEndCommand is
      // still null and they receive no insertion tag.
      new AtomOclBarEndSyntax(this, null);
    }
  }

// -------------------------------------------------------------------------------------------------------------------
// Methods
// -------------------------------------------------------------------------------------------------------------------

  @Override
  protected void childRemoved(ISyntaxElement command)
  {
    // The parent bookkeeping runs first; then the map entry for the element's exact class is
    // dropped, and only if there was none is the element looked for in the input list.
    super.childRemoved(command);

    if (command != null)
    {
      // Removal is keyed by class, so whatever element is registered under that class loses its
      // entry.
      ISyntaxElement removed = mSyntaxElements.remove(command.getClass());
      if (removed == null)
      {
        mInputElements.remove(command);
      }
    }
  }

  @Override
  protected void childAdded(ISyntaxElement command)
  {
    super.childAdded(command);

    if (command != null)
    {
      // getClass gives the exact runtime class, so a subclass of a listed class is not treated as
      // that command.
      Class commandClass = command.getClass();
      if (ELEMENT_CLASSES.contains(commandClass))
      {
        ISyntaxElement oldCommand = mSyntaxElements.get(commandClass);

        // remove obsolete element
        removeCommand(oldCommand);

        // The put follows the removal, so anything the removal did to this class's entry is
        // overwritten and the new element is the one left indexed.
        mSyntaxElements.put(commandClass, command);
        if (command instanceof AtomOclBarBeginSyntax)
        {
          // A new begin element forgets every input collected so far; the inputs are only dropped
          // from the list, not removed as children.
          mInputElements.clear();
          ((AtomOclBarBeginSyntax)command).setSortOrder(OCL_BAR_BEGIN_SORT_ORDER);
        }
        else if (command instanceof AtomOclBarEndSyntax)
        {
          ((AtomOclBarEndSyntax)command).setSortOrder(OCL_BAR_END_SORT_ORDER);
        }
        else
        {
          ((AtomMTextSyntax)command).setSortOrder(OCL_BAR_COMMAND_SORT_ORDER);
          // When an end element is already registered, its tag is given to the new command as its
          // insertion tag; commands added before any end exists get none.
          if (getEndCommand() != null)
          {
            ((AtomMTextSyntax)command).setInsertionTag(getEndCommand().getTag());
          }
        }
        transferSnippet(command);
      }
      else if (command instanceof AtomOclBarInputSyntax)
      {
        // Inputs are appended without replacing earlier ones, so adding three inputs keeps all
        // three in that order.
        mInputElements.add((AtomOclBarInputSyntax)command);
        ((AtomMTextSyntax)command).setSortOrder(OCL_BAR_COMMAND_SORT_ORDER);
        if (getEndCommand() != null)
        {
          ((AtomMTextSyntax)command).setInsertionTag(getEndCommand().getTag());
        }
        transferSnippet(command);
      }
    }

    // Runs after every add, including null and untracked children.
    sort();
  }

  /**
   * Returns false for null; otherwise returns whatever remove reports, which setInput uses to
   * decide whether to drop an element from the list by hand.
   */
  private boolean removeCommand(ISyntaxElement command)
  {
    if (command != null)
    {
      return remove(command, true);
    }

    return false;
  }

  /**
   * Without a position element the result is (0, 0, -1, -1); with one, the origin is the position
   * in twips and the size is always EMPTY_SIZE.
   */
  public Rectangle getBounds()
  {
    AtomOclBarPositionSyntax positionSyntax = (AtomOclBarPositionSyntax)mSyntaxElements
        .get(AtomOclBarPositionSyntax.class);
    if (positionSyntax != null)
    {
      Point position = getPosition();
      Point size = EMPTY_SIZE;
      if (position == null)
      {
        position = new Point(0, 0);
      }
      return new Rectangle(position.getX(), position.getY(), size.getX(), size.getY());
    }

    return new Rectangle(0, 0, -1, -1);
  }

  /**
   * Reads the stored mgraf coordinates and converts each to twips; returns null when no position
   * element exists.
   */
  public Point getPosition()
  {
    AtomOclBarPositionSyntax position = (AtomOclBarPositionSyntax)mSyntaxElements
        .get(AtomOclBarPositionSyntax.class);
    if (position != null)
    {
      return new Point(Constants.mgrafToTwips(position.getX()), Constants.mgrafToTwips(position.getY()));
    }

    return null;
  }

  /**
   * Takes twips and stores mgraf, creating a position element at (-1, -1) first if none is
   * registered.
   */
  public void setPosition(int x, int y)
  {
    AtomOclBarPositionSyntax position = (AtomOclBarPositionSyntax)mSyntaxElements
        .get(AtomOclBarPositionSyntax.class);
    if (position == null)
    {
      position = new AtomOclBarPositionSyntax(this, null, -1, -1, false);
    }

    position.setX(Constants.twipsToMGraf(x));
    position.setY(Constants.twipsToMGraf(y));
  }

  private AtomOclBarEndSyntax getEndCommand()
  {
    return (AtomOclBarEndSyntax)mSyntaxElements.get(AtomOclBarEndSyntax.class);
  }

  private AtomOclBarBeginSyntax getBeginCommand()
  {
    return (AtomOclBarBeginSyntax)mSyntaxElements.get(AtomOclBarBeginSyntax.class);
  }

  public void setCode(String value)
  {
    AtomOclBarCodeSyntax code = (AtomOclBarCodeSyntax)mSyntaxElements
        .get(AtomOclBarCodeSyntax.class);
    if (code == null)
    {
      code = new AtomOclBarCodeSyntax(this, null, null);
    }

    code.setCode(value);
  }

  /**
   * Each call adds a new element rather than extending the last one, so getInputItems grows by one
   * entry per call.
   */
  public void appendInput(String value)
  {
    AtomOclBarInputSyntax input = new AtomOclBarInputSyntax(this, null, null);
    input.setInput(value);
  }

  /**
   * Tile size X and width are mutually exclusive: this drops any width element, and setWidth drops
   * any tile size X element.
   */
  public void setTileSizeX(int value)
  {
    AtomOclBarTileSizeXSyntax tileSizeX = (AtomOclBarTileSizeXSyntax)mSyntaxElements
        .get(AtomOclBarTileSizeXSyntax.class);
    if (tileSizeX == null)
    {
      tileSizeX = new AtomOclBarTileSizeXSyntax(this, null, -1);
    }

    removeSyntax(AtomOclBarWidthSyntax.class);

    tileSizeX.setX(value);
  }

  /**
   * Same exclusivity with the height element as setTileSizeX has with width.
   */
  public void setTileSizeY(int value)
  {
    AtomOclBarTileSizeYSyntax tileSizeY = (AtomOclBarTileSizeYSyntax)mSyntaxElements
        .get(AtomOclBarTileSizeYSyntax.class);
    if (tileSizeY == null)
    {
      tileSizeY = new AtomOclBarTileSizeYSyntax(this, null, -1);
    }

    removeSyntax(AtomOclBarHeightSyntax.class);

    tileSizeY.setY(value);
  }

  /**
   * For this and the other Integer setters below, null removes the command entirely, while a value
   * creates the element at -1 if needed and then sets it.
   */
  public void setCodeSize(Integer value)
  {
    if (value == null)
    {
      removeSyntax(AtomOclBarSizeSyntax.class);
      return;
    }

    AtomOclBarSizeSyntax size = (AtomOclBarSizeSyntax)mSyntaxElements
        .get(AtomOclBarSizeSyntax.class);
    if (size == null)
    {
      size = new AtomOclBarSizeSyntax(this, null, -1);
    }

    size.setSize(value);
  }

  public void setContinuation(Integer value)
  {
    if (value == null)
    {
      removeSyntax(AtomOclBarContinuationSyntax.class);
      return;
    }

    AtomOclBarContinuationSyntax continuation = (AtomOclBarContinuationSyntax)mSyntaxElements
        .get(AtomOclBarContinuationSyntax.class);
    if (continuation == null)
    {
      continuation = new AtomOclBarContinuationSyntax(this, null, -1);
    }

    continuation.setContinuation(value);
  }

  public void setDataColumns(Integer value)
  {
    if (value == null)
    {
      removeSyntax(AtomOclBarDataColumnsSyntax.class);
      return;
    }

    AtomOclBarDataColumnsSyntax dataColumns = (AtomOclBarDataColumnsSyntax)mSyntaxElements
        .get(AtomOclBarDataColumnsSyntax.class);
    if (dataColumns == null)
    {
      dataColumns = new AtomOclBarDataColumnsSyntax(this, null, -1);
    }

    dataColumns.setDataColumns(value);
  }

  public void setErrorLevel(Integer value)
  {
    if (value == null)
    {
      removeSyntax(AtomOclBarErrorLevelSyntax.class);
      return;
    }

    AtomOclBarErrorLevelSyntax errorLevel = (AtomOclBarErrorLevelSyntax)mSyntaxElements
        .get(AtomOclBarErrorLevelSyntax.class);
    if (errorLevel == null)
    {
      errorLevel = new AtomOclBarErrorLevelSyntax(this, null, -1);
    }

    errorLevel.setErrorLevel(value);
  }

  public void setOrientation(Integer value)
  {
    if (value == null)
    {
      removeSyntax(AtomOclBarOrientationSyntax.class);
      return;
    }

    AtomOclBarOrientationSyntax orientation = (AtomOclBarOrientationSyntax)mSyntaxElements
        .get(AtomOclBarOrientationSyntax.class);
    if (orientation == null)
    {
      orientation = new AtomOclBarOrientationSyntax(this, null, -1);
    }

    orientation.setOrientation(value);
  }

  public void setOrientationInverted(Integer value)
  {
    if (value == null)
    {
      removeSyntax(AtomOclBarOrientationInvertedSyntax.class);
      return;
    }

    AtomOclBarOrientationInvertedSyntax orientationInverted = (AtomOclBarOrientationInvertedSyntax)mSyntaxElements
        .get(AtomOclBarOrientationInvertedSyntax.class);
    if (orientationInverted == null)
    {
      orientationInverted = new AtomOclBarOrientationInvertedSyntax(this, null, -1);
    }

    orientationInverted.setOrientationInverted(value);
  }

  public void setResolution(Integer value)
  {
    if (value == null)
    {
      removeSyntax(AtomOclBarResolutionSyntax.class);
      return;
    }

    AtomOclBarResolutionSyntax resolution = (AtomOclBarResolutionSyntax)mSyntaxElements
        .get(AtomOclBarResolutionSyntax.class);
    if (resolution == null)
    {
      resolution = new AtomOclBarResolutionSyntax(this, null, -1);
    }

    resolution.setResolution(value);
  }

  /**
   * Takes a plain int, so unlike the Integer setters it cannot remove the element.
   */
  public void setTextPosition(int value)
  {
    AtomOclBarTextPositionSyntax textPosition = (AtomOclBarTextPositionSyntax)mSyntaxElements
        .get(AtomOclBarTextPositionSyntax.class);
    if (textPosition == null)
    {
      textPosition = new AtomOclBarTextPositionSyntax(this, null, -1);
    }

    textPosition.setTextPosition(value);
  }

  /**
   * A missing font element is created with no name and size -1 before the size is set, so a
   * size-only font has a null name.
   */
  public void setTextFontSize(int value)
  {
    AtomOclBarTextFontSyntax textFont = (AtomOclBarTextFontSyntax)mSyntaxElements
        .get(AtomOclBarTextFontSyntax.class);
    if (textFont == null)
    {
      textFont = new AtomOclBarTextFontSyntax(this, null, null, -1);
    }

    textFont.setFontSize(value);
  }

  /**
   * A missing font element is created with DEFAULT_FONT_SIZE, so after only setTextFontName("X")
   * getTextFontSize returns 12.
   */
  public void setTextFontName(String value)
  {
    AtomOclBarTextFontSyntax textFont = (AtomOclBarTextFontSyntax)mSyntaxElements
        .get(AtomOclBarTextFontSyntax.class);
    if (textFont == null)
    {
      textFont = new AtomOclBarTextFontSyntax(this, null, null, DEFAULT_FONT_SIZE);
    }

    textFont.setFontName(value);
  }

  public String getCode()
  {
    AtomOclBarCodeSyntax code = (AtomOclBarCodeSyntax)mSyntaxElements
        .get(AtomOclBarCodeSyntax.class);
    if (code != null)
    {
      return code.getCode();
    }

    return null;
  }

  /**
   * Joins the input elements in list order with no separator; gives an empty string when there are
   * none.
   */
  public String getInput()
  {
    StringBuilder sb = new StringBuilder();
    for (AtomOclBarInputSyntax input : mInputElements)
    {
      sb.append(input.getInput());
    }

    return sb.toString();
  }

  /**
   * One entry per input element in list order; an array of length 0 when there are none.
   */
  public String[] getInputItems()
  {
    int size = mInputElements.size();
    String[] result = new String[size];
    for (int i = 0; i < size; i++)
    {
      result[i] = mInputElements.get(i).getInput();
    }

    return result;
  }

  public Integer getTileSizeX()
  {
    AtomOclBarTileSizeXSyntax tileSizeX = (AtomOclBarTileSizeXSyntax)mSyntaxElements
        .get(AtomOclBarTileSizeXSyntax.class);
    if (tileSizeX != null)
    {
      return tileSizeX.getX();
    }

    return null;
  }

  public Integer getTileSizeY()
  {
    AtomOclBarTileSizeYSyntax tileSizeY = (AtomOclBarTileSizeYSyntax)mSyntaxElements
        .get(AtomOclBarTileSizeYSyntax.class);
    if (tileSizeY != null)
    {
      return tileSizeY.getY();
    }

    return null;
  }

  public Integer getCodeSize()
  {
    AtomOclBarSizeSyntax size = (AtomOclBarSizeSyntax)mSyntaxElements
        .get(AtomOclBarSizeSyntax.class);
    if (size != null)
    {
      return size.getSize();
    }

    return null;
  }

  public Integer getContinuation()
  {
    AtomOclBarContinuationSyntax continuation = (AtomOclBarContinuationSyntax)mSyntaxElements
        .get(AtomOclBarContinuationSyntax.class);
    if (continuation != null)
    {
      return continuation.getContinuation();
    }

    return null;
  }

  public Integer getDataColumns()
  {
    AtomOclBarDataColumnsSyntax dataColumns = (AtomOclBarDataColumnsSyntax)mSyntaxElements
        .get(AtomOclBarDataColumnsSyntax.class);
    if (dataColumns != null)
    {
      return dataColumns.getDataColumns();
    }

    return null;
  }

  public Integer getErrorLevel()
  {
    AtomOclBarErrorLevelSyntax errorLevel = (AtomOclBarErrorLevelSyntax)mSyntaxElements
        .get(AtomOclBarErrorLevelSyntax.class);
    if (errorLevel != null)
    {
      return errorLevel.getErrorLevel();
    }

    return null;
  }

  public Integer getOrientation()
  {
    AtomOclBarOrientationSyntax orientation = (AtomOclBarOrientationSyntax)mSyntaxElements
        .get(AtomOclBarOrientationSyntax.class);
    if (orientation != null)
    {
      return orientation.getOrientation();
    }

    return null;
  }

  public Integer getOrientationInverted()
  {
    AtomOclBarOrientationInvertedSyntax orientationInverted = (AtomOclBarOrientationInvertedSyntax)mSyntaxElements
        .get(AtomOclBarOrientationInvertedSyntax.class);
    if (orientationInverted != null)
    {
      return orientationInverted.getOrientationInverted();
    }

    return null;
  }

  public Integer getResolution()
  {
    AtomOclBarResolutionSyntax resolution = (AtomOclBarResolutionSyntax)mSyntaxElements
        .get(AtomOclBarResolutionSyntax.class);
    if (resolution != null)
    {
      return resolution.getResolution();
    }

    return null;
  }

  public Integer getTextPosition()
  {
    AtomOclBarTextPositionSyntax textPosition = (AtomOclBarTextPositionSyntax)mSyntaxElements
        .get(AtomOclBarTextPositionSyntax.class);
    if (textPosition != null)
    {
      return textPosition.getTextPosition();
    }

    return null;
  }

  public Integer getTextFontSize()
  {
    AtomOclBarTextFontSyntax textFont = (AtomOclBarTextFontSyntax)mSyntaxElements
        .get(AtomOclBarTextFontSyntax.class);
    if (textFont != null)
    {
      return textFont.getFontSize();
    }

    return null;
  }

  public String getTextFontName()
  {
    AtomOclBarTextFontSyntax textFont = (AtomOclBarTextFontSyntax)mSyntaxElements
        .get(AtomOclBarTextFontSyntax.class);
    if (textFont != null)
    {
      return textFont.getFontName();
    }

    return null;
  }

  /**
   * Returns the stored mgraf value unconverted; getHeightInTwips returns the same value converted
   * to twips.
   */
  public Integer getHeight()
  {
    AtomOclBarHeightSyntax height = (AtomOclBarHeightSyntax)mSyntaxElements
        .get(AtomOclBarHeightSyntax.class);
    if (height != null)
    {
      return height.getHeight();
    }

    return null;
  }

  public Integer getHeightInTwips()
  {
    AtomOclBarHeightSyntax height = (AtomOclBarHeightSyntax)mSyntaxElements
        .get(AtomOclBarHeightSyntax.class);
    if (height != null)
    {
      return Constants.mgrafToTwips(height.getHeight());
    }

    return null;
  }

  public Integer getWidth()
  {
    AtomOclBarWidthSyntax width = (AtomOclBarWidthSyntax)mSyntaxElements
        .get(AtomOclBarWidthSyntax.class);
    if (width != null)
    {
      return width.getWidth();
    }

    return null;
  }

  public Integer getWidthInTwips()
  {
    AtomOclBarWidthSyntax width = (AtomOclBarWidthSyntax)mSyntaxElements
        .get(AtomOclBarWidthSyntax.class);
    if (width != null)
    {
      return Constants.mgrafToTwips(width.getWidth());
    }

    return null;
  }

  /**
   * Takes twips and stores mgraf, and removes tile size Y because height and tile size Y are
   * mutually exclusive.
   */
  public void setHeight(int height)
  {
    AtomOclBarHeightSyntax heightSyntax = (AtomOclBarHeightSyntax)mSyntaxElements
        .get(AtomOclBarHeightSyntax.class);
    if (heightSyntax == null)
    {
      heightSyntax = new AtomOclBarHeightSyntax(this, null, -1);
    }

    removeSyntax(AtomOclBarTileSizeYSyntax.class);

    heightSyntax.setHeight(Constants.twipsToMGraf(height));
  }

  /**
   * Takes twips and stores mgraf, and drops any tile size X element in favour of the width.
   */
  public void setWidth(int width)
  {
    AtomOclBarWidthSyntax widthSyntax = (AtomOclBarWidthSyntax)mSyntaxElements
        .get(AtomOclBarWidthSyntax.class);
    if (widthSyntax == null)
    {
      widthSyntax = new AtomOclBarWidthSyntax(this, null, -1);
    }

    removeSyntax(AtomOclBarTileSizeXSyntax.class);

    widthSyntax.setWidth(Constants.twipsToMGraf(width));
  }

  /**
   * Does nothing when no element of the class is registered.
   */
  private void removeSyntax(Class syntaxClass)
  {
    ISyntaxElement element = mSyntaxElements.get(syntaxClass);
    if (element != null)
    {
      remove(element, true);
    }
  }

  public Integer getEndCommandLineNumber()
  {
    AtomOclBarEndSyntax endCommand = getEndCommand();
    // endCommand is null when no end element is registered, and the result is then whatever
    // getAtomLineNumber returns for null.
    return getAtomLineNumber(endCommand);
  }

  /**
   * Tests exact class keys, so it is false for the input class, which is never a key.
   */
  public boolean hasSyntaxElement(Class elementClass)
  {
    return mSyntaxElements.containsKey(elementClass);
  }

  public Integer getColorInverted()
  {
    AtomOclBarColorInvertedSyntax colorInverted = (AtomOclBarColorInvertedSyntax)mSyntaxElements
        .get(AtomOclBarColorInvertedSyntax.class);
    if (colorInverted != null)
    {
      return colorInverted.getColorInverted();
    }

    return null;
  }

  public Boolean getTransparent()
  {
    AtomOclBarTransparentSyntax transparent = (AtomOclBarTransparentSyntax)mSyntaxElements
        .get(AtomOclBarTransparentSyntax.class);
    if (transparent != null)
    {
      return transparent.isTransparent();
    }

    return null;
  }

  public Integer getRotationCompatibility()
  {
    AtomOclBarRotationCompatibilitySyntax rotationCompatibility = (AtomOclBarRotationCompatibilitySyntax)mSyntaxElements
        .get(AtomOclBarRotationCompatibilitySyntax.class);
    if (rotationCompatibility != null)
    {
      return rotationCompatibility.getRotationCompatibility();
    }

    return null;
  }

  public void setColorInverted(Integer value)
  {
    if (value == null)
    {
      removeSyntax(AtomOclBarColorInvertedSyntax.class);
      return;
    }

    AtomOclBarColorInvertedSyntax colorInverted = (AtomOclBarColorInvertedSyntax)mSyntaxElements
        .get(AtomOclBarColorInvertedSyntax.class);
    if (colorInverted == null)
    {
      colorInverted = new AtomOclBarColorInvertedSyntax(this, null, -1);
    }

    colorInverted.setColorInverted(value);
  }

  /**
   * A missing element is constructed with the opposite value and then set to value, so the element
   * always ends up holding value.
   */
  public void setTransparent(Boolean value)
  {
    if (value == null)
    {
      removeSyntax(AtomOclBarTransparentSyntax.class);
      return;
    }

    AtomOclBarTransparentSyntax transparent = (AtomOclBarTransparentSyntax)mSyntaxElements
        .get(AtomOclBarTransparentSyntax.class);
    if (transparent == null)
    {
      transparent = new AtomOclBarTransparentSyntax(this, null, !value);
    }

    transparent.setTransparent(value);
  }

  public void setRotationCompatibility(Integer value)
  {
    if (value == null)
    {
      removeSyntax(AtomOclBarRotationCompatibilitySyntax.class);
      return;
    }

    AtomOclBarRotationCompatibilitySyntax rotationCompatibility = (AtomOclBarRotationCompatibilitySyntax)mSyntaxElements
        .get(AtomOclBarRotationCompatibilitySyntax.class);
    if (rotationCompatibility == null)
    {
      rotationCompatibility = new AtomOclBarRotationCompatibilitySyntax(this, null, -1);
    }

    rotationCompatibility.setRotationCompatibility(value);
  }

  public Integer getEncoding()
  {
    AtomOclBarEncodingSyntax encoding = (AtomOclBarEncodingSyntax)mSyntaxElements
        .get(AtomOclBarEncodingSyntax.class);
    if (encoding != null)
    {
      return encoding.getEncoding();
    }

    return null;
  }

  /**
   * Takes a plain int, so the encoding element can be set but not removed through this class.
   */
  public void setEncoding(int value)
  {
    AtomOclBarEncodingSyntax encoding = (AtomOclBarEncodingSyntax)mSyntaxElements
        .get(AtomOclBarEncodingSyntax.class);
    if (encoding == null)
    {
      encoding = new AtomOclBarEncodingSyntax(this, null, -1);
    }

    encoding.setEncoding(value);
  }

  /**
   * Returns null whenever no begin element exists, even with forceGenerate. An empty id with
   * forceGenerate yields a new id that is stored on the begin element, so later calls return the
   * same id.
   */
  @Override
  public String getId(boolean forceGenerate)
  {
    String id = null;
    AtomOclBarBeginSyntax begin = getBeginCommand();
    if (begin != null)
    {
      id = begin.getId();
      if (StringUtilities.isEmpty(id) && forceGenerate)
      {
        id = SyntaxElementIdGenerator.generateId(this);
        begin.setId(id);
      }
    }

    return id;
  }

  @Override
  public void setId(String id)
  {
    AtomOclBarBeginSyntax begin = (AtomOclBarBeginSyntax)mSyntaxElements
        .get(AtomOclBarBeginSyntax.class);
    if (begin != null)
    {
      begin.setId(id);
    }
  }

  @Override
  public String getGeneratedIdBase()
  {
    return "barcode";
  }

  /**
   * Odd orientation values count as rotated: 1 or 3 give true, 0 or 2 give false. A negative odd
   * value such as -1 also gives true because -1 % 2 is -1, and null gives false.
   */
  public boolean isRotated()
  {
    Integer orientation = getOrientation();
    if ((orientation != null) && (orientation % 2 != 0))
    {
      return true;
    }

    return false;
  }

  public int getDocumentPosition()
  {
    return mDocumentPosition;
  }

  public void setDocumentPosition(int documentPosition)
  {
    mDocumentPosition = documentPosition;
  }

  public void setInput(String input)
  {
    // remove existing input elements
    while (!mInputElements.isEmpty())
    {
      // if the element can't be removed from the syntax tree, it is only dropped from the list
      if (!removeCommand(mInputElements.get(0)))
      {
        mInputElements.remove(0);
      }
    }

    // create new input elements, split after each encoded line break
    List<String> items = new ArrayList<>();
    // The line-break separator is taken in its encoded form, since the input string is matched in
    // that form.
    String separator = BarcodeUtil.encode("\r\n");
    int pos = input.indexOf(separator);
    while (pos != -1)
    {
      // Each item keeps its trailing separator; with separator S, "aSbSc" becomes "aS", "bS" and
      // "c".
      String item = input.substring(0, pos + separator.length());
      items.add(item);
      input = input.substring(pos + separator.length());
      pos = input.indexOf(separator);
    }
    // A trailing empty remainder adds no item, so "aS" yields only "aS" and an empty input leaves
    // the barcode with no input elements; a null input fails at indexOf.
    if (!StringUtilities.isEmpty(input))
    {
      items.add(input);
    }

    // The items in order concatenate back to the argument, and each becomes its own input element.
    for (String value : items)
    {
      appendInput(value);
    }
  }

  /**
   * Turns each five-character sequence "<", "a" or "A", two hex digits, ">" into one byte and
   * every other character into its low eight bits. For example, "x<a0D>" becomes the byte of 'x'
   * followed by byte 0x0D.
   */
  public static String decode(String data)
  {
    ByteBuffer buf = new ByteBuffer();

    int i = 0;
    int len = data.length();
    while (i < len)
    {
      // i + 4 < len ensures the closing character exists before it is read; a shorter tail is
      // copied character by character.
      if (i + 4 < len && data.charAt(i) == '<' && (data.charAt(i + 1) == 'a' || data.charAt(i + 1) == 'A') &&
          data.charAt(i + 4) == '>')
      {
        // Non-hex digits make Integer.decode throw NumberFormatException, and values from 0x80 to
        // 0xFF keep their bit pattern as negative bytes.
        byte val = (byte)(int)Integer.decode("0x" + data.charAt(i + 2) + data.charAt(i + 3));
        buf.append(val);
        i += 5;
      }
      else
      {
        buf.append((byte)data.charAt(i));
        i++;
      }
    }

    // The bytes are turned into a String with the platform default charset.
    return new String(buf.getBytes());
  }

  /**
   * Returns null without a begin element.
   */
  public ImageProperty.Wrap getWrap()
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    if (beginCommand != null)
    {
      ImageProperty.Wrap wrap = beginCommand.getWrap();
      return wrap;
    }

    return null;
  }

  public void setWrap(ImageProperty.Wrap wrap)
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    if (beginCommand != null)
    {
      beginCommand.setWrap(wrap);
    }
  }

  /**
   * These placement and pagination properties all live on the begin element: the getters return
   * null without one, and the setters then do nothing.
   */
  public Anchor.Horizontal getAnchorX()
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    return beginCommand != null ? beginCommand.getAnchorX() : null;
  }

  public void setAnchorX(Anchor.Horizontal value)
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    if (beginCommand != null)
    {
      beginCommand.setAnchorX(value);
    }
  }

  public Anchor.Vertical getAnchorY()
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    return beginCommand != null ? beginCommand.getAnchorY() : null;
  }

  public void setAnchorY(Anchor.Vertical value)
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    if (beginCommand != null)
    {
      beginCommand.setAnchorY(value);
    }
  }

  public UnitValue getBottom()
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    return beginCommand != null ? beginCommand.getBottom() : null;
  }

  public void setBottom(UnitValue value)
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    if (beginCommand != null)
    {
      beginCommand.setBottom(value);
    }
  }

  public BreakType getBreakBefore()
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    return beginCommand != null ? beginCommand.getBreakBefore() : null;
  }

  public void setBreakBefore(BreakType value)
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    if (beginCommand != null)
    {
      beginCommand.setBreakBefore(value);
    }
  }

  public BreakType getBreakAfter()
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    return beginCommand != null ? beginCommand.getBreakAfter() : null;
  }

  public void setBreakAfter(BreakType value)
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    if (beginCommand != null)
    {
      beginCommand.setBreakAfter(value);
    }
  }

  public Boolean getKeepWithNext()
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    return beginCommand != null ? beginCommand.getKeepWithNext() : null;
  }

  public void setKeepWithNext(Boolean value)
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    if (beginCommand != null)
    {
      beginCommand.setKeepWithNext(value);
    }
  }

  public Boolean getKeepWithPrevious()
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    return beginCommand != null ? beginCommand.getKeepWithPrevious() : null;
  }

  public void setKeepWithPrevious(Boolean value)
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    if (beginCommand != null)
    {
      beginCommand.setKeepWithPrevious(value);
    }
  }

  public UnitValue getMinSpace()
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    return beginCommand != null ? beginCommand.getMinSpace() : null;
  }

  public void setMinSpace(UnitValue value)
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    if (beginCommand != null)
    {
      beginCommand.setMinSpace(value);
    }
  }

  public Integer getPrevWidows()
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    return beginCommand != null ? beginCommand.getPrevWidows() : null;
  }

  public void setPrevWidows(Integer value)
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    if (beginCommand != null)
    {
      beginCommand.setPrevWidows(value);
    }
  }

  public SpaceResolution getSpaceBeforeResolution()
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    return beginCommand != null ? beginCommand.getSpaceBeforeResolution() : null;
  }

  public void setSpaceBeforeResolution(SpaceResolution value)
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    if (beginCommand != null)
    {
      beginCommand.setSpaceBeforeResolution(value);
    }
  }

  public SpaceResolution getSpaceAfterResolution()
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    return beginCommand != null ? beginCommand.getSpaceAfterResolution() : null;
  }

  /**
   * Like the other begin-backed setters, the value is lost if no begin element has been added yet.
   */
  public void setSpaceAfterResolution(SpaceResolution value)
  {
    AtomOclBarBeginSyntax beginCommand = getBeginCommand();
    if (beginCommand != null)
    {
      beginCommand.setSpaceAfterResolution(value);
    }
  }
}
