package de.dorrevia.mtext.fop.render.pcl;

/**
 * Encapsulates PCL macro id resources
 */
public class PCLMacroResource extends PCLResource {
	
	/**
	 * These values are written directly as the macro control parameter by
	 * PCLImageMacroManager.endMacro and invokeMacro.
	 */
	public static final int MACRO_INVOCATION_EXECUTE	= 2;		// macro invocation: execute
	public static final int MACRO_INVOCATION_CALL		= 3;		// macro invocation: call
	public static final int MACRO_INVOCATION_OVERLAY	= 4;		// macro invocation: overlay
	
    /** id */
    private int id;
    
    /** invocation type */
    private int invocation;    

	/**
	 * Creates a new macro resource
	 * 
	 * @param name the resource name
	 * @param type which resource type
	 * @param id macro ID
	 * @param invocation invocation type
	 */
	public PCLMacroResource(String name, PCLResourceType type, int id, int invocation) {
		// The id and invocation stay mutable through the setters.
		super(name, type);
		this.id   		= id;
		this.invocation = invocation;
	}

	/**
	 * @return macro id
	 */
	public int getMacroID() {
		return id;
	}

	public void setMacroID(int id) {
		this.id = id;
	}

	/**
	 * @return invocation
	 */
	public int getInvocation() {
		return invocation;
	}

	public void setInvocation(int invocation) {
		this.invocation = invocation;
	}
}
