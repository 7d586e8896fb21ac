/*
 * Workbench advisor built on the IDE advisor. It fixes the initial perspective and main preference
 * page, and changes a few preferences before the base initialization runs. On each idle pass of
 * the event loop it replays, through the processor handed over by start, the events queued since
 * then. Each window gets the viewer's own window advisor.
 */
package de.dorrevia.afpviewer.standalone.rcp.application;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.ide.application.DelayedEventsProcessor;
import org.eclipse.ui.internal.ide.application.IDEWorkbenchAdvisor;
import org.eclipse.ui.internal.util.PrefUtil;

public class AFPViewerWorkbenchAdvisor extends IDEWorkbenchAdvisor {
	
	private final DelayedEventsProcessor mDelayedEventProcessor;
	
	public AFPViewerWorkbenchAdvisor(DelayedEventsProcessor processor) {
		super();
		this.mDelayedEventProcessor = processor;
	}
	
	public void initialize(IWorkbenchConfigurer configurer) {
		// Set before super.initialize so they are in effect while the base advisor sets up the
		// workbench. This hides the location name in the title and closes editors on exit.
		IDEWorkbenchPlugin.getDefault().getPreferenceStore().setValue("SHOW_LOCATION_NAME", false);
		PrefUtil.getAPIPreferenceStore().setValue("CLOSE_EDITORS_ON_EXIT", true);
		// Disable activation of the log view
		DefaultScope.INSTANCE.getNode("org.eclipse.ui.views.log").put("activate", "false");
		super.initialize(configurer);
	}
	
	@Override
	public String getInitialWindowPerspectiveId() {
		return "de.dorrevia.mtext.workbench.afpviewer.perspectives.AFPViewerStandalonePerspecitve"; //$NON-NLS-1$
	}
	
    public String getMainPreferencePageId() {
    	return "de.dorrevia.mtext.workbench.afpviewer.preferences.PreferencePage"; //$NON-NLS-1$
    }
    
	@Override
	public void eventLoopIdle(Display display) {
		// When the processor is null, only the base idle handling runs.
		if (this.mDelayedEventProcessor != null)
			this.mDelayedEventProcessor.catchUp(display);
		super.eventLoopIdle(display);
	}

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new AFPViewerWorkbenchWindowAdvisor(this, configurer);
	}
}
