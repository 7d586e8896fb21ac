/*
 * Models a group whose properties are a BCF start element and an ECF end element, both held as
 * children. Translation, scale and the group id are all read from and written to the BCF.
 * mProperties maps each property class to its current child, and childAdded and childRemoved keep
 * at most one element per class in that map. The constructor seeds the map, adds a BCF if one is
 * passed, and then creates defaults for whatever is still missing.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.HashMap;

/**
 * Represents a group markup element, delimited by a BCF and an ECF element.
 */
public class GrfGroupSyntax
   extends GrfObjectSyntax
   implements IIdentifiableSyntax
{
   /**
    * Keys are exactly the classes in PROPERTY_CLASSES, each pre-seeded with null. containsKey
    * therefore tells whether a child's class is a property class, not whether an element of that
    * class is present.
    */
   private final HashMap<Class,ISyntaxElement> mProperties=new HashMap<Class,ISyntaxElement>();
   
   private static final Class[] PROPERTY_CLASSES=
   {
     AtomGrfBcfSyntax.class,
     AtomGrfEcfSyntax.class,
   };
   
   public GrfGroupSyntax()
   {
      this(null,null,null);
   }
   
   public GrfGroupSyntax(ISyntaxElement parent,ISourceCode sourceCode,AtomGrfBcfSyntax optionalGroup)
   {
      super(parent,sourceCode);

      for (Class clazz : PROPERTY_CLASSES)
      {
         mProperties.put(clazz,null);
      }

      if (optionalGroup!=null)
      {
         addChild(optionalGroup);
      }
      
      ensureAlwaysRequiredProperties();
   }
   
   private AtomGrfBcfSyntax getBcf()
   {
      return (AtomGrfBcfSyntax)mProperties.get(AtomGrfBcfSyntax.class);
   }
   
   public Point getTranslation()
   {
      return getBcf().getTranslation();
   }
   
   public void setTranslation(Point translation)
   {
      getBcf().setTranslation(translation);
   }
   
   public Point getScalePercent()
   {
      return getBcf().getScalePercent();
   }
   
   public void setScalePercent(Point scalePercent)
   {
      getBcf().setScalePercent(scalePercent);
   }
   
   private void ensureAlwaysRequiredProperties()
   {
      AtomGrfBcfSyntax bcf=(AtomGrfBcfSyntax)mProperties.get(AtomGrfBcfSyntax.class);
      if (bcf==null)
      {
         // The default BCF has translation (0,0) and scale point (100,100).
         bcf=new AtomGrfBcfSyntax(this,getSnippet(),new Point(0,0),new Point(100,100),null);
      }
      AtomGrfEcfSyntax ecf=(AtomGrfEcfSyntax)mProperties.get(AtomGrfEcfSyntax.class);
      if (ecf==null)
      {
         ecf=new AtomGrfEcfSyntax(this,getSnippet());
      }
   }
   
   public void childAdded(ISyntaxElement command)
   {
      super.childAdded(command);
      
      // Matching uses the exact runtime class, so a subclass of a property class is not treated as
      // a property.
      Class clazz=command.getClass();
      if (mProperties.containsKey(clazz))
      {
         ISyntaxElement previous=mProperties.get(clazz);
         if (previous!=null)
         {
            // A second element of the same class replaces the first.
            remove(previous,true);
         }
         mProperties.put(clazz,command);
         transferSnippet(command);
      }
   }

   protected void childRemoved(ISyntaxElement command)
   {
      super.childRemoved(command);
      
      Class clazz=command.getClass();
      if (mProperties.containsKey(clazz))
      {
         mProperties.put(clazz,null);
      }
   }

   // ---------------------------------------------------------------------------
   //  IIdentifiableSyntax interface
   // ---------------------------------------------------------------------------
   
   public String getId(boolean forceGenerate)
   {
      // Returns null when there is no BCF. An empty id is replaced by a generated one only when
      // forceGenerate is set, and the new id is stored on the BCF so later calls return it.
      String id=null;
      AtomGrfBcfSyntax bcf=getBcf();
      if (bcf!=null)
      {
         id=bcf.getId();
         if (StringUtilities.isEmpty(id) && forceGenerate)
         {
            id=SyntaxElementIdGenerator.generateId(this);
            bcf.setId(id);
         }
      }
      return id;
   }

   public void setId(String id)
   {
      AtomGrfBcfSyntax bcf=getBcf();
      if (bcf!=null)
      {
         bcf.setId(id);
      }
   }

   @Override
   public String getGeneratedIdBase()
   {
      return "group";
   }
   
}
