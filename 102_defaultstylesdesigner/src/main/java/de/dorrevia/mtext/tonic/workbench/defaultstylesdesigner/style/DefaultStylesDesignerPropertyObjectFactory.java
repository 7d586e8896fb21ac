/*
 * Builds the property-sheet model for the default styles designer: one DefaultStyleObject for a
 * style, or one DefaultStyleStyleVariantObject for a style variant, filled with property objects.
 * For a style, entries are added in a fixed order: name, title, parent, element matchers, the
 * hide-in-editor flag, then each local property. For a variant, the minimum media width comes
 * first, then the variant's own properties. Each entry is added only when its source value is
 * present and a property object is produced for it, so a style with nothing set gets an object
 * with no entries. The manager and info provider are passed to the model objects and to the
 * parent-candidate lookup.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleParent;
import de.dorrevia.mtext.tonic.dom.style.matcher.AndElementMatcher;
import de.dorrevia.mtext.tonic.dom.style.matcher.ElementMatcher;
import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleInfo;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.StylePropertyObjectFactory;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalHideInEditorPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalMinMediaWidthProperty;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalNamePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalStyleParentPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalTitlePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PropertyObject;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.DefaultStylesManager;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style.model.DefaultStyleObject;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style.model.DefaultStyleStyleVariantObject;

import java.util.Iterator;
import java.util.List;

public class DefaultStylesDesignerPropertyObjectFactory extends StylePropertyObjectFactory
{
    /**
     * Overload for plain styles; the generic overload below takes a style variant together with
     * the style that owns it.
     */
    public static DefaultStyleObject createModelStyleObjectTree( Style style,
                                                                 DefaultStylesManager manager,
                                                                 DefaultStylesComposite.DefaultStylesDesignerInfoProvider defaultStylesDesignerInfoProvider )
    {
        return createStyleObject( style,
                                  manager,
                                  defaultStylesDesignerInfoProvider );
    }

    private static DefaultStyleObject createStyleObject( Style style,
                                                         DefaultStylesManager manager,
                                                         DefaultStylesComposite.DefaultStylesDesignerInfoProvider defaultStylesDesignerInfoProvider )
    {
        // The result is created first so that each property object can be given it as its owner.
        final DefaultStyleObject result = new DefaultStyleObject( style,
                                                                  manager,
                                                                  defaultStylesDesignerInfoProvider );

        final String styleName = style.getName();

        // A null name adds no Name entry.
        if ( styleName != null )
        {
            result.addPropertyObject( new AdditionalNamePropertyObject( result,
                                                                        "Name",
                                                                        styleName,
                                                                        true ) );
        }

        final Localizable styleTitle = style.getTitle();

        if ( styleTitle != null )
        {
            // The title entry also receives the manager's current project.
            result.addPropertyObject( new AdditionalTitlePropertyObject( result,
                                                                         "Title",
                                                                         styleTitle,
                                                                         manager.getCurrentProject(),
                                                                         true ) );
        }

        final String parentName = style.getParentName();

        // Null and empty parent names both mean no parent, so neither the Parent entry nor the
        // candidate lookup happens.
        if ( parentName != null && !parentName.isEmpty() )
        {
            // A style with a parent name has to be known to the info provider, because
            // getStyleParent is called on the result without a null check.
            final StyleInfo styleInfo = defaultStylesDesignerInfoProvider.getStyleInfo( style );
            final StyleParent styleParent = styleInfo.getStyleParent();

            // Candidates for the parent chooser are gathered by DefaultStylesDesignerStyleHelper
            // from the main collection, from siblings under styleParent and from the other
            // collections, with at most one style per name.
            final List<Style> namedStyles = DefaultStylesDesignerStyleHelper.getNamedStyleFromStyleCollection( manager.getDefaultStyleCollection(),
                                                                                                               style.getClass(),
                                                                                                               style,
                                                                                                               manager.getDefaultStyleCollections(),
                                                                                                               styleParent );

            // The entry holds the current parent object, the stored parent name and the candidate
            // list.
            final AdditionalStyleParentPropertyObject additionalPropertyStyleParent = new AdditionalStyleParentPropertyObject( result,
                                                                                                                               "Parent",
                                                                                                                               style.getParent(),
                                                                                                                               parentName,
                                                                                                                               namedStyles,
                                                                                                                               true );
            result.addPropertyObject( additionalPropertyStyleParent );
        }

        ElementMatcher elementMatcher = style.getElementMatcher();

        // An AND matcher is flattened one level, so each direct child matcher gets its own entry;
        // for example, an AND of three matchers yields up to three entries. A nested AND is handed
        // on as a single matcher.
        if ( elementMatcher instanceof AndElementMatcher )
        {
            final AndElementMatcher andElementMatcher = (AndElementMatcher) elementMatcher;

            for ( final ElementMatcher elementMatcherChild : andElementMatcher.getMatchers() )
            {
                final AdditionalPropertyObject child = createAdditionalMatcherProperty( elementMatcherChild,
                                                                                        result );
                // Child matchers that produce no property object are skipped.
                if ( child != null )
                {
                    result.addPropertyObject( child );
                }
            }
        }
        else
        {
            // Any matcher other than an AND is handed over whole; a null result adds nothing.
            final AdditionalPropertyObject child = createAdditionalMatcherProperty( elementMatcher,
                                                                                    result );
            if ( child != null )
            {
                result.addPropertyObject( child );
            }
        }

        // Only AbstractStyle exposes the hide-in-editor flag, so other Style kinds get no such
        // entry, and a null flag adds none either.
        if ( style instanceof AbstractStyle )
        {
            final Boolean hideInEditor = ( (AbstractStyle) style ).getHideInEditor();
            if ( hideInEditor != null )
            {
                result.addPropertyObject( new AdditionalHideInEditorPropertyObject( result,
                                                                                    "HideInEditor",
                                                                                    hideInEditor ) );
            }
        }

        // Each key of the style's local values becomes one entry, in the order the iterator yields
        // them; keys for which createPropertyObject returns null are left out.
        final PropertyValues localPropertyValues = style.getLocalPropertyValues();

        final Iterator<Property> keys = localPropertyValues.keys();
        while ( keys.hasNext() )
        {
            final Property next = keys.next();
            // Raw types are used because the keys come from a raw Iterator<Property>.
            @SuppressWarnings("rawtypes")
            final PropertyObject child = createPropertyObject( next,
                                                               localPropertyValues,
                                                               result );
            if ( child != null )
            {
                result.addPropertyObject( child );
            }
        }

        return result;
    }

    /**
     * style is the style that owns the variant; both are stored in the resulting model object.
     */
    public static <E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> DefaultStyleStyleVariantObject createModelStyleObjectTree( V styleVariant,
                                                                                                                                                                  S style,
                                                                                                                                                                  DefaultStylesManager manager,
                                                                                                                                                                  DefaultStylesComposite.DefaultStylesDesignerInfoProvider infoProvider )
    {
        return createStyleObject( styleVariant,
                                  style,
                                  manager,
                                  infoProvider );
    }

    private static <E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> DefaultStyleStyleVariantObject createStyleObject( V styleVariant,
                                                                                                                                                             S style,
                                                                                                                                                             DefaultStylesManager manager,
                                                                                                                                                             DefaultStylesComposite.DefaultStylesDesignerInfoProvider infoProvider )
    {
        final DefaultStyleStyleVariantObject<E, S, V> result = new DefaultStyleStyleVariantObject<>( styleVariant,
                                                                                                     style,
                                                                                                     manager,
                                                                                                     infoProvider );

        final MediaQuery mediaQuery = styleVariant.getMediaQuery();

        // Without a media query the variant gets no MinMediaWidth entry.
        if ( mediaQuery != null )
        {
            AdditionalMinMediaWidthProperty additionalMinMediaWidthPropertyObject = new AdditionalMinMediaWidthProperty( result,
                                                                                                                         "MinMediaWidth",
                                                                                                                         mediaQuery.getMinMediaWidth() );
            result.addPropertyObject( additionalMinMediaWidthPropertyObject );
        }

        // The variant's values come from getProperties rather than getLocalPropertyValues, but
        // they are turned into entries the same way as a style's.
        final PropertyValues localPropertyValues = styleVariant.getProperties();

        final Iterator<Property> keys = localPropertyValues.keys();
        while ( keys.hasNext() )
        {
            final Property next = keys.next();
            @SuppressWarnings("rawtypes")
            final PropertyObject child = createPropertyObject( next,
                                                               localPropertyValues,
                                                               result );
            if ( child != null )
            {
                result.addPropertyObject( child );
            }
        }

        return result;
    }
}
