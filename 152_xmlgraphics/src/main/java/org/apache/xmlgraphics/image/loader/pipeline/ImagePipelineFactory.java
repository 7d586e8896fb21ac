package org.apache.xmlgraphics.image.loader.pipeline;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.spi.ImageConverter;
import org.apache.xmlgraphics.image.loader.spi.ImageImplRegistry;
import org.apache.xmlgraphics.image.loader.spi.ImageLoader;
import org.apache.xmlgraphics.image.loader.spi.ImageLoaderFactory;
import org.apache.xmlgraphics.image.loader.util.Penalty;
import org.apache.xmlgraphics.util.dijkstra.DefaultEdgeDirectory;
import org.apache.xmlgraphics.util.dijkstra.DijkstraAlgorithm;
import org.apache.xmlgraphics.util.dijkstra.Edge;
import org.apache.xmlgraphics.util.dijkstra.Vertex;

/**
 * Factory to create image provider pipelines for the rendering engine 
 * from an image URI.
 */
public class ImagePipelineFactory {

    private static Log LOG = LogFactory.getLog(ImagePipelineFactory.class);
    
    private final ImageManager mImageManager;
    private final Image mImage;
    private final ImageInfo mImageInfo;
    
    private final IPVertex mStartVertex;
    private final Set<IPVertex> mEndVertices;
    
    private final IPVertex storedResourceVertex = new IPVertex(null);
    
    /**
     * A directed graph that shows how to get from one image flavor to another.
     */
    private static class IPGraph extends DefaultEdgeDirectory<IPVertex, IPEdge> {

        private Map<ImageFlavor, IPVertex> mMapFlavorToVertex = new HashMap<ImageFlavor, IPVertex>();
        
        public IPVertex getVertexByFlavor(ImageFlavor flavor) {
            IPVertex result = mMapFlavorToVertex.get(flavor);
            if (result == null) {
                result = new IPVertex(flavor);
                mMapFlavorToVertex.put(flavor, result);
            }
            return result;    
        }
        
        public Set<IPVertex> getVertexSetByFlavors(ImageFlavor[] flavors) {
            Set<IPVertex> result = new HashSet<IPVertex>();
            for (ImageFlavor flavor : flavors) {
                result.add(getVertexByFlavor(flavor));
            }
            return result;
        }
    }
    
    private IPGraph mGraph = null;

    /**
     * Vertex of the image pipeline factory graph.
     */
    private static class IPVertex implements Vertex {
        
        private final ImageFlavor flavor;

        /**
         * Main constructor.
         * @param flv the image flavor this vertex represents
         */
        public IPVertex(ImageFlavor flv) {
            this.flavor = flv;
        }

        /** {@inheritDoc} */
        public int compareTo(Object obj) {
            return this.toString().compareTo(((IPVertex) obj).toString());
        }

        /** {@inheritDoc} */
        public String toString() {
            return "IPVertex(" + flavor + ")";
        }

    }
    
    private abstract class IPEdge implements Edge<IPVertex> {

        private final IPVertex mStart;
        private final IPVertex mEnd;
        private final int mPenalty;
        
        public IPEdge(IPVertex start, IPVertex end, Penalty penalty) {
            this.mStart = start;
            this.mEnd = end;
            this.mPenalty = Math.max(0, penalty.getValue());
        }
        
        public IPVertex getStart() {
            return this.mStart;
        }
        
        public IPVertex getEnd() {
            return this.mEnd;
        }
        
        public int getPenalty() {
            return this.mPenalty;
        }
        
        public abstract Object getPipelinePart();
        
        public abstract void addToPipeline(ImageProviderPipeline pipeline);
    }
    
    private class IPEdgeLoader extends IPEdge {

        private final ImageLoader mLoader;
        
        public IPEdgeLoader(ImageLoader loader, IPVertex end, Penalty penalty) {
            super(storedResourceVertex, end, penalty);
            this.mLoader = loader;
        }

        public void addToPipeline(ImageProviderPipeline pipeline) {
            pipeline.setImageLoader(mLoader);
        }

        public Object getPipelinePart() {
            return this.mLoader;
        }
        
    }
    
    private class IPEdgeConverter extends IPEdge {

        private final ImageConverter mConverter;
        
        public IPEdgeConverter(ImageConverter converter,
                IPVertex start, IPVertex end, Penalty penalty) {
            super(start, end, penalty);
            this.mConverter = converter;
        }

        public void addToPipeline(ImageProviderPipeline pipeline) {
            pipeline.addConverter(mConverter);
        }

        public Object getPipelinePart() {
            return this.mConverter;
        }
        
    }
    
    /**
     * Constructor for the image pipeline factory.
     * @param imageManager the image manager
     * @param imageInfo the image info object
     * @param endFlavors end flavors to search for
     */
    public ImagePipelineFactory(ImageManager imageManager,
                                ImageInfo imageInfo,
                                ImageFlavor[] endFlavors) {
        this.mGraph = new IPGraph();
        this.mImageManager = imageManager;
        this.mImage = null;
        this.mImageInfo = imageInfo;
        
        this.mStartVertex = storedResourceVertex;
        this.mEndVertices = this.mGraph.getVertexSetByFlavors(endFlavors);
        populateGraph();
    }

    /**
     * Constructor for the image pipeline factory.
     * @param imageManager the image manager
     * @param image the image to search a pipeline for (used as a source)
     * @param endFlavors end flavors to search for
     */
    public ImagePipelineFactory(ImageManager imageManager,
                                Image image,
                                ImageFlavor[] endFlavors) {
        this.mGraph = new IPGraph();
        this.mImageManager = imageManager;
        this.mImage = image;
        this.mImageInfo = image.getInfo();

        this.mStartVertex = this.mGraph.getVertexByFlavor(image.getFlavor());
        this.mEndVertices = this.mGraph.getVertexSetByFlavors(endFlavors);
        populateGraph();
    }

    /**
     * Populates the internal graph using the available image loaders and converters.
     */
    private void populateGraph() {
        ImageImplRegistry registry = mImageManager.getRegistry();
        
        //Add loaders (if there is an image to be loaded)
        if (this.mImageInfo != null) {
            String mimeType = this.mImageInfo.getMimeType();
            ImageLoaderFactory[] loaderFactories
                = registry.getImageLoaderFactories(mimeType);
            if (loaderFactories != null) {
                for (ImageLoaderFactory loaderFactory : loaderFactories) {
                    if (loaderFactory.isSupported(this.mImageInfo)) {
                        //Instantiate ImageLoaders and add to graph
                        ImageFlavor[] flavors = loaderFactory.getSupportedFlavors(mimeType);
                        for (ImageFlavor flavor : flavors) {
                            //Instantiate loader
                            ImageLoader loader = loaderFactory.newImageLoader(flavor);
                            
                            Penalty penalty = Penalty.toPenalty(loader.getUsagePenalty());
                            //Allow user to override penalty
                            penalty = penalty.add(registry.getAdditionalPenalty(
                                    loader.getClass().getName()));
                            
                            //Load always starts from storedResourceVertex
                            IPVertex endVertex = mGraph.getVertexByFlavor(flavor);
                            mGraph.addEdge(new IPEdgeLoader(loader, endVertex, penalty));
                        }
                    }
                }
            }
        }
        
        //Add converters
        Collection<ImageConverter> converters = registry.getImageConverters();
        for (ImageConverter converter : converters) {
            Penalty penalty = Penalty.toPenalty(converter.getConversionPenalty());
            //Allow user to override penalty
            penalty = penalty.add(registry.getAdditionalPenalty(
                    converter.getClass().getName()));
            
            IPVertex startVertex = mGraph.getVertexByFlavor(converter.getSourceFlavor());
            IPVertex endVertex = mGraph.getVertexByFlavor(converter.getTargetFlavor());
            mGraph.addEdge(new IPEdgeConverter(converter, startVertex, endVertex, penalty));
        }
    }

    /**
     * Finds the most cost efficient pipeline to get an image with given flavors.
     * @return the pipeline if there's a route to the desired image flavors, otherwise null
     */
    public ImageProviderPipeline findOptimalPipeline() {
        DijkstraAlgorithm<IPVertex> dijkstra = new DijkstraAlgorithm<IPVertex>(this.mGraph);
        dijkstra.execute(this.mStartVertex, this.mEndVertices);
        IPVertex endVertex = dijkstra.getEndVertex();

        if (LOG.isTraceEnabled()) {
            LOG.trace("Lowest penalty: " + dijkstra.getLowestPenalty(endVertex));
        }

        IPVertex vertex = endVertex; 
        IPVertex predecessor = null;
        LinkedList<IPEdge> stops = new LinkedList<IPEdge>();
        while ((predecessor = dijkstra.getPredecessor(vertex)) != null) {
            IPEdge edge = mGraph.getBestEdge(predecessor, vertex);
            stops.addFirst(edge);
            vertex = predecessor;
        }
        
        if (vertex != this.mStartVertex) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("No route found!");
            }
            return null; //No route found!
        }
        
        //Setup first ImageProviderPipeline
        ImageProviderPipeline pipeline
            = new ImageProviderPipeline(this.mImageManager.getCache(), null);
        for (IPEdge edge : stops) {
            edge.addToPipeline(pipeline);
        }
        return pipeline;
    }

    /**
     * Finds and executes the most optimal pipeline. This is a convenience method
     * that does both {@link #findOptimalPipeline()} and the execution of the
     * found pipeline in one call.
     * @param hints the rendering/transcoding hints
     * @param sessionContext the image session context
     * @return the generated image, otherwise null
     * @throws ImageException if there's an image exception during the processing
     * @throws IOException if there is an I/O error during the processing
     */
    public Image findAndExecutePipelines(Map hints, ImageSessionContext sessionContext)
                throws ImageException, IOException {
        ImageProviderPipeline pipeline = findOptimalPipeline();
        if (pipeline != null) {
            Image result = pipeline.execute(this.mImageInfo, 
                    this.mImage, hints, sessionContext);
            return result;
        } else {
            return null;
        }
    }
    
}
