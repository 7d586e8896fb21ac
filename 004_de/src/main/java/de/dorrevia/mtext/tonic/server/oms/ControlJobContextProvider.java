/*
 * Supplies OMS data to the extension context before post-processing. It asks the post-processor
 * whether it needs an OMSInputDescriptor, a ControlJob or both, builds the descriptor from the
 * document view only if either is needed, and puts the results into the context's user data map. A
 * descriptor without targets aborts with a ContextProviderException, and so does a
 * WrongOMSParamException raised while building.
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

public class ControlJobContextProvider implements ContextProvider {

	/**
	 * Answers for the post-processor matched by class name below: it gets only the control job,
	 * never the descriptor.
	 */
	private static final OMSPostProcessor LEGACY = new OMSPostProcessor() {
		
		@Override
		public boolean needOMSInputDescriptor() {
			return false;
		}
		
		@Override
		public boolean needControlJob() {
			return true;
		}
	};
	
	/**
	 * Used for every post-processor that is neither the class-name match nor an OMSPostProcessor,
	 * so provideContext builds nothing.
	 */
	private static final OMSPostProcessor EMPTY = new OMSPostProcessor() {
		@Override
		public boolean needOMSInputDescriptor() {
			return false;
		}
		
		@Override
		public boolean needControlJob() {
			return false;
		}
	};
	
	private OMSPostProcessor getOMSPostProcessor(PostProcessor postProcessor) {
		
		// legacy post processor is detected by its class name
		String name = postProcessor.getClass().getName();
		if (name.equals("de.dorrevia.moms.client.postprocessor.OmsPostProcessor")) {
			return LEGACY;
		}
		
		if (postProcessor instanceof OMSPostProcessor) {
			return (OMSPostProcessor) postProcessor;
		}
		
		return EMPTY;
	}
	
	@Override
	public void provideContext(Document document, DocumentView documentView, IResourceProvider resourceProvider,
			PostProcessor postProcessor, ExtensionContext context) throws ContextProviderException {
		
		OMSPostProcessor omsPostProcessor = getOMSPostProcessor(postProcessor);
		boolean needOMSInputDescriptor = omsPostProcessor.needOMSInputDescriptor();
		boolean needControlJob = omsPostProcessor.needControlJob();
		
		
		try {
			if (needOMSInputDescriptor || needControlJob) {
				OMSInputDescriptorBuilder descriptorBuilder = new OMSInputDescriptorBuilder();
				
				OMSInputDescriptor descriptor = descriptorBuilder.build(documentView);
				
				// Make sure we have at least one target
				if (descriptor.getTargets().isEmpty()) {
					throw new ContextProviderException(ServerMessagesService.Instance.get().noTargetDefined(), null);
				}
				
				if (needOMSInputDescriptor) {
					context.getUserData().put("OMSInputDescriptor", descriptor);
				}
	
				if (needControlJob) {
					ControlJobBuilder builder = new ControlJobBuilder();
					ControlJob controlJob = builder.build(descriptor);
					context.getUserData().put("ControlJobO", controlJob);
					
					// Set UserData in context
					List<UserData> userData = descriptor.getUserData();
					// Copied only when a control job is built; a later item with the same name
					// overwrites an earlier one.
					for (UserData userDataItem : userData) {
						
						context.getUserData().put(userDataItem.getName(), userDataItem.getValue());
					}
				}
	
			}
		}
		catch (WrongOMSParamException ex) {
			throw new ContextProviderException(ex.getMessage(), ex);
		}
	}

}
