package de.dorrevia.mtext.internalapi.activation;

import java.util.List;

/**
 * Provides the interface for a department. Every mTextuser object is organized
 * within a department. A department can be a sub department of another
 * department (as parent). A toplevel department is a root department.
 */
public interface MUserDepartment extends MUserObject
{
	/**
	 * Specifies the name of the department.
	 *
	 * @return a {@code String} that specifies the name
	 */
	public String getName();

	/**
	 * Parent is given as an int key, not as a department object.
	 */
	public int getParentKey();

	/**
	 * Typed as MUserDepartment, so companies can also appear in this list.
	 */
	public List<MUserDepartment> getDepartmentList();

	public void setDepartmentList(List<MUserDepartment> departmentList);	
}
