/*
 * Holds one lazily created M/TEXT connection pool, shared through INSTANCE. The first checkout or
 * checkin builds the pool from the TONIC context configuration. Every checkout then verifies that
 * the user may use the editor GUI before handing the connection out. The pool's server factory
 * attaches the designer's communication-timeout callback to each new server, and testConnection
 * uses a checkout/checkin round trip to report the user's name and locale.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.InsufficientPermissionsException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.UserPermission;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.client.impl.server.CommunicationTimeoutExpiredListener;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.client.impl.server.MTextServerImpl;
import de.dorrevia.mtext.pool.ConnectionPool;
import de.dorrevia.mtext.pool.ConnectionPoolException;
import de.dorrevia.mtext.pool.MTextConnectionAttributes;
import de.dorrevia.mtext.pool.PooledConnection;
import de.dorrevia.mtext.pool.config.ContextAccess;
import de.dorrevia.mtext.pool.config.PoolConfig;
import de.dorrevia.mtext.pool.impl.DefaultMTextServerFactory;
import de.dorrevia.mtext.tonic.misc.DesignerSupport;
import de.dorrevia.muser.sso.LoginResult;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import jakarta.servlet.ServletException;

public class ConnectionPoolInstance {

	/**
	 * The field is volatile so that the unsynchronized test in init sees a fully built pool from
	 * other threads.
	 */
	private volatile ConnectionPool mConnectionPool;
	
	public static final ConnectionPoolInstance INSTANCE = new ConnectionPoolInstance();
	
	ConnectionPoolInstance() {
		super();
	}


	ConnectionPoolInstance(PoolConfig config) throws ServletException {
		super();

	}

	private void initConnectionPool(PoolConfig config) throws ContextException {
		// Every server the pool creates passes through this factory. When DesignerContext supplies
		// designer support with a timeout runnable, that runnable is wrapped as the server's
		// CommunicationTimeoutExpiredListener; otherwise the server is returned unchanged.
		mConnectionPool = new ConnectionPool(config,
				"de.dorrevia.mtext.tonic.servlet.resource", new DefaultMTextServerFactory() {
						@Override
						public MTextServer connect(MTextConnectionAttributes connectionAttributes) throws MTextException{
							MTextServer result = super.connect(connectionAttributes);
							DesignerSupport designerSupport = DesignerContext.getDesignerSupport(result);
							if(designerSupport != null) {
								final Runnable listener = designerSupport.getCommunicationTimeoutExpiredListener();
								if(listener != null) {
									((MTextServerImpl)result).setCommunicationTimeoutExpiredListener(new CommunicationTimeoutExpiredListener() {								
										public void onCommunicationTimeoutExpired() {
											listener.run();
										}
									});
								}									
							}
							return result;
						}});
	}
	
	/**
	 * Checks out a connection for the credentials and returns it at once. The result carries the
	 * principal's name and the locale's toString form, e.g. "de_DE".
	 */
	public UserInfo testConnection(String user, String password) throws ServletException {
		MTextConnectionAttributes attr = new MTextConnectionAttributes(user, password);
		PooledConnection pooledMText = checkout(attr);
		MTextServer server = pooledMText.getMTextServer();
		checkin(pooledMText);
		return new UserInfo(server.getPrincipal().getName(), server.getPrincipalLocale().toString());
	}

	public UserInfo testConnection(LoginResult defaultLogin) throws ServletException {
		MTextConnectionAttributes attr = new MTextConnectionAttributes(defaultLogin);
		PooledConnection pooledMText = checkout(attr);
		MTextServer server = pooledMText.getMTextServer();
		checkin(pooledMText);
		return new UserInfo(server.getPrincipal().getName(), server.getPrincipalLocale().toString());		
	}
	
	/**
	 * Double-checked locking: the first test keeps the common path lock-free, and the second test
	 * inside the lock stops two threads from building two pools. A ContextException leaves the
	 * pool null, so the next call tries again.
	 */
	private void init() throws ServletException {
		if(mConnectionPool == null) {
			synchronized (this) {
				if(mConnectionPool == null) {
					try {
						ContextAccess context = new ContextAccess(SerieMContext.getInstance(), new String[] {"TONIC"}, 0, -1);
						initConnectionPool(context);
					} catch (ContextException e) {
						throw new ServletException(e);
					}		
				}										
			}
		}	
	}
	
	public PooledConnection checkout(MTextConnectionAttributes attributes) throws ServletException {
		init();

		try {
			PooledConnection pooledMText = mConnectionPool.checkout(attributes);
			// A connection lacking USE_MTEXT_GUI is returned to the pool before the exception is
			// thrown, so it is not lost. That exception, like any other from the pool, reaches the
			// caller wrapped in ServletException.
			if(!((MTextImpl) pooledMText.getMTextServer()).isUserPermissionGranted(UserPermission.USE_MTEXT_GUI)) {
				mConnectionPool.checkin(pooledMText);
				throw new InsufficientPermissionsException("Missing permission to use  M/TEXT Editor");			
			}			
			return pooledMText;
		} catch (Exception e) {		
			throw new ServletException(e);
		}
	}
	
	public void checkin(PooledConnection connection) throws ServletException {
		init();

		try {
			mConnectionPool.checkin(connection);
		} catch (ConnectionPoolException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Immutable pair of the principal's name and locale string, returned by testConnection.
	 */
	static class UserInfo {
		private final String mFullname;
		private final String mLanguage;
		
		UserInfo(String fullname, String language) {
			super();
			mFullname = fullname;
			mLanguage = language;
		}

		String getFullname() {
			return mFullname;
		}

		String getLanguage() {
			return mLanguage;
		}
	}
}
