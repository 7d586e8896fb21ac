package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.color.DefaultAFPColorManager;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMWrapperUtil;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceContext;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceJITBuilder;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet.ResourceObjectType;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * AFPPaintResourceContext for compile default resources to replace missing resources in order to guarantee no error in AFPPaintParser.
 * Supported resources and names are resources contained in 'default_resources' in resources.
 *
 */
public class AFPPaintResourceContextDefault implements AFPPaintResourceContext {

	private static final Log LOG = LogFactory.getLog(AFPPaintResourceContextDefault.class); 

	/**
	 * Builder for default resources
	 */
	private AFPPaintResourceJITBuilder mBuilder;
	
	/**
	 * Default resource objects per resource type, loaded once from the class path.
	 * Types without an available default resource have no entry.
	 */
	private static final Map<ResourceObjectType,AFPObjectNode> RESOURCE_CACHE = initResourceCache();
	
	
	/**
	 * Constructor
	 * @param referenceDPI DPI, used as reference for converting AFP units into screen units etc. whenever a resource is compiled.
	 */
	public AFPPaintResourceContextDefault(final double referenceDPI){
		
		// Raw lookups from the builder are routed back to RESOURCE_CACHE. The builder's paint
		// context uses this object as its resource context, so nested lookups also resolve to
		// defaults.
		mBuilder = new AFPPaintResourceJITBuilder(0,new AFPPaintResourceJITBuilder.AFPPaintResourceJITBuilderCallBack() {
			
			@Override
			public AFPObjectNode getRawResource(String name, ResourceObjectType type) throws IOException {
				return AFPPaintResourceContextDefault.this.getRawResource(name, type);
			}
			
		}, new AFPPaintContext(this,DefaultAFPColorManager.INSTANCE,referenceDPI,8));
		
	}

	/**
	 * Loads afp/default_resources/MOCK_<type>.afp for each type. If the file is missing or fails
	 * to parse, that type is left out and logged only at debug level.
	 */
	private static Map<ResourceObjectType,AFPObjectNode> initResourceCache(){
		final Map<ResourceObjectType,AFPObjectNode> resultMap = new HashMap<ResourceObjectType,AFPObjectNode>();
		
		ClassLoader classLoader = AFPPaintResourceContextDefault.class.getClassLoader(); 
		
		for (final ResourceObjectType type : ResourceObjectType.values()){
			try{
				InputStream in = classLoader.getResourceAsStream("afp/default_resources/MOCK_"+type+".afp");
				AFPObjectNode wrapper = AFPBoxDOMLayer.buildDOM(in);
				final AFPObjectNode result = AFPBoxDOMWrapperUtil.extractChildObject(wrapper);
				
				resultMap.put(type,result);
				LOG.debug("Registered default ResourceObjectType: "+type);
			}
			catch (Exception e){
				LOG.debug("Default ResourceObjectType not available: "+type);
			}

		}

		return resultMap;
	}

	/**
	 * A resource exists if a default resource is available for its type; the name is ignored.
	 */
	@Override
	public boolean resourceExists(final String name, final ResourceObjectType type) throws IOException {
		// The name is ignored; only the type decides.
		return RESOURCE_CACHE.containsKey(type); 
	}

	@Override
	public AFPObjectNode getRawResource(final String name, final ResourceObjectType type) throws IOException {
		LOG.debug("Get default raw resource of type: "+type);
		// Returns null for types without a default resource.
		return RESOURCE_CACHE.get(type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C> C getCompiledResource(final String name, final ResourceObjectType type) throws IOException {
		// Warns on each call, since every compiled resource from this context replaces a missing
		// one.
		LOG.warn("The following missing resource was replaced by a default resource: "+name+", "+type);
		// The cast is unchecked. A caller expecting the wrong type gets a ClassCastException at
		// its own assignment.
		return (C) mBuilder.getCompiledResource(name, type);
	}

}
