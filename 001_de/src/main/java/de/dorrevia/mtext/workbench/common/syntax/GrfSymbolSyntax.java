package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.graf.SymbolType;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * The GrfSymbolSyntax represents the symbol in the MText syntax.
 */
public class GrfSymbolSyntax extends GrfFilledShapeSyntax
{
    // fields
    private AtomGrfSymSyntax mSymbol;
    
    // constructors
    /**
     * Create a new empty GrfSymbolSyntax. May be used to create new objects programmatically.
     */
    public GrfSymbolSyntax()
    {
    	// The symbol has no type and is at the origin with a zero axis. There is no parent or
    	// source yet.
    	this(null, null, null, null, 
    		 new AtomGrfSymSyntax(null, null, SymbolType.SYMTYP_NONE, 
    				 			  new Point(0, 0), new Point(0, 0)));
    }
    
    GrfSymbolSyntax(ISyntaxElement parent, ISourceCode sourceCode,
    		        GrfLineAttributes optionalLineStyle, GrfFillAttributes optionalFill,
                    AtomGrfSymSyntax symbol)
    {
        super(parent, sourceCode, optionalLineStyle, optionalFill);

        transferSnippet(symbol);
        // as always make sure that there is only one single syntax command
        mSymbol = symbol;
    }
    
    @Override
    protected void childRemoved(ISyntaxElement command)
    {
        super.childRemoved(command);
        // Clear the reference so later calls do not act on a removed command.
        if (command == mSymbol)
            mSymbol = null;
    }
    
    @Override
	public void childAdded(ISyntaxElement command)
    {
        super.childAdded(command);
        if (mSymbol != null && command instanceof AtomGrfSymSyntax)
            remove(mSymbol, true);
        if (command instanceof AtomGrfSymSyntax)
        {
            mSymbol = (AtomGrfSymSyntax) command;
            transferSnippet(command);
        }
    }    
    
    /**
     * @return the Symbol's center.
     */
    public Point getCenter()
    {
        return mSymbol.getCenter();
    }
    
    public void setCenter(Point center)
    {
        mSymbol.setCenter(center);
    }
    
    /**
     * @return the Symbol's axis.
     */
    public Point getAxis()
    {
        return mSymbol.getAxis();
    }
    
    public void setAxis(Point axis)
    {
        mSymbol.setAxis(axis);
    }
    
    @Override
    public Rectangle getBounds()
    {
        // The bounds come only from the symbol command; line and fill attributes do not change
        // them.
        return mSymbol.getBounds();
    }
}
