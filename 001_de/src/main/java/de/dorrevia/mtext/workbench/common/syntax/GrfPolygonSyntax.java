/*
 * Represents a polygon or polyline as a chain of point children, where each point is either
 * absolute or relative to the one before it. On top of the filled shape base it adds bounds, point
 * editing, transformation and id handling. mPoints caches the point list: it is built lazily from
 * the children in order and dropped whenever a point child is added or removed. Only a polygon
 * start point gets fill elements; a polyline start is built unfilled. The id lives on the first
 * point.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.graf.Geometry;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a polygon or polyline markup element.
 */
public class GrfPolygonSyntax
   extends GrfFilledShapeSyntax
   implements IIdentifiableSyntax
{
   /**
    * Cache of point children in child order. Null means getPoints must rebuild it.
    */
   private ArrayList<AtomGrfPolyPointSyntax> mPoints=null;
   
   public GrfPolygonSyntax(boolean polygon)
   {
      // The default shape is a single absolute start point at (0,0).
      this(null,
           null,
           null,
           null,
           new AtomGrfPolyPointSyntax(null,null,
              polygon ? PolyPointType.POLYGON_START : PolyPointType.POLYLINE_START,
              new Point(0,0),
              false,
              null));
   }
   
   public GrfPolygonSyntax(ISyntaxElement parent,ISourceCode sourceCode,GrfLineAttributes optionalLineStyle,
                           GrfFillAttributes optionalFill,AtomGrfPolyPointSyntax startingPoint)
   {
      super(parent,sourceCode,optionalLineStyle,optionalFill,
            PolyPointType.POLYGON_START.equals(startingPoint.getType()));
      transferSnippet(startingPoint);
   }
   
   /**
    * Each point is resolved against the previously resolved one, so relative offsets accumulate.
    * For example, an absolute (10,10) followed by a relative (5,-2) covers x from 10 to 15 and y
    * from 8 to 10.
    */
   public Rectangle getBounds()
   {
      Point prev=null;
      int x1=Integer.MAX_VALUE,y1=Integer.MAX_VALUE;
      int x2=Integer.MIN_VALUE,y2=Integer.MIN_VALUE;
      int cnt=getPoints().size();
      
      for (int i=0;i<cnt;i++)
      {
         Point p=getPoints().get(i).getPosition(prev);
         int x=p.getX();
         int y=p.getY();
         
         if (x<x1)
         {
            x1=x;
         }
         if (x>x2)
         {
            x2=x;
         }
         if (y<y1)
         {
            y1=y;
         }
         if (y>y2)
         {
            y2=y;
         }
         prev=p;
      }
      
      return new Rectangle(x1,y1,x2-x1,y2-y1);
   }
   
   // ---------------------------------------------------------------------------
   //  Point list handling
   // ---------------------------------------------------------------------------

   public void childAdded(ISyntaxElement command)
   {
      super.childAdded(command);
      if (command instanceof AtomGrfPolyPointSyntax)
      {
         mPoints=null;
      }
   }
   
   protected void childRemoved(ISyntaxElement command)
   {
      super.childRemoved(command);
      if (command instanceof AtomGrfPolyPointSyntax)
      {
         mPoints=null;
      }
   }
   
   /**
    * An existing point is made absolute before its new position is set, so value is never read as
    * an offset. An index at or past the end appends one absolute POLY_NEXT point, which is why
    * setPoints fills positions in order.
    */
   public void setPoint(int index,Point value)
   {
      if (index<getPoints().size())
      {
         AtomGrfPolyPointSyntax item=getPoints().get(index);
         
         if (item.isRelative())
         {
            item.setRelative(false);
         }
         item.setPosition(value);
      }
      else
      {
         new AtomGrfPolyPointSyntax(this,getSnippet(),PolyPointType.POLY_NEXT,value,false,null);
      }
   }
   
   /**
    * Applies the given transformation matrix to all points and stores
    * the results as absolute positions.
    */
   public void transform(Geometry.Matrix2DHfloat transformation)
   {
      // Relative points are resolved against the untransformed previous position, because earlier
      // items have already been overwritten with transformed absolute values. Every point ends up
      // absolute.
      Point prevOri=null;

      int cnt=getPoints().size();
      
      for (int i=0;i<cnt;i++)
      {
         AtomGrfPolyPointSyntax item=getPoints().get(i);
         Point p=item.getPosition(prevOri);
         
         Point t=Geometry.vectorTransform(p,transformation);
         
         item.setPosition(t);
         item.setRelative(false);
         
         prevOri=p;
      }
   }

   /**
    * Overwrites the first points.length points, appends any extra ones, then removes surplus
    * points from the end backwards.
    */
   public void setPoints(Point[] points)
   {
      for (int i=0;i<points.length;i++)
      {
         setPoint(i,points[i]);
      }

      for (int i=getPoints().size()-1;i>=points.length;i--)
      {
         remove(getPoints().get(i),true);
      }
   }

   public int getCount()
   {
      return getPoints().size();
   }

   /**
    * A relative point is added to the recursively resolved previous point. A relative first point
    * is returned as stored.
    */
   public Point getPoint(int index)
   {
      AtomGrfPolyPointSyntax pointSyntax = getPoints().get(index);
      if (pointSyntax.isRelative() && index>0)
      {
         Point prevPoint = getPoint(index-1);
         Point position = pointSyntax.getPosition();
         return new Point(prevPoint.getX()+position.getX(),prevPoint.getY()+position.getY());
      }
      return getPoints().get(index).getPosition();
   }

   public boolean isPolygon()
   {
      // Whether the shape is a polygon is taken from the first point's type; with no points the
      // result is false.
      if (getPoints().size()==0)
         return false;
      return PolyPointType.POLYGON_START.equals(getPoints().get(0).getType());
   }

   private List<AtomGrfPolyPointSyntax> getPoints()
   {
      if (mPoints==null)
      {
         mPoints=new ArrayList<AtomGrfPolyPointSyntax>();
         for (int i=0;i<getChildCount();i++)
         {
            ISyntaxElement child=getChild(i);
            if (child instanceof AtomGrfPolyPointSyntax)
            {
               mPoints.add((AtomGrfPolyPointSyntax)child);
            }
         }
      }
      
      return mPoints;
   }

   // ---------------------------------------------------------------------------
   //  IIdentifiableSyntax interface
   // ---------------------------------------------------------------------------
   
   public String getId(boolean forceGenerate)
   {
      String id=null;
      // Ids are kept on the first point. With no points, getId returns null and setId does
      // nothing.
      AtomGrfPolyPointSyntax startPoint=(getCount()==0) ? null : getPoints().get(0);
      if (startPoint!=null)
      {
         id=startPoint.getId();
         if (StringUtilities.isEmpty(id) && forceGenerate)
         {
            id=SyntaxElementIdGenerator.generateId(this);
            startPoint.setId(id);
         }
      }
      return id;
   }

   public void setId(String id)
   {
      AtomGrfPolyPointSyntax startPoint=(getCount()==0) ? null : getPoints().get(0);
      if (startPoint!=null)
      {
         startPoint.setId(id);
      }
   }
   
   @Override
   public String getGeneratedIdBase()
   {
      if (isPolygon())
      {
         return "polygon"; 
      }
      else
      {
         return "polyline";
      }
   }
}
