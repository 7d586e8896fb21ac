package de.dorrevia.mtext.tonic.data;

import java.util.List;

/**
 * Defines an interface to provide {@link DataNode}s for evaluation.
 */
public interface IDataNodeProvider {

    /**
     * Signals failure only through DataNodeProviderException or its subtype
     * DataNodeScriptInProgress.
     */
    List<DataNode> getDataNodes(String nameOfContainer) throws DataNodeProviderException;

    /**
     * Thrown when {@link IDataNodeProvider} is not able to provide the required data node.
     */
    class DataNodeProviderException extends Exception {

        public DataNodeProviderException() {
            super();
        }

        public DataNodeProviderException(String message) {
            super(message);
        }

        public DataNodeProviderException(Throwable cause) {
            super(cause);
        }

        public DataNodeProviderException(String message, Throwable cause) {
            super(message, cause);
        }

    }
    
	/**
	 * Thrown when an {@link IDataNodeProvider} could not provide a {@link DataNode} because a
	 * script requiring it is still in evaluation.
	 */
	class DataNodeScriptInProgress extends DataNodeProviderException {
		/**
		 * Only the no-argument constructor exists, so this carries no message or cause and can be
		 * told apart only by its type.
		 */
		private static final long serialVersionUID = 5064234635306063690L;
	}
	
	
}
