/*
 * Root-capable syntax element for a vector graphic whose position, size, anchors, units, role and
 * id are held by one AtomGrfMGrafSyntax child. Most accessors first call ensureCommand, which
 * creates that atom on demand, and childAdded keeps at most one such atom by removing the previous
 * one. With no parent, the element serves as its own root and holds the property listeners. It
 * then also counts nested loading phases and reports isLoading from that count. The remaining
 * fields are layout values (view position, line height, scale, offset, document position) that
 * callers set and read.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.IRootSyntaxElement;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.ISyntaxPropertyChangeListener;
import de.dorrevia.mtext.util.source.SyntaxPropertyChangeEvent;

import java.util.ArrayList;
import java.util.HashMap;

public class GrfVectorGraphicSyntax extends ComplexMTextSyntax implements IRootSyntaxElement, IIdentifiableSyntax
{
	/**
	 * Listeners notified by firePropertyChangeEvent in registration order; adding one twice makes
	 * it receive each event twice.
	 */
	private final ArrayList<ISyntaxPropertyChangeListener> mPropertyListeners = new ArrayList<ISyntaxPropertyChangeListener>();
    /**
     * The single graphic command atom; it is set only in childAdded and cleared in childRemoved.
     */
    private AtomGrfMGrafSyntax mGrafCommand;
    /**
     * Nesting depth of loading phases, consulted only when the element has no parent.
     */
    private int mLoading;
    private Point mViewPosition;
    private int mLineHeight;
    private double mScale = 1.0;
    private Point mOffset = new Point(0, 0);
    private int mDocumentPosition;
    /**
     * Passed to each AtomGrfMGrafSyntax that ensureCommand creates.
     */
    private boolean mGenerateGrfMGrafSourceCodeLine = true;
    private boolean mAutoCreated;

    public GrfVectorGraphicSyntax(ISyntaxElement parent, ISourceSnippet snippet)
    {
        super(parent, snippet);
    }

    public GrfVectorGraphicSyntax(ISyntaxElement parent, ISourceCode sourceCode)
    {
        super(parent, sourceCode);
    }

    @Override
    public void childAdded(ISyntaxElement command)
    {
        super.childAdded(command);
        if(command instanceof AtomGrfMGrafSyntax)
        {
            // A second command replaces the first: the old atom is removed from the children and
            // the new one takes over the snippet.
            if(mGrafCommand != null)
                remove(mGrafCommand, true);
            mGrafCommand = (AtomGrfMGrafSyntax) command;
            transferSnippet(command);
        }
    }

    @Override
    protected void childRemoved(ISyntaxElement command)
    {
        super.childRemoved(command);
        if(command == mGrafCommand)
            mGrafCommand = null;
    }

	@Override
	public void update(HashMap context)
	{
		ensureCommand();
		super.update(context);
	}

	/**
	 * Creates a default command only when none is set. The new atom is not assigned here, because
	 * only childAdded sets mGrafCommand, and every caller that dereferences mGrafCommand right
	 * after this call depends on that.
	 */
	public void ensureCommand()
    {
        if(mGrafCommand == null)
            new AtomGrfMGrafSyntax(this, null, mGenerateGrfMGrafSourceCodeLine);
    }

    ////////////////////////////////////////////////////////////////////////////
    // ATOMS //
    ////////////////////////////////////////////////////////////////////////////

    public Point getPosition()
    {
        ensureCommand();
        return mGrafCommand.getPosition();
    }
    public void setPosition(Point position)
    {
    	ensureCommand();
        mGrafCommand.setPosition(position);
    }
    public void setPositionXRelative(boolean value)
    {
    	ensureCommand();
    	// true sets the horizontal anchor to RELATIVE; false clears it to null, which
    	// isPositionXRelative reads as not relative.
    	mGrafCommand.setAnchorX(value ? Anchor.Horizontal.RELATIVE : null); 
    }
    
    public void setVerticalAnchor(Anchor.Vertical value)
    {
    	ensureCommand();
        mGrafCommand.setAnchorY(value);
    }
    
    public ImageProperty.SizeUnit getPositionUnit()
    {
    	ensureCommand();
        return mGrafCommand.getPositionUnit();
    }
    public void setPositionUnit(ImageProperty.SizeUnit unit)
    {
    	ensureCommand();
        mGrafCommand.setPositionUnit(unit);
    }

    public Point getSize()
    {
        ensureCommand();
    	return mGrafCommand.getSize();
    }
    public void setSize(Point size)
    {
        ensureCommand();
    	mGrafCommand.setSize(size);
    }

    @Override
    public void addPropertyChangeListener(ISyntaxPropertyChangeListener listener)
    {
    	mPropertyListeners.add(listener);
    }
    @Override
    public void removePropertyChangeListener(ISyntaxPropertyChangeListener listener)
    {
    	mPropertyListeners.remove(listener);
    }
    @Override
    public void firePropertyChangeEvent(Object source, ISyntaxElement propertySource, String propertyName)
    {
    	if(mPropertyListeners == null || mPropertyListeners.size() <= 0)
    		return;
    	SyntaxPropertyChangeEvent event = new SyntaxPropertyChangeEvent(source, propertySource, propertyName);
        for(ISyntaxPropertyChangeListener l : mPropertyListeners)
        	l.propertyChanged(event);
    }

    @Override
    public IRootSyntaxElement getRoot()
    {
        // A graphic with no root above it serves as its own root.
        IRootSyntaxElement superRoot = super.getRoot();
        return superRoot == null ? this : superRoot;
    }

    public AtomGrfMGrafSyntax getGrafCommand()
	{
		return mGrafCommand;
	}
    
    @Override
    public boolean isLoading()
    {
        // With a parent, the loading state comes from the superclass. Without one, it is true
        // while at least one setLoading(true) is still unmatched.
        return getParent() != null ? super.isLoading() : mLoading > 0;
    }
    public void setLoading(boolean loading)
    {
        // Calls nest and must be paired: two true calls and one false call leave the count at 1,
        // so the graphic is still loading.
        if(loading)
            mLoading++;
        else
            mLoading--;
    }

    @Override
    public void mergeChanges(ISyntaxElement source)
    {
        // The merge runs inside a loading phase, and the finally block ends that phase even when
        // the merge throws, keeping the count balanced.
        setLoading(true);
        try
        {
            super.mergeChanges(source);
        }
        finally
        {
            setLoading(false);
        }
    }

    public boolean isFixedSize()
    {
        // Fixed unless the command has a size unit other than FIX; having no command or a null
        // unit also counts as fixed.
        if(getGrafCommand() != null)
        {
            ImageProperty.SizeUnit sizeUnit = getGrafCommand().getSizeUnit();
            if(sizeUnit == null || sizeUnit == ImageProperty.SizeUnit.FIX)
                return true;
            else return false;
        }
        return true;
    }

    /**
     * A position to position graphic inside a paragraph with absolute position
     * within page
     */
	public Point getViewPosition()
	{
		return mViewPosition;
	}
	/**
	 * A position to position graphic inside a paragraph with absolute position
	 * within page
	 */
	public void setViewPosition(Point value)
	{
		mViewPosition = value;
	}

	/**
	 * Specifies a line height for the hosting paragraph
	 */
    public int getLineHeight()
	{
		return mLineHeight;
	}
    /**
     * Specifies a line height for the hosting paragraph
     */
	public void setLineHeight(int lineHeight)
	{
		mLineHeight = lineHeight;
	}

    /**
     * Calculates the vector graphic size from the bounds of its elements.
     */
    public Point getFixedSize()
    {
        Rectangle bounds = null;
        // Starts from an empty rectangle at the origin, so the result is the width and height of
        // the bounds GrfObjectSyntax.getBounds collects for this graphic.
        bounds = GrfObjectSyntax.getBounds(this, new Rectangle(0, 0, 0, 0));
        return new Point(bounds.getWidth(), bounds.getHeight());
    }
	public void setScale(double scale)
	{
		mScale = scale;
	}
	public double getScale()
	{
		return mScale;
	}
	public void setOffset(Point offset)
	{
		mOffset = offset;
	}
	public Point getOffset()
	{
		return mOffset;
	}
    public Integer getMGrafCommandLineNumber()
    {
        return getAtomLineNumber(mGrafCommand);
    }
    public void setDocumentPosition(int documentPosition)
    {
        mDocumentPosition = documentPosition;
    }
    public int getDocumentPosition()
    {
        return mDocumentPosition;
    }
    public boolean isGenerateGrfMGrafSourceCodeLine()
    {
        return mGenerateGrfMGrafSourceCodeLine;
    }
    public void setGenerateGrfMGrafSourceCodeLine(boolean generateGrfMGrafSourceCodeLine)
    {
        mGenerateGrfMGrafSourceCodeLine = generateGrfMGrafSourceCodeLine;
    }

    public boolean isPositionXRelative()
    {
    	ensureCommand();
    	return Anchor.Horizontal.RELATIVE.equals(mGrafCommand.getAnchorX());
    }
    public Anchor.Vertical getVerticalAnchor()
    {
    	ensureCommand();
    	Anchor.Vertical anchorY = mGrafCommand.getAnchorY();
    	// A command without a vertical anchor is reported as ABSOLUTE.
    	return anchorY == null ? Anchor.Vertical.ABSOLUTE : anchorY;
    }

	public ElementRoleType getRole()
	{
		// Unlike most accessors here, this one creates no command and returns null without one.
		return mGrafCommand == null ? null : mGrafCommand.getRole();
	}
	public void setRole(ElementRoleType role)
	{
		ensureCommand();
		mGrafCommand.setRole(role);
	}

	@Override
	public String getId(boolean forceGenerate)
	{
        String id = null;
        // Reads the id only from an existing command, generating and storing one when the id is
        // empty and forceGenerate is set. Without a command it returns null, whereas setId creates
        // one.
        if(mGrafCommand != null)
        {
            id = mGrafCommand.getId();
            if(StringUtilities.isEmpty(id) && forceGenerate)
            {
                id = SyntaxElementIdGenerator.generateId(this);
                mGrafCommand.setId(id);
            }
        }
        return id;
	}
	@Override
	public void setId(String id)
	{
		ensureCommand();
		mGrafCommand.setId(id);
	}
	@Override
	public String getGeneratedIdBase()
	{
		return "vectorGraphics";
	}

	public void setAutoCreated(boolean autoCreated)
	{
		mAutoCreated = autoCreated;
	}
	public boolean isAutoCreated()
	{
		return mAutoCreated;
	}
}
