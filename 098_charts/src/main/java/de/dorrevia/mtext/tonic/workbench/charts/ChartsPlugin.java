/*
 * On bundle start, connects charts to the shared style and property-editing infrastructure.
 * ChartStyle becomes a child style of ImageStyle and gets its factory. Property-object factories
 * are registered for Axis values, Color arrays and PlotMarkerType arrays. Each factory takes the
 * property's current value from the supplied map, casts it to the registered type, and wraps it
 * together with the parent style object.
 */
package de.dorrevia.mtext.tonic.workbench.charts;

import de.dorrevia.mtext.tonic.charts.style.ChartStyle;
import de.dorrevia.mtext.tonic.charts.style.proptypes.Axis;
import de.dorrevia.mtext.tonic.charts.style.proptypes.PlotMarkerType;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.workbench.charts.style.ColorListObject;
import de.dorrevia.mtext.tonic.workbench.charts.style.PlotMarkerTypeListObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleMaps;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.PropertyObjectFactories;

import java.util.Arrays;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class ChartsPlugin extends AbstractUIPlugin implements BundleActivator
{
  public void start(BundleContext context) throws Exception
  {
    // The base plugin is started first, so registration happens on an initialized plugin.
    super.start(context);
    
    StyleMaps.addStyleChildren(ImageStyle.class, Arrays.asList(new Class[] { ChartStyle.class }));
    StyleMaps.setStyleFactory(ChartStyle.class, ChartStyle.FACTORY);

    // Factories are keyed by value class. The cast assumes the map holds a value of that class for
    // the property; a null value passes the cast unchanged.
    PropertyObjectFactories.addFactory(Axis.class, (property, properties, parent) ->
        new AxisValueObject(parent, property, (Axis) properties.get(property)));

    PropertyObjectFactories.addFactory(Color[].class, (property, properties, parent) ->
      new ColorListObject(parent, property, (Color[]) properties.get(property)));
    
    PropertyObjectFactories.addFactory(PlotMarkerType[].class, (property, properties, parent) ->
      new PlotMarkerTypeListObject(parent, property, (PlotMarkerType[]) properties.get(property)));
  }
}
