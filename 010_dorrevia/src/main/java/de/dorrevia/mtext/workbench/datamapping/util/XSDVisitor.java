package de.dorrevia.mtext.workbench.datamapping.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDAttributeGroupContent;
import org.eclipse.xsd.XSDAttributeGroupDefinition;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDDerivationMethod;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDIdentityConstraintDefinition;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDModelGroupDefinition;
import org.eclipse.xsd.XSDNotationDeclaration;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDParticleContent;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.XSDWildcard;

/**
 * Traverses a schema and calls the content model classify methods in the schema that is traversed.
 */
public class XSDVisitor
{
	/** The currently processed schema. */
	protected XSDSchema mSchema;

	/**
	 * Constructor.
	 */
	public XSDVisitor()
	{
		super();
	}

	/**
	 * Visits a schema.
	 * 
	 * @param schema the schema to visit
	 */
	public void visitSchema( XSDSchema schema )
	{
		// make the schema that is visited visible for all visit methods
		mSchema = schema;

		// Globals are visited in a fixed order: attributes, types, elements, identity constraints,
		// model groups, attribute groups, notations. A named type is walked once here and again
		// for every element that uses it.
		for( Iterator iter = schema.getAttributeDeclarations().iterator(); iter.hasNext(); )
		{
			XSDAttributeDeclaration attr = ( XSDAttributeDeclaration )iter.next();
			visitAttributeDeclaration( attr );
		}

		for( Iterator iter = schema.getTypeDefinitions().iterator(); iter.hasNext(); )
		{
			XSDTypeDefinition type = ( XSDTypeDefinition )iter.next();
			visitTypeDefinition( type );
		}

		for( Iterator iter = schema.getElementDeclarations().iterator(); iter.hasNext(); )
		{
			XSDElementDeclaration element = ( XSDElementDeclaration )iter.next();
			visitElementDeclaration( element );
		}

		for( Iterator iter = schema.getIdentityConstraintDefinitions().iterator(); iter.hasNext(); )
		{
			XSDIdentityConstraintDefinition identityConstraint = ( XSDIdentityConstraintDefinition )iter.next();
			visitIdentityConstraintDefinition( identityConstraint );
		}

		for( Iterator iter = schema.getModelGroupDefinitions().iterator(); iter.hasNext(); )
		{
			XSDModelGroupDefinition modelGroup = ( XSDModelGroupDefinition )iter.next();
			visitModelGroupDefinition( modelGroup );
		}

		for( Iterator iter = schema.getAttributeGroupDefinitions().iterator(); iter.hasNext(); )
		{
			XSDAttributeGroupDefinition attributeGroup = ( XSDAttributeGroupDefinition )iter.next();
			visitAttributeGroupDefinition( attributeGroup );
		}

		for( Iterator iter = schema.getNotationDeclarations().iterator(); iter.hasNext(); )
		{
			XSDNotationDeclaration element = ( XSDNotationDeclaration )iter.next();
			visitNotationDeclaration( element );
		}
	}

	public void visitRootElementDeclaration( XSDElementDeclaration rootElement )
	{
		// Only this element is visited. The other globals of its schema are not.
		mSchema = rootElement.getSchema();
		visitElementDeclaration( rootElement );
	}

	/**
	 * Visits an attribute declaration.
	 * 
	 * @param attr the attribute declaration to visit
	 */
	public final void visitAttributeDeclaration( XSDAttributeDeclaration attr )
	{
		// This method is final so resolution cannot be bypassed. visitNormalAttributeDeclaration
		// only ever receives resolved declarations.
		if( attr.isAttributeDeclarationReference() )
		{
			XSDAttributeDeclaration attrLoc = attr.getResolvedAttributeDeclaration();
			visitAttributeDeclaration( attrLoc );
		}
		else
			visitNormalAttributeDeclaration( attr );
	}

	/**
	 * Visits a attribute declaration who is no reference.
	 * 
	 * @param attr the attribute declaration to visit
	 */
	public void visitNormalAttributeDeclaration( XSDAttributeDeclaration attr )
	{
	// do processing here
	}

	/**
	 * Visits a type definition from the schema.
	 * 
	 * @param type the type definition to visit
	 */
	public void visitTypeDefinition( XSDTypeDefinition type )
	{
		if( type instanceof XSDSimpleTypeDefinition )
			visitSimpleTypeDefinition( ( XSDSimpleTypeDefinition )type );
		else if( type instanceof XSDComplexTypeDefinition )
			visitComplexTypeDefinition( ( XSDComplexTypeDefinition )type );
	}

	/**
	 * Visits an element declaration from the schema.
	 * 
	 * @param element the element declaration to visit
	 */
	public void visitElementDeclaration( XSDElementDeclaration element )
	{
		// The anonymous type is preferred over getType. A null type ends the walk. Overrides call
		// back here to descend into the content.
		if( element.isElementDeclarationReference() )
		{
			XSDElementDeclaration resolvedElementDeclaration = element.getResolvedElementDeclaration();
			visitElementDeclaration( resolvedElementDeclaration );
		}
		else if( element.getAnonymousTypeDefinition() != null )
		{
			XSDTypeDefinition anonymousTypeDefinition = element.getAnonymousTypeDefinition();
			visitTypeDefinition( anonymousTypeDefinition );
		}
		else
		{
			XSDTypeDefinition type = element.getType();
			if( type != null )
				visitTypeDefinition( type );
		}
	}

	/** Used to buffer the substitution group declarations. */
	private Map<XSDElementDeclaration, EList<XSDElementDeclaration>> mSubstitutionMap = new HashMap<XSDElementDeclaration, EList<XSDElementDeclaration>>(127);

	/**
	 * Processes the substitution elements for the specified element declaration.
	 * 
	 * @param element the element declaration
	 */
	@SuppressWarnings("unchecked")
   protected void visitSubstitutionGroup( XSDElementDeclaration element )
	{
		// Results are cached per declaration, including null ones, until clearCache is called.
		EList<XSDElementDeclaration> substitutionGroup;
		if( mSubstitutionMap.containsKey( element ) )
			substitutionGroup = mSubstitutionMap.get( element );
		else
		{
			substitutionGroup = element.getSubstitutionGroup();
			mSubstitutionMap.put( element, substitutionGroup );
		}
		if( substitutionGroup != null )
		{
			int size = substitutionGroup.size();
			for( int i = 0; i < size; i++)
			{
				XSDElementDeclaration subst = substitutionGroup.get( i );
				String substQName = subst.getQName();
				String elementQName = element.getQName();
				// Entries with the element's own QName are skipped, so the head is not visited
				// again through its own group.
				if( !substQName.equals( elementQName ) )
					visitElementDeclaration( subst );
			}
		}
	}

	/**
	 * Processes an identity definition which is part of an element definition.
	 * 
	 * @param identityConstraint the identity definition to process
	 */
	public void visitIdentityConstraintDefinition( XSDIdentityConstraintDefinition identityConstraint )
	{
	}

	public void visitModelGroupDefinition( XSDModelGroupDefinition modelGroupDef )
	{
		// References are followed to their definition's model group. A missing model group is
		// skipped.
		if( !modelGroupDef.isModelGroupDefinitionReference() )
		{
			if( modelGroupDef.getModelGroup() != null )
			{
				XSDModelGroup modelGroup = modelGroupDef.getModelGroup();
				visitModelGroup( modelGroup );
			}
		}
		else
		{
			XSDModelGroup modelGroup = modelGroupDef.getResolvedModelGroupDefinition().getModelGroup();
			if( modelGroup != null )
				visitModelGroup( modelGroup );
		}
	}

	/**
	 * Walks the content model of an xsd:attributeGroup declaration. An attribute group collects properties that are
	 * required in different content definition models.
	 * 
	 * @param attributeGroup the attribute group definition to process
	 */
	public void visitAttributeGroupDefinition( XSDAttributeGroupDefinition attributeGroup )
	{
		// Nested group references are resolved and walked recursively. Contents that are neither
		// attribute uses nor group definitions are ignored.
		if( !attributeGroup.isAttributeGroupDefinitionReference() )
		{
			for( Iterator it = attributeGroup.getContents().iterator(); it.hasNext(); )
			{
				Object o = it.next();
				if( o instanceof XSDAttributeUse )
				{
					XSDAttributeUse attrUse = ( XSDAttributeUse )o;
					visitAttributeUse( attrUse );
				}
				else if( o instanceof XSDAttributeGroupDefinition )
				{
					XSDAttributeGroupDefinition attrGroup = ( XSDAttributeGroupDefinition )o;
					XSDAttributeGroupDefinition resolvedAttributeGroupDefinition = attrGroup.getResolvedAttributeGroupDefinition();
					visitAttributeGroupDefinition( resolvedAttributeGroupDefinition );
				}
			}
		}
		else
		{
			XSDAttributeGroupDefinition resolvedAttributeGroupDefinition = attributeGroup.getResolvedAttributeGroupDefinition();
			visitAttributeGroupDefinition( resolvedAttributeGroupDefinition );
		}
	}

	public void visitAttributeUse( XSDAttributeUse attributeUse )
	{
		XSDAttributeDeclaration content = attributeUse.getContent();
		visitAttributeDeclaration( content );
	}

	public void visitNotationDeclaration( XSDNotationDeclaration notation )
	{
	}

	public void visitSimpleTypeDefinition( XSDSimpleTypeDefinition type )
	{
	}

	public void visitComplexTypeContent( XSDSimpleTypeDefinition content )
	{
	}

	public void visitComplexTypeDefinition( XSDComplexTypeDefinition type )
	{
		// get our content model or derive it from our super type
		// if we have no model and our derivation method is extension
		Object syntheticParticle = type.getSyntheticParticle();
		// The first non-null of synthetic particle, content and content type is used.
		if( syntheticParticle == null )
		{
			syntheticParticle = type.getContent();
		}
		if( syntheticParticle == null )
		{
			syntheticParticle = type.getContentType();
		}
		XSDDerivationMethod derivationMethod = type.getDerivationMethod();

		// The base type is visited first when there is no content or the derivation is extension,
		// so inherited particles and attributes come before the type's own. Restrictions that have
		// content skip the base.
		if( syntheticParticle == null || derivationMethod.getValue() == XSDDerivationMethod.EXTENSION )
		{
			XSDTypeDefinition baseType = type.getBaseType();
			if( baseType != null )
			{
				visitTypeDefinition( baseType );
			}
		}

		// Simple content goes to visitComplexTypeContent and particles go to visitParticle. Any
		// other kind is ignored.
		if( syntheticParticle != null )
		{
			if( syntheticParticle instanceof XSDSimpleTypeDefinition )
			{
				visitComplexTypeContent( ( XSDSimpleTypeDefinition )syntheticParticle );
			}
			else if( syntheticParticle instanceof XSDParticle )
			{
				visitParticle( ( XSDParticle )syntheticParticle );
			}
		}

		// Visit all the attribute contents declared explicitly
		// in this type.
		EList<XSDAttributeGroupContent> attributeContents = type.getAttributeContents();
		// These are only the attributes declared on this type. Inherited ones are reached through
		// the base type visit above.
		int size = attributeContents.size();
		for( int i = 0; i < size; i++)
		{
			XSDAttributeGroupContent attributeGroupContent = attributeContents.get( i );
			visitAttributeGroupContent( attributeGroupContent );
		}
	}

	/**
	 * @param attributeGroupContent the content of the attribute group to visit
	 */
	public void visitAttributeGroupContent( XSDAttributeGroupContent attributeGroupContent )
	{
		if( attributeGroupContent instanceof XSDAttributeUse )
		{
			XSDAttributeUse attributeUse = ( XSDAttributeUse )attributeGroupContent;
			visitAttributeUse( attributeUse );
		}
		else if( attributeGroupContent instanceof XSDAttributeGroupDefinition )
		{
			XSDAttributeGroupDefinition xsdAttributeGroupDefinition = ( XSDAttributeGroupDefinition )attributeGroupContent;
			visitAttributeGroupDefinition( xsdAttributeGroupDefinition );
		}
	}

	public void visitParticle( XSDParticle particle )
	{
		XSDParticleContent content = particle.getContent();
		visitParticleContent( content );
	}

	/**
	 * Processes the content of a particle.
	 * 
	 * @param particleContent the particle which should be processed.
	 */
	public void visitParticleContent( XSDParticleContent particleContent )
	{
		// Each content kind gets its own visit. Unknown kinds are ignored.
		if( particleContent instanceof XSDModelGroupDefinition )
		{
			visitModelGroupDefinition( ( XSDModelGroupDefinition )particleContent );
		}
		else if( particleContent instanceof XSDModelGroup )
		{
			visitModelGroup( ( XSDModelGroup )particleContent );
		}
		else if( particleContent instanceof XSDElementDeclaration )
		{
			visitElementDeclaration( ( XSDElementDeclaration )particleContent );
		}
		else if( particleContent instanceof XSDWildcard )
		{
			visitWildcard( ( XSDWildcard )particleContent );
		}
	}

	/**
	 * Visits a model group.
	 * 
	 * @param modelGroup the model group to visit
	 */
	public void visitModelGroup( XSDModelGroup modelGroup )
	{
		EList<XSDParticle> particles = modelGroup.getParticles();
		// A null particle list is treated as empty.
		if( particles != null )
		{
			int size = particles.size();
			for( int i = 0; i < size; i++)
			{
				XSDParticle particle = particles.get( i );
				visitParticle( particle );
			}
		}
	}

	/**
	 * Visits a wildcard. Subclasses may want to override this.
	 * 
	 * @param wildcard the wildcard to visit
	 */
	public void visitWildcard( XSDWildcard wildcard )
	{
		// Default is to do nothing
	}

	/**
	 * Later visits read substitution groups from the declarations again.
	 */
	protected void clearCache() {
	   mSubstitutionMap.clear();
	}
}
