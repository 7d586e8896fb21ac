/*
 * Looks up a style by name and exact class, starting from a given style. If the start style does
 * not match and either names are ignored or it has no name, the search goes up through its
 * ancestors. At each ancestor it tries that ancestor's children in priority order, then the start
 * style's own children, and each candidate is searched recursively in the same way.
 */
package de.dorrevia.mtext.tonic.dom.style;

import java.util.HashSet;
import java.util.Set;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public abstract class AbstractStyleRefResolverImpl implements StyleRefResolver
{
  @Override
  public <CE extends ContentElement> Style<CE> resolveStyleReference(Style<?> rootStyle, String name, Class styleType)
  {
    // Each top-level lookup gets a fresh visited set, so separate lookups do not affect each
    // other.
    return resolveStyleReference(rootStyle, name, styleType, new HashSet<Style<?>>());
  }

  /**
   * A style already visited in this search is not searched again, so a style reached again
   * through its parent's children ends the branch.
   */
  private <CE extends ContentElement> Style<CE> resolveStyleReference(Style<?> rootStyle, String name, Class styleType, Set<Style<?>> visited)
  {
    if(rootStyle != null && visited.add(rootStyle))
    {
      if(isMatchingStyle(rootStyle, name, styleType))
        return (Style<CE>)rootStyle;
      else if(isIgnoreName() || Utils.isEmpty(rootStyle.getName()))
      {
        // Search the children of every ancestor first, then the root's own children
        Style<?> parentStyle = rootStyle.getParent();
        while(parentStyle != null)
        {
          for(Style<?> childStyle : parentStyle.childElementsStylesByPriority())
          {
            Style<CE> result = resolveStyleReference(childStyle, name, styleType, visited);
            if(result != null)
              return result;
          }
          parentStyle = parentStyle.getParent();
        }

        for(Style<?> childStyle : rootStyle.childElementsStylesByPriority())
        {
          Style<CE> result = resolveStyleReference(childStyle, name, styleType, visited);
          if(result != null)
            return result;
        }
      }
    }
    return null;
  }

  protected boolean isIgnoreName()
  {
    return false;
  }

  private boolean isMatchingStyle(Style<?> rootStyle, String name, Class styleType)
  {
    String rootStyleName = rootStyle.getName();
    // The class must equal styleType exactly, so an instance of a subclass does not match. A null
    // name throws here.
    if(name.equals(rootStyleName) && rootStyle.getClass().equals(styleType))
      return true;
    else
      return false;
  }
}
