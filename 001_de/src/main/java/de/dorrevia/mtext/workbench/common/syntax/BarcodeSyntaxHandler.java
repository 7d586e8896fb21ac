/*
 * Turns the barcode parser's callbacks into syntax atoms. Before the callbacks arrive, the caller
 * sets the source code, and before each callback it sets the current source line. handleBegin
 * creates a BarcodeSyntax under the given parent and adds the begin atom. Every later handle
 * method creates one atom for the current line. Those atoms go under that barcode syntax, or under
 * the original parent when handleBegin has not yet run. The atoms are not stored here; getInstance
 * and getBarcodeSyntax return only the BarcodeSyntax that was built.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.BarcodeCommandHandler;
import de.dorrevia.mtext.editor.model.ByteBuffer;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class BarcodeSyntaxHandler
    implements BarcodeCommandHandler
{
    /**
     * The parent given at construction. It becomes the barcode syntax's parent and is the fallback
     * parent before handleBegin.
     */
    private ISyntaxElement mParent;

    private BarcodeSyntax mBarcodeSyntax;
    /**
     * Every created atom receives this snippet, so setCurrentLine must move it forward before each
     * callback.
     */
    private ISourceSnippet mCurrentLine;
    private ISourceCode mSourceCode;

    public BarcodeSyntax getBarcodeSyntax()
    { return mBarcodeSyntax; }

    public BarcodeSyntaxHandler(ISyntaxElement parent)
    {
        mParent = parent;
    }
    
    public Object getInstance()
    {
        return mBarcodeSyntax;
    }

    public void handleBegin(ImagePropertyMap props)
    {
        // setSourceCode must run before this call, or the barcode syntax is built with a null
        // source code. A second handleBegin replaces the reference.
        mBarcodeSyntax = new BarcodeSyntax(mParent, mSourceCode);
        
        // Nullable integer sizes become UnitValue in UnitValue.INTERNAL only when present.
        // positionRelativeX maps to Anchor.Horizontal.RELATIVE only for Boolean.TRUE, and null or
        // false both give null.
        Integer bottom = props.getBottom();
        new AtomOclBarBeginSyntax(mBarcodeSyntax, mCurrentLine, props.getId(), props.getRole(), props.getDescription(),
            bottom == null ? null : new UnitValue(bottom, UnitValue.INTERNAL), props
                .getWrap(), Boolean.TRUE.equals(props.getPositionRelativeX()) ? Anchor.Horizontal.RELATIVE
                : null, props.getVerticalAnchor(), props.getBreakBefore(), props.getBreakAfter(),
            props.getBindWithNext(), props.getBindWithPrevious(), props.getMinimumSpace() == null ? null
                : new UnitValue(props.getMinimumSpace(), UnitValue.INTERNAL), props
                .getPrevWidows(), props.getSpaceAfterResolution(), props
                .getSpaceBeforeResolution());
    }

    private ISyntaxElement getParent()
    { return mBarcodeSyntax == null ? mParent : mBarcodeSyntax; }

    public void handleCodeSize(int codeSize)
    {
        new AtomOclBarSizeSyntax(getParent(), mCurrentLine, codeSize);
    }

    public void handleCodeType(String codeType)
    {
        new AtomOclBarCodeSyntax(getParent(), mCurrentLine, codeType);
    }

    public void handleContinuation(int continuation)
    {
        new AtomOclBarContinuationSyntax(getParent(), mCurrentLine, continuation);
    }

    public void handleDataColumns(int dataColumns)
    {
        new AtomOclBarDataColumnsSyntax(getParent(), mCurrentLine, dataColumns);
    }

    public void handleErrorLevel(int errorLevel)
    {
        new AtomOclBarErrorLevelSyntax(getParent(), mCurrentLine, errorLevel);
    }

    public void handleInputData(ByteBuffer data)
    {
        new AtomOclBarInputSyntax(getParent(), mCurrentLine, data.toString());
    }

    public void handleOrientation(int orientation)
    {
        new AtomOclBarOrientationSyntax(getParent(), mCurrentLine, orientation);
    }

    public void handleOrientationInverted(int orientationInverted)
    {
        new AtomOclBarOrientationInvertedSyntax(getParent(), mCurrentLine, orientationInverted);
    }

    public void handlePosition(int x, int y)
    {
        // The constructor receives y before x and false as the last argument. handleInline uses
        // the same atom with 0, 0 and true instead.
        new AtomOclBarPositionSyntax(getParent(), mCurrentLine, y, x, false);
    }

    public void handleResolution(int resolution)
    {
        new AtomOclBarResolutionSyntax(getParent(), mCurrentLine, resolution);
    }

    public void handleTextFont(String fontName, int fontSize)
    {
        new AtomOclBarTextFontSyntax(getParent(), mCurrentLine, fontName, fontSize);
    }

    public void handleTextPosition(int textPosition)
    {
        new AtomOclBarTextPositionSyntax(getParent(), mCurrentLine, textPosition);
    }

    public void handleTileSizeX(int tileSizeX)
    {
        new AtomOclBarTileSizeXSyntax(getParent(), mCurrentLine, tileSizeX);
    }

    public void handleTileSizeY(int tileSizeY)
    {
        new AtomOclBarTileSizeYSyntax(getParent(), mCurrentLine, tileSizeY);
    }

    public void handleTransparent(boolean value)
    {
        new AtomOclBarTransparentSyntax(getParent(), mCurrentLine, value);
    }

    public void handleEnd()
    {
        // mBarcodeSyntax is not cleared here, so getInstance still returns the finished syntax
        // after the end atom.
        new AtomOclBarEndSyntax(getParent(), mCurrentLine);
    }

    /**
     * This must be called for each parsed line before that line's callback.
     */
    public void setCurrentLine(ISourceSnippet currentLine)
    { mCurrentLine = currentLine; }

    public void setSourceCode(ISourceCode sourceCode)
    { mSourceCode = sourceCode; }

    public void handleHeight(int height)
    {
        new AtomOclBarHeightSyntax(getParent(), mCurrentLine, height);
    }

    public void handleWidth(int width)
    {
        new AtomOclBarWidthSyntax(getParent(), mCurrentLine, width);
    }

    public void handleColorInverted(int colorInverted)
    {
        new AtomOclBarColorInvertedSyntax(getParent(), mCurrentLine, colorInverted);
    }

    public void handleRotationCompatibility(int rotationCompatibility)
    {
        new AtomOclBarRotationCompatibilitySyntax(getParent(), mCurrentLine, rotationCompatibility);
    }

    public void handleEncoding(int encoding)
    {
        new AtomOclBarEncodingSyntax(getParent(), mCurrentLine, encoding);
    }

    public void handleInline()
    {
        // An inline barcode is recorded as a position atom at 0, 0 with the last flag set to true.
        new AtomOclBarPositionSyntax(getParent(), mCurrentLine, 0, 0, true);
    }
}
