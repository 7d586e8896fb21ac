/*
 * Finds where a style lives in the document tree and gathers the named styles visible from an
 * element. findStyleInfo first searches the root part's default style collections, then climbs
 * from the given element through getNextStyleElement, checking each content element's style (plus
 * table column styles and paragraph numbering styles) and each part's local style collection.
 * searchInStyle walks nested child-element styles depth-first, and the first match is wrapped in a
 * StyleInfo that records its parent, owning element and top-level style. canAcceptChildStyle and
 * getNamedStyles climb the style-parent chain in a similar way, the latter returning a name-sorted
 * list.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleHelper;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleInfo;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StyleViewStyleHelper extends StyleHelper {

    /**
     * Returns null when the target is found nowhere. A hit in a default collection returns at once
     * as a DefaultStyleCollectionStyleInfo; a hit during the element walk breaks out and is
     * returned after the loop.
     */
    public static StyleInfo findStyleInfo(Style targetStyle, AbstractElement rootElement) {
        StyleInfo styleInfo = null;

        //-- check style reference stylecollection in root
        Root root = ElementFinder.getRoot(rootElement);
        // When the element is not under a Root, the default collections are skipped and only the
        // element hierarchy is searched.
        if (root != null) {
            RootPart rootPart = root.getRootPart();

            //-- check default style collections
            Iterable<StyleCollection> defaultStyles = rootPart.getDefaultStyles();
            for (StyleCollection defaultStyleCollection : defaultStyles) {
                for (Style defaultStyle : defaultStyleCollection.getChildren()) {
                    // The collection is passed twice: once as the StyleParent of top-level styles,
                    // and once as the marker that makes searchInStyle build a
                    // DefaultStyleCollectionStyleInfo.
                    styleInfo = searchInStyle(targetStyle, defaultStyle, defaultStyleCollection, rootPart, defaultStyle, defaultStyleCollection);
                    if (styleInfo != null) {
                        return styleInfo;
                    }
                }
            }

        }

        //-- walk up the element hierarchy for every element styles
        AbstractElement currentElement = rootElement;
        // Ends when getNextStyleElement finds no further ContentElement or Part ancestor; every
        // break leaves styleInfo non-null.
        while (currentElement != null) {
            if (currentElement instanceof ContentElement) {
                ContentElement contentElement = (ContentElement) currentElement;
                Style currentElementStyle = (Style) contentElement.getStyle();
                // An element's own style has no StyleParent and no default collection, so a
                // top-level match here yields a plain StyleInfo with a null parent, owned by the
                // element.
                styleInfo = searchInStyle(targetStyle, currentElementStyle, null, contentElement, currentElementStyle, null);
                if (styleInfo != null) {
                    break;
                }

                //-- check column styles when we are looking at a table
                if (currentElement instanceof Table) {
                    ElementList<Column> columns = ((Table) currentElement).getColumns();
                    // A break here leaves only the column loop, so the check below is needed to
                    // stop the outer walk too.
                    for (Column column : columns) {
                        ColumnStyle columnStyle = (ColumnStyle) column.getStyle();
                        styleInfo = searchInStyle(targetStyle, columnStyle, null, column, columnStyle, null);
                        if (styleInfo != null) {
                            break;
                        }
                    }
                    if (styleInfo != null) {
                        break;
                    }
                }

                //-- check numbering styles when we are looking at a paragraph
                if (currentElement instanceof Par) {
                    Par par = (Par) currentElement;
                    NumberingRef numberingRef = par.getNumberingRef();
                    if (numberingRef != null) {
                        // The numbering is resolved by id starting from the paragraph, and its
                        // style is searched with the Numbering, not the paragraph, as the owning
                        // element.
                        Numbering numbering = ElementFinder.getNumberingFor((Element) par, numberingRef.getNumberingId());
                        if (numbering != null) {
                            NumberingStyle numberingStyle = (NumberingStyle) numbering.getStyle();
                            styleInfo = searchInStyle(targetStyle, numberingStyle, null, numbering, numberingStyle, null);
                            if (styleInfo != null) {
                                break;
                            }
                        }
                    }
                }
            }
            else if (currentElement instanceof Part) {

                //-- check local styles of part element
                Part part = (Part) currentElement;
                StyleCollection partStyleCollection = (StyleCollection) part.getStyle();
                // The part's collection becomes the parent of top-level matches, but no default
                // collection is passed, so the result is a plain StyleInfo.
                for (Style certainType : partStyleCollection.getChildren()) {
                    styleInfo = searchInStyle(targetStyle, certainType, partStyleCollection, part, certainType, null);
                    if (styleInfo != null) {
                        break;
                    }
                }
                if (styleInfo != null) {
                    break;
                }
            }

            // Moves to the nearest styled ancestor, or, for a Note, to its note container.
            currentElement = getNextStyleElement(currentElement);
        }

        return styleInfo;
    }

    /**
     * Depth-first: returns a StyleInfo if currentStyle equals the target, else recurses into its
     * child-element styles with currentStyle as the new parent. element, styleRootParent and
     * defaultStyleCollection pass down unchanged. Example: target G under child C under default
     * style S gives StyleInfo(parent C, root part, S, collection).
     */
    private static StyleInfo searchInStyle(Style targetStyle, Style currentStyle, StyleParent currentStyleParent, AbstractElement element, Style styleRootParent, StyleCollection defaultStyleCollection) {
        if (currentStyle.equals(targetStyle)) {
            StyleInfo styleInfo = null;
            if (defaultStyleCollection != null) {
                styleInfo = new DefaultStyleCollectionStyleInfo(currentStyleParent, element, styleRootParent, defaultStyleCollection);
            }
            else {
                styleInfo = new StyleInfo(currentStyleParent, element, styleRootParent);
            }
            
            return styleInfo;
        }

        // Every style that is checked and does not match must be an AbstractStyle for this cast to
        // hold.
        Iterable<Style<?>> childElementsStyles = ((AbstractStyle) currentStyle).getChildElementsStyles();
        for (Style<?> childCertainTypeStyle : childElementsStyles) {
            StyleInfo styleInfo = searchInStyle(targetStyle, childCertainTypeStyle, (AbstractStyle) currentStyle, element, styleRootParent, defaultStyleCollection);
            if (styleInfo != null) {
                return styleInfo;
            }
        }

        return null;
    }

    /**
     * Returns the nearest ancestor that is a ContentElement or Part, or null. For a Note with a
     * non-null container, that container is returned directly without the type check; with a null
     * container, the normal parent walk applies.
     */
    public static AbstractElement getNextStyleElement(AbstractElement currentElement) {
        AbstractElement nextStyleElement = null;
        AbstractElement nextTestElement = (AbstractElement) currentElement.getParent();
        if (currentElement instanceof Note) {
            nextStyleElement = (AbstractElement) ((Note) currentElement).getNoteContainer();
        }
        // Stops either once a candidate is set or when the parent chain runs out.
        while (nextStyleElement == null) {
            if (nextTestElement == null) {
                break;
            }
            if (nextTestElement instanceof ContentElement || nextTestElement instanceof Part) {
                nextStyleElement = nextTestElement;
            }
            else {
                nextTestElement = (AbstractElement) nextTestElement.getParent();
            }
        }
        return nextStyleElement;
    }

    /**
     * Walks up from the first owner via getParentStyleContentElement and returns true at the first
     * owner the child style matches. It checks rootStyleOwner last, then returns false, so owners
     * above it are never tried; it is also false if the chain ends before reaching rootStyleOwner.
     */
    public static boolean canAcceptChildStyle(ContentElement certainTypeElementStylesOwner, AbstractElement rootStyleOwner, Style childStyle) {
        ContentElement styleOwner = certainTypeElementStylesOwner;
        while (styleOwner != null) {
            if (((AbstractStyle) childStyle).matchesElement(styleOwner)) {
                return true;
            }
            if (styleOwner.equals(rootStyleOwner)) {
                return false;
            }
            styleOwner = (ContentElement) styleOwner.getParentStyleContentElement();
        }
        return false;
    }

    /**
     * Styles found from the element upward go into one map keyed by style name, so each name
     * appears at most once in the result. excludeStyle is passed only while visiting
     * elementWithStyle itself; ancestors receive null.
     */
    public static List<Style> getNamedStyles(AbstractElement elementWithStyle, Class<? extends Style> styleClass, Style excludeStyle) {
        Map<String, Style> styleNameToStyleMap = new HashMap<String, Style>();
        
        AbstractElement nextElement = elementWithStyle;
        while (nextElement != null) {
            if (nextElement instanceof Part) {
                // For the root part, the default collections are visited before the part's own
                // collection.
                if (nextElement instanceof RootPart) {
                    Iterable<StyleCollection> defaultStyles = ((RootPart) nextElement).getDefaultStyles();
                    for (StyleCollection defaultStyleCollection : defaultStyles) {
                        getNamedStyleFromStyleCollection(defaultStyleCollection, styleClass, styleNameToStyleMap, nextElement.equals(elementWithStyle) ? excludeStyle : null);
                    }
                    
                }
                
                StyleCollection partStyleCollection = (StyleCollection) ((Part) nextElement).getStyle();
                // A part without a style collection is skipped.
                if (partStyleCollection != null) {
                    getNamedStyleFromStyleCollection(partStyleCollection, styleClass, styleNameToStyleMap, nextElement.equals(elementWithStyle) ? excludeStyle : null);
                }
            }
            else if (nextElement instanceof ContentElement) {
                ContentElement contentElement = (ContentElement) nextElement;
                AbstractStyle elementStyle = (AbstractStyle) contentElement.getStyle();
                getNamedStyleFromStyle(elementStyle, styleClass, styleNameToStyleMap, nextElement.equals(elementWithStyle) ? excludeStyle : null);
            }
            // Climbs through getParentStyleElement until no parent remains.
            nextElement = nextElement.getParentStyleElement();
        }

        // Copies the map values into a list so they can be sorted.
        List<Style> namedStylesList = styleNameToStyleMap.values().stream().collect(Collectors.toList());
        Collections.sort(namedStylesList, new Comparator<Style>() {
            // Collator.getInstance uses the default locale, so names are ordered by that locale's
            // collation rules rather than by raw character codes.
            private final Collator mCollator = Collator.getInstance();
            
            @Override
            public int compare(Style o1, Style o2) {
                String name1 = o1.getName();
                String name2 = o2.getName();
                return mCollator.compare(name1, name2);
            }         
        });
        return namedStylesList;
    }
    
}
