/*
 * A Logger that would print each message, at any level, to System.out, prefixed with its name and
 * the current time in milliseconds. IS_ENABLED is the constant false, so nothing prints, and
 * Throwable arguments are always ignored.
 */
package de.dorrevia.mtext.tonic.utils.shared.logger;

/**
 * Overrided DummyLogger to allow logging via System.out.
 */
class DummySysoLogger implements Logger {
	
	/**
	 * No method changes this constant, so editing it here is the only switch for the output.
	 */
	private static final boolean IS_ENABLED = false;
    private final String name;
    public DummySysoLogger(String name) {
        this.name = name;
    }

    private void commonLog(String msg) {
    	if(IS_ENABLED) {
    		System.out.println("[" + name + ":" + System.currentTimeMillis() + "]" + " " + msg);
    	}
    }

    @Override
    public void debug(String msg) {
    	commonLog(msg);
    }

    @Override
    public void info(String msg) {
    	commonLog(msg);
    }

    @Override
    public void warn(String msg) {
    	commonLog(msg);
    }

    @Override
    public void error(String msg) {
    	commonLog(msg);
    }
    
    @Override
    public void debug(String msg, Throwable t) {
    	commonLog(msg);
    }

    @Override
    public void info(String msg, Throwable t) {
    	commonLog(msg);
    }

    @Override
    public void warn(String msg, Throwable t) {
    	commonLog(msg);
    }

    @Override
    public void error(String msg, Throwable t) {
    	commonLog(msg);
    }

    /**
     * This reports true even though output is off, so callers that guard debug messages still
     * build them.
     */
    @Override
    public boolean isDebugEnabled() {
    	return true;
    }

    @Override
    public boolean isInfoEnabled() {
    	return true;
    }

	@Override
	public void fatal(String message) {
		commonLog(message);
	}

	@Override
	public void fatal(String message, Throwable t) {
        commonLog(message);
	}
}
