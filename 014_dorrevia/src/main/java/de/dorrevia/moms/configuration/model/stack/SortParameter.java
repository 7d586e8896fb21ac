package de.dorrevia.moms.configuration.model.stack;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;

/**
 * Object model of SortParameter element.
 */
public class SortParameter extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	// name and order are initialized by the constructors so that they are never <code>null</code>
	private String name;
	
	public enum Order
	{
		ASCENDING, DESCENDING
	}
	
	private Order order;

	public SortParameter()
	{
		name = "";
		order = Order.ASCENDING;
	}

	public SortParameter(String name)
	{
		this.name = name;
		order = Order.ASCENDING;
	}

	// --------------------------------------------------------------------------------------------
	// the getters and setters needed by beanutils
	// --------------------------------------------------------------------------------------------
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getOrder()
	{
		// Returns the short form "asc" or "desc", while toString prints the enum name.
		return (order == Order.ASCENDING) ? "asc" : "desc";
	}
	
	/**
	 * Returns the order enum representing this sort direction (asc / desc).
	 */
	public Order _getOrder()
	{
		return order;
	}
	
	public void setOrder(String order)
	{
		// Case is ignored and any value other than "asc" gives DESCENDING; a null argument throws
		// NullPointerException.
		this.order = (order.equalsIgnoreCase("asc")) ? Order.ASCENDING : Order.DESCENDING;
	}
	
	public void setOrderE(Order order)
	{
		// A null argument is ignored and the current order stays.
		if (order != null)
			this.order = order;
	}
	
	@Override
	public String toString()
	{
		return "SortParameter{" +
				"name: '" + name + '\'' +
				", order: '" + order + '\'' +
				'}';
	}
}
