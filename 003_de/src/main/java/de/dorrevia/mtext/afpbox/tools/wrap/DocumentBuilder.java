/*
 * Assembles an in-memory AFP tree for wrapped content: a root node holding one resource group
 * followed by one document, each opened with its begin structured field. Callers register
 * resources through addResourceNode, which rejects repeated names. A resource is named by its
 * content node, or by a generated RESnnnn name from createResource. Pages are added ready-made, or
 * through addPageWithContent, which wraps a content node in a numbered page with its own active
 * environment group. createIOB, createIPO and createIPS build include fields that reference a
 * resource by name, and getRoot returns the assembled tree.
 */
package de.dorrevia.mtext.afpbox.tools.wrap;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMWrapperUtil;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginActiveEnvGroup;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginDocument;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginPage;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResourceGroup;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectOffsetTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

class DocumentBuilder
{
	/**
	 * Top node of the tree; the constructor adds the resource group before the document, so
	 * resources come first among its children.
	 */
	private final AFPObjectNode mRoot;
	
	private final AFPObjectNode mResourceGroup;

	private final AFPObjectNode mDocument;

	/**
	 * Shared by the structured fields this builder serializes, except the include object from
	 * createIOB, which is serialized with a new context of its own.
	 */
	private final TripletContext mTripletContext = new TripletContext();
	
	/**
	 * Names accepted so far by addResourceNode, kept only to detect duplicates.
	 */
	private final Set<String> mAllocatedResourceNames = new HashSet<>();
	
	/**
	 * Next number for generated resource names, starting at 1, so the first unnamed content
	 * becomes RES0001; %04d pads to four digits but does not cut off numbers above 9999.
	 */
	private int mGeneratedResourceNameCounter = 1;

	public DocumentBuilder() throws IOException
	{
		// construct basic document structure with an empty document and an
		// empty resource group
		
		mRoot = new AFPObjectNode();
		
		mResourceGroup = new AFPObjectNode(mTripletContext);
		mResourceGroup.setBegin(new AFPLeafNode(
			new BeginResourceGroup("RESGROUP").toRawStructuredField(mTripletContext)));
		mRoot.addLast(mResourceGroup);
		
		mDocument = new AFPObjectNode(mTripletContext);
		mDocument.setBegin(new AFPLeafNode(
			new BeginDocument("DOC").toRawStructuredField(mTripletContext)));
		mRoot.addLast(mDocument);
	}

	/**
	 * The resource name must be non-null, or requireNonNull throws, and must be unique across
	 * calls; a repeated name throws before anything is added to the resource group.
	 */
	public void addResourceNode(AFPObjectNode resourceNode) throws IOException
	{
		String resourceName = resourceNode.getName();
		Objects.requireNonNull(resourceName);
		
		if(!mAllocatedResourceNames.add(resourceName))
		{
			throw new AFPAssortedException("Resource name collision: " 
				+ resourceName);
		}
		
		mResourceGroup.addLast(resourceNode);
	}

	public void addPageNode(AFPObjectNode pageNode) throws IOException
	{
		mDocument.addLast(pageNode);
	}
	
	public void addPageGroupNode(AFPObjectNode pageGroupNode) throws IOException
	{
		mDocument.addLast(pageGroupNode);
	}

	public void addPageWithContent (AFPNode node, AbstractParsedStructuredField ... activeEnvGroupNodes)
		throws IOException
	{
		// One more than the document's current child count, which includes page groups; with two
		// children present the names become PAGE0003 and AEG0003.
		int pageNumber = mDocument.getChildren().size() + 1;
		AFPObjectNode page = new AFPObjectNode(mTripletContext);
		page.setBegin(new AFPLeafNode( 
			new BeginPage(String.format("PAGE%04d", pageNumber)).toRawStructuredField(mTripletContext)));

		AFPObjectNode envGroup = new AFPObjectNode(mTripletContext);
		envGroup.setBegin(new AFPLeafNode(
			new BeginActiveEnvGroup(String.format("AEG%04d", pageNumber)).toRawStructuredField(mTripletContext)));
		page.addLast(envGroup);
		
		// Null entries are skipped, so callers may pass optional fields as null.
		for(AbstractParsedStructuredField activeEnvGroupNode : activeEnvGroupNodes)
		{
			if (activeEnvGroupNode != null) 
			{
				envGroup.addLast(new AFPLeafNode(activeEnvGroupNode.toRawStructuredField(mTripletContext)));
			}
		}

		// The environment group was added first, so the content follows it inside the page.
		page.addLast(node);
		addPageNode(page);
	}
	
	/**
	 * Keeps the content node's own name when it has one, and only unnamed content uses up a
	 * counter value; the name is not registered here, so duplicates surface later in
	 * addResourceNode.
	 */
	public AFPObjectNode createResource(AFPObjectNode contentNode) throws IOException
	{
		String resourceName = contentNode.getName();
		if (resourceName == null)
		{
			resourceName = String.format("RES%04d", mGeneratedResourceNameCounter++);
		}
		
		return AFPBoxDOMWrapperUtil.makeResource(resourceName, contentNode);
	}
	
	public AFPLeafNode createIOB(AFPObjectNode resourceNode, AFPObjectNode contentNode, Integer pageIndex) throws IOException
	{
		IncludeObject includeObject = new IncludeObject();
		includeObject.mObjectName = resourceNode.getName();			
		
		// the object type is derived from the begin structured field type ID of the content
		switch (contentNode.getTypeID())
		{
		case 0xD3A85F:
			includeObject.mObjectType = IncludeObject.ObjectType.PAGE_SEGMENT;
			break;

		case 0xD3A8BB:
			includeObject.mObjectType = IncludeObject.ObjectType.GRAPHICS;
			break;

		case 0xD3A8EB:
			includeObject.mObjectType = IncludeObject.ObjectType.BAR_CODE;
			break;

		case 0xD3A8FB:
			includeObject.mObjectType = IncludeObject.ObjectType.IMAGE;
			break;

		default:
			throw new AFPAssortedException("Object type not supported");
		}
		
		// Without a page index, no object offset triplet is set.
		if (pageIndex != null)
		{
			includeObject.mObjectOffsetTriplet = new ObjectOffsetTriplet(
				ObjectOffsetTriplet.ObjectTypeCounted.PAGE_OR_PAGINATED_OBJECT, pageIndex);
		}
		
		return new AFPLeafNode(includeObject.toRawStructuredField(new TripletContext()));
	}
	
	public AFPLeafNode createIPO(String resourceName) throws AFPException
	{
		// Placed at origin 0,0 with no rotation.
		IncludePageOverlay ipo = new IncludePageOverlay(resourceName, 0, 0, AFPRotation.ROTATION_0);
		return new AFPLeafNode(ipo.toRawStructuredField(mTripletContext));
	}
	
	public AFPLeafNode createIPS(String resourceName) throws AFPException
	{
		IncludePageSegment ips = new IncludePageSegment(resourceName, 0, 0);
		return new AFPLeafNode(ips.toRawStructuredField(mTripletContext));
	}
	
	public boolean hasContent()
	{
		// True once any page or page group has been added to the document.
		return !mDocument.getChildren().isEmpty();
	}
	
	public AFPObjectNode getRoot()
	{
		return mRoot;
	}
}
