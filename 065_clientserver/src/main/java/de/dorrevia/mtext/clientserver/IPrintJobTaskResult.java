package de.dorrevia.mtext.clientserver;

/**
 * Extension to print data transfer object that allows to set additional result distributions with for example metadata
 * list data.
 */
public interface IPrintJobTaskResult {
	/**
	 * Adds an object to the result. May be a List or Map (Map accepted only if only key is used), special data
	 * objects like FileData or NameValue are also supported. Exception are thrown only if the object cannot be mapped
	 * to a supported type.
	 * @param key key to use for the result dictionary (currently no specific semantics)
	 * @param data data to add
	 */
	public void addPrintResult(String key, Object data);
}
