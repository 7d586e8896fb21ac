/*
 * Holds the settings of one MText extension as a serializable bean: a data binding, a login id, an
 * encrypted password, lists of data sources, destinations and MText properties, a group name and a
 * single event number. Setters store the very lists they are given and getters return those same
 * lists, so callers share them. All lists stay null until set. The event starts at EVENT_NOT_SET,
 * and getEventsToCall turns it into an array of zero or one event. toString prints every field
 * with the password masked.
 */
package de.dorrevia.moms.configuration.extension.stack;

import de.dorrevia.moms.configuration.model.DestinationInfo;
import de.dorrevia.moms.configuration.model.MTextProperty;

import java.io.Serializable;
import java.util.List;

public class MTextExtensionConfiguration implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private String dataBinding;
	private String loginId;
	private String encPassword;
	
	private List<DataSourceInfo> dataSourceInfos;
	/**
	 * Pairs a data source name with a resource name; with the no-argument constructor both stay
	 * null until the setters fill them.
	 */
	public static class DataSourceInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		private String dataSourceName;
		private String resourceName;
		
		public DataSourceInfo(){
			
		}
		
		public DataSourceInfo(String dataSourceName, String resourceName){
			this.dataSourceName = dataSourceName;
			this.resourceName = resourceName;
		}

		public String getDataSourceName() {
			return dataSourceName;
		}

		public void setDataSourceName(String dataSourceName) {
			this.dataSourceName = dataSourceName;
		}

		public String getResourceName() {
			return resourceName;
		}

		public void setResourceName(String resourceName) {
			this.resourceName = resourceName;
		}
		
		/**
		 * Used when the enclosing configuration prints its dataSourceInfos list, because the
		 * list's toString calls this method for each element.
		 */
		public String toString(){
			return "DataSourceInfo[dataSourceName: " + this.dataSourceName + ", resourceName: " + this.resourceName + "]";
		}
	}
	/**
	 * Marks that no event was configured; any negative event, not only this value, makes
	 * getEventsToCall return an empty array.
	 */
	public static final int EVENT_NOT_SET = -1;
	private int event = EVENT_NOT_SET;
	private String groupName;
	private List<DestinationInfo> destinationInfos;
	private List<MTextProperty> mtextProperties;


	public String getDataBinding() {
		return this.dataBinding;
	}
	
	public void setDataBinding(String dataBinding) {
		this.dataBinding = dataBinding;
	}
	
	public String getLoginId() {
		return this.loginId;
	}
	
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}
	
	public String getEncPassword() {
		return this.encPassword;
	}
	
	public void setEncPassword(String encPassword) {
		this.encPassword = encPassword;
	}
	
	public List<DataSourceInfo> getDataSourceInfos() {
		return dataSourceInfos;
	}
	
	public void setDataSourceInfos(List<DataSourceInfo> dataSourceInfos) {
		this.dataSourceInfos = dataSourceInfos;
	}
	
	public String getGroupName() {
		return this.groupName;
	}
	
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public int getEvent() {
		return event;
	}
	
	public void setEvent(int event) {
		this.event = event;
	}
	
	public int[] getEventsToCall() {
		// Example: event 4 gives {4}, while the default -1 gives an empty array, so callers never
		// receive a negative event number.
		if (this.event < 0) {
			return new int[0];
		}
		return new int[] { this.event };
	}
	
	public List<DestinationInfo> getDestinationInfos() {
		return destinationInfos;
	}
	
	public void setDestinationInfos(List<DestinationInfo> destinationInfos) {
		this.destinationInfos = destinationInfos;
	}
	
	public List<MTextProperty> getMtextProperties() {
		return mtextProperties;
	}
	
	public void setMtextProperties(List<MTextProperty> mtextProperties) {
		this.mtextProperties = mtextProperties;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer("MTextExtensionConfiguration[");
		sb.append("dataBinding: ").append(this.dataBinding);
		sb.append(", loginId: ").append(this.loginId);
		// the password is masked so it never ends up in logs
		sb.append(", encPassword: ").append(this.encPassword != null ? "****" : null);
		sb.append(", groupName: ").append(this.groupName);
		sb.append(", event: ").append(this.event);
		// A null list prints as null; otherwise each element is printed through its own toString.
		sb.append(", dataSourceInfos: ").append(this.dataSourceInfos);
		sb.append(", destinationsInfos: ").append(this.destinationInfos);
		sb.append(", mtextProperties: ").append(this.mtextProperties);
		sb.append("]");
		return sb.toString();
	}

}
