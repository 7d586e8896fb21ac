package de.dorrevia.mtext.client.impl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.api.client.EditorPreloadProgressCallback;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.client.MTextFactory;
import de.dorrevia.mtext.editor.model.ResourceInfoList;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.stubs.docserver.DocServer;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The client session's editor preload: a task for each document family and locale, whose model list
 * the session's caches then give an editor window's model dialog; an unknown family is skipped and a
 * server error is reported as the preload's failure.
 */
class ClientPreloadEditorTest
{
	/** The callback's reports, in order; done when finished or failed is reported. */
	private static class Progress implements EditorPreloadProgressCallback
	{
		final List<String> mEvents = new CopyOnWriteArrayList<>();
		final CountDownLatch mDone = new CountDownLatch( 1 );

		public void task( String caption )
		{
			mEvents.add( caption );
		}

		public void finished()
		{
			mEvents.add( "finished" );
			mDone.countDown();
		}

		public void failed( Exception cause )
		{
			mEvents.add( "failed" );
			mDone.countDown();
		}
	}

	private static List<String> preload( MTextClient client, String[] templateNames, Locale[] locales ) throws InterruptedException
	{
		Progress progress = new Progress();
		client.preloadEditor( templateNames, locales, progress );
		assertTrue( progress.mDone.await( 60, TimeUnit.SECONDS ), "No end of the preload: " + progress.mEvents );
		return progress.mEvents;
	}

	@Test
	void preloadsTheModelListsThatTheEditorWindowsReadAndReportsAServerError() throws Exception
	{
		DocServer server = new DocServer( 0, "alice", "secret", new File( "../stubs/docserver/library" ) );
		server.start();
		boolean running = true;
		try
		{
			Properties configuration = new Properties();
			configuration.setProperty( "dorrevia.env.mtextclient.mtext.communication.rest.Url",
					"http://127.0.0.1:" + server.getPort() );
			MTextClient client = MTextFactory.connect( "alice", "secret", configuration );
			List<String> events = preload( client, new String[] { "Nowhere", "Demo" }, new Locale[] { Locale.GERMANY, Locale.UK } );
			assertEquals( 3, events.size(), events.toString() );
			assertTrue( events.get( 0 ).contains( "Demo" ) && events.get( 1 ).contains( "Demo" ), events.toString() );
			assertEquals( "finished", events.get( 2 ) );

			server.stop();
			running = false;
			// an editor window's model dialog lists the family's models from the session's caches
			FolderName demo = FolderName.fromProjectName( "Demo" );
			ResourceInfoList models = new ResourceInfoList( demo, false );
			UI.getInstance().getResourceProvider( client ).listResources( models, demo, null, ResourceType.MODEL, null, true, Locale.UK );
			assertEquals( 1, models.getCount() );
			assertTrue( models.getInfo( 0 ).getResourceName().contains( "Greeting" ), models.getInfo( 0 ).getResourceName() );
			// a locale not preloaded yet asks the stopped server
			assertEquals( List.of( "failed" ), preload( client, new String[] { "Demo" }, new Locale[] { Locale.FRANCE } )
					.subList( 1, 2 ) );
		}
		finally
		{
			if (running)
				server.stop();
		}
	}
}
