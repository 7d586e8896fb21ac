/*
 * Creates formatters for Tonic content and caches one Tonic formatter factory built on top of the
 * formatter factory the provider returns for a validity date. createFormatter reuses the cached
 * pair while the provider returns the same factory instance, and then only switches the current
 * user. Otherwise it cleans up the old pair, builds a new one and registers that pair's
 * hyphenation listener. cleanup undoes these registrations for the cached pair.
 */
package de.dorrevia.mtext.tonic.server;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.format.MTextFormatterFactory;
import de.dorrevia.mtext.format.PrintJobContext;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.server.ContentCache;
import de.dorrevia.mtext.server.ExternalFormatterService;
import de.dorrevia.mtext.server.Formatter;
import de.dorrevia.mtext.server.IFormatterFactoryProvider;
import de.dorrevia.mtext.server.userinfo.MUserDocumentUserInformationProvider;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorFactory;
import de.dorrevia.mtext.tonic.format.MTextFormatterFactoryTonic;
import de.dorrevia.mtext.tonic.resource.loader.ResourceChangeListenerUnregister;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.muser.api.MUser;
import de.dorrevia.muser.api.Participant;

import java.util.Date;

public class TonicFormatterService implements ExternalFormatterService
{
	/**
	 * Holds the most recent factory pair. It is null until the first createFormatter call.
	 */
	private FormatterFactoryData			mCache;
	private final IFormatterFactoryProvider mProvider;
	
	public TonicFormatterService(IFormatterFactoryProvider provider)
	{
		mProvider = provider;
	}
	
	@Override
	public Formatter createFormatter(ContentCache contentCache,
			Participant participant, MUser muser, PrintJobContext jobContext, 
			Date validAt) throws ConfigurationException
	{
		MTextFormatterFactory formatterFactory = mProvider.getFormatterFactory(validAt);
		
		// This is an identity comparison. A different factory object for the date, even an equal
		// one, rebuilds the Tonic factory.
		if (mCache != null && mCache.getMTextFactory() == formatterFactory)
		{
			DocumentUserInformationProvider userInformationProvider = mCache.getTonicFactory().getUserInformationProvider();
			// The cached user information provider still holds the participant from an earlier
			// call, so it is switched to the current participant. A provider of any other type is
			// left unchanged.
			if (userInformationProvider instanceof MUserDocumentUserInformationProvider)
				((MUserDocumentUserInformationProvider)userInformationProvider).setCurrentUser(participant);
		}
		else
		{
			// Unregisters the old pair's listeners before the pair is replaced. cleanup leaves
			// mCache set, but the field is overwritten just below.
			if (mCache != null)
				cleanup();
			
			MTextFormatterFactoryTonic tonicFormatterFactory = new MTextFormatterFactoryTonic(
					formatterFactory.getConfiguration(), formatterFactory.getResourceProvider(), 
					new MUserDocumentUserInformationProvider(participant, muser));
			tonicFormatterFactory.registerHyphenationResourceChangeListener();
			
			mCache = new FormatterFactoryData(formatterFactory, tonicFormatterFactory);
		}
		
		return new JavaFormatter(participant, mProvider, jobContext, mCache.getTonicFactory());
	}
	
	/**
	 * Pairs the formatter factory with the Tonic factory built from it, so a later call can tell
	 * whether the cached Tonic factory still matches.
	 */
	private static class FormatterFactoryData
	{
		private final MTextFormatterFactory				mMTextFactory;
		private final MTextFormatterFactoryTonic 		mTonicFactory;
		
		FormatterFactoryData(MTextFormatterFactory mTextFactory, 
				MTextFormatterFactoryTonic tonicFactory)
		{
			mMTextFactory = mTextFactory;
			mTonicFactory = tonicFactory;
		}

		public MTextFormatterFactory getMTextFactory()
		{
			return mMTextFactory;
		}

		public MTextFormatterFactoryTonic getTonicFactory()
		{
			return mTonicFactory;
		}
	}

	@Override
	public boolean accepts(Content content)
	{
		return content != null && content.hasTonicContent();
	}

	@Override
	public void cleanup()
	{
		if (mCache != null)
		{
			if (mCache.getTonicFactory() != null)
				mCache.getTonicFactory().unregisterHyphenationResourceChangeListener();

			try
			{
				// An IllegalStateException from the registry lookup is logged at level 5, and
				// cleanup then ends normally.
				ExpressionExecutorFactory factory = ServiceRegistry.getInstance().getService(ExpressionExecutorFactory.class);
				// Listeners tied to the cached factory's resource provider are removed only when
				// the registered expression factory supports unregistering.
				if (mCache.getMTextFactory() != null && factory instanceof ResourceChangeListenerUnregister)
					((ResourceChangeListenerUnregister)factory).unregisterResourceListener(mCache.getMTextFactory().getResourceProvider());
			}
			catch (IllegalStateException e)
			{
				Debug.message("Cannot obtain ExpressionExecutorFactory service implementation in TonicFormatterService.cleanup().", 5);
			}
		}
	}
}
