/*
 * Defines a fixed set of six bullet shapes, each a name plus an integer ident, with a lookup by
 * name that ignores letter case. Equality and hash code use only the ident, and the private
 * constructor keeps the set closed.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashMap;

/**
 * Enumeration for possible graphics bullet types.
 */
public class GraphicsBulletType
{
  private final String mName;
  private final int mIdent;

  public static final int ID_CIRCLE = 0;
  public static final int ID_BOX = 1;
  public static final int ID_BOX_SHADE_SMALL = 2;
  public static final int ID_BOX_SHADE_LARGE = 3;
  public static final int ID_DIAMOND = 4;
  public static final int ID_TRIANGLE = 5;

  private GraphicsBulletType(String name, int ident)
  {
    mName = name;
    mIdent = ident;
  }

  @Override
  public String toString()
  {
    return mName;
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == this)
      return true;
    if (o instanceof GraphicsBulletType)
    {
      GraphicsBulletType other = (GraphicsBulletType) o;
      // Two instances with the same ident are equal whatever their names.
      return other.mIdent == mIdent;
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    return mIdent;
  }

  public String getName()
  {
    return mName;
  }

  public int getIdent()
  {
    return mIdent;
  }

  /**
   * These instances must stay above the static block that reads them; if moved below it, getName
   * would be called on null.
   */
  public static final GraphicsBulletType CIRCLE = new GraphicsBulletType("Circle", ID_CIRCLE);
  public static final GraphicsBulletType BOX = new GraphicsBulletType("Box", ID_BOX);
  public static final GraphicsBulletType BOX_SHADE_SMALL = new GraphicsBulletType("BoxShadeSmall", ID_BOX_SHADE_SMALL);
  public static final GraphicsBulletType BOX_SHADE_LARGE = new GraphicsBulletType("BoxShadeLarge", ID_BOX_SHADE_LARGE);
  public static final GraphicsBulletType DIAMOND = new GraphicsBulletType("Diamond", ID_DIAMOND);
  public static final GraphicsBulletType TRIANGLE = new GraphicsBulletType("Triangle", ID_TRIANGLE);

  private static final HashMap<String, GraphicsBulletType> MAP_BY_NAME;
  static
  {
    MAP_BY_NAME = new HashMap<String, GraphicsBulletType>();
    MAP_BY_NAME.put(CIRCLE.getName().toLowerCase(), CIRCLE);
    MAP_BY_NAME.put(BOX.getName().toLowerCase(), BOX);
    MAP_BY_NAME.put(BOX_SHADE_SMALL.getName().toLowerCase(), BOX_SHADE_SMALL);
    MAP_BY_NAME.put(BOX_SHADE_LARGE.getName().toLowerCase(), BOX_SHADE_LARGE);
    MAP_BY_NAME.put(DIAMOND.getName().toLowerCase(), DIAMOND);
    MAP_BY_NAME.put(TRIANGLE.getName().toLowerCase(), TRIANGLE);
  }

  public static GraphicsBulletType fromString(String name)
  {
    // The argument is lowercased to match the map keys, so "BOX" and "box" both give BOX. Unknown
    // names give null, and a null name throws NullPointerException.
    return MAP_BY_NAME.get(name.toLowerCase());
  }

  public static String[] getNames()
  {
    // Order follows HashMap iteration, not declaration order.
    String[] result = new String[MAP_BY_NAME.size()];
    int i = 0;
    for (GraphicsBulletType value : MAP_BY_NAME.values())
    {
      result[i] = value.getName();
      i++;
    }
    return result;
  }
}
