/*
 * Puts the data a post-processor asks for into the extension context's user data before
 * post-processing. The post-processor is mapped to an OMSPostProcessor that states whether it
 * needs an input descriptor, a control job, both or neither. Whenever either one is needed, the
 * descriptor is built from the document view, and the control job is built from that descriptor.
 */
package de.dorrevia.mtext.tonic.server.oms;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.moms.controljob.model.ControlJob;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.format.ContextProvider;
import de.dorrevia.mtext.tonic.i18n.ServerMessagesService;
import de.dorrevia.mtext.tonic.oms.OMSInputDescriptor;
import de.dorrevia.mtext.tonic.oms.OMSPostProcessor;
import de.dorrevia.mtext.tonic.oms.UserData;
import de.dorrevia.mtext.tonic.view.DocumentView;

import java.util.List;

public class ControlJobContextProvider implements ContextProvider
{
	/**
	 * Stands in for one post-processor class that is recognized by name. It needs a control job
	 * but no input descriptor.
	 */
	private final static OMSPostProcessor LEGACY = new OMSPostProcessor()
	{
		@Override
		public boolean needOMSInputDescriptor()
		{
			return false;
		}

		@Override
		public boolean needControlJob()
		{
			return true;
		}
	};
	
	/**
	 * Used for any other post-processor. It needs nothing, so provideContext adds no entries.
	 */
	private final static OMSPostProcessor EMPTY = new OMSPostProcessor()
	{

		@Override
		public boolean needOMSInputDescriptor()
		{
			return false;
		}

		@Override
		public boolean needControlJob()
		{
			return false;
		}
	};

	private OMSPostProcessor getOMSPostProcessor(PostProcessor postProcessor)
	{
		// Matching by class name needs no compile-time dependency on that class. This check comes
		// before the instanceof test, so that class gets LEGACY even if it implements
		// OMSPostProcessor.
		if (postProcessor.getClass().getName().equals("de.dorrevia.moms.client.postprocessor.OmsPostProcessor"))
			return LEGACY;
		else if (postProcessor instanceof OMSPostProcessor)
			return (OMSPostProcessor)postProcessor;
		
		return EMPTY; 
	}
	
	@Override
	public void provideContext(Document document, DocumentView documentView,
			IResourceProvider resourceProvider, PostProcessor postProcessor,
			ExtensionContext context) throws ContextProviderException
	{
		OMSPostProcessor omsPostProcessor = getOMSPostProcessor(postProcessor);
		boolean needOMSInputDescriptor = omsPostProcessor.needOMSInputDescriptor();
		boolean needControlJob = omsPostProcessor.needControlJob();
		
		try
		{
			if (needOMSInputDescriptor || needControlJob)
			{
				OMSInputDescriptorBuilder descriptorBuilder = new OMSInputDescriptorBuilder();
				OMSInputDescriptor descriptor = descriptorBuilder.build(documentView);
				// A descriptor without targets fails the call, even when only the descriptor
				// itself is requested.
				if (descriptor.getTargets().isEmpty())
					throw new ContextProviderException(ServerMessagesService.Instance.get().noTargetDefined(), null);
				
				if (needOMSInputDescriptor)
					context.getUserData().put("OMSInputDescriptor", descriptor);
	
				if (needControlJob)
				{
					ControlJobBuilder controlJobBuilder = new ControlJobBuilder();
					ControlJob controlJob = controlJobBuilder.build(descriptor);
					context.getUserData().put("ControlJobO", controlJob);
		
					List<UserData> userData = descriptor.getUserData();
					// User data items are put after the control job. An item named
					// OMSInputDescriptor or ControlJobO therefore overwrites that entry, and later
					// items with a duplicate name overwrite earlier ones.
					for (UserData userDataItem : userData)
						context.getUserData().put(userDataItem.getName(), userDataItem.getValue());
				}
			}
		}
		catch (WrongOMSParamException e)
		{
			throw new ContextProviderException(e.getMessage(), e);
		}
	}
}
