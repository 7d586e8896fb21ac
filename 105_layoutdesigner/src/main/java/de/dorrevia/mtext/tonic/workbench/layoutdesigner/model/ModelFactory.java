/*
 * Converts between the PageLayout dom and the editor's PageLayoutModel in both directions, and
 * also reads a PageLayout from XML. createModel copies the layout properties, builds one
 * RegionModel per local region and orders the regions through sortRegions. The createDOM methods
 * reverse this, using the shared createRegion and createPageLayout to build the dom objects. The
 * factory keeps no state between calls.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Creates style model PageLayout from dom-object and back and other stuff around 
 * 
 *
 */
public class ModelFactory {
    
    public ModelFactory() {
    }
    
 
    /**
     * Each region model gets the layout's root before its properties are copied, and additional
     * properties are created against the finished layout model. The sorted list then becomes the
     * REGIONS property, and the dom's parent is carried over.
     */
    public PageLayoutModel createModel(PageLayout dom) {
        PageLayoutModel result = new PageLayoutModel();
        PageLayoutProperties.copyProperties(dom, result);
        
        ArrayList<RegionModel> regions = new ArrayList<>();
        for (Region r : dom.getLocalRegions()) {
            RegionModel model = new RegionModel();
            model.setRoot(result.getRoot());
            RegionProperties.copyProperties(r, model);
            RegionAdditionalProperties.createAdditionalProperties(model, result);
            regions.add(model);
        }
        // Ordering has to happen before REGIONS is set, because the stored list is the one the
        // editor later indexes.
        regions = sortRegions(dom, regions);
        result.set(PageLayoutProperties.REGIONS, regions);
        result.setParent(dom.getParent());
        return result;
    }
    
    /**
     * If PageLayout has a parent and regions could be matched with the region order, the regions are sorted after
     * the region order and the regions missing in it are appended.
     * 
     * @param dom
     * @param regions
     * @return regions after sorting
     */
    private ArrayList<RegionModel> sortRegions(PageLayout dom, ArrayList<RegionModel> regions) {
        // For each name in the region order, the first region with that name is taken, and
        // continue reg moves on to the next name.
        boolean hasParent = dom.getParent() != null;
        List<String> regionOrder = dom.getRegionOrder();
        
        ArrayList<RegionModel> orderedRegions = new ArrayList<>();
        
        reg: for (String name : regionOrder) {
            for (RegionModel model : regions) {
                String modelName = (String) model.get(RegionProperties.NAME);
                if (modelName != null && modelName.equals(name)) {
                    orderedRegions.add(model);
                    continue reg;
                }
            }
        }
        
        // regions of model->copy are sorted after regionOrder. If not possible, sort after list order of regions
        boolean fromList = orderedRegions.isEmpty() || !hasParent;
        
        // Keeps the plain list order when nothing matched or when the layout has no parent,
        // whatever regionOrder contains.
        if (fromList) {
            return regions;
        } else {
            // Unmatched regions are appended in list order. For example, regions A, B, C with order
            // [A] and a parent give [A, B, C].
            if (regions.size() > orderedRegions.size()) {
                // Only runs when some regions are still unplaced, and it keeps their original
                // relative order.
                for (RegionModel model : regions) {
                    if (!orderedRegions.contains(model)) {
                        orderedRegions.add(model);
                    }
                }
            }
            return fromList ? regions : orderedRegions;
        }
    }
    
    /**
     * Builds one Region per model in list order; REGIONS must be set on the model, because the
     * loop does not check for null.
     */
    public PageLayout createDOM(PageLayoutModel model) {
        ArrayList<Region> regions = new ArrayList<Region>();
        List<RegionModel> regionModels = (List<RegionModel>)model.get(PageLayoutProperties.REGIONS);
        
        for(RegionModel regionModel : regionModels) {
            Region region = createRegion(regionModel);
            regions.add(region);
        }
        
        PageLayout result = createPageLayout(model, regions);
        
        return result;
        
    }
    
    private PageLayout createPageLayout(PageLayoutModel model, ArrayList<Region> regions) {
        // The argument order must match the PageLayout constructor: parent ref, page size,
        // landscape, paper source, output tray, renderer metadata, regions, region order.
        return new PageLayout((String)model.get(PageLayoutProperties.PARENTREF),
                (PageSize)model.get(PageLayoutProperties.PAGESIZE),
                (Boolean)model.get(PageLayoutProperties.LANDSCAPE),
                (String)model.get(PageLayoutProperties.PAPERSOURCE), 
                (String)model.get(PageLayoutProperties.OUTPUTTRAY), 
                (List)model.get(PageLayoutProperties.RENDERERMETADATA), 
                regions, 
                (List<String>)model.get(PageLayoutProperties.REGIONORDER));
    }
    
    private Region createRegion(RegionModel regionModel) {
        // Reads the nine region properties in the order the Region constructor expects: name,
        // left, top, right, bottom, role, content rotation, produce on last page, last page scope.
        return new Region(regionModel.get(RegionProperties.NAME),
                regionModel.get(RegionProperties.LEFT),
                regionModel.get(RegionProperties.TOP), 
                regionModel.get(RegionProperties.RIGHT), 
                regionModel.get(RegionProperties.BOTTOM), 
                regionModel.get(RegionProperties.ROLE), 
                regionModel.get(RegionProperties.CONTENTROTATION), 
                regionModel.get(RegionProperties.PRODUCEONLASTPAGE),
                regionModel.get(RegionProperties.LASTPAGESCOPE));
    }
    
    /**
     * Creates a dom-object from the given models
     * 
     * @param models Iterable with model-objects PageLayoutModel or RegionModel
     * @return domobject PageLayout
     */
    public PageLayout createDOM(Iterable<BasicModel> models) {
        // Starts from an empty layout model, so regions passed without any PageLayoutModel still
        // get a PageLayout.
        PageLayoutModel pageLayoutModel = new PageLayoutModel();
        ArrayList<Region> regions = new ArrayList<>();
        
        // If several PageLayoutModels are passed, the last one wins; regions are kept in iteration
        // order, and any other model types are ignored.
        for (BasicModel model : models) {
            if (model instanceof PageLayoutModel) {
                pageLayoutModel = (PageLayoutModel) model;
            } else if (model instanceof RegionModel) {
                regions.add(createRegion((RegionModel) model));
            }          
        }
        
        return createPageLayout(pageLayoutModel, regions);
    }
    
    public PageLayout deserializeDom(Reader in) throws SerializationException, XMLStreamException {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // external entities must not be resolved
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // The reader is not closed here, so the caller still owns in.
        XMLStreamReader streamReader = inputFactory.createXMLStreamReader(in);
        de.dorrevia.mtext.tonic.serialize.Reader reader = new de.dorrevia.mtext.tonic.serialize.Reader();
        // The cast fails when the XML's root does not deserialize to a PageLayout.
        return (PageLayout) reader.read(new XMLStreamReaderInput(streamReader), PageLayout.class);
    } 
    
}
