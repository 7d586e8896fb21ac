/*
 * Models a text object in the graphic source as one character-window atom plus text chunk
 * children, and converts between the window's stored position and the visible text position. The
 * window atom lives in mCharacterWindow and is replaced whenever a new position child is added.
 * Chunks are found by scanning the children and cached until a chunk is added or removed.
 * getTspShift derives an offset from a text start position, the widest chunk and the first chunk's
 * font. getPosition subtracts that offset from the window position and setPosition adds it back,
 * so the two undo each other while the chunks stay unchanged.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.graf.TSPHorizontal;
import de.dorrevia.mtext.editor.model.graf.TSPVertical;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.SWTFontData;

import java.util.ArrayList;
import java.util.List;

public class GrfTextWindowSyntax extends GrfObjectSyntax implements IIdentifiableSyntax
{
    /**
     * The atom that holds position, size, rotation and id; the position, size and rotation
     * accessors dereference it without a null check.
     */
    private AbstractGrfTextPositionSyntax mCharacterWindow;
    /**
     * Lazily built cache of the chunk children in child order; null means stale, and getChunks
     * then rebuilds it.
     */
    private ArrayList<GrfTextChunkSyntax> mChunks = new ArrayList<GrfTextChunkSyntax>();

    public GrfTextWindowSyntax(ISyntaxElement parent, ISourceCode sourceCode, AbstractGrfTextPositionSyntax optionalCharWindow)
    {
        super(parent, sourceCode);
        transferSnippet(optionalCharWindow);
        // Without a given window, a default AtomGrfTcwSyntax is created at (0,0) with a second
        // point of (0, 12 points converted to twips), so the accessors have a window to delegate
        // to.
        if(optionalCharWindow == null)
            optionalCharWindow = new AtomGrfTcwSyntax(this, getSnippet(), new Point(0, 0), new Point(0, (int) Constants.pointToTwips(12.0)), 0, null);
        mCharacterWindow = optionalCharWindow;
    }

    @Override
    public void childAdded(ISyntaxElement command)
    {
        super.childAdded(command);
        // A new chunk invalidates the cache so that getChunks rescans the children.
        if(command instanceof GrfTextChunkSyntax)
            mChunks = null;
        if(command instanceof AbstractGrfTextPositionSyntax)
        {
            // Only one position atom is kept: the previous one is removed from the children before
            // the new one takes its place and snippet.
            if(mCharacterWindow != null)
                remove(mCharacterWindow, true);
            mCharacterWindow = (AbstractGrfTextPositionSyntax) command;
            transferSnippet(command);
        }
    }

    @Override
    protected void childRemoved(ISyntaxElement command)
    {
        super.childRemoved(command);
        if(command instanceof GrfTextChunkSyntax)
            mChunks = null;
        if(command == mCharacterWindow)
            mCharacterWindow = null;
    }

    /**
     * The chunk must be a child of this element, because the loop stops only when it reaches it.
     */
    public Point getChunkPosition(GrfTextChunkSyntax chunk)
    {
        // y: sum of the heights of all chunks before the given one
        int y = 0;
        ISyntaxElement child;
        int index = 0;
        while ((child = getChild(index)) != chunk)
        {
            if (child instanceof GrfTextChunkSyntax)
            {
                GrfTextChunkSyntax chunkChild = (GrfTextChunkSyntax) child;
                y += chunkChild.getHeight();
            }
            index++;
        }
        int width = 0;
        for(int i = 0; i < getChunkCount(); i++)
        {
            int w = getChunk(i).getWidth();
            if(w > width)
                width = w;
        }
        // x: aligned within the widest chunk according to the horizontal text start position
        int xPos = 0;
        TextStartPosition tsp = chunk.getTextStartPosition();
        switch(tsp.getHorizontal().getId())
        {
            case 4: xPos = 0; break;
            // Case 8 centres the chunk in the widest width: widest 100 and chunk 40 give 50 - 20 =
            // 30. Case 12 aligns its right edge at 100 - 40 = 60, and any other id leaves x at 0.
            case 8: xPos = width / 2 - chunk.getWidth() / 2; break;
            case 12: xPos = width - chunk.getWidth(); break;
            default: break;
        }
        return new Point(xPos, y);
    }

    public Point getTspShift()
    {
        return getTspShift(null);
    }

    /**
     * Uses tsp or, when it is null, the first chunk's text start position. Without chunks the
     * shift is (0,0).
     */
    public Point getTspShift(TextStartPosition tsp)
    {
        int cnt = getChunkCount();
    	if(cnt > 0)
        {
            GrfTextChunkSyntax firstChunk = getChunk(0);
            if(tsp == null)
                tsp = firstChunk.getTextStartPosition();
            int x = 0, y = 0;

            TSPHorizontal horizontalTsp = tsp.getHorizontal();
            // Left needs no horizontal shift; right shifts by the widest chunk and middle by half
            // of it, so widths 80 and 120 give x = 120 or x = 60.
            if(!TSPHorizontal.TSP_HORIZ_LEFT.equals(horizontalTsp))
            {
                // for right or middle alignment the shift depends on the
                // width of the longest chunk
                int w = 0;
                for(int i = 0; i < cnt; i++)
                {
                    GrfTextChunkSyntax chunk = getChunk(i);
                    if(w < chunk.getWidth())
                        w = chunk.getWidth();
                }

                if(TSPHorizontal.TSP_HORIZ_RIGHT.equals(horizontalTsp))
                    x += w;
                else if(TSPHorizontal.TSP_HORIZ_MIDDLE.equals(horizontalTsp))
                    x += w / 2;
            }
            TSPVertical verticalTsp = tsp.getVertical();
            // The vertical shift is measured on the letter A in the first chunk's font: center
            // adds half its height, lower adds the height minus its descent, and upper adds
            // nothing.
            if(!TSPVertical.TSP_VERT_UPPER.equals(verticalTsp))
            {
                SWTFontData font = new SWTFontData(null, firstChunk.getFontInformation());
                int lineHeight = font.getCharHeight('A');
                if(TSPVertical.TSP_VERT_CENTER.equals(verticalTsp))
                    y += lineHeight / 2;
                else if(TSPVertical.TSP_VERT_LOWER.equals(verticalTsp))
                    y += lineHeight - font.getCharDescent('A');
            }
            return new Point(x, y);
        }
        return new Point(0, 0);
    }

    public Point getPosition()
    {
        Point tcw = mCharacterWindow.getPosition();
        Point tsp = getTspShift();
        // Window at (500, 300) with a shift of (60, 0) gives a text position of (440, 300);
        // setPosition adds the shift back.
        return new Point(tcw.getX() - tsp.getX(), tcw.getY() - tsp.getY());
    }
    public void setPosition(Point position)
    {
        Point tsp = getTspShift();
        Point tcw = new Point(position.getX() + tsp.getX(), position.getY() + tsp.getY());
        mCharacterWindow.setPosition(tcw);
    }

    public Point getSize()
    {
        return mCharacterWindow.getSize();
    }
    public void setSize(Point size)
    {
        mCharacterWindow.setSize(size);
    }

    public int getRotation()
    {
        return mCharacterWindow.getRotation();
    }
    public void setRotation(int rotation)
    {
        mCharacterWindow.setRotation(rotation);
    }

    @Override
    public Rectangle getBounds()
    {
        // Width and height come from the superclass bounds, while the origin is replaced by the
        // shifted text position.
        Rectangle size = super.getBounds();
        Point position = getPosition();
        return new Rectangle(position.getX(), position.getY(), size.getWidth(), size.getHeight());
    }

    public int getChunkCount()
    {
        return getChunks().size();
    }

    public GrfTextChunkSyntax getChunk(int index)
    {
        return getChunks().get(index);
    }

    /**
     * getChunkCount and getChunk both read through here, so chunk indexes follow child order.
     */
    private List<GrfTextChunkSyntax> getChunks()
    {
        if(mChunks == null)
        {
            mChunks = new ArrayList<GrfTextChunkSyntax>();
            for(int i = 0; i < getChildCount(); i++)
            {
                ISyntaxElement child = getChild(i);
                if(child instanceof GrfTextChunkSyntax)
                    mChunks.add((GrfTextChunkSyntax) child);
            }
        }
        return mChunks;
    }

    @Override
    public String getId(boolean forceGenerate)
    {
        // Returns null when there is no window. Otherwise it returns the window atom's id; when
        // that id is empty and forceGenerate is set, it generates one via SyntaxElementIdGenerator
        // and stores it on the atom.
        String id = null;
        if(mCharacterWindow != null)
        {
            if(mCharacterWindow instanceof AtomGrfTcwSyntax)
            {
                AtomGrfTcwSyntax tcw = (AtomGrfTcwSyntax) mCharacterWindow;
                id = tcw.getId();
                if(StringUtilities.isEmpty(id) && forceGenerate)
                {
                    id = SyntaxElementIdGenerator.generateId(this);
                    tcw.setId(id);
                }
            }
            else
            {
                // Any window that is not an AtomGrfTcwSyntax is cast to AtomGrfTxwSyntax, so only
                // these two types are expected here.
                AtomGrfTxwSyntax txw = (AtomGrfTxwSyntax) mCharacterWindow;
                id = txw.getId();
                if(StringUtilities.isEmpty(id) && forceGenerate)
                {
                    id = SyntaxElementIdGenerator.generateId(this);
                    txw.setId(id);
                }
            }
        }
        return id;
    }

    @Override
    public void setId(String id)
    {
        // Without a window the id is dropped; unlike GrfVectorGraphicSyntax.setId, no atom is
        // created.
        if(mCharacterWindow != null)
        {
            if(mCharacterWindow instanceof AtomGrfTcwSyntax)
            {
                AtomGrfTcwSyntax tcw = (AtomGrfTcwSyntax) mCharacterWindow;
                tcw.setId(id);
            }
            else
            {
                AtomGrfTxwSyntax txw = (AtomGrfTxwSyntax) mCharacterWindow;
                txw.setId(id);
            }
        }
    }

    @Override
    public String getGeneratedIdBase()
    {
        return "text";
    }
}
