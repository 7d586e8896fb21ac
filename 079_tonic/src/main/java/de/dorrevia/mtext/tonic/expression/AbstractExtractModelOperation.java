/*
 * Builds a part-reference element that points at a model URI and carries params for the data nodes
 * that an ExpressionExtractor collected. The constructor picks a PartRef builder by exact model
 * class. createElementToInsert then fills that builder with one Param per data node candidate and
 * with the URI from the subclass's getModelUri, and builds it. Params are built while the parent's
 * part-ref contexts and a ParentContext for the builder's instance are pushed on the
 * ContextRegistry, and finally blocks pop them in reverse order. For a model class outside the six
 * supported part types there is no builder, and both getPartRefBuilderInstance and
 * createElementToInsert return null.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.PartRefContextHelper;
import de.dorrevia.mtext.tonic.dom.expression.CandidateParamAttributes;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.serialize.ParentContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.List;
import java.util.Map;

/**
 * Create new reusable element for a model and replace reference to original Element with reference to new element.
 */
public abstract class AbstractExtractModelOperation extends ComplexOperation
{
	/**
	 * Value that name() returns for every subclass.
	 */
	public static final String NAME = "ExtractModelOperation.Name";

	protected List<Element> mElements;
	protected ElementOperator mOperator;
	protected AbstractElement mParent;
	/**
	 * Source of the data node candidates that become params; the first constructor creates a new
	 * extractor, the second uses the caller's.
	 */
	protected ExpressionExtractor mExpressionExtractor;
	protected int mFirstElementIndex;

	/**
	 * Null when the model class is unsupported; each method that uses it checks for null first.
	 */
	private PartRef.Builder mPartRefBuilder;

	public AbstractExtractModelOperation(List<Element> elements, AbstractElement parent, ElementOperator elementOperator, Class modelType)
	{
		super(false);

		mElements = elements;

		mParent = parent;
		mOperator = elementOperator;
		mExpressionExtractor = new ExpressionExtractor();

		// The builder is chosen once, here; modelType must be non-null because getBuilder calls
		// equals on it.
		mPartRefBuilder = getBuilder(modelType);
	}

	public AbstractExtractModelOperation(List<Element> elements, AbstractElement parent, ElementOperator elementOperator, Class modelType, ExpressionExtractor expressionExtractor)
	{
		super(false);

		mElements = elements;

		mParent = parent;
		mOperator = elementOperator;
		mExpressionExtractor = expressionExtractor;

		mPartRefBuilder = getBuilder(modelType);
	}

	public String name()
	{
		return NAME;
	}

	/**
	 * Returns the builder's instance under construction, so it reflects whatever
	 * createElementToInsert has set so far.
	 */
	public PartRef getPartRefBuilderInstance()
	{
		if (mPartRefBuilder != null)
		{
			return (PartRef) mPartRefBuilder.getBuiltInstance();
		}
		return null;
	}

	protected abstract String getModelUri();

	protected AbstractElement createElementToInsert() throws OperationFailedException
	{
		if (mPartRefBuilder != null)
		{
			// The parent's contexts are pushed first and popped last, so they enclose the
			// ParentContext push and pop.
			List<Class<? extends Context>> contexts = PartRefContextHelper.pushContexts(mParent);
			try
			{
				// we need to set ParentContext for data nodes & params resolving
				ContextRegistry.getInstance().push(ParentContext.class, new ParentContext(mPartRefBuilder.getBuiltInstance()));
				try
				{
					Map<AbstractDataNodeDef, CandidateParamAttributes> dataNodeDefinitionsCandidates = mExpressionExtractor.getDataNodeDefinitionsCandidates();

					DefaultItemList<Param> paramItemList = new DefaultItemList<>();
					for (Map.Entry<AbstractDataNodeDef, CandidateParamAttributes> entry : dataNodeDefinitionsCandidates.entrySet())
					{
						AbstractDataNodeDef candidate = entry.getKey();
						CandidateParamAttributes candidateParamAttributes = entry.getValue();
						// Each param's value is the candidate path with a leading $, e.g. path
						// customer.name gives $customer.name.
						String candidatePath = "$" + candidateParamAttributes.getPath();
						try
						{
							// An empty alias keeps the data node's own name as the param name;
							// otherwise the alias name is used.
							paramItemList.add(candidateParamAttributes.getAlias().isEmpty() ? Param.newParam(candidate.getName(), candidatePath) :
									Param.newParam(candidateParamAttributes.getAliasName(), candidatePath));
						}
						catch (SerializationException e)
						{
							// One param that fails to serialize aborts the whole insertion as an
							// OperationFailedException.
							throw new OperationFailedException(e.getMessage(), e);
						}
					}

					// With no candidates the builder's params are left untouched rather than set
					// to an empty list.
					if (!paramItemList.isEmpty())
					{
						mPartRefBuilder.setParams(paramItemList);
					}

					// The URI is set while the contexts are still pushed, after the params.
					mPartRefBuilder.setUri(getModelUri());
				}
				finally
				{
					ContextRegistry.getInstance().pop(ParentContext.class);
				}
			}
			finally
			{
				PartRefContextHelper.popContexts(contexts);
			}

			// The element is built only after every pushed context has been popped.
			return (AbstractElement) mPartRefBuilder.build();
		}
		return null;
	}

	/**
	 * Matching uses equals on the class, so a subclass of a listed part type gets no builder and
	 * null is returned.
	 */
	private static PartRef.Builder getBuilder(Class modelType)
	{
		if (modelType.equals(ContainerPart.class))
		{
			return ContainerPartRef.builder(null);
		}
		if (modelType.equals(SectionPart.class))
		{
			return SectionPartRef.builder(null);
		}
		if (modelType.equals(DocumentPart.class))
		{
			return DocumentPartRef.builder(null);
		}
		if (modelType.equals(ParPart.class))
		{
			return ParPartRef.builder(null);
		}
		if (modelType.equals(TablePart.class))
		{
			return TablePartRef.builder(null);
		}
		if (modelType.equals(RowPart.class))
		{
			return RowPartRef.builder(null);
		}
		return null;
	}

	@Override
	public boolean isInstantiationRequired()
	{
		return true;
	}
}
