package de.dorrevia.mtext.fop.render.pcl;

/**
 * A named PCL printer resource of one resource type
 */
public class PCLResource {

    /** resource name */
    private final String name;

    /** resource type */
    private final PCLResourceType type;

	/**
	 * Creates a new resource
	 * 
	 * @param name the resource name
	 * @param type which resource type
	 */
	public PCLResource(String name, PCLResourceType type) {
		this.name = name;
		this.type = type;
	}
}
