/*
 * Shows statistics of the servers reported by the active activation server in a two-column tree,
 * with a root node per server component and one row per statistic under it. A content provider
 * fetches and caches the component list, a label provider formats values by unit and bolds rows
 * named by the latest server event, and a sorter orders the rows. Server-list callbacks record
 * activation and synchronisation events in shared maps and sets, mark the affected properties, and
 * queue a refresh that reloads statistics and rebuilds the tree. Expanded root nodes are saved per
 * server descriptor before each refresh and reapplied after it. Running activations that no
 * activation server reports as current are listed as warning rows above the servers.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.client.impl.activation.MTextActivationServerImpl;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageInformation;
import de.dorrevia.mtext.internalapi.activation.ActivationServerStatistics;
import de.dorrevia.mtext.internalapi.activation.ActivationStatisticsProperty;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MTextServerStatistics;
import de.dorrevia.mtext.internalapi.activation.MTextStatisticsProperty;
import de.dorrevia.mtext.internalapi.activation.ServerComponent;
import de.dorrevia.mtext.internalapi.activation.ServerList;
import de.dorrevia.mtext.internalapi.activation.ServerListListener;
import de.dorrevia.mtext.internalapi.activation.ServerStatistics;
import de.dorrevia.mtext.internalapi.activation.ServerType;
import de.dorrevia.mtext.internalapi.activation.StatisticsProperty;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.views.actions.RefreshAction;
import de.dorrevia.mtext.workbench.controlcenter.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.tools.util.ArrayUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Listens to the server list so that activation start, end, package reception, repository
 * synchronisation and new servers can each trigger a refresh of the tree.
 */
public class ServerInfoView extends AbstractActiveServerView implements ServerListListener
{
	private final int TREE_COLUMN_WIDTH = 240;
	/**
	 * DATE and BYTES are internal unit tokens returned by getUnit and matched in
	 * getConvertedValue; they select a format and are not displayed themselves.
	 */
	private final String DATE = "DATE"; //$NON-NLS-1$
	private final String BYTES = "BYTES"; //$NON-NLS-1$
	/**
	 * The time unit labels are localized; MILISECONDS also serves as the unit token for durations,
	 * so getUnit and getConvertedValue compare against the same localized string, and all five are
	 * handed to formatTimeSpan as labels.
	 */
	private final String MILISECONDS = Messages.getString( "ServerInfoView.MILISECONDS" ); //$NON-NLS-1$
	private final String SECONDS = Messages.getString( "ServerInfoView.SECONDS" ); //$NON-NLS-1$
	private final String MINUTES = Messages.getString( "ServerInfoView.MINUTES" ); //$NON-NLS-1$
	private final String HOURS = Messages.getString( "ServerInfoView.HOURS" ); //$NON-NLS-1$
	private final String DAYS = Messages.getString( "ServerInfoView.DAYS" ); //$NON-NLS-1$

	/**
	 * Root-item expanded flags per server descriptor, in tree order; they are reapplied only when
	 * the root count still matches.
	 */
	private HashMap<ServerDescriptor, boolean[]> expandStates;
	private ServerDescriptor activeDescriptor;
	private TreeViewer mTreeViewer;
	private Tree tree;
	private Action doubleClickAction;
	private RefreshAction refreshAction;
	protected Image serverImage;
	protected Messages messages;
	/**
	 * Cached component list, filled lazily by getElements and dropped by resetRootComponents,
	 * which also detaches mComponentChangeListener from each entry.
	 */
	private ServerComponent[] mRootComponents;
	/**
	 * Set when a server call throws MTextCommunicationException; while set, getElements shows a
	 * single message instead of components and checkRunningActivations skips the server call. Only
	 * resetRootComponents clears it.
	 */
	private boolean mNotificationConnectError;
	/**
	 * Per server id, the activation properties named by the last event; they are drawn bold until
	 * a refresh finds their value equal to the one recorded before, and the manual refresh clears
	 * them all.
	 */
	private Map<String, Set<ActivationStatisticsProperty>> mActivationDiff = new HashMap<String, Set<ActivationStatisticsProperty>>();
	/**
	 * mPreviousValues and mNextValues are keyed by property alone and shared by all servers;
	 * getChildren writes changed values into mNextValues, and preparePreviousValues moves them
	 * into mPreviousValues before the next refresh.
	 */
	private Map<ActivationStatisticsProperty, Object> mPreviousValues = new HashMap<ActivationStatisticsProperty, Object>();
	private Map<ActivationStatisticsProperty, Object> mNextValues = new HashMap<ActivationStatisticsProperty, Object>();
	/**
	 * Running activations that no activation server reports as current and that no start event
	 * marked as in progress; rebuilt by checkRunningActivations and shown as warning rows.
	 */
	private List<ActivationPackageInformation> mStuckedPackages = new ArrayList<ActivationPackageInformation>();
	/**
	 * Last non-empty currently activated package per server id, kept so its row can still show it
	 * when the server briefly reports an empty value.
	 */
	private Map<String, String> mActivatingPackages = new HashMap<String, String>();
	/**
	 * Both sets hold keys built by formatPackageVersionName; activationStart adds to the
	 * in-progress set, and activationEnd moves the key to the finished set.
	 */
	private Set<String> mInProgressPackages = new TreeSet<String>();
	private Set<String> mFinishedPackages = new TreeSet<String>();

	/**
	 * Any property change on a cached component redraws the tree without reloading statistics.
	 */
	private PropertyChangeListener mComponentChangeListener = new PropertyChangeListener()
	{

		public void propertyChange( PropertyChangeEvent evt )
		{
			refreshTreeView();
		}
	};


	/*
	 * The content provider class is responsible for providing objects to the
	 * view.
	 */

	class ViewContentProvider implements ITreeContentProvider
	{
		public void inputChanged( Viewer v, Object oldInput, Object newInput )
		{
		}

		public void dispose()
		{
		}


		/**
		 * Returns the cached components, preceded by stuck-package entries when there are any;
		 * without a server the tree is empty. The component array is built on the first call after
		 * a reset, each component getting the change listener so its later changes redraw the
		 * view.
		 */
		public Object[] getElements( Object parent )
		{
			MTextActivationServer server = getMTextActivationServer();
			if (server != null)
			{
				// After a communication error the message string is the only element until
				// resetRootComponents clears the flag.
				if ( mNotificationConnectError )
				{
					return new Object[] { getNotificationNotConnectedMessage() };
				}
				try
				{
					if ( mRootComponents == null )
					{
						ServerList serverList = server.getServerComponents();
						int componentsCount = serverList.getCount();
						mRootComponents = new ServerComponent[componentsCount];
						for ( int i = 0; i < componentsCount; i++ )
						{
							mRootComponents[i] = serverList.getServerComponent( i );
							mRootComponents[i].addPropertyChangeListener( mComponentChangeListener );
						}
					}
					// Stuck packages go first in the merged array; NameSorter also places them
					// ahead of server components.
					if ( ! mStuckedPackages.isEmpty() )
					{
						Object [] array = mStuckedPackages.toArray( new Object[mStuckedPackages.size()] );
						Object [] merge = ArrayUtils.merge( array, mRootComponents );
						return merge;
					}
					else
						return mRootComponents;
				}
				catch ( MTextCommunicationException e )
				{
					// Records the failure so later calls return the message without contacting the
					// server again.
					mNotificationConnectError = true;
					return new Object[]{getNotificationNotConnectedMessage()};
				}
			}
			return new Object [0];
		}

		private String getNotificationNotConnectedMessage()
		{
			return Messages.getString("ServerInfoView.NotificationsNotConnected"); //$NON-NLS-1$
		}

		/**
		 * Builds the rows for one server node; any other element has no children. Type-specific
		 * rows fill the array first and common rows follow, so with A activation properties and C
		 * common ones the array has A + C slots, indices 0 to A-1 for activation rows and A to
		 * A+C-1 for common rows.
		 */
		public Object[] getChildren( Object parentElement )
		{
			if ( parentElement instanceof ServerComponent )
			{
				ServerComponent component = (ServerComponent)parentElement;
				ServerStatistics statistics = component.getStatistics();
				ServerType srvType = component.getServerType();
				// While statistics are not yet available only two rows are returned: the server
				// type and a loading text placed in the host name row.
				if ( ! statistics.isAvailable() )
				{
					// display intermediate message: "LOADING..."
					ServerProperty [] properties = new ServerProperty[2];
					// Server type
					properties[0] = new ServerProperty( StatisticsProperty.SERVER_TYPE, statistics.getProperty( StatisticsProperty.SERVER_TYPE ), component );
					// Loading message
					properties[1] = new ServerProperty( StatisticsProperty.HOST_NAME, Messages.getString("ServerInfoView.SERVER_INFO_LOADING"), component ); //$NON-NLS-1$
					return properties; 
				}
				StatisticsProperty [] commonValues = StatisticsProperty.values();
				ServerProperty [] properties;
				int propertyIndex = 0;
				switch ( srvType )
				{
				case ACTIVATION:
					ActivationStatisticsProperty [] activationValues = ActivationStatisticsProperty.values();
					properties = new ServerProperty [commonValues.length + activationValues.length];
					ActivationServerStatistics activationStatistics = (ActivationServerStatistics)statistics;
					// For properties still marked by the last event, this loop also decides
					// whether they stay bold.
					Set<ActivationStatisticsProperty> currentStatistics = mActivationDiff.get( component.getServerId() );
					for ( ActivationStatisticsProperty property : activationValues )
					{
						Object value = activationStatistics.getActivationProperty( property );
						ServerProperty prop;
						if ( property.equals( ActivationStatisticsProperty.CURRENTLY_ACTIVATED_PACKAGE ) )
						{
							prop = getActivatedPackageProperty(component, (String)value, property);
						}
						else
						{
							prop = new ServerProperty( property, value, component );
						}
						properties[propertyIndex++] = prop;
						// If the value equals what the previous refresh recorded, the property
						// leaves the diff set and loses its bold font; otherwise the value goes
						// into mNextValues for the next comparison. Example: mPreviousValues holds
						// d1 for NEXT_ACTIVATION and the server now reports d2, so the row stays
						// bold and d2 is stored; preparePreviousValues then copies d2 across, and
						// the following refresh finds d2 equal and unbolds it.
						if ( currentStatistics != null && currentStatistics.contains( property ) )
						{
							Object prevValue = mPreviousValues.get( property );
							if ( prevValue != null && prevValue.equals( value ) )
							{
								currentStatistics.remove( property );
							}
							else
							{
								mNextValues.put( property, value );
							}
						}
					}
					break;
				case MTEXT:
					MTextStatisticsProperty [] mtextValues = MTextStatisticsProperty.values();
					properties = new ServerProperty [commonValues.length + mtextValues.length];
					MTextServerStatistics mtextStatistics = (MTextServerStatistics)statistics;
					for ( MTextStatisticsProperty property : mtextValues)
					{
						ServerProperty srvProperty = new ServerProperty( property, mtextStatistics.getMTextProperty( property ), component );
						properties[propertyIndex++] = srvProperty;
					}
					break;
				// Other server types get only the common rows.
				default:
					properties = new ServerProperty [commonValues.length];
				}
				for ( StatisticsProperty property : commonValues )
				{
					properties[propertyIndex++] = new ServerProperty( property, statistics.getProperty( property ), component );
				}
				return properties;
			}
			return null;
		}

		/**
		 * Chooses what the currently activated package row shows. A non-empty value is remembered
		 * for the server and shown. An empty value with a remembered package shows blank and
		 * forgets it once the package is finished, keeps showing the package while it is in
		 * progress, and otherwise falls back to the empty value. Example: after activationStart
		 * for pkg and 1.2, if the server reported "pkg 1.2", a later empty read still shows "pkg
		 * 1.2" until activationEnd moves that key to finished.
		 */
		private ServerProperty getActivatedPackageProperty(ServerComponent component, String value, ActivationStatisticsProperty property)
		{
			ServerProperty prop = null;
			if ( ! StringUtilities.isEmpty(value ) )
			{
				mActivatingPackages.put( component.getServerId(), value );
				prop = new ServerProperty( property, value, component );
			}
			else
			{
				String pack = mActivatingPackages.get( component.getServerId() );
				if ( pack != null )
				{
					if ( mFinishedPackages.contains(pack))
					{
						prop = new ServerProperty( property, "", component ); //$NON-NLS-1$
						mActivatingPackages.remove( component.getServerId() );
					}
					else if ( mInProgressPackages.contains(pack) )
						prop = new ServerProperty( property, pack, component );
				}
			}
			if ( prop == null )
				prop = new ServerProperty( property, value, component );
			return prop;
		}

		/**
		 * Only property rows know their parent; root elements return null.
		 */
		public Object getParent( Object element )
		{
			if ( element instanceof ServerProperty )
			{
				return ( (ServerProperty)element ).getParent();
			}
			return null;
		}

		/**
		 * Every server node reports children, even before statistics arrive, because getChildren
		 * then returns the loading rows.
		 */
		public boolean hasChildren( Object element )
		{
			if ( element instanceof ServerComponent)
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * One row of a server's statistics; each constructor sets exactly one of the three property
	 * fields, and the getters switch on whichever is set.
	 */
	class ServerProperty
	{
		ServerComponent mParent;
		StatisticsProperty commonProperty;
		ActivationStatisticsProperty activationProperty;
		MTextStatisticsProperty mtextProperty;
		Object mValue;

		public ServerProperty( StatisticsProperty property, Object value, ServerComponent parent )
		{
			commonProperty = property;
			mValue = value;
			mParent = parent;
		}

		public ServerComponent getParent()
		{
			return mParent;
		}

		public ServerProperty( ActivationStatisticsProperty property, Object value, ServerComponent parent )
		{
			activationProperty = property;
			mValue = value;
			mParent = parent;
		}

		public ServerProperty( MTextStatisticsProperty property, Object value, ServerComponent parent )
		{
			mtextProperty = property;
			mValue = value;
			mParent = parent;
		}

		public Object getValue()
		{
			return mValue;
		}

		/**
		 * Ordinals come from whichever enum the row uses, so a common and a type-specific property
		 * can share an ordinal and compare equal in NameSorter; a row without a property sorts
		 * last through Integer.MAX_VALUE.
		 */
		public int getOrdinal()
		{
			if ( commonProperty != null )
				return commonProperty.ordinal();
			else if ( activationProperty != null )
				return activationProperty.ordinal();
			else if ( mtextProperty != null )
				return mtextProperty.ordinal();
			return Integer.MAX_VALUE;
		}

		/**
		 * Returns the token getConvertedValue formats by, or null for rows shown through toString.
		 */
		public String getUnit()
		{
			if ( commonProperty != null )
			{
				switch ( commonProperty )
				{
				case JOB_EXECUTION_TIME:
				case JOB_WAITING_TIME:
				case AVERAGE_JOB_WAITING_TIME:
				case AVERAGE_JOB_EXECUTION_TIME:
				case SERVER_TIME:
					return MILISECONDS;
				case JAVA_HEAP_SIZE:
				case JAVA_FREE_MEMORY:
					return BYTES;
				}
			}
			else if ( activationProperty != null )
			{
				switch ( activationProperty )
				{
				case NEXT_ACTIVATION:
				case LAST_REPOSITORY_SYNCHRONISATION_TIME:
					return DATE;
				}
			}
			else if ( mtextProperty != null )
			{
				switch ( mtextProperty )
				{
				case FORMATTING_TIME:
					return MILISECONDS;
				}
			}
			return null;
		}

		/**
		 * Properties without a case here get the unknown label.
		 */
		public String getName()
		{
			if ( commonProperty != null )
			{
				switch ( commonProperty )
				{
				case SERVER_TYPE:
					return Messages.getString("ServerInfoView.SERVER_TYPE"); //$NON-NLS-1$
				case  HOST_NAME:
					return Messages.getString("ServerInfoView.HOST_NAME"); //$NON-NLS-1$
				case  JOB_EXECUTION_TIME:
					return Messages.getString("ServerInfoView.JOB_EXECUTION_TIME"); //$NON-NLS-1$
				case  JOB_WAITING_TIME:
					return Messages.getString("ServerInfoView.JOB_WAITING_TIME"); //$NON-NLS-1$
				case  FINISHED_JOBS:
					return Messages.getString("ServerInfoView.FINISHED_JOBS"); //$NON-NLS-1$
				case  AVERAGE_JOB_WAITING_TIME:
					return Messages.getString("ServerInfoView.AVERAGE_JOB_WAITING_TIME"); //$NON-NLS-1$
				case  AVERAGE_JOB_EXECUTION_TIME:
					return Messages.getString("ServerInfoView.AVERAGE_JOB_EXECUTION_TIME"); //$NON-NLS-1$
				case  JAVA_HEAP_SIZE:
					return Messages.getString("ServerInfoView.JAVA_HEAP_SIZE"); //$NON-NLS-1$
				case  JAVA_FREE_MEMORY:
					return Messages.getString("ServerInfoView.JAVA_FREE_MEMORY"); //$NON-NLS-1$
				case  SERVER_TIME:
					return Messages.getString("ServerInfoView.SERVER_TIME"); //$NON-NLS-1$
				}
			}
			else if ( activationProperty != null )
			{
				switch ( activationProperty )
				{
				case  ACTIVATION_ENABLED:
					return Messages.getString("ServerInfoView.ACTIVATION_ENABLED"); //$NON-NLS-1$
				case  ACTIVATION_STATUS:
					return Messages.getString("ServerInfoView.ACTIVATION_STATUS"); //$NON-NLS-1$
				case  NEXT_ACTIVATION:
					return Messages.getString("ServerInfoView.NEXT_ACTIVATION"); //$NON-NLS-1$
				case  LAST_ACTIVATION_RESULT:
					return Messages.getString("ServerInfoView.LAST_ACTIVATION_RESULT"); //$NON-NLS-1$
				case  REPOSITORY_SYNCHRONISATION_STATE:
					return Messages.getString("ServerInfoView.REPOSITORY_SYNCHRONISATION_STATE"); //$NON-NLS-1$
				case  LAST_REPOSITORY_SYNCHRONISATION_RESULT:
					return Messages.getString("ServerInfoView.LAST_REPOSITORY_SYNCHRONISATION_RESULT"); //$NON-NLS-1$
				case  LAST_REPOSITORY_SYNCHRONISATION_TIME:
					return Messages.getString("ServerInfoView.LAST_REPOSITORY_SYNCHRONISATION_TIME"); //$NON-NLS-1$
				case  CURRENTLY_ACTIVATED_PACKAGE:
					return Messages.getString("ServerInfoView.CURRENTLY_ACTIVATED_PACKAGE"); //$NON-NLS-1$
				}
			}
			else if ( mtextProperty != null )
			{
				switch ( mtextProperty )
				{
				case  FORMATTING_TIME:
					return Messages.getString("ServerInfoView.FORMATTING_TIME"); //$NON-NLS-1$
				}
			}
			return Messages.getString("ServerInfoView.UNKNOWN"); //$NON-NLS-1$
		}
	}


	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider, IFontProvider
	{
		/**
		 * Formats by unit token: BYTES expects a Long, durations are parsed from the value's text
		 * as a double and spread over the five time labels by formatTimeSpan, and DATE expects a
		 * Date formatted with the default SimpleDateFormat pattern; any other unit yields an empty
		 * string.
		 */
		private String getConvertedValue( Object value, String unit )
		{
			String result = ""; //$NON-NLS-1$
			if ( unit.equalsIgnoreCase(BYTES) )
			{
				return Constants.formatDataSize((Long)value);
			}
			if ( unit.equalsIgnoreCase(MILISECONDS) )
			{
				Double timeValue = Double.parseDouble( value.toString() );

				result = Constants.formatTimeSpan(timeValue,
						                          DAYS,
						                          HOURS,
						                          MINUTES,
						                          SECONDS, MILISECONDS);
			}
			else if ( unit.equalsIgnoreCase( DATE ) )
			{
				Date date = (Date)value;
				SimpleDateFormat sdf = new SimpleDateFormat();
				result = sdf.format(date);
			}
			return result;
		}

		/**
		 * Column 0 holds names and column 1 values; server nodes and warning rows fill only column
		 * 0, and other columns get null.
		 */
		public String getColumnText( Object obj, int index )
		{
			if ( obj instanceof ServerComponent )
			{
				if ( index == 0 )
				{
					ServerComponent component = (ServerComponent)obj;
					return component.getServerType().toString();
				}
			}
			else if ( obj instanceof ServerProperty )
			{
				ServerProperty property = (ServerProperty)obj;
				if ( index == 0 )
					return property.getName();
				else if ( index == 1 )
				{
					Object value = property.getValue();
					// Null values show as blank rather than as the text null.
					if ( value == null )
					{
					    return ""; //$NON-NLS-1$
					}
					String unit = property.getUnit();
					if ( unit != null )
					{
						return getConvertedValue( value, unit );
					}
					return value.toString();
				}
			}
			else if ( obj instanceof ActivationPackageInformation )
			{
				ActivationPackageInformation packageInfo = (ActivationPackageInformation)obj;
				if ( index == 0 )
				{
					String msg = MessageFormat.format( Messages.getString("ServerInfoView.PACKAGE_IN_PROGRESS_WARNING"), packageInfo.getNameAndVersion() ); //$NON-NLS-1$
					return msg;
				}
			}
			else
			{
				// Remaining elements are either the connection-error message string, shown as is,
				// or something else, shown with the no-server text.
				if ( index == 0 )
				{
					if ( obj instanceof String )
					{
						return obj.toString();
					}
					return Messages.getString("ServerInfoView.NO_SERVER_SELECTED"); //$NON-NLS-1$
				}
			}
			return null;
		}

		public Image getColumnImage( Object obj, int index )
		{
			if ( obj instanceof ServerComponent )
			{
				if ( index == 0)
					return serverImage;
			}
			else if ( obj instanceof ActivationPackageInformation )
			{
				// The warning icon needs the Messages instance that the constructor creates.
				if ( index == 0 && messages != null )
					return messages.getImage(Messages.getString("ServerInfoView.WARNING_ICON")); //$NON-NLS-1$
			}
			return null;
		}

		/**
		 * A server node is bold while its diff set is non-empty, and an activation property row
		 * while its property is still in its server's set; common and other type rows never are.
		 */
		public Font getFont( Object element )
		{
			if ( element instanceof ServerComponent )
			{
				Set<ActivationStatisticsProperty> currentStatistics = mActivationDiff.get( ((ServerComponent)element).getServerId() );
				if ( currentStatistics != null && (! currentStatistics.isEmpty() ) )
					return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
			}
			else if ( element instanceof ServerProperty )
			{
				ServerProperty sp = (ServerProperty)element;
				ActivationStatisticsProperty property = sp.activationProperty;
				ServerComponent parent = sp.getParent();
				if ( property != null && parent != null )
				{
					Set<ActivationStatisticsProperty> currentStatistics = mActivationDiff.get( parent.getServerId() );
					if ( currentStatistics != null && currentStatistics.contains(property) )
						return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
				}
			}
			return null;
		}
	}

	protected Object [] getServerProperties( ServerType type)
	{
		ArrayList<Object> serverProperties = new ArrayList<Object>();
		return serverProperties.toArray();
	}

	/**
	 * Property rows sort by enum ordinal, warning rows come ahead of server nodes, and everything
	 * else uses the default ViewerSorter comparison.
	 */
	class NameSorter extends ViewerSorter
	{
		@Override
		public int compare( Viewer viewer, Object e1, Object e2 )
		{
			if ( e1 instanceof ServerProperty && e2 instanceof ServerProperty )
			{
				int e1Ordinal = ( (ServerProperty) e1 ).getOrdinal();
				int e2Ordinal = ( (ServerProperty) e2 ).getOrdinal();
				if ( e1Ordinal < e2Ordinal )
					return -1;
				else if ( e1Ordinal > e2Ordinal )
					return 1;
				else
					return 0;
			}
			if ( e1 instanceof ActivationPackageInformation && e2 instanceof ServerComponent )
				return -1;
			if ( e1 instanceof ServerComponent && e2 instanceof ActivationPackageInformation )
				return 1;
			return super.compare( viewer, e1, e2 );
		}
	}

	/**
	 * The constructor.
	 */
	public ServerInfoView()
	{
		// The server icon is loaded once here through a Messages instance that getColumnImage
		// reuses for the warning icon.
		expandStates = new HashMap<ServerDescriptor, boolean[]>();
		messages = new Messages();
		serverImage = messages.getImage( Messages.getString( "ServerInfoView.SERVER_ICON" ) ); //$NON-NLS-1$
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// Detaches the change listener from cached components without asking the server to reload.
		resetRootComponents( false );
		// Queued runnables check mTreeViewer or tree for null, so they do nothing after the view
		// is disposed.
		mTreeViewer = null;
		tree = null;
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl( Composite parent )
	{
		HelpIds.setHelpContextId(parent, "ID_ServerInfoView"); //$NON-NLS-1$
		mTreeViewer = new TreeViewer( parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL );
		tree = mTreeViewer.getTree();
		TreeColumn fieldColumn = new TreeColumn( tree, 65536 );
		fieldColumn.setWidth(TREE_COLUMN_WIDTH);
		TreeColumn valueColumn = new TreeColumn( tree, 65536 );
		valueColumn.setWidth(TREE_COLUMN_WIDTH);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);

		mTreeViewer.setContentProvider(new ViewContentProvider());
		mTreeViewer.setLabelProvider(new ViewLabelProvider());
		mTreeViewer.setSorter(new NameSorter());
		// The input is only the view site; the content provider ignores it and reads the server
		// directly.
		mTreeViewer.setInput(getViewSite());
		getSite().setSelectionProvider(mTreeViewer);

		// Actions must exist before the hooks, since contributeToActionBars adds refreshAction to
		// the toolbar right away and the double-click listener and context menu run them.
		makeActions();
		hookDoubleClickAction();
		contributeToActionBars();
		hookContextMenu();
	}

	private void hookContextMenu()
	{
	    MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
	    // The menu is emptied on each show and refilled by fillContextMenu; registerContextMenu
	    // lets other plug-ins add items at the additions separator.
	    menuMgr.setRemoveAllWhenShown(true);
	    menuMgr.addMenuListener(new IMenuListener()
	    {
	        public void menuAboutToShow(IMenuManager manager)
	        {
	            fillContextMenu(manager);
	        }
	    });
	    Menu menu = menuMgr.createContextMenu(mTreeViewer.getControl());
	    mTreeViewer.getControl().setMenu(menu);
	    getSite().registerContextMenu(menuMgr, mTreeViewer);
	}

	private void fillContextMenu(IMenuManager manager)
	{
	    manager.add(new Separator("additions")); //$NON-NLS-1$
	    manager.add(new Separator());
	    manager.add(refreshAction);
	    manager.add(new Separator());
	}

	private void contributeToActionBars()
	{
		IActionBars bars = getViewSite().getActionBars();
		// Binds the workbench's global refresh command to the same action as the toolbar button.
		bars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), refreshAction);
		bars.updateActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalToolBar(IToolBarManager manager)
	{
		manager.add(refreshAction);
	}

	private void makeActions()
	{
		doubleClickAction = new Action()
		{
			@Override
			public void run()
			{
				// Toggles the first selected element only; other selected elements keep their
				// state.
				ISelection selection = mTreeViewer.getSelection();
				Object obj = ((IStructuredSelection)selection).getFirstElement();
				boolean expanded = mTreeViewer.getExpandedState( obj );
				if ( expanded )
					mTreeViewer.setExpandedState(obj, false);
				else
					mTreeViewer.setExpandedState(obj, true);
			}
		};

		refreshAction = new RefreshAction()
		{
			@Override
			public void run()
			{
				// Manual refresh order: clear bold marks, promote recorded values, save expansion
				// before the tree is rebuilt, recompute stuck packages so the rebuilt tree
				// includes them, then reload statistics and redraw.
				cleanupDiffs();
				preparePreviousValues();
				saveExpandState();
				checkRunningActivations();
				refresh(true);
			}
		};
	}


	/**
	 * Public entry runs the full manual refresh, including clearing the bold marks.
	 */
	public void refresh()
	{
		refreshAction.run();
	}

	/**
	 * Rebuilds the stuck list. A running activation counts as stuck when its name and version
	 * matches no activation server's currently activated package and is not in
	 * mInProgressPackages. Example: A and B are running, a server reports A, and no start event
	 * was seen for B, so only B is listed. The list is emptied first, so on a communication error
	 * or with no running activations it stays empty.
	 */
	private void checkRunningActivations()
	{
		MTextActivationServer server = getMTextActivationServer();
		if ( server != null && mStuckedPackages != null )
		{
			mStuckedPackages.clear();
			ActivationPackageInformation [] runningActivationsDb = null;
			if ( ! mNotificationConnectError )
			{
				try
				{
					runningActivationsDb = server.getRunningActivations();
				}
				catch ( MTextCommunicationException e )
				{
					mNotificationConnectError = true;
					return;
				}
			}
			if ( runningActivationsDb != null && runningActivationsDb.length > 0 )
			{
				ServerList servers = server.getServerComponents();
				List<String> currentlyProcessed = new ArrayList<String>();
				for ( int i = 0; i < servers.getCount(); i++ )
				{
					ServerComponent component = servers.getServerComponent( i );
					if ( component.getServerType().equals(ServerType.ACTIVATION) )
					{
						ActivationServerStatistics stats = (ActivationServerStatistics)component.getStatistics();
						String curProcessed = (String) stats.getActivationProperty( ActivationStatisticsProperty.CURRENTLY_ACTIVATED_PACKAGE );
						if ( ! StringUtilities.isEmpty(curProcessed) )
							currentlyProcessed.add( curProcessed );
					}
				}
				for ( ActivationPackageInformation runningActivation : runningActivationsDb )
				{
					boolean inProgress = false;
					for ( String curActivated : currentlyProcessed )
					{
						if ( curActivated.equals( runningActivation.getNameAndVersion() ) )
						{
							inProgress = true;
							break;
						}
					}
					if ( ! inProgress && ! mInProgressPackages.contains( runningActivation.getNameAndVersion() ) )
						mStuckedPackages.add( runningActivation );
				}
			}

		}
	}

	/**
	 * Save tree node states.
	 * @return the expanded state of each root item, or null if there is no tree
	 */
	protected boolean[] getExpandedState()
	{
		// Reads only root items, so nested expansion is not recorded.
		if ( tree != null )
		{
			int itemCount = tree.getItemCount();
			boolean [] itemExpandedStates = new boolean[itemCount];
			for ( int i=0; i< itemCount; i++)
			{
				itemExpandedStates[i] = tree.getItem(i).getExpanded();
			}
			return itemExpandedStates;
		}
		return null;
	}

	/**
	 * Expand tree items.
	 * @param states expanded state of each root item
	 */
	protected void setExpandedState(final boolean[] states)
	{
		// Applied through CommonPlugin.syncExec; if the root count changed since saving, positions
		// no longer line up and the states are ignored.
		Runnable r = new Runnable()
		{
			public void run()
			{
				if ( mTreeViewer != null )
				{
					int itemCount =tree.getItemCount();
					if ( itemCount == states.length )
					{
						for ( int i = 0; i < itemCount; i++ )
						{
							TreeItem item = tree.getItem( i );
							mTreeViewer.setExpandedState(item.getData(), states[i]);
						}
					}
				}
			}
		};
		CommonPlugin.syncExec(r);
	}

	private void hookDoubleClickAction()
	{
		mTreeViewer.addDoubleClickListener(new IDoubleClickListener()
		{
	            public void doubleClick(DoubleClickEvent event)
	            {
	                doubleClickAction.run();
	            }
		});
	}

	/**
	 * Event-driven refresh, queued through asyncExec: unlike the manual one it keeps the bold
	 * marks set by activationStatusChanged and does not recompute stuck packages itself.
	 */
	private void doRefreshAction()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				preparePreviousValues();
				resetRootComponents( true );
				saveExpandState();
				refresh(true);
			}
		};
		CommonPlugin.asyncExec(r);
	}

	/**
	 * Values recorded during the last tree build become the baseline for the next comparison in
	 * getChildren; entries for other properties are kept.
	 */
	private void preparePreviousValues()
	{
		mPreviousValues.putAll( mNextValues );
		mNextValues.clear();
	}

	private void cleanupDiffs()
	{
		mActivationDiff.clear();
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus()
	{
		mTreeViewer.getControl().setFocus();
	}

	/**
	 * With reload, the server is also asked to refresh its statistics list before the tree is
	 * redrawn.
	 */
	private void refresh( boolean reload )
	{
		resetRootComponents(reload);
		refreshTreeView();
	}

	/**
	 * Queued through asyncExec, then reapplies the expansion saved for the active descriptor; the
	 * null check makes runnables queued before dispose do nothing.
	 */
	private void refreshTreeView()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				if ( mTreeViewer != null )
				{
					mTreeViewer.refresh();
				}
				restoreExpandState();
			}
		};
		CommonPlugin.asyncExec(r);
	}


	@Override
	public void activeDescriptorChangedInternal(
									IServerDescriptor activeServerDescriptor)
	{
		// Saving before the descriptor is replaced stores the current expansion under the old
		// descriptor; restoring afterwards applies any state saved for the new one, and
		// refreshTreeView applies it again after its queued refresh.
		saveExpandState();
		this.activeDescriptor = (ServerDescriptor) activeServerDescriptor;
		refresh(false);
		restoreExpandState();
	}

	@Override
	public void activeDescriptorUpdatedInternal(
									IServerDescriptor activeServerDescriptor)
	{
		saveExpandState();
		this.activeDescriptor = (ServerDescriptor) activeServerDescriptor;
		refresh(false);
	}

	protected void saveExpandState()
	{
		// Stores nothing when the tree has not been created yet or was disposed.
		boolean [] states = getExpandedState();
		if ( states != null )
			addExpandState(activeDescriptor, states);
	}
	protected void restoreExpandState()
	{
		boolean [] states = getExpandState(activeDescriptor);
		if ( states != null )
			setExpandedState(states);
	}

	private void addExpandState( ServerDescriptor descriptor, boolean [] states )
	{
		expandStates.put( descriptor, states );
	}

	/**
	 * Lookup depends on ServerDescriptor equality and hash code; null when nothing was saved for
	 * the descriptor.
	 */
	private boolean[] getExpandState(ServerDescriptor descriptor)
	{
		if ( expandStates != null && expandStates.containsKey(descriptor) )
		{
			return expandStates.get(descriptor);
		}
		return null;
	}

	/**
	 * Detaches the listener from every cached component and drops the cache so the next
	 * getElements fetches anew, clears the communication error flag, and with reload asks the
	 * server to refresh its statistics list.
	 */
	private void resetRootComponents( boolean reload )
	{
		if ( mRootComponents != null )
		{
			for ( int i =0; i< mRootComponents.length; i++ )
			{
				mRootComponents[i].removePropertyChangeListener( mComponentChangeListener );
			}
			mRootComponents = null;
		}
		mNotificationConnectError = false;
		if ( reload )
		{
			MTextActivationServer server = getMTextActivationServer();
			if ( server != null )
				server.refresh( MTextActivationServer.ListType.STATISTICS );
		}
	}

	@Override
	protected void connectServer( MTextActivationServer value )
	{
		// Registers for server-list events and computes stuck packages at once, so warnings show
		// without waiting for an event.
		super.connectServer( value );
		value.addServerListListener( this );
		checkRunningActivations();
	}

	@Override
	protected void disconnectServer( MTextActivationServer value )
	{
		super.disconnectServer( value );
		value.removeServerListListener( this );
	}


	/**
	 * A new server triggers a redraw with the component list fetched again, without a statistics
	 * reload.
	 */
	public void serverAdded( String serverId, ServerType serverType, ServerStatistics server )
	{
		refresh(false);
	}

	public void activationEnd( MTextActivationServer sender, String packageName, String versionNumber, boolean result, String status)
	{
		// Uses the same key format as activationStart so the finished package matches its
		// in-progress entry; then marks the last activation result, recomputes stuck packages with
		// the package no longer in progress, and queues the refresh.
		if ( ! StringUtilities.isEmpty(packageName) && ! StringUtilities.isEmpty(versionNumber) )
		{
			mFinishedPackages.add( formatPackageVersionName( packageName, versionNumber ) );
			mInProgressPackages.remove( formatPackageVersionName( packageName, versionNumber ) );
		}
		activationStatusChanged(sender, new ActivationStatisticsProperty[]{ActivationStatisticsProperty.LAST_ACTIVATION_RESULT});
		checkRunningActivations();
		doRefreshAction();
	}

	public void activationPackageReceived(MTextActivationServerImpl sender, String packageName, String packageVersion)
	{
		activationStatusChanged(sender, new ActivationStatisticsProperty[]{ActivationStatisticsProperty.NEXT_ACTIVATION});
		doRefreshAction();
	}

	public void activationStart(MTextActivationServer sender, String packageName, String versionNumber)
	{
		// Only events with both name and version are tracked as in progress; the next activation
		// row is marked as changed either way.
		if ( ! StringUtilities.isEmpty(packageName) && ! StringUtilities.isEmpty(versionNumber) )
			mInProgressPackages.add( formatPackageVersionName( packageName, versionNumber ) );
		activationStatusChanged(sender, new ActivationStatisticsProperty[]{ActivationStatisticsProperty.NEXT_ACTIVATION});
		doRefreshAction();
	}

	/**
	 * Replaces every earlier mark: each activation server gets its own new set holding exactly the
	 * given properties, since getChildren removes entries from each server's set separately.
	 */
	private void activationStatusChanged(MTextActivationServer server, ActivationStatisticsProperty [] properties)
	{
		cleanupDiffs();
		ServerList servers = server.getServerComponents();
		for ( int i = 0; i < servers.getCount(); i++ )
		{
			ServerComponent component = servers.getServerComponent( i );
			if ( component.getServerType().equals(ServerType.ACTIVATION) )
			{
				Set<ActivationStatisticsProperty> props = new HashSet<ActivationStatisticsProperty>();
				for ( ActivationStatisticsProperty prop : properties )
				{
					props.add(prop);
				}
				mActivationDiff.put( component.getServerId(), props );
			}
		}
	}

	public void repositorySynchronizationStart(MTextActivationServer sender, String path)
	{
		activationStatusChanged(sender, new ActivationStatisticsProperty[]{ActivationStatisticsProperty.REPOSITORY_SYNCHRONISATION_STATE});
		doRefreshAction();
	}

	public void repositorySynchronizationEnd(MTextActivationServer sender, String path, boolean result)
	{
		// End of synchronisation marks state, result and time, so all three rows stay bold until a
		// refresh finds them unchanged.
		activationStatusChanged(sender, new ActivationStatisticsProperty[]
		      {ActivationStatisticsProperty.REPOSITORY_SYNCHRONISATION_STATE,
		       ActivationStatisticsProperty.LAST_REPOSITORY_SYNCHRONISATION_RESULT,
		       ActivationStatisticsProperty.LAST_REPOSITORY_SYNCHRONISATION_TIME});
		doRefreshAction();
	}

	/**
	 * Key for the in-progress and finished sets, name and version joined by a space, so pkg and
	 * 1.2 give "pkg 1.2".
	 */
	private String formatPackageVersionName(String packageName, String versionNumber)
	{
		return packageName + " " + versionNumber; //$NON-NLS-1$
	}
}
