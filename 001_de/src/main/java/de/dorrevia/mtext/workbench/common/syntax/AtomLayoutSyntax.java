/*
 * Holds the settings of one .LAYOUT command as typed fields and turns them back into one source
 * line in generateLine. Each property has a getter, a null-safe change test and a setter. A setter
 * changes the field only when the change test passes, then calls modified(), updateSnippet(true)
 * and firePropertyChangeEvent, in that order. getPropertyValue and setPropertyValue reach the same
 * setters through a property name. The three static arrays PROPERTY_NAMES, PROPERTY_CLASSES and
 * PROPERTY_CATEGORIES describe the same 19 properties, matched by index.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.NoteSeparator;
import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.editor.model.PageSize;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.Watermark;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Every field may be null, which means the property is not set. The constructor stores the
 * arguments as given and checks none of them.
 */
public final class AtomLayoutSyntax extends AtomMTextSyntax
{
   private String mName;
   private String mParentLayout;
   private UnitValue mContentHeight;
   private PageFooter mFooter;
   private PageHeader mHeader;
   private Boolean mLandscape;
   private UnitValue mMarginLeft;
   private UnitValue mMarginTop;
   private UnitValue mMarginRight;
   private UnitValue mMarginBottom;
   private String mMediumMap;
   private String mOutputTray;
   private String mPaperSource;
   private PageSize mPaperSize;
   private Watermark mWatermark;
   private UnitValue mHeaderHeight;
   private UnitValue mFooterHeight;
   private NoteSeparator mEndnoteSeparator;
   private NoteSeparator mFootnoteSeparator;
   
   /**
    * The 19 value arguments come in the same order as PROPERTY_NAMES, so a caller that builds the
    * object from that list can pass them by index.
    */
   public AtomLayoutSyntax(ISyntaxElement parent, ISourceSnippet snippet,
                           String name, String parentLayout, UnitValue contentHeight, PageFooter footer,
                           PageHeader header, Boolean landscape, UnitValue marginLeft, UnitValue marginTop,
                           UnitValue marginRight, UnitValue marginBottom, String mediumMap, String outputTray,
                           String paperSource, PageSize paperSize, Watermark watermark, UnitValue headerHeight,
                           UnitValue footerHeight, NoteSeparator endnoteSeparator, NoteSeparator footnoteSeparator)
   {
      // The tag is the class name followed by uniqueTagIdent(), which keeps instances created one
      // after another apart.
      super(parent, snippet, MTextCommand.LAYOUT, "AtomLayoutSyntax" + uniqueTagIdent());
      mName = name;
      mParentLayout = parentLayout;
      mContentHeight = contentHeight;
      mFooter = footer;
      mHeader = header;
      mLandscape = landscape;
      mMarginLeft = marginLeft;
      mMarginTop = marginTop;
      mMarginRight = marginRight;
      mMarginBottom = marginBottom;
      mMediumMap = mediumMap;
      mOutputTray = outputTray;
      mPaperSource = paperSource;
      mPaperSize = paperSize;
      mWatermark = watermark;
      mHeaderHeight = headerHeight;
      mFooterHeight = footerHeight;
      mEndnoteSeparator = endnoteSeparator;
      mFootnoteSeparator = footnoteSeparator;
   }
   
   /**
    * Builds ".LAYOUT " plus the quoted name plus one appendProperty call per remaining property.
    * It returns null when isEmpty() reports true, so callers must allow a missing line.
    */
   String generateLine()
   {
      if (isEmpty())
         return null;
      
      StringBuffer result = new StringBuffer();
      result.append(".LAYOUT ");
      
      String name;
      // A null name and an empty name are treated alike. Both fall through to the default below.
      if ((mName != null) && (!mName.isEmpty()))
         name = mName;
      else
      {
         // The default is written into mName directly rather than through setName. So no change
         // event is fired, but later calls to getName return "NewLayout" instead of null or "".
         name = "NewLayout";
         mName = name;
      }
      
      // The name is written before any property, so it always sits directly after the command
      // word.
      result.append(formatApposString(name));
      // The order of these calls fixes the order of the properties in the output line. It follows
      // PROPERTY_NAMES except for the name, which is written above.
      appendProperty(result, "layout", mParentLayout);
      appendProperty(result, "contentHeight", mContentHeight);
      appendProperty(result, "footer", mFooter);
      appendProperty(result, "header", mHeader);
      appendProperty(result, "landscape", mLandscape);
      appendProperty(result, "marginLeft", mMarginLeft);
      appendProperty(result, "marginTop", mMarginTop);
      appendProperty(result, "marginRight", mMarginRight);
      appendProperty(result, "marginBottom", mMarginBottom);
      appendProperty(result, "mediumMap", mMediumMap);
      appendProperty(result, "outputTray", mOutputTray);
      appendProperty(result, "paperSource", mPaperSource);
      // paperSize and watermark are the only two calls that pass a third argument, false. The
      // other properties use the two-argument overload.
      appendProperty(result, "paperSize", mPaperSize, false);
      appendProperty(result, "watermark", mWatermark, false);
      appendProperty(result, "headerHeight", mHeaderHeight);
      appendProperty(result, "footerHeight", mFooterHeight);
      appendProperty(result, "endnoteSeparator", mEndnoteSeparator);
      appendProperty(result, "footnoteSeparator", mFootnoteSeparator);
      return result.toString();
   }
   
   public String getName()
   {
      return mName;
   }
   
   /**
    * The test is null-safe. null against null gives false, null against a value gives true, and a
    * value against null gives true through equals(null). For example, with mName "A", calling
    * isNameChanged("A") gives false, so setName("A") does nothing.
    */
   public boolean isNameChanged(String newValue)
   {
      if (((mName == null) && (newValue != null)) || ((mName != null) && (!mName.equals(newValue))))
         return true;
      else
         return false;
   }
   
   /**
    * The field is assigned before the three calls, so modified(), updateSnippet(true) and the
    * listeners reached by firePropertyChangeEvent all see the new value. Setting an equal value
    * skips all four steps, so listeners are not notified again.
    */
   public void setName(String newValue)
   {
      if (isNameChanged(newValue))
      {
         mName = newValue;
         modified();
         updateSnippet(true);
         // The event name is the same string as the matching PROPERTY_NAMES entry. Keep the two
         // equal when renaming a property.
         firePropertyChangeEvent(this, this, "name");
      }
   }
   
   public String getParentLayout()
   {
      return mParentLayout;
   }
   
   public boolean isParentLayoutChanged(String newValue)
   {
      if (((mParentLayout == null) && (newValue != null)) || ((mParentLayout != null) && (!mParentLayout.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setParentLayout(String newValue)
   {
      if (isParentLayoutChanged(newValue))
      {
         mParentLayout = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "parentLayout");
      }
   }
   
   public UnitValue getContentHeight()
   {
      return mContentHeight;
   }
   
   /**
    * Equality for UnitValue comes from that class's own equals. A value that equals the stored one
    * but is a different object does not count as a change.
    */
   public boolean isContentHeightChanged(UnitValue newValue)
   {
      if (((mContentHeight == null) && (newValue != null)) || ((mContentHeight != null) && (!mContentHeight.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setContentHeight(UnitValue newValue)
   {
      if (isContentHeightChanged(newValue))
      {
         mContentHeight = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "contentHeight");
      }
   }
   
   public PageFooter getFooter()
   {
      return mFooter;
   }
   
   public boolean isFooterChanged(PageFooter newValue)
   {
      if (((mFooter == null) && (newValue != null)) || ((mFooter != null) && (!mFooter.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setFooter(PageFooter newValue)
   {
      if (isFooterChanged(newValue))
      {
         mFooter = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "footer");
      }
   }
   
   public PageHeader getHeader()
   {
      return mHeader;
   }
   
   public boolean isHeaderChanged(PageHeader newValue)
   {
      if (((mHeader == null) && (newValue != null)) || ((mHeader != null) && (!mHeader.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setHeader(PageHeader newValue)
   {
      if (isHeaderChanged(newValue))
      {
         mHeader = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "header");
      }
   }
   
   public Boolean getLandscape()
   {
      return mLandscape;
   }
   
   /**
    * Boolean.equals compares the wrapped value. So a new Boolean(true) does not count as a change
    * when TRUE is already stored, while null against FALSE does.
    */
   public boolean isLandscapeChanged(Boolean newValue)
   {
      if (((mLandscape == null) && (newValue != null)) || ((mLandscape != null) && (!mLandscape.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setLandscape(Boolean newValue)
   {
      if (isLandscapeChanged(newValue))
      {
         mLandscape = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "landscape");
      }
   }
   
   public UnitValue getMarginLeft()
   {
      return mMarginLeft;
   }
   
   public boolean isMarginLeftChanged(UnitValue newValue)
   {
      // The same null-safe comparison is repeated for each margin, so a margin can be cleared by
      // passing null.
      if (((mMarginLeft == null) && (newValue != null)) || ((mMarginLeft != null) && (!mMarginLeft.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setMarginLeft(UnitValue newValue)
   {
      if (isMarginLeftChanged(newValue))
      {
         mMarginLeft = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "marginLeft");
      }
   }
   
   public UnitValue getMarginTop()
   {
      return mMarginTop;
   }
   
   public boolean isMarginTopChanged(UnitValue newValue)
   {
      if (((mMarginTop == null) && (newValue != null)) || ((mMarginTop != null) && (!mMarginTop.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setMarginTop(UnitValue newValue)
   {
      if (isMarginTopChanged(newValue))
      {
         mMarginTop = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "marginTop");
      }
   }
   
   public UnitValue getMarginRight()
   {
      return mMarginRight;
   }
   
   public boolean isMarginRightChanged(UnitValue newValue)
   {
      if (((mMarginRight == null) && (newValue != null)) || ((mMarginRight != null) && (!mMarginRight.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setMarginRight(UnitValue newValue)
   {
      if (isMarginRightChanged(newValue))
      {
         mMarginRight = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "marginRight");
      }
   }
   
   public UnitValue getMarginBottom()
   {
      return mMarginBottom;
   }
   
   public boolean isMarginBottomChanged(UnitValue newValue)
   {
      if (((mMarginBottom == null) && (newValue != null)) || ((mMarginBottom != null) && (!mMarginBottom.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setMarginBottom(UnitValue newValue)
   {
      if (isMarginBottomChanged(newValue))
      {
         mMarginBottom = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "marginBottom");
      }
   }
   
   public String getMediumMap()
   {
      return mMediumMap;
   }
   
   public boolean isMediumMapChanged(String newValue)
   {
      if (((mMediumMap == null) && (newValue != null)) || ((mMediumMap != null) && (!mMediumMap.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setMediumMap(String newValue)
   {
      if (isMediumMapChanged(newValue))
      {
         mMediumMap = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "mediumMap");
      }
   }
   
   public String getOutputTray()
   {
      return mOutputTray;
   }
   
   public boolean isOutputTrayChanged(String newValue)
   {
      if (((mOutputTray == null) && (newValue != null)) || ((mOutputTray != null) && (!mOutputTray.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setOutputTray(String newValue)
   {
      if (isOutputTrayChanged(newValue))
      {
         mOutputTray = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "outputTray");
      }
   }
   
   public String getPaperSource()
   {
      return mPaperSource;
   }
   
   public boolean isPaperSourceChanged(String newValue)
   {
      if (((mPaperSource == null) && (newValue != null)) || ((mPaperSource != null) && (!mPaperSource.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setPaperSource(String newValue)
   {
      if (isPaperSourceChanged(newValue))
      {
         mPaperSource = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "paperSource");
      }
   }
   
   public PageSize getPaperSize()
   {
      return mPaperSize;
   }
   
   public boolean isPaperSizeChanged(PageSize newValue)
   {
      // PageSize is compared with its own equals, so whether an equal but different object counts
      // as a change depends on that class.
      if (((mPaperSize == null) && (newValue != null)) || ((mPaperSize != null) && (!mPaperSize.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setPaperSize(PageSize newValue)
   {
      if (isPaperSizeChanged(newValue))
      {
         mPaperSize = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "paperSize");
      }
   }
   
   public Watermark getWatermark()
   {
      return mWatermark;
   }
   
   public boolean isWatermarkChanged(Watermark newValue)
   {
      if (((mWatermark == null) && (newValue != null)) || ((mWatermark != null) && (!mWatermark.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setWatermark(Watermark newValue)
   {
      if (isWatermarkChanged(newValue))
      {
         mWatermark = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "watermark");
      }
   }
   
   public UnitValue getHeaderHeight()
   {
      return mHeaderHeight;
   }
   
   public boolean isHeaderHeightChanged(UnitValue newValue)
   {
      if (((mHeaderHeight == null) && (newValue != null)) || ((mHeaderHeight != null) && (!mHeaderHeight.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setHeaderHeight(UnitValue newValue)
   {
      if (isHeaderHeightChanged(newValue))
      {
         mHeaderHeight = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "headerHeight");
      }
   }
   
   public UnitValue getFooterHeight()
   {
      return mFooterHeight;
   }
   
   public boolean isFooterHeightChanged(UnitValue newValue)
   {
      if (((mFooterHeight == null) && (newValue != null)) || ((mFooterHeight != null) && (!mFooterHeight.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setFooterHeight(UnitValue newValue)
   {
      if (isFooterHeightChanged(newValue))
      {
         mFooterHeight = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "footerHeight");
      }
   }
   
   public NoteSeparator getEndnoteSeparator()
   {
      return mEndnoteSeparator;
   }
   
   public boolean isEndnoteSeparatorChanged(NoteSeparator newValue)
   {
      if (((mEndnoteSeparator == null) && (newValue != null)) || ((mEndnoteSeparator != null) && (!mEndnoteSeparator.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setEndnoteSeparator(NoteSeparator newValue)
   {
      if (isEndnoteSeparatorChanged(newValue))
      {
         mEndnoteSeparator = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "endnoteSeparator");
      }
   }
   
   public NoteSeparator getFootnoteSeparator()
   {
      return mFootnoteSeparator;
   }
   
   public boolean isFootnoteSeparatorChanged(NoteSeparator newValue)
   {
      // The footnote separator is kept apart from the endnote separator even though both have the
      // type NoteSeparator. Each has its own field, event name and output key.
      if (((mFootnoteSeparator == null) && (newValue != null)) || ((mFootnoteSeparator != null) && (!mFootnoteSeparator.equals(newValue))))
         return true;
      else
         return false;
   }
   
   public void setFootnoteSeparator(NoteSeparator newValue)
   {
      if (isFootnoteSeparatorChanged(newValue))
      {
         mFootnoteSeparator = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "footnoteSeparator");
      }
   }
   
   /**
    * Reports false for every instance. The name suggests the layout is not a global value, but
    * only the constant false is shown.
    */
   boolean isGlobalValue()
   {
      return false;
   }
   
   /**
    * Matches the name against the string constants one after another and returns the first match,
    * wrapped by toObject. An unknown name, or a null name, falls through to null, since
    * "x".equals(null) is false.
    */
   public Object getPropertyValue(String propertyName)
   {
      if ("name".equals(propertyName))
         return toObject(getName());
      if ("parentLayout".equals(propertyName))
         return toObject(getParentLayout());
      if ("contentHeight".equals(propertyName))
         return toObject(getContentHeight());
      if ("footer".equals(propertyName))
         return toObject(getFooter());
      if ("header".equals(propertyName))
         return toObject(getHeader());
      if ("landscape".equals(propertyName))
         return toObject(getLandscape());
      if ("marginLeft".equals(propertyName))
         return toObject(getMarginLeft());
      if ("marginTop".equals(propertyName))
         return toObject(getMarginTop());
      if ("marginRight".equals(propertyName))
         return toObject(getMarginRight());
      if ("marginBottom".equals(propertyName))
         return toObject(getMarginBottom());
      if ("mediumMap".equals(propertyName))
         return toObject(getMediumMap());
      if ("outputTray".equals(propertyName))
         return toObject(getOutputTray());
      if ("paperSource".equals(propertyName))
         return toObject(getPaperSource());
      if ("paperSize".equals(propertyName))
         return toObject(getPaperSize());
      if ("watermark".equals(propertyName))
         return toObject(getWatermark());
      if ("headerHeight".equals(propertyName))
         return toObject(getHeaderHeight());
      if ("footerHeight".equals(propertyName))
         return toObject(getFooterHeight());
      if ("endnoteSeparator".equals(propertyName))
         return toObject(getEndnoteSeparator());
      if ("footnoteSeparator".equals(propertyName))
         return toObject(getFootnoteSeparator());
      return null;
   }
   
   /**
    * Every if is tested, because there is no else. The names differ, so at most one setter runs.
    * An unknown name changes nothing. A value of the wrong type throws ClassCastException at the
    * cast, before any field is touched. A null value passes every cast.
    */
   public void setPropertyValue(String propertyName, Object value)
   {
      if ("name".equals(propertyName))
         setName((String) value);
      if ("parentLayout".equals(propertyName))
         setParentLayout((String) value);
      if ("contentHeight".equals(propertyName))
         setContentHeight((UnitValue) value);
      if ("footer".equals(propertyName))
         setFooter((PageFooter) value);
      if ("header".equals(propertyName))
         setHeader((PageHeader) value);
      if ("landscape".equals(propertyName))
         setLandscape((Boolean) value);
      if ("marginLeft".equals(propertyName))
         setMarginLeft((UnitValue) value);
      if ("marginTop".equals(propertyName))
         setMarginTop((UnitValue) value);
      if ("marginRight".equals(propertyName))
         setMarginRight((UnitValue) value);
      if ("marginBottom".equals(propertyName))
         setMarginBottom((UnitValue) value);
      if ("mediumMap".equals(propertyName))
         setMediumMap((String) value);
      if ("outputTray".equals(propertyName))
         setOutputTray((String) value);
      if ("paperSource".equals(propertyName))
         setPaperSource((String) value);
      if ("paperSize".equals(propertyName))
         setPaperSize((PageSize) value);
      if ("watermark".equals(propertyName))
         setWatermark((Watermark) value);
      if ("headerHeight".equals(propertyName))
         setHeaderHeight((UnitValue) value);
      if ("footerHeight".equals(propertyName))
         setFooterHeight((UnitValue) value);
      if ("endnoteSeparator".equals(propertyName))
         setEndnoteSeparator((NoteSeparator) value);
      if ("footnoteSeparator".equals(propertyName))
         setFootnoteSeparator((NoteSeparator) value);
   }
   
   /**
    * Index i here, in PROPERTY_CLASSES and in PROPERTY_CATEGORIES refers to the same property. For
    * example, index 5 is "landscape", Boolean.class and "layout". Adding a property means
    * inserting it at the same index in all three arrays.
    */
   private static final String[] PROPERTY_NAMES = new String[] { "name", "parentLayout", "contentHeight", "footer", "header", "landscape", "marginLeft", 
                                                                 "marginTop", "marginRight", "marginBottom", "mediumMap", "outputTray", "paperSource", "paperSize", 
                                                                 "watermark", "headerHeight", "footerHeight", "endnoteSeparator", "footnoteSeparator", };
   /**
    * The categories are filled in the static block below. Entries that are never assigned stay
    * null.
    */
   private static final String[] PROPERTY_CATEGORIES;
   static
   {
      // The size 19 must match the length of PROPERTY_NAMES. The null entries are at indexes 0, 1,
      // 3, 4, 17 and 18: name, parentLayout, footer, header, endnoteSeparator and
      // footnoteSeparator.
      PROPERTY_CATEGORIES = new String[19];
      PROPERTY_CATEGORIES[2] = "layout";
      PROPERTY_CATEGORIES[5] = "layout";
      PROPERTY_CATEGORIES[6] = "layout";
      PROPERTY_CATEGORIES[7] = "layout";
      PROPERTY_CATEGORIES[8] = "layout";
      PROPERTY_CATEGORIES[9] = "layout";
      // Indexes 10, 11, 12 and 14 are mediumMap, outputTray, paperSource and watermark. These four
      // are the only ones in the "printing" category.
      PROPERTY_CATEGORIES[10] = "printing";
      PROPERTY_CATEGORIES[11] = "printing";
      PROPERTY_CATEGORIES[12] = "printing";
      PROPERTY_CATEGORIES[13] = "layout";
      PROPERTY_CATEGORIES[14] = "printing";
      PROPERTY_CATEGORIES[15] = "layout";
      PROPERTY_CATEGORIES[16] = "layout";
   }
   /**
    * The types here are the casts setPropertyValue applies, in the same order.
    */
   private static final Class[] PROPERTY_CLASSES = new Class[] { String.class, String.class, UnitValue.class, PageFooter.class, 
                                                                 PageHeader.class, Boolean.class, UnitValue.class, UnitValue.class, UnitValue.class, 
                                                                 UnitValue.class, String.class, String.class, String.class, PageSize.class, Watermark.class,
                                                                 UnitValue.class, UnitValue.class, NoteSeparator.class, NoteSeparator.class, };
   
   /**
    * Returns the shared static array itself. A caller that writes into it changes the list for
    * every instance, and the same holds for the two getters below.
    */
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
}
