/*
 * Builds default values for style property types through a registry that maps each value class to
 * a small factory. The static initializer fills the map once, when the class loads.
 * createDefaultValue looks up the factory for the exact class passed and asks it for a value,
 * forwarding an optional data object. Most factories ignore that data and return their type's
 * default instance, while the Level and Region factories read it to shape the result. A class with
 * no registered factory yields null.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.factories;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DecimalFormatSymbols;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.ImageDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.NumberingLevelsPropertyObject;

import java.util.HashMap;
import java.util.Map;

public class DefaultValueFactories
{
    private static class BordersValueFactory extends DefaultValueFactory<Borders>
    {
        @Override
        protected Borders createDefaultValue(Object data)
        {
            return Borders.getDefaultInstance();
        }
    }

    private static class ColorValueFactory extends DefaultValueFactory<Color>
    {
        @Override
        protected Color createDefaultValue(Object data)
        {
            return Color.getDefaultInstance();
        }
    }

    private static class ColumnDefinitionValueFactory extends DefaultValueFactory<ColumnDefinition>
    {
        @Override
        protected ColumnDefinition createDefaultValue(Object data)
        {
            return ColumnDefinition.getDefaultInstance();
        }
    }

    private static class DecimalFormatSymbolsValueFactory extends DefaultValueFactory<DecimalFormatSymbols>
    {
        @Override
        protected DecimalFormatSymbols createDefaultValue(Object data)
        {
            return DecimalFormatSymbols.getDefaultInstance();
        }
    }

    private static class HTMLEventValueFactory extends DefaultValueFactory<HTMLEvent>
    {
        @Override
        protected HTMLEvent createDefaultValue(Object data)
        {
            return HTMLEvent.getDefaultInstance();
        }
    }

    private static class ImageDefinitionValueFactory extends DefaultValueFactory<ImageDefinition>
    {
        @Override
        protected ImageDefinition createDefaultValue(Object data)
        {
            return ImageDefinition.getDefaultInstance();
        }
    }

    private static class LevelValueFactory extends DefaultValueFactory<Level>
    {
        @Override
        protected Level createDefaultValue(Object data)
        {
            // Without DefaultValueData, the level is built from number 1 and a null definition
            // class. With it, both come from the data. Any other data object, including null,
            // falls back to these starting values.
            Class defaultValueClass = null;
            int definitionNumber = 1;
            if (data instanceof NumberingLevelsPropertyObject.DefaultValueData)
            {
                defaultValueClass = ((NumberingLevelsPropertyObject.DefaultValueData)data).getLevelDefinitnionClazz();
                definitionNumber = ((NumberingLevelsPropertyObject.DefaultValueData)data).getNumber();
            }
            return Level.getDefaultInstance(definitionNumber, defaultValueClass);
        }
    }

    private static class LineStyleValueFactory extends DefaultValueFactory<LineStyle>
    {
        @Override
        protected LineStyle createDefaultValue(Object data)
        {
            return LineStyle.getDefaultInstance();
        }
    }

    private static class PageLayoutValueFactory extends DefaultValueFactory<PageLayout>
    {
        @Override
        protected PageLayout createDefaultValue(Object data)
        {
            return PageLayout.getDefaultInstance();
        }
    }

    private static class PageLayoutsValueFactory extends DefaultValueFactory<PageLayouts>
    {
        @Override
        protected PageLayouts createDefaultValue(Object data)
        {
            // An empty builder is built, so the default holds whatever PageLayouts.builder starts
            // with, and no layouts are added here.
            PageLayouts.Builder builder = PageLayouts.builder();
            return builder.build();
        }
    }

    private static class PageSizeValueFactory extends DefaultValueFactory<PageSize>
    {
        @Override
        protected PageSize createDefaultValue(Object data)
        {
            // Each call returns whatever PageSize.DEFAULT refers to, not a newly built object.
            return PageSize.DEFAULT;
        }
    }

    private static class RegionValueFactory extends DefaultValueFactory<Region>
    {
        @Override
        protected Region createDefaultValue(Object data)
        {
            // When the data object is a String, it names the region. Anything else, including
            // null, gives the name "Region". AbstractTemporaryPropertyObject passes null, so the
            // regions it inserts get that name.
            String name = "Region";
            if (data instanceof String)
            {
                name = (String)data;
            }
            return Region.getDefaultInstance(name);
        }
    }

    private static class RegionAnchorValueFactory extends DefaultValueFactory<RegionAnchor>
    {
        @Override
        protected RegionAnchor createDefaultValue(Object data)
        {
            return RegionAnchor.getDefaultInstance();
        }
    }

    private static class SymbolDefinitionValueFactory extends DefaultValueFactory<SymbolDefinition>
    {
        @Override
        protected SymbolDefinition createDefaultValue(Object data)
        {
            return SymbolDefinition.getDefaultInstance();
        }
    }

    private static class TabValueFactory extends DefaultValueFactory<Tab>
    {
        @Override
        protected Tab createDefaultValue(Object data)
        {
            return Tab.getDefaultInstance();
        }
    }


    private static class TextDefinitionValueFactory extends DefaultValueFactory<TextDefinition>
    {
        @Override
        protected TextDefinition createDefaultValue(Object data)
        {
            return TextDefinition.getDefaultInstance();
        }
    }

    /**
     * Keyed by exact value class. HashMap lookups use Class equality, so a subclass of a
     * registered type finds no factory. Only the static block below fills it.
     */
    private static Map<Class<?>, DefaultValueFactory<?>> mDefaultValueFactories = new HashMap<>();

    static
    {
        // Each entry pairs a class with the factory for that same type, and the unchecked cast in
        // getDefaultValueFactory depends on that pairing. A new type therefore needs both a
        // factory class and a matching put here.
        mDefaultValueFactories.put(Borders.class, new BordersValueFactory());
        mDefaultValueFactories.put(Color.class, new ColorValueFactory());
        mDefaultValueFactories.put(ColumnDefinition.class, new ColumnDefinitionValueFactory());
        mDefaultValueFactories.put(DecimalFormatSymbols.class, new DecimalFormatSymbolsValueFactory());
        mDefaultValueFactories.put(HTMLEvent.class, new HTMLEventValueFactory());
        mDefaultValueFactories.put(TextDefinition.class, new TextDefinitionValueFactory());
        mDefaultValueFactories.put(Level.class, new LevelValueFactory());
        mDefaultValueFactories.put(ImageDefinition.class, new ImageDefinitionValueFactory());
        mDefaultValueFactories.put(LineStyle.class, new LineStyleValueFactory());
        mDefaultValueFactories.put(PageLayout.class, new PageLayoutValueFactory());
        mDefaultValueFactories.put(PageLayouts.class, new PageLayoutsValueFactory());
        mDefaultValueFactories.put(PageSize.class, new PageSizeValueFactory());
        mDefaultValueFactories.put(Region.class, new RegionValueFactory());
        mDefaultValueFactories.put(RegionAnchor.class, new RegionAnchorValueFactory());
        mDefaultValueFactories.put(SymbolDefinition.class, new SymbolDefinitionValueFactory());
        mDefaultValueFactories.put(Tab.class, new TabValueFactory());
    }

    @SuppressWarnings("unchecked")
    private static <T> DefaultValueFactory<T> getDefaultValueFactory(Class<T> valueClass)
    {
        // Returns null for an unregistered class. The cast is unchecked and holds only because of
        // the pairing kept in the static block.
        return (DefaultValueFactory<T>)mDefaultValueFactories.get(valueClass);
    }

    /**
     * Base for the per-type factories. The data argument is whatever the caller of
     * createDefaultValue passed, and it may be null.
     */
    private static abstract class DefaultValueFactory<V>
    {
        protected abstract V createDefaultValue(Object data);
    }

    /**
     * The clazz argument selects the factory, and data is forwarded unchanged. Example:
     * createDefaultValue(Region.class, null) returns Region.getDefaultInstance("Region"), while
     * createDefaultValue(String.class, x) returns null, since String has no factory.
     */
    public static <T> T createDefaultValue(Class<T> clazz, Object data)
    {
        DefaultValueFactory<T> defaultValueFactory = getDefaultValueFactory(clazz);
        if (defaultValueFactory != null)
        {
            return defaultValueFactory.createDefaultValue(data);
        }
        return null;
    }
}
