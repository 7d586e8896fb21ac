/*
 * Locates styles inside default style collections and collects named styles that can serve as a
 * parent. findStyleInfo walks each top-level style of a collection and its child element styles
 * depth first, and reports the target's direct parent and its top-level ancestor.
 * getNamedStyleFromStyleCollection merges candidates from the main collection, from the siblings
 * under a given parent style and from any further collections into one list with one style per
 * name.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style;

import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleParent;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleHelper;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DefaultStylesDesignerStyleHelper extends StyleHelper
{
    /**
     * Returns null when the style is not found among the collection's top-level styles or any of
     * their descendants.
     */
    public static StyleInfo findStyleInfo( StyleCollection defaultStyleCollection,
                                           Style<?> style )
    {
        StyleInfo result = null;
        for ( Style<?> childStyle : defaultStyleCollection.getChildren() )
        {
            // The collection is the parent of each top-level style, and that top-level style is
            // the root for its whole subtree.
            result = searchInStyle( style,
                                    childStyle,
                                    (StyleParent) defaultStyleCollection,
                                    childStyle );

            if ( result != null )
            {
                return result;
            }
        }

        return null;
    }

    /**
     * A match is decided by equals, so the first equal style in depth-first order wins; every
     * style visited on the way down is cast to AbstractStyle to reach its children.
     */
    private static StyleInfo searchInStyle( Style targetStyle,
                                            Style style,
                                            StyleParent styleParent,
                                            Style styleRootParent )
    {
        if ( style.equals( targetStyle ) )
        {
            return new StyleInfo( styleParent,
                                  null,
                                  styleRootParent );
        }

        final Iterable<Style<?>> childElementsStyles = ( (AbstractStyle) style ).getChildElementsStyles();

        for ( Style childStyle : childElementsStyles )
        {
            // Going one level down, the current style becomes the parent while the root stays
            // fixed; for collection C holding A, which holds B, finding B gives parent A and root
            // A.
            final StyleInfo result = searchInStyle( targetStyle,
                                                    childStyle,
                                                    (AbstractStyle) style,
                                                    styleRootParent );

            if ( result != null )
            {
                return result;
            }
        }

        return null;
    }

    public static List<Style> getNamedStyleFromStyleCollection( StyleCollection defaultStyleCollection,
                                                                Class<? extends Style> styleClass,
                                                                Style targetStyle,
                                                                List<StyleCollection> defaultStyleCollections,
                                                                StyleParent styleParent )
    {
        // Keyed by name so that each name appears at most once in the result.
        final Map<String, Style> result = new HashMap<>();

        getNamedStyleFromStyleCollection( defaultStyleCollection,
                                          styleClass,
                                          result,
                                          targetStyle );

        // Siblings are added only when the parent is a style. They need exactly the same class as
        // styleClass and a non-empty name, must not be the target itself, and never replace a name
        // that is already taken.
        if ( styleParent instanceof AbstractStyle )
        {
            final Iterable<Style<?>> childElementsStyles = ( (AbstractStyle) styleParent ).getChildElementsStyles();

            for ( Style<?> style : childElementsStyles )
            {
                if ( style.getClass() == styleClass &&
                     !Utils.isEmpty( style.getName() ) &&
                     !targetStyle.equals( style ) &&
                     !result.containsKey( style.getName() ) )
                {
                    result.put( style.getName(),
                                style );
                }
            }
        }

        // Further collections are searched last, after the main collection and the siblings.
        if ( Utils.isNotEmpty( defaultStyleCollections ) )
        {
            for ( final StyleCollection styleCollection : defaultStyleCollections )
            {
                getNamedStyleFromStyleCollection( styleCollection,
                                                  styleClass,
                                                  result,
                                                  targetStyle );
            }
        }

        // The values come from a HashMap, so the order of the returned list is not defined.
        return result.values().stream().collect( Collectors.toList() );
    }
}
