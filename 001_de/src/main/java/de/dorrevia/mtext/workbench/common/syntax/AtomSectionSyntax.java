/*
 * Holds the settings of one .SECTION command as 52 nullable fields and turns them back into a
 * single source line. The constructor stores every value as given. After that, each property
 * changes through its setter, which asks the matching isXChanged test first and, only on a real
 * difference, assigns the field and calls modified(), updateSnippet(true) and
 * firePropertyChangeEvent in that order. generateLine writes ".SECTION" followed by one
 * appendProperty call per field, in declaration order. A name-based layer exposes the same
 * properties to callers that work by property name: getPropertyValue, setPropertyValue, and three
 * parallel static arrays of names, categories and classes.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.NoteSeparator;
import de.dorrevia.mtext.editor.model.OutputControlValidity;
import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.editor.model.PageSize;
import de.dorrevia.mtext.editor.model.SectionLayoutProperty;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.Watermark;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Final subclass of AtomMTextSyntax for the SECTION command. It overrides generateLine,
 * isGlobalValue and the name-based property methods, and adds a getter, a change test and a setter
 * for each of its 52 properties.
 */
public final class AtomSectionSyntax extends AtomMTextSyntax
{
    /**
     * Every field below has an object type, never a primitive, so each may be null; the change
     * tests treat null as a value in its own right. Only the constructor and the setters write
     * these fields, and setPropertyValue reaches them through the setters.
     */
    private BreakType mBreakAfter;

    private BreakType mBreakBefore;

    private Boolean mCollate;

    private Integer mColumnCount;

    private UnitValue mColumnGap;

    /**
     * The only field of the plural UnitValues type. It is one of five values that generateLine
     * passes to appendProperty with an extra false argument.
     */
    private UnitValues mColumnLefts;

    private UnitValue mColumnsMarginRight;

    private UnitValue mContentHeight;

    private Integer mCopies;

    private String mDescription;

    private DuplexMode mDuplexMode;

    private PageFooter mFooter;

    private PageHeader mHeader;

    private Boolean mLandscape;

    private UnitValue mMarginLeft;

    private UnitValue mMarginTop;

    private UnitValue mMarginRight;

    private UnitValue mMarginBottom;

    private String mMediumMap;

    private String mOutputTray;

    private PageSide mPageSide;

    private String mPaperSource;

    private PageSize mPaperSize;

    private UnitValue mPagePosLeft;

    private UnitValue mPagePosTop;

    private Watermark mWatermark;

    private UnitValue mHeaderHeight;

    private UnitValue mFooterHeight;

    private OutputControlValidity mOutputControlValidity;

    private UnitValue mDefaultTabStop;

    private Integer mPageNumberStart;

    private Boolean mFooterOnLastPage;
    
    private Boolean mKeep;

    private UnitValue mMinSpace;

    private String mParStyle;

    /**
     * Shares its type with mEmptyBackPageLayout; both are written by generateLine with the extra
     * false argument.
     */
    private SectionLayoutProperty mLayout;

    private PageRange mAttachmentPageRange;

    private String mAttachmentUrl;

    private Boolean mUseAttachmentPageSizes;

    private Boolean mOptional;

    private String mOptionalGroupId;

    private String mId;

    private ElementRoleType mRole;

    private Boolean mProduceEndnotes;

    private UnitValue mAttachmentLeft;

    private UnitValue mAttachmentTop;

    private UnitValue mAttachmentWidth;

    private UnitValue mAttachmentHeight;

    private NoteSeparator mEndnoteSeparator;

    private NoteSeparator mFootnoteSeparator;

    private SectionLayoutProperty mEmptyBackPageLayout;

    private Integer mFootnoteNumberStart;

    /**
     * Takes one argument per field, in the same order as the fields are declared and as
     * generateLine writes them. Adding a property therefore means changing the parameter list, the
     * field list and every caller together. Values are stored without checks or copies, and null
     * is accepted for each one. Unlike the setters, construction calls none of modified(),
     * updateSnippet or firePropertyChangeEvent.
     */
    public AtomSectionSyntax( ISyntaxElement parent, ISourceSnippet snippet, BreakType breakAfter,
            BreakType breakBefore, Boolean collate, Integer columnCount, UnitValue columnGap,
            UnitValues columnLefts, UnitValue columnsMarginRight, UnitValue contentHeight,
            Integer copies, String description, DuplexMode duplexMode, PageFooter footer,
            PageHeader header, Boolean landscape, UnitValue marginLeft, UnitValue marginTop,
            UnitValue marginRight, UnitValue marginBottom, String mediumMap, String outputTray,
            PageSide pageSide, String paperSource, PageSize paperSize, UnitValue pagePosLeft,
            UnitValue pagePosTop, Watermark watermark, UnitValue headerHeight,
            UnitValue footerHeight, OutputControlValidity outputControlValidity,
            UnitValue defaultTabStop, Integer pageNumberStart, Boolean footerOnLastPage,
            Boolean keep, UnitValue minSpace, String parStyle, SectionLayoutProperty layout,
            PageRange attachmentPageRange, String attachmentUrl, Boolean useAttachmentPageSizes,
            Boolean optional, String optionalGroupId, String id, ElementRoleType role,
            Boolean produceEndnotes, UnitValue attachmentLeft, UnitValue attachmentTop,
            UnitValue attachmentWidth, UnitValue attachmentHeight,
            NoteSeparator endnoteSeparator, NoteSeparator footnoteSeparator,
            SectionLayoutProperty emptyBackPageLayout, Integer footnoteNumberStart )
    {
        // Passes MTextCommand.SECTION and a tag made of the literal "AtomSectionSyntax" followed
        // by whatever uniqueTagIdent() returns. The fields are assigned only after super returns,
        // so any base-class work done during construction still sees every field as null.
        super( parent, snippet, MTextCommand.SECTION, "AtomSectionSyntax" + uniqueTagIdent() );
        mBreakAfter = breakAfter;
        mBreakBefore = breakBefore;
        mCollate = collate;
        mColumnCount = columnCount;
        mColumnGap = columnGap;
        mColumnLefts = columnLefts;
        mColumnsMarginRight = columnsMarginRight;
        mContentHeight = contentHeight;
        mCopies = copies;
        mDescription = description;
        mDuplexMode = duplexMode;
        mFooter = footer;
        mHeader = header;
        mLandscape = landscape;
        mMarginLeft = marginLeft;
        mMarginTop = marginTop;
        mMarginRight = marginRight;
        mMarginBottom = marginBottom;
        mMediumMap = mediumMap;
        mOutputTray = outputTray;
        mPageSide = pageSide;
        mPaperSource = paperSource;
        mPaperSize = paperSize;
        mPagePosLeft = pagePosLeft;
        mPagePosTop = pagePosTop;
        mWatermark = watermark;
        mHeaderHeight = headerHeight;
        mFooterHeight = footerHeight;
        mOutputControlValidity = outputControlValidity;
        mDefaultTabStop = defaultTabStop;
        mPageNumberStart = pageNumberStart;
        mFooterOnLastPage = footerOnLastPage;
        mKeep = keep;
        mMinSpace = minSpace;
        mParStyle = parStyle;
        mLayout = layout;
        mAttachmentPageRange = attachmentPageRange;
        mAttachmentUrl = attachmentUrl;
        mUseAttachmentPageSizes = useAttachmentPageSizes;
        mOptional = optional;
        mOptionalGroupId = optionalGroupId;
        mId = id;
        mRole = role;
        mProduceEndnotes = produceEndnotes;
        mAttachmentLeft = attachmentLeft;
        mAttachmentTop = attachmentTop;
        mAttachmentWidth = attachmentWidth;
        mAttachmentHeight = attachmentHeight;
        mEndnoteSeparator = endnoteSeparator;
        mFootnoteSeparator = footnoteSeparator;
        mEmptyBackPageLayout = emptyBackPageLayout;
        mFootnoteNumberStart = footnoteNumberStart;
    }

    @Override
    String generateLine()
    {
        // When the base-class isEmpty() reports true, no line is produced and the result is null
        // rather than a string, so callers of generateLine must handle null.
        if( isEmpty() ) return null;

        // A single buffer collects the command word and every property in turn; toString at the
        // end yields the whole line.
        StringBuffer result = new StringBuffer();

        // The line always begins with the command word; each appendProperty call below adds to the
        // same buffer after it.
        result.append( ".SECTION" );
        // The properties are emitted in field declaration order, which is also the order of the
        // constructor parameters and of PROPERTY_NAMES. Reordering these calls changes the text of
        // the produced line.
        appendProperty( result, "breakAfter", mBreakAfter );
        appendProperty( result, "breakBefore", mBreakBefore );
        appendProperty( result, "collate", mCollate );
        appendProperty( result, "columnCount", mColumnCount );
        appendProperty( result, "columnGap", mColumnGap );
        // Five calls pass a fourth argument of false: columnLefts, paperSize, watermark, layout
        // and emptyBackPageLayout. All the others use the three-argument form.
        appendProperty( result, "columnLefts", mColumnLefts, false );
        appendProperty( result, "columnsMarginRight", mColumnsMarginRight );
        appendProperty( result, "contentHeight", mContentHeight );
        appendProperty( result, "copies", mCopies );
        appendProperty( result, "description", mDescription );
        appendProperty( result, "duplexMode", mDuplexMode );
        appendProperty( result, "footer", mFooter );
        appendProperty( result, "header", mHeader );
        appendProperty( result, "landscape", mLandscape );
        appendProperty( result, "marginLeft", mMarginLeft );
        appendProperty( result, "marginTop", mMarginTop );
        appendProperty( result, "marginRight", mMarginRight );
        appendProperty( result, "marginBottom", mMarginBottom );
        appendProperty( result, "mediumMap", mMediumMap );
        appendProperty( result, "outputTray", mOutputTray );
        appendProperty( result, "pageSide", mPageSide );
        appendProperty( result, "paperSource", mPaperSource );
        appendProperty( result, "paperSize", mPaperSize, false );
        appendProperty( result, "pagePosLeft", mPagePosLeft );
        appendProperty( result, "pagePosTop", mPagePosTop );
        appendProperty( result, "watermark", mWatermark, false );
        appendProperty( result, "headerHeight", mHeaderHeight );
        appendProperty( result, "footerHeight", mFooterHeight );
        appendProperty( result, "outputControlValidity", mOutputControlValidity );
        appendProperty( result, "defaultTabStop", mDefaultTabStop );
        appendProperty( result, "pageNumberStart", mPageNumberStart );
        appendProperty( result, "footerOnLastPage", mFooterOnLastPage );
        appendProperty( result, "keep", mKeep );
        appendProperty( result, "minSpace", mMinSpace );
        appendProperty( result, "parStyle", mParStyle );
        appendProperty( result, "layout", mLayout, false );
        appendProperty( result, "attachmentPageRange", mAttachmentPageRange );
        appendProperty( result, "attachmentUrl", mAttachmentUrl );
        appendProperty( result, "useAttachmentPageSizes", mUseAttachmentPageSizes );
        appendProperty( result, "optional", mOptional );
        appendProperty( result, "optionalGroupId", mOptionalGroupId );
        appendProperty( result, "id", mId );
        // The key written here is "Role" with a capital R, whereas PROPERTY_NAMES,
        // getPropertyValue, setPropertyValue and setRole all use "role". The two spellings are
        // different strings.
        appendProperty( result, "Role", mRole );
        appendProperty( result, "produceEndnotes", mProduceEndnotes );
        appendProperty( result, "attachmentLeft", mAttachmentLeft );
        appendProperty( result, "attachmentTop", mAttachmentTop );
        appendProperty( result, "attachmentWidth", mAttachmentWidth );
        appendProperty( result, "attachmentHeight", mAttachmentHeight );
        appendProperty( result, "endnoteSeparator", mEndnoteSeparator );
        appendProperty( result, "footnoteSeparator", mFootnoteSeparator );
        appendProperty( result, "emptyBackPageLayout", mEmptyBackPageLayout, false );
        appendProperty( result, "footnoteNumberStart", mFootnoteNumberStart );

        // Converts the buffer once all 52 appendProperty calls have run; nothing is appended after
        // this point.
        return result.toString();
    }

    public BreakType getBreakAfter()
    {
        return mBreakAfter;
    }

    /**
     * Null-safe inequality test that setBreakAfter relies on. The first branch catches a stored
     * null against a non-null argument; the second lets the stored value's equals decide. Traced:
     * stored null with argument null gives false; stored null with argument X gives true; stored X
     * with argument null gives true because equals(null) is false; stored X with an equal X gives
     * false. Every isXChanged method below uses this same two-branch test.
     */
    public boolean isBreakAfterChanged( BreakType breakAfter )
    {
        if( ( mBreakAfter == null && breakAfter != null )
                || ( mBreakAfter != null && !mBreakAfter.equals( breakAfter ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Acts only when isBreakAfterChanged reports a difference. The field is assigned first, so
     * modified(), updateSnippet(true) and the "breakAfter" event all run after the new value is in
     * place. Setting a value equal to the current one does nothing at all: no modification mark
     * and no event.
     */
    public void setBreakAfter( BreakType breakAfter )
    {
        if( isBreakAfterChanged( breakAfter ) )
        {
            mBreakAfter = breakAfter;

            // The three calls follow in this fixed order in every setter of this class:
            // modified(), then updateSnippet(true), then the property change event carrying the
            // property's table name.
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "breakAfter" );
        }
    }

    public BreakType getBreakBefore()
    {
        return mBreakBefore;
    }

    /**
     * Same two-branch test as for breakAfter, applied to mBreakBefore; equality is whatever
     * BreakType.equals decides.
     */
    public boolean isBreakBeforeChanged( BreakType breakBefore )
    {
        if( ( mBreakBefore == null && breakBefore != null )
                || ( mBreakBefore != null && !mBreakBefore.equals( breakBefore ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Guarded by isBreakBeforeChanged, so a repeated equal value fires no "breakBefore" event.
     */
    public void setBreakBefore( BreakType breakBefore )
    {
        if( isBreakBeforeChanged( breakBefore ) )
        {
            mBreakBefore = breakBefore;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "breakBefore" );
        }
    }

    public Boolean getCollate()
    {
        return mCollate;
    }

    /**
     * Boolean.equals compares the wrapped value, so TRUE against TRUE is no change. TRUE against
     * null is a change, because the second branch sees equals(null) as false.
     */
    public boolean isCollateChanged( Boolean collate )
    {
        if( ( mCollate == null && collate != null )
                || ( mCollate != null && !mCollate.equals( collate ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Storing null is a change whenever a Boolean was set before, and it triggers the full
     * modified, updateSnippet and "collate" event sequence.
     */
    public void setCollate( Boolean collate )
    {
        if( isCollateChanged( collate ) )
        {
            mCollate = collate;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "collate" );
        }
    }

    public Integer getColumnCount()
    {
        return mColumnCount;
    }

    /**
     * Integer.equals compares the int values, so two separate Integer objects holding 3 count as
     * unchanged, while 3 against 4 or 3 against null counts as changed.
     */
    public boolean isColumnCountChanged( Integer columnCount )
    {
        if( ( mColumnCount == null && columnCount != null )
                || ( mColumnCount != null && !mColumnCount.equals( columnCount ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * No range check is done: zero or negative counts are stored and emitted as given, as long as
     * they differ from the current value.
     */
    public void setColumnCount( Integer columnCount )
    {
        if( isColumnCountChanged( columnCount ) )
        {
            mColumnCount = columnCount;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "columnCount" );
        }
    }

    public UnitValue getColumnGap()
    {
        return mColumnGap;
    }

    /**
     * Compares with UnitValue.equals, so what counts as the same gap is decided by that class, not
     * here.
     */
    public boolean isColumnGapChanged( UnitValue columnGap )
    {
        if( ( mColumnGap == null && columnGap != null )
                || ( mColumnGap != null && !mColumnGap.equals( columnGap ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Assigns and notifies only on a difference reported by isColumnGapChanged.
     */
    public void setColumnGap( UnitValue columnGap )
    {
        if( isColumnGapChanged( columnGap ) )
        {
            mColumnGap = columnGap;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "columnGap" );
        }
    }

    public UnitValues getColumnLefts()
    {
        return mColumnLefts;
    }

    /**
     * Uses UnitValues.equals on the whole collection object; the test here does not compare
     * individual entries itself.
     */
    public boolean isColumnLeftsChanged( UnitValues columnLefts )
    {
        if( ( mColumnLefts == null && columnLefts != null )
                || ( mColumnLefts != null && !mColumnLefts.equals( columnLefts ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * The stored reference is the one passed in. Changing that object afterwards bypasses this
     * setter, so no modification mark or event follows.
     */
    public void setColumnLefts( UnitValues columnLefts )
    {
        if( isColumnLeftsChanged( columnLefts ) )
        {
            mColumnLefts = columnLefts;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "columnLefts" );
        }
    }

    public UnitValue getColumnsMarginRight()
    {
        return mColumnsMarginRight;
    }

    /**
     * Same null-safe test as the other UnitValue properties, applied to mColumnsMarginRight.
     */
    public boolean isColumnsMarginRightChanged( UnitValue columnsMarginRight )
    {
        if( ( mColumnsMarginRight == null && columnsMarginRight != null )
                || ( mColumnsMarginRight != null && !mColumnsMarginRight.equals( columnsMarginRight ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Fires "columnsMarginRight", the same spelling that PROPERTY_NAMES and getPropertyValue use.
     */
    public void setColumnsMarginRight( UnitValue columnsMarginRight )
    {
        if( isColumnsMarginRightChanged( columnsMarginRight ) )
        {
            mColumnsMarginRight = columnsMarginRight;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "columnsMarginRight" );
        }
    }

    public UnitValue getContentHeight()
    {
        return mContentHeight;
    }

    /**
     * A null stored height against a non-null argument is a change through the first branch alone,
     * without calling equals.
     */
    public boolean isContentHeightChanged( UnitValue contentHeight )
    {
        if( ( mContentHeight == null && contentHeight != null )
                || ( mContentHeight != null && !mContentHeight.equals( contentHeight ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Guarded like every setter here; an equal height leaves the element untouched.
     */
    public void setContentHeight( UnitValue contentHeight )
    {
        if( isContentHeightChanged( contentHeight ) )
        {
            mContentHeight = contentHeight;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "contentHeight" );
        }
    }

    public Integer getCopies()
    {
        return mCopies;
    }

    /**
     * Integer comparison by value: 1 against 1 is no change, 1 against 2 is a change.
     */
    public boolean isCopiesChanged( Integer copies )
    {
        if( ( mCopies == null && copies != null )
                || ( mCopies != null && !mCopies.equals( copies ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Negative or zero copies are not rejected; any distinct Integer, or null, is stored and
     * announced as "copies".
     */
    public void setCopies( Integer copies )
    {
        if( isCopiesChanged( copies ) )
        {
            mCopies = copies;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "copies" );
        }
    }

    public String getDescription()
    {
        return mDescription;
    }

    /**
     * String.equals is case-sensitive, so "abc" against "ABC" counts as a change, and so does any
     * text against null.
     */
    public boolean isDescriptionChanged( String description )
    {
        if( ( mDescription == null && description != null )
                || ( mDescription != null && !mDescription.equals( description ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * A description that differs only in case still runs the full update sequence and fires
     * "description".
     */
    public void setDescription( String description )
    {
        if( isDescriptionChanged( description ) )
        {
            mDescription = description;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "description" );
        }
    }

    public DuplexMode getDuplexMode()
    {
        return mDuplexMode;
    }

    /**
     * Equality is delegated to DuplexMode.equals on the stored value.
     */
    public boolean isDuplexModeChanged( DuplexMode duplexMode )
    {
        if( ( mDuplexMode == null && duplexMode != null )
                || ( mDuplexMode != null && !mDuplexMode.equals( duplexMode ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Stores the new mode and notifies only after the change test passes.
     */
    public void setDuplexMode( DuplexMode duplexMode )
    {
        if( isDuplexModeChanged( duplexMode ) )
        {
            mDuplexMode = duplexMode;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "duplexMode" );
        }
    }

    public PageFooter getFooter()
    {
        return mFooter;
    }

    /**
     * Compares PageFooter objects with their own equals; the test does not look inside the footer
     * itself.
     */
    public boolean isFooterChanged( PageFooter footer )
    {
        if( ( mFooter == null && footer != null )
                || ( mFooter != null && !mFooter.equals( footer ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Holds the given PageFooter by reference. Edits made to it later bypass this setter and fire
     * no "footer" event.
     */
    public void setFooter( PageFooter footer )
    {
        if( isFooterChanged( footer ) )
        {
            mFooter = footer;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "footer" );
        }
    }

    public PageHeader getHeader()
    {
        return mHeader;
    }

    /**
     * Same test for PageHeader; the stored header's equals decides whether the argument differs.
     */
    public boolean isHeaderChanged( PageHeader header )
    {
        if( ( mHeader == null && header != null )
                || ( mHeader != null && !mHeader.equals( header ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Like setFooter, it keeps the caller's object and notifies only when a different one, or
     * null, is set.
     */
    public void setHeader( PageHeader header )
    {
        if( isHeaderChanged( header ) )
        {
            mHeader = header;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "header" );
        }
    }

    public Boolean getLandscape()
    {
        return mLandscape;
    }

    /**
     * Boolean tri-state: null, TRUE and FALSE are three distinct values, and any move between them
     * counts as a change.
     */
    public boolean isLandscapeChanged( Boolean landscape )
    {
        if( ( mLandscape == null && landscape != null )
                || ( mLandscape != null && !mLandscape.equals( landscape ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Clearing landscape to null after it was FALSE is a change and fires "landscape".
     */
    public void setLandscape( Boolean landscape )
    {
        if( isLandscapeChanged( landscape ) )
        {
            mLandscape = landscape;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "landscape" );
        }
    }

    public UnitValue getMarginLeft()
    {
        return mMarginLeft;
    }

    /**
     * The first of four margin tests, all identical in shape and each reading only its own field.
     */
    public boolean isMarginLeftChanged( UnitValue marginLeft )
    {
        if( ( mMarginLeft == null && marginLeft != null )
                || ( mMarginLeft != null && !mMarginLeft.equals( marginLeft ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Changing one margin never touches the other three fields or fires their events.
     */
    public void setMarginLeft( UnitValue marginLeft )
    {
        if( isMarginLeftChanged( marginLeft ) )
        {
            mMarginLeft = marginLeft;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "marginLeft" );
        }
    }

    public UnitValue getMarginTop()
    {
        return mMarginTop;
    }

    /**
     * Null-safe comparison of the top margin through UnitValue.equals.
     */
    public boolean isMarginTopChanged( UnitValue marginTop )
    {
        if( ( mMarginTop == null && marginTop != null )
                || ( mMarginTop != null && !mMarginTop.equals( marginTop ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Fires "marginTop" after modified() and updateSnippet(true), only on a real difference.
     */
    public void setMarginTop( UnitValue marginTop )
    {
        if( isMarginTopChanged( marginTop ) )
        {
            mMarginTop = marginTop;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "marginTop" );
        }
    }

    public UnitValue getMarginRight()
    {
        return mMarginRight;
    }

    /**
     * Null-safe comparison of the right margin; a stored null against a given value is always a
     * change.
     */
    public boolean isMarginRightChanged( UnitValue marginRight )
    {
        if( ( mMarginRight == null && marginRight != null )
                || ( mMarginRight != null && !mMarginRight.equals( marginRight ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Assigns the right margin and runs the three notification calls in the usual order.
     */
    public void setMarginRight( UnitValue marginRight )
    {
        if( isMarginRightChanged( marginRight ) )
        {
            mMarginRight = marginRight;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "marginRight" );
        }
    }

    public UnitValue getMarginBottom()
    {
        return mMarginBottom;
    }

    /**
     * Null-safe comparison of the bottom margin, the last of the four margin fields.
     */
    public boolean isMarginBottomChanged( UnitValue marginBottom )
    {
        if( ( mMarginBottom == null && marginBottom != null )
                || ( mMarginBottom != null && !mMarginBottom.equals( marginBottom ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Fires "marginBottom"; setting the same UnitValue again is ignored.
     */
    public void setMarginBottom( UnitValue marginBottom )
    {
        if( isMarginBottomChanged( marginBottom ) )
        {
            mMarginBottom = marginBottom;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "marginBottom" );
        }
    }

    public String getMediumMap()
    {
        return mMediumMap;
    }

    /**
     * Case-sensitive string comparison, as for description.
     */
    public boolean isMediumMapChanged( String mediumMap )
    {
        if( ( mMediumMap == null && mediumMap != null )
                || ( mMediumMap != null && !mMediumMap.equals( mediumMap ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Stores the string without trimming or validation, then notifies with "mediumMap".
     */
    public void setMediumMap( String mediumMap )
    {
        if( isMediumMapChanged( mediumMap ) )
        {
            mMediumMap = mediumMap;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "mediumMap" );
        }
    }

    public String getOutputTray()
    {
        return mOutputTray;
    }

    /**
     * Case-sensitive comparison of the tray string against the stored one.
     */
    public boolean isOutputTrayChanged( String outputTray )
    {
        if( ( mOutputTray == null && outputTray != null )
                || ( mOutputTray != null && !mOutputTray.equals( outputTray ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Any distinct string, or null, replaces the stored tray and fires "outputTray".
     */
    public void setOutputTray( String outputTray )
    {
        if( isOutputTrayChanged( outputTray ) )
        {
            mOutputTray = outputTray;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "outputTray" );
        }
    }

    public PageSide getPageSide()
    {
        return mPageSide;
    }

    /**
     * Equality is delegated to PageSide.equals.
     */
    public boolean isPageSideChanged( PageSide pageSide )
    {
        if( ( mPageSide == null && pageSide != null )
                || ( mPageSide != null && !mPageSide.equals( pageSide ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Assigns and notifies only when isPageSideChanged reports a difference.
     */
    public void setPageSide( PageSide pageSide )
    {
        if( isPageSideChanged( pageSide ) )
        {
            mPageSide = pageSide;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "pageSide" );
        }
    }

    public String getPaperSource()
    {
        return mPaperSource;
    }

    /**
     * Case-sensitive string comparison for the paper source.
     */
    public boolean isPaperSourceChanged( String paperSource )
    {
        if( ( mPaperSource == null && paperSource != null )
                || ( mPaperSource != null && !mPaperSource.equals( paperSource ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Fires "paperSource" after the field has been replaced.
     */
    public void setPaperSource( String paperSource )
    {
        if( isPaperSourceChanged( paperSource ) )
        {
            mPaperSource = paperSource;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "paperSource" );
        }
    }

    public PageSize getPaperSize()
    {
        return mPaperSize;
    }

    /**
     * Compares with PageSize.equals; the same PageSize value counts as unchanged.
     */
    public boolean isPaperSizeChanged( PageSize paperSize )
    {
        if( ( mPaperSize == null && paperSize != null )
                || ( mPaperSize != null && !mPaperSize.equals( paperSize ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * One of the values that generateLine writes with the extra false argument; the setter itself
     * handles it like any other.
     */
    public void setPaperSize( PageSize paperSize )
    {
        if( isPaperSizeChanged( paperSize ) )
        {
            mPaperSize = paperSize;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "paperSize" );
        }
    }

    public UnitValue getPagePosLeft()
    {
        return mPagePosLeft;
    }

    /**
     * Null-safe comparison of the horizontal page position.
     */
    public boolean isPagePosLeftChanged( UnitValue pagePosLeft )
    {
        if( ( mPagePosLeft == null && pagePosLeft != null )
                || ( mPagePosLeft != null && !mPagePosLeft.equals( pagePosLeft ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Fires "pagePosLeft"; the matching top position is a separate property with its own event.
     */
    public void setPagePosLeft( UnitValue pagePosLeft )
    {
        if( isPagePosLeftChanged( pagePosLeft ) )
        {
            mPagePosLeft = pagePosLeft;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "pagePosLeft" );
        }
    }

    public UnitValue getPagePosTop()
    {
        return mPagePosTop;
    }

    /**
     * Null-safe comparison of the vertical page position.
     */
    public boolean isPagePosTopChanged( UnitValue pagePosTop )
    {
        if( ( mPagePosTop == null && pagePosTop != null )
                || ( mPagePosTop != null && !mPagePosTop.equals( pagePosTop ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Assigns and notifies for "pagePosTop" only on a real change.
     */
    public void setPagePosTop( UnitValue pagePosTop )
    {
        if( isPagePosTopChanged( pagePosTop ) )
        {
            mPagePosTop = pagePosTop;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "pagePosTop" );
        }
    }

    public Watermark getWatermark()
    {
        return mWatermark;
    }

    /**
     * Equality is delegated to Watermark.equals on the stored object.
     */
    public boolean isWatermarkChanged( Watermark watermark )
    {
        if( ( mWatermark == null && watermark != null )
                || ( mWatermark != null && !mWatermark.equals( watermark ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Keeps the caller's Watermark by reference and fires "watermark" when it differs from the
     * current one.
     */
    public void setWatermark( Watermark watermark )
    {
        if( isWatermarkChanged( watermark ) )
        {
            mWatermark = watermark;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "watermark" );
        }
    }

    public UnitValue getHeaderHeight()
    {
        return mHeaderHeight;
    }

    /**
     * Same UnitValue test, applied to the header height rather than the header object itself.
     */
    public boolean isHeaderHeightChanged( UnitValue headerHeight )
    {
        if( ( mHeaderHeight == null && headerHeight != null )
                || ( mHeaderHeight != null && !mHeaderHeight.equals( headerHeight ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Independent of setHeader: changing the height fires only "headerHeight".
     */
    public void setHeaderHeight( UnitValue headerHeight )
    {
        if( isHeaderHeightChanged( headerHeight ) )
        {
            mHeaderHeight = headerHeight;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "headerHeight" );
        }
    }

    public UnitValue getFooterHeight()
    {
        return mFooterHeight;
    }

    /**
     * Same UnitValue test for the footer height.
     */
    public boolean isFooterHeightChanged( UnitValue footerHeight )
    {
        if( ( mFooterHeight == null && footerHeight != null )
                || ( mFooterHeight != null && !mFooterHeight.equals( footerHeight ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Independent of setFooter: changing the height fires only "footerHeight".
     */
    public void setFooterHeight( UnitValue footerHeight )
    {
        if( isFooterHeightChanged( footerHeight ) )
        {
            mFooterHeight = footerHeight;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "footerHeight" );
        }
    }

    public OutputControlValidity getOutputControlValidity()
    {
        return mOutputControlValidity;
    }

    /**
     * Equality is delegated to OutputControlValidity.equals.
     */
    public boolean isOutputControlValidityChanged( OutputControlValidity outputControlValidity )
    {
        if( ( mOutputControlValidity == null && outputControlValidity != null )
                || ( mOutputControlValidity != null && !mOutputControlValidity.equals( outputControlValidity ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Fires "outputControlValidity" after storing the new value.
     */
    public void setOutputControlValidity( OutputControlValidity outputControlValidity )
    {
        if( isOutputControlValidityChanged( outputControlValidity ) )
        {
            mOutputControlValidity = outputControlValidity;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "outputControlValidity" );
        }
    }

    public UnitValue getDefaultTabStop()
    {
        return mDefaultTabStop;
    }

    /**
     * Null-safe UnitValue comparison for the default tab stop.
     */
    public boolean isDefaultTabStopChanged( UnitValue defaultTabStop )
    {
        if( ( mDefaultTabStop == null && defaultTabStop != null )
                || ( mDefaultTabStop != null && !mDefaultTabStop.equals( defaultTabStop ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Assigns the tab stop and runs the three notification calls only on a difference.
     */
    public void setDefaultTabStop( UnitValue defaultTabStop )
    {
        if( isDefaultTabStopChanged( defaultTabStop ) )
        {
            mDefaultTabStop = defaultTabStop;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "defaultTabStop" );
        }
    }

    public Integer getPageNumberStart()
    {
        return mPageNumberStart;
    }

    /**
     * Integer comparison by value: a start of 1 against 1 is no change, and 1 against null is a
     * change.
     */
    public boolean isPageNumberStartChanged( Integer pageNumberStart )
    {
        if( ( mPageNumberStart == null && pageNumberStart != null )
                || ( mPageNumberStart != null && !mPageNumberStart.equals( pageNumberStart ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * No lower bound is enforced; zero or negative starts are stored as given.
     */
    public void setPageNumberStart( Integer pageNumberStart )
    {
        if( isPageNumberStartChanged( pageNumberStart ) )
        {
            mPageNumberStart = pageNumberStart;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "pageNumberStart" );
        }
    }

    public Boolean getFooterOnLastPage()
    {
        return mFooterOnLastPage;
    }

    /**
     * Tri-state Boolean test, as for the other Boolean properties.
     */
    public boolean isFooterOnLastPageChanged( Boolean footerOnLastPage )
    {
        if( ( mFooterOnLastPage == null && footerOnLastPage != null )
                || ( mFooterOnLastPage != null && !mFooterOnLastPage.equals( footerOnLastPage ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Fires "footerOnLastPage" when the flag moves between null, TRUE and FALSE.
     */
    public void setFooterOnLastPage( Boolean footerOnLastPage )
    {
        if( isFooterOnLastPageChanged( footerOnLastPage ) )
        {
            mFooterOnLastPage = footerOnLastPage;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "footerOnLastPage" );
        }
    }
    
    public Boolean getKeep()
    {
        return mKeep;
    }

    /**
     * Tri-state Boolean test for the keep flag.
     */
    public boolean isKeepChanged( Boolean keep )
    {
        if( ( mKeep == null && keep != null )
                || ( mKeep != null && !mKeep.equals( keep ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Any change between null, TRUE and FALSE marks the element modified and fires "keep".
     */
    public void setKeep( Boolean keep )
    {
        if( isKeepChanged( keep ) )
        {
            mKeep = keep;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "keep" );
        }
    }

    public UnitValue getMinSpace()
    {
        return mMinSpace;
    }

    /**
     * Null-safe UnitValue comparison for the minimum space.
     */
    public boolean isMinSpaceChanged( UnitValue minSpace )
    {
        if( ( mMinSpace == null && minSpace != null )
                || ( mMinSpace != null && !mMinSpace.equals( minSpace ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Assigns and notifies for "minSpace" only on a difference.
     */
    public void setMinSpace( UnitValue minSpace )
    {
        if( isMinSpaceChanged( minSpace ) )
        {
            mMinSpace = minSpace;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "minSpace" );
        }
    }

    public String getParStyle()
    {
        return mParStyle;
    }

    /**
     * Case-sensitive string comparison of the style name.
     */
    public boolean isParStyleChanged( String parStyle )
    {
        if( ( mParStyle == null && parStyle != null )
                || ( mParStyle != null && !mParStyle.equals( parStyle ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * A name differing only in letter case is treated as new and fires "parStyle".
     */
    public void setParStyle( String parStyle )
    {
        if( isParStyleChanged( parStyle ) )
        {
            mParStyle = parStyle;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "parStyle" );
        }
    }

    public SectionLayoutProperty getLayout()
    {
        return mLayout;
    }

    /**
     * Compares with SectionLayoutProperty.equals; the same test shape is used for
     * emptyBackPageLayout.
     */
    public boolean isLayoutChanged( SectionLayoutProperty layout )
    {
        if( ( mLayout == null && layout != null )
                || ( mLayout != null && !mLayout.equals( layout ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Fires "layout"; emptyBackPageLayout uses the same type but is a separate property.
     */
    public void setLayout( SectionLayoutProperty layout )
    {
        if( isLayoutChanged( layout ) )
        {
            mLayout = layout;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "layout" );
        }
    }

    public PageRange getAttachmentPageRange()
    {
        return mAttachmentPageRange;
    }

    /**
     * Equality is delegated to PageRange.equals.
     */
    public boolean isAttachmentPageRangeChanged( PageRange attachmentPageRange )
    {
        if( ( mAttachmentPageRange == null && attachmentPageRange != null )
                || ( mAttachmentPageRange != null && !mAttachmentPageRange.equals( attachmentPageRange ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Stores the range by reference and fires "attachmentPageRange" when it differs.
     */
    public void setAttachmentPageRange( PageRange attachmentPageRange )
    {
        if( isAttachmentPageRangeChanged( attachmentPageRange ) )
        {
            mAttachmentPageRange = attachmentPageRange;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "attachmentPageRange" );
        }
    }

    public String getAttachmentUrl()
    {
        return mAttachmentUrl;
    }

    /**
     * Case-sensitive string comparison; the URL text is not parsed or normalised here.
     */
    public boolean isAttachmentUrlChanged( String attachmentUrl )
    {
        if( ( mAttachmentUrl == null && attachmentUrl != null )
                || ( mAttachmentUrl != null && !mAttachmentUrl.equals( attachmentUrl ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Stores the text as given and fires "attachmentUrl" on any difference, including a case
     * change.
     */
    public void setAttachmentUrl( String attachmentUrl )
    {
        if( isAttachmentUrlChanged( attachmentUrl ) )
        {
            mAttachmentUrl = attachmentUrl;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "attachmentUrl" );
        }
    }

    public Boolean getUseAttachmentPageSizes()
    {
        return mUseAttachmentPageSizes;
    }

    /**
     * Tri-state Boolean test for useAttachmentPageSizes.
     */
    public boolean isUseAttachmentPageSizesChanged( Boolean useAttachmentPageSizes )
    {
        if( ( mUseAttachmentPageSizes == null && useAttachmentPageSizes != null )
                || ( mUseAttachmentPageSizes != null && !mUseAttachmentPageSizes.equals( useAttachmentPageSizes ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Fires "useAttachmentPageSizes" when the flag changes.
     */
    public void setUseAttachmentPageSizes( Boolean useAttachmentPageSizes )
    {
        if( isUseAttachmentPageSizesChanged( useAttachmentPageSizes ) )
        {
            mUseAttachmentPageSizes = useAttachmentPageSizes;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "useAttachmentPageSizes" );
        }
    }

    public Boolean getOptional()
    {
        return mOptional;
    }

    /**
     * Tri-state Boolean test for the optional flag.
     */
    public boolean isOptionalChanged( Boolean optional )
    {
        if( ( mOptional == null && optional != null )
                || ( mOptional != null && !mOptional.equals( optional ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Independent of setOptionalGroupId: changing one never touches the other.
     */
    public void setOptional( Boolean optional )
    {
        if( isOptionalChanged( optional ) )
        {
            mOptional = optional;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "optional" );
        }
    }

    public String getOptionalGroupId()
    {
        return mOptionalGroupId;
    }

    /**
     * Case-sensitive string comparison of the group id.
     */
    public boolean isOptionalGroupIdChanged( String optionalGroupId )
    {
        if( ( mOptionalGroupId == null && optionalGroupId != null )
                || ( mOptionalGroupId != null && !mOptionalGroupId.equals( optionalGroupId ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Fires "optionalGroupId" after storing the new id.
     */
    public void setOptionalGroupId( String optionalGroupId )
    {
        if( isOptionalGroupIdChanged( optionalGroupId ) )
        {
            mOptionalGroupId = optionalGroupId;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "optionalGroupId" );
        }
    }

    public String getId()
    {
        return mId;
    }

    /**
     * The same two-branch test written on one line: null against non-null, or equals rejecting the
     * argument.
     */
    public boolean isIdChanged( String id )
    {
        if( ( mId == null && id != null ) || ( mId != null && !mId.equals( id ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * No uniqueness is checked here: two sections can hold the same id string.
     */
    public void setId( String id )
    {
        if( isIdChanged( id ) )
        {
            mId = id;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "id" );
        }
    }

    public ElementRoleType getRole()
    {
        return mRole;
    }

    /**
     * Same one-line test, with equality delegated to ElementRoleType.equals.
     */
    public boolean isRoleChanged( ElementRoleType role )
    {
        if( ( mRole == null && role != null ) || ( mRole != null && !mRole.equals( role ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Fires the lowercase "role" event, matching PROPERTY_NAMES rather than the "Role" key written
     * by generateLine.
     */
    public void setRole( ElementRoleType role )
    {
        if( isRoleChanged( role ) )
        {
            mRole = role;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "role" );
        }
    }

    public Boolean getProduceEndnotes()
    {
        return mProduceEndnotes;
    }

    /**
     * Tri-state Boolean test for produceEndnotes.
     */
    public boolean isProduceEndnotesChanged( Boolean produceEndnotes )
    {
        if( ( mProduceEndnotes == null && produceEndnotes != null )
                || ( mProduceEndnotes != null && !mProduceEndnotes.equals( produceEndnotes ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Fires "produceEndnotes" when the flag moves between null, TRUE and FALSE.
     */
    public void setProduceEndnotes( Boolean produceEndnotes )
    {
        if( isProduceEndnotesChanged( produceEndnotes ) )
        {
            mProduceEndnotes = produceEndnotes;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "produceEndnotes" );
        }
    }

    public UnitValue getAttachmentLeft()
    {
        return mAttachmentLeft;
    }

    /**
     * The first of four attachment geometry tests, each a null-safe UnitValue comparison of its
     * own field.
     */
    public boolean isAttachmentLeftChanged( UnitValue attachmentLeft )
    {
        if( ( mAttachmentLeft == null && attachmentLeft != null )
                || ( mAttachmentLeft != null && !mAttachmentLeft.equals( attachmentLeft ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Changing the left edge leaves top, width and height untouched and fires only
     * "attachmentLeft".
     */
    public void setAttachmentLeft( UnitValue attachmentLeft )
    {
        if( isAttachmentLeftChanged( attachmentLeft ) )
        {
            mAttachmentLeft = attachmentLeft;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "attachmentLeft" );
        }
    }

    public UnitValue getAttachmentTop()
    {
        return mAttachmentTop;
    }

    /**
     * Null-safe comparison of the attachment's top value.
     */
    public boolean isAttachmentTopChanged( UnitValue attachmentTop )
    {
        if( ( mAttachmentTop == null && attachmentTop != null )
                || ( mAttachmentTop != null && !mAttachmentTop.equals( attachmentTop ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Fires "attachmentTop" only on a real difference.
     */
    public void setAttachmentTop( UnitValue attachmentTop )
    {
        if( isAttachmentTopChanged( attachmentTop ) )
        {
            mAttachmentTop = attachmentTop;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "attachmentTop" );
        }
    }

    public UnitValue getAttachmentWidth()
    {
        return mAttachmentWidth;
    }

    /**
     * Null-safe comparison of the attachment width; no sign or size check is made.
     */
    public boolean isAttachmentWidthChanged( UnitValue attachmentWidth )
    {
        if( ( mAttachmentWidth == null && attachmentWidth != null )
                || ( mAttachmentWidth != null && !mAttachmentWidth.equals( attachmentWidth ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Stores the width as given, so zero or negative UnitValues are not rejected here.
     */
    public void setAttachmentWidth( UnitValue attachmentWidth )
    {
        if( isAttachmentWidthChanged( attachmentWidth ) )
        {
            mAttachmentWidth = attachmentWidth;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "attachmentWidth" );
        }
    }

    public UnitValue getAttachmentHeight()
    {
        return mAttachmentHeight;
    }

    /**
     * Null-safe comparison of the attachment height, the last of the four geometry values.
     */
    public boolean isAttachmentHeightChanged( UnitValue attachmentHeight )
    {
        if( ( mAttachmentHeight == null && attachmentHeight != null )
                || ( mAttachmentHeight != null && !mAttachmentHeight.equals( attachmentHeight ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Fires "attachmentHeight" after modified() and updateSnippet(true).
     */
    public void setAttachmentHeight( UnitValue attachmentHeight )
    {
        if( isAttachmentHeightChanged( attachmentHeight ) )
        {
            mAttachmentHeight = attachmentHeight;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "attachmentHeight" );
        }
    }

    public NoteSeparator getEndnoteSeparator()
    {
        return mEndnoteSeparator;
    }

    /**
     * Equality is delegated to NoteSeparator.equals, the same type used for footnotes.
     */
    public boolean isEndnoteSeparatorChanged( NoteSeparator endnoteSeparator )
    {
        if( ( mEndnoteSeparator == null && endnoteSeparator != null )
                || ( mEndnoteSeparator != null && !mEndnoteSeparator.equals( endnoteSeparator ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Fires "endnoteSeparator"; the footnote separator is a separate field and is not affected.
     */
    public void setEndnoteSeparator( NoteSeparator endnoteSeparator )
    {
        if( isEndnoteSeparatorChanged( endnoteSeparator ) )
        {
            mEndnoteSeparator = endnoteSeparator;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "endnoteSeparator" );
        }
    }

    public NoteSeparator getFootnoteSeparator()
    {
        return mFootnoteSeparator;
    }

    /**
     * Same NoteSeparator test, applied to the footnote separator.
     */
    public boolean isFootnoteSeparatorChanged( NoteSeparator footnoteSeparator )
    {
        if( ( mFootnoteSeparator == null && footnoteSeparator != null )
                || ( mFootnoteSeparator != null && !mFootnoteSeparator.equals( footnoteSeparator ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Fires "footnoteSeparator" when a different separator, or null, is set.
     */
    public void setFootnoteSeparator( NoteSeparator footnoteSeparator )
    {
        if( isFootnoteSeparatorChanged( footnoteSeparator ) )
        {
            mFootnoteSeparator = footnoteSeparator;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "footnoteSeparator" );
        }
    }

    public SectionLayoutProperty getEmptyBackPageLayout()
    {
        return mEmptyBackPageLayout;
    }

    /**
     * Same SectionLayoutProperty test as isLayoutChanged, reading mEmptyBackPageLayout.
     */
    public boolean isEmptyBackPageLayoutChanged( SectionLayoutProperty emptyBackPageLayout )
    {
        if( ( mEmptyBackPageLayout == null && emptyBackPageLayout != null )
                || ( mEmptyBackPageLayout != null && !mEmptyBackPageLayout.equals( emptyBackPageLayout ) ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Independent of setLayout even though the type is shared; only "emptyBackPageLayout" is
     * fired.
     */
    public void setEmptyBackPageLayout( SectionLayoutProperty emptyBackPageLayout )
    {
        if( isEmptyBackPageLayoutChanged( emptyBackPageLayout ) )
        {
            mEmptyBackPageLayout = emptyBackPageLayout;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "emptyBackPageLayout" );
        }
    }

    public Integer getFootnoteNumberStart()
    {
        return mFootnoteNumberStart;
    }

    /**
     * Integer comparison by value for the footnote start number.
     */
    public boolean isFootnoteNumberStartChanged( Integer footnoteNumberStart )
    {
        if( ( mFootnoteNumberStart == null && footnoteNumberStart != null )
                || ( mFootnoteNumberStart != null && !mFootnoteNumberStart.equals( footnoteNumberStart ) ) )
        {
           return true;
        }

        return false;
    }

    /**
     * The last property in every list here. Like pageNumberStart, it accepts any Integer or null
     * without a range check.
     */
    public void setFootnoteNumberStart( Integer footnoteNumberStart )
    {
        if( isFootnoteNumberStartChanged( footnoteNumberStart ) )
        {
            mFootnoteNumberStart = footnoteNumberStart;

            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "footnoteNumberStart" );
        }
    }

    /**
     * Overrides the base method with a constant false, independent of every field and of the
     * section's content.
     */
    @Override
    boolean isGlobalValue()
    {
        return false;
    }

    // PROPERTY #### START
    @Override
    public Object getPropertyValue( String propertyName )
    {
        // Dispatch by exact, case-sensitive name. The chain tests names in PROPERTY_NAMES order
        // and returns from the first match, passing the getter's result through toObject. The
        // literal is the receiver of equals, so a null propertyName matches nothing and falls
        // through to the final null.
        if( "breakAfter".equals( propertyName ) )
        {
            return toObject( getBreakAfter() );
        }
        else if( "breakBefore".equals( propertyName ) )
        {
            return toObject( getBreakBefore() );
        }
        else if( "collate".equals( propertyName ) )
        {
            return toObject( getCollate() );
        }
        else if( "columnCount".equals( propertyName ) )
        {
            return toObject( getColumnCount() );
        }
        else if( "columnGap".equals( propertyName ) )
        {
            return toObject( getColumnGap() );
        }
        else if( "columnLefts".equals( propertyName ) )
        {
            return toObject( getColumnLefts() );
        }
        else if( "columnsMarginRight".equals( propertyName ) )
        {
            return toObject( getColumnsMarginRight() );
        }
        else if( "contentHeight".equals( propertyName ) )
        {
            return toObject( getContentHeight() );
        }
        else if( "copies".equals( propertyName ) )
        {
            return toObject( getCopies() );
        }
        else if( "description".equals( propertyName ) )
        {
            return toObject( getDescription() );
        }
        else if( "duplexMode".equals( propertyName ) )
        {
            return toObject( getDuplexMode() );
        }
        else if( "footer".equals( propertyName ) )
        {
            return toObject( getFooter() );
        }
        else if( "header".equals( propertyName ) )
        {
            return toObject( getHeader() );
        }
        else if( "landscape".equals( propertyName ) )
        {
            return toObject( getLandscape() );
        }
        else if( "marginLeft".equals( propertyName ) )
        {
            return toObject( getMarginLeft() );
        }
        else if( "marginTop".equals( propertyName ) )
        {
            return toObject( getMarginTop() );
        }
        else if( "marginRight".equals( propertyName ) )
        {
            return toObject( getMarginRight() );
        }
        else if( "marginBottom".equals( propertyName ) )
        {
            return toObject( getMarginBottom() );
        }
        else if( "mediumMap".equals( propertyName ) )
        {
            return toObject( getMediumMap() );
        }
        else if( "outputTray".equals( propertyName ) )
        {
            return toObject( getOutputTray() );
        }
        else if( "pageSide".equals( propertyName ) )
        {
            return toObject( getPageSide() );
        }
        else if( "paperSource".equals( propertyName ) )
        {
            return toObject( getPaperSource() );
        }
        else if( "paperSize".equals( propertyName ) )
        {
            return toObject( getPaperSize() );
        }
        else if( "pagePosLeft".equals( propertyName ) )
        {
            return toObject( getPagePosLeft() );
        }
        else if( "pagePosTop".equals( propertyName ) )
        {
            return toObject( getPagePosTop() );
        }
        else if( "watermark".equals( propertyName ) )
        {
            return toObject( getWatermark() );
        }
        else if( "headerHeight".equals( propertyName ) )
        {
            return toObject( getHeaderHeight() );
        }
        else if( "footerHeight".equals( propertyName ) )
        {
            return toObject( getFooterHeight() );
        }
        else if( "outputControlValidity".equals( propertyName ) )
        {
            return toObject( getOutputControlValidity() );
        }
        else if( "defaultTabStop".equals( propertyName ) )
        {
            return toObject( getDefaultTabStop() );
        }
        else if( "pageNumberStart".equals( propertyName ) )
        {
            return toObject( getPageNumberStart() );
        }
        else if( "footerOnLastPage".equals( propertyName ) )
        {
            return toObject( getFooterOnLastPage() );
        }
        else if( "keep".equals( propertyName ) )
        {
            return toObject( getKeep() );
        }
        else if( "minSpace".equals( propertyName ) )
        {
            return toObject( getMinSpace() );
        }
        else if( "parStyle".equals( propertyName ) )
        {
            return toObject( getParStyle() );
        }
        else if( "layout".equals( propertyName ) )
        {
            return toObject( getLayout() );
        }
        else if( "attachmentPageRange".equals( propertyName ) )
        {
            return toObject( getAttachmentPageRange() );
        }
        else if( "attachmentUrl".equals( propertyName ) )
        {
            return toObject( getAttachmentUrl() );
        }
        else if( "useAttachmentPageSizes".equals( propertyName ) )
        {
            return toObject( getUseAttachmentPageSizes() );
        }
        else if( "optional".equals( propertyName ) )
        {
            return toObject( getOptional() );
        }
        else if( "optionalGroupId".equals( propertyName ) )
        {
            return toObject( getOptionalGroupId() );
        }
        else if( "id".equals( propertyName ) )
        {
            return toObject( getId() );
        }
        else if( "role".equals( propertyName ) )
        {
            // Matches lowercase "role", the spelling of the table and of the event, not the "Role"
            // key that generateLine writes.
            return toObject( getRole() );
        }
        else if( "produceEndnotes".equals( propertyName ) )
        {
            return toObject( getProduceEndnotes() );
        }
        else if( "attachmentLeft".equals( propertyName ) )
        {
            return toObject( getAttachmentLeft() );
        }
        else if( "attachmentTop".equals( propertyName ) )
        {
            return toObject( getAttachmentTop() );
        }
        else if( "attachmentWidth".equals( propertyName ) )
        {
            return toObject( getAttachmentWidth() );
        }
        else if( "attachmentHeight".equals( propertyName ) )
        {
            return toObject( getAttachmentHeight() );
        }
        else if( "endnoteSeparator".equals( propertyName ) )
        {
            return toObject( getEndnoteSeparator() );
        }
        else if( "footnoteSeparator".equals( propertyName ) )
        {
            return toObject( getFootnoteSeparator() );
        }
        else if( "emptyBackPageLayout".equals( propertyName ) )
        {
            return toObject( getEmptyBackPageLayout() );
        }
        else if( "footnoteNumberStart".equals( propertyName ) )
        {
            return toObject( getFootnoteNumberStart() );
        }

        // Reached for any name outside the 52 handled above, including null and differently
        // capitalised names such as "Role".
        return null;
    }

    @Override
    public void setPropertyValue( String propertyName, Object value )
    {
        // Unlike getPropertyValue, this is a chain of separate ifs, but the names are distinct, so
        // at most one branch runs. Each cast checks the runtime type: a value of the wrong class
        // throws ClassCastException before the setter is called, while null passes every cast and
        // is stored. An unknown name changes nothing and reports nothing.
        if( "breakAfter".equals( propertyName ) )
        {
            // Goes through the public setter, so the change test, modified(), updateSnippet and
            // the event all apply exactly as for a direct call.
            setBreakAfter( (BreakType)value );
        }
        if( "breakBefore".equals( propertyName ) )
        {
            setBreakBefore( (BreakType)value );
        }
        if( "collate".equals( propertyName ) )
        {
            setCollate( (Boolean)value );
        }
        if( "columnCount".equals( propertyName ) )
        {
            setColumnCount( (Integer)value );
        }
        if( "columnGap".equals( propertyName ) )
        {
            setColumnGap( (UnitValue)value );
        }
        if( "columnLefts".equals( propertyName ) )
        {
            // The cast must be to UnitValues, the plural type; passing a single UnitValue here
            // throws ClassCastException.
            setColumnLefts( (UnitValues)value );
        }
        if( "columnsMarginRight".equals( propertyName ) )
        {
            setColumnsMarginRight( (UnitValue)value );
        }
        if( "contentHeight".equals( propertyName ) )
        {
            setContentHeight( (UnitValue)value );
        }
        if( "copies".equals( propertyName ) )
        {
            setCopies( (Integer)value );
        }
        if( "description".equals( propertyName ) )
        {
            setDescription( (String)value );
        }
        if( "duplexMode".equals( propertyName ) )
        {
            setDuplexMode( (DuplexMode)value );
        }
        if( "footer".equals( propertyName ) )
        {
            setFooter( (PageFooter)value );
        }
        if( "header".equals( propertyName ) )
        {
            setHeader( (PageHeader)value );
        }
        if( "landscape".equals( propertyName ) )
        {
            setLandscape( (Boolean)value );
        }
        if( "marginLeft".equals( propertyName ) )
        {
            setMarginLeft( (UnitValue)value );
        }
        if( "marginTop".equals( propertyName ) )
        {
            setMarginTop( (UnitValue)value );
        }
        if( "marginRight".equals( propertyName ) )
        {
            setMarginRight( (UnitValue)value );
        }
        if( "marginBottom".equals( propertyName ) )
        {
            setMarginBottom( (UnitValue)value );
        }
        if( "mediumMap".equals( propertyName ) )
        {
            setMediumMap( (String)value );
        }
        if( "outputTray".equals( propertyName ) )
        {
            setOutputTray( (String)value );
        }
        if( "pageSide".equals( propertyName ) )
        {
            setPageSide( (PageSide)value );
        }
        if( "paperSource".equals( propertyName ) )
        {
            setPaperSource( (String)value );
        }
        if( "paperSize".equals( propertyName ) )
        {
            // The cast type PageSize matches the PageSize.class entry at the same index in
            // PROPERTY_CLASSES, as every cast here does.
            setPaperSize( (PageSize)value );
        }
        if( "pagePosLeft".equals( propertyName ) )
        {
            setPagePosLeft( (UnitValue)value );
        }
        if( "pagePosTop".equals( propertyName ) )
        {
            setPagePosTop( (UnitValue)value );
        }
        if( "watermark".equals( propertyName ) )
        {
            setWatermark( (Watermark)value );
        }
        if( "headerHeight".equals( propertyName ) )
        {
            setHeaderHeight( (UnitValue)value );
        }
        if( "footerHeight".equals( propertyName ) )
        {
            setFooterHeight( (UnitValue)value );
        }
        if( "outputControlValidity".equals( propertyName ) )
        {
            setOutputControlValidity( (OutputControlValidity)value );
        }
        if( "defaultTabStop".equals( propertyName ) )
        {
            setDefaultTabStop( (UnitValue)value );
        }
        if( "pageNumberStart".equals( propertyName ) )
        {
            setPageNumberStart( (Integer)value );
        }
        if( "footerOnLastPage".equals( propertyName ) )
        {
            setFooterOnLastPage( (Boolean)value );
        }
        if( "keep".equals( propertyName ) )
        {
            setKeep( (Boolean)value );
        }
        if( "minSpace".equals( propertyName ) )
        {
            setMinSpace( (UnitValue)value );
        }
        if( "parStyle".equals( propertyName ) )
        {
            setParStyle( (String)value );
        }
        if( "layout".equals( propertyName ) )
        {
            setLayout( (SectionLayoutProperty)value );
        }
        if( "attachmentPageRange".equals( propertyName ) )
        {
            setAttachmentPageRange( (PageRange)value );
        }
        if( "attachmentUrl".equals( propertyName ) )
        {
            setAttachmentUrl( (String)value );
        }
        if( "useAttachmentPageSizes".equals( propertyName ) )
        {
            setUseAttachmentPageSizes( (Boolean)value );
        }
        if( "optional".equals( propertyName ) )
        {
            setOptional( (Boolean)value );
        }
        if( "optionalGroupId".equals( propertyName ) )
        {
            setOptionalGroupId( (String)value );
        }
        if( "id".equals( propertyName ) )
        {
            setId( (String)value );
        }
        if( "role".equals( propertyName ) )
        {
            // Reached only for lowercase "role"; a caller using "Role" hits no branch and nothing
            // happens.
            setRole( (ElementRoleType)value );
        }
        if( "produceEndnotes".equals( propertyName ) )
        {
            setProduceEndnotes( (Boolean)value );
        }
        if( "attachmentLeft".equals( propertyName ) )
        {
            setAttachmentLeft( (UnitValue)value );
        }
        if( "attachmentTop".equals( propertyName ) )
        {
            setAttachmentTop( (UnitValue)value );
        }
        if( "attachmentWidth".equals( propertyName ) )
        {
            setAttachmentWidth( (UnitValue)value );
        }
        if( "attachmentHeight".equals( propertyName ) )
        {
            setAttachmentHeight( (UnitValue)value );
        }
        if( "endnoteSeparator".equals( propertyName ) )
        {
            setEndnoteSeparator( (NoteSeparator)value );
        }
        if( "footnoteSeparator".equals( propertyName ) )
        {
            setFootnoteSeparator( (NoteSeparator)value );
        }
        if( "emptyBackPageLayout".equals( propertyName ) )
        {
            setEmptyBackPageLayout( (SectionLayoutProperty)value );
        }
        if( "footnoteNumberStart".equals( propertyName ) )
        {
            // The last branch; after it the method returns whether or not any branch matched.
            setFootnoteNumberStart( (Integer)value );
        }
    }

    /**
     * Parallel to PROPERTY_CATEGORIES and PROPERTY_CLASSES: entry i of each array describes the
     * same property, 52 in all, in field and generateLine order. Inserting or removing a name here
     * without doing the same at the same index in the other two arrays pairs names with the wrong
     * class and category.
     */
    private static final String[] PROPERTY_NAMES = new String[] {
            "breakAfter",
            "breakBefore",
            "collate",
            "columnCount",
            "columnGap",
            "columnLefts",
            "columnsMarginRight",
            "contentHeight",
            "copies",
            "description",
            "duplexMode",
            "footer",
            "header",
            "landscape",
            "marginLeft",
            "marginTop",
            "marginRight",
            "marginBottom",
            "mediumMap",
            "outputTray",
            "pageSide",
            "paperSource",
            "paperSize",
            "pagePosLeft",
            "pagePosTop",
            "watermark",
            "headerHeight",
            "footerHeight",
            "outputControlValidity",
            "defaultTabStop",
            "pageNumberStart",
            "footerOnLastPage",
            "keep",
            "minSpace",
            "parStyle",
            "layout",
            "attachmentPageRange",
            "attachmentUrl",
            "useAttachmentPageSizes",
            "optional",
            "optionalGroupId",
            "id",
            "role",
            "produceEndnotes",
            "attachmentLeft",
            "attachmentTop",
            "attachmentWidth",
            "attachmentHeight",
            "endnoteSeparator",
            "footnoteSeparator",
            "emptyBackPageLayout",
            "footnoteNumberStart", };

    /**
     * Category per property, by index; null leaves a property without a category. For example,
     * index 2 is "collate" in PROPERTY_NAMES, "printing" here and Boolean.class in
     * PROPERTY_CLASSES, and index 36 is "attachmentPageRange", "attachment" and PageRange.class.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[] {
            null, null, "printing", "columns", "columns", "columns", "columns", "layout",
            "printing", null, "printing", null, null, "layout", "layout", "layout",
            "layout", "layout", "printing", "printing", "printing", "printing", "layout",
            "layout", "layout", "printing", "layout", "layout", "layout", "layout", null,
            "layout", "layout", "layout", null, null, "attachment", "attachment", "attachment",
            null, null, null, null, null, "attachment", "attachment", "attachment",
            "attachment", null, null, null, null };

    /**
     * Each entry matches the cast used for that name in setPropertyValue and the return type of
     * its getter. For example, index 5 "columnLefts" is UnitValues.class, and index 42 "role" is
     * ElementRoleType.class.
     */
    private static final Class[] PROPERTY_CLASSES = new Class[] {
            BreakType.class,
            BreakType.class,
            Boolean.class,
            Integer.class,
            UnitValue.class,
            UnitValues.class,
            UnitValue.class,
            UnitValue.class,
            Integer.class,
            String.class,
            DuplexMode.class,
            PageFooter.class,
            PageHeader.class,
            Boolean.class,
            UnitValue.class,
            UnitValue.class,
            UnitValue.class,
            UnitValue.class,
            String.class,
            String.class,
            PageSide.class,
            String.class,
            PageSize.class,
            UnitValue.class,
            UnitValue.class,
            Watermark.class,
            UnitValue.class,
            UnitValue.class,
            OutputControlValidity.class,
            UnitValue.class,
            Integer.class,
            Boolean.class,
            Boolean.class,
            UnitValue.class,
            String.class,
            SectionLayoutProperty.class,
            PageRange.class,
            String.class,
            Boolean.class,
            Boolean.class,
            String.class,
            String.class,
            ElementRoleType.class,
            Boolean.class,
            UnitValue.class,
            UnitValue.class,
            UnitValue.class,
            UnitValue.class,
            NoteSeparator.class,
            NoteSeparator.class,
            SectionLayoutProperty.class,
            Integer.class };

    /**
     * Returns the shared static array itself, not a copy, so every section instance hands out the
     * same array; writing into it would change the names seen by all of them.
     */
    @Override
    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }

    /**
     * Returns the shared class array, index-aligned with getPropertyNames; the same no-copy rule
     * applies.
     */
    @Override
    public Class[] getPropertyClasses()
    {
        return PROPERTY_CLASSES;
    }

    /**
     * Returns the shared category array, index-aligned with the names; null entries stand for
     * properties without a category.
     */
    @Override
    public String[] getPropertyCategories()
    {
        return PROPERTY_CATEGORIES;
    }
    // PROPERTY #### END
}
