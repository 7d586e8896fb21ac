package de.dorrevia.mtext.workbench.muser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.client.impl.activation.MUserCompanyImpl;
import de.dorrevia.mtext.client.impl.activation.MUserDepartmentImpl;
import de.dorrevia.mtext.internalapi.activation.MUserCompany;
import de.dorrevia.mtext.internalapi.activation.MUserDepartment;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * User administration: the users view shows the users of a selected company or department
 * and of everything below it; MUserDepartmentUtils collects those departments from the server's
 * companies (sub-companies are linked by their parent key, departments by the department list).
 */
class MUserDepartmentUtilsTest
{
	@Test
	void aCompanyTakesItsDepartmentsAndItsSubCompaniesWithTheirs()
	{
		MUserCompany group = new MUserCompanyImpl(200, -1, "Group", true);
		MUserCompany subsidiary = new MUserCompanyImpl(300, 200, "Subsidiary", true);
		MUserCompany other = new MUserCompanyImpl(400, -1, "Other", true);
		MUserDepartment sales = new MUserDepartmentImpl(201, 200, "Sales", true);
		MUserDepartment export = new MUserDepartmentImpl(202, 201, "Export", true);
		MUserDepartment support = new MUserDepartmentImpl(301, 300, "Support", true);
		group.getDepartmentList().add(sales);
		sales.getDepartmentList().add(export);
		subsidiary.getDepartmentList().add(support);
		List<MUserCompany> companies = new ArrayList<MUserCompany>(List.of(group, subsidiary, other));

		MUserDepartmentUtils utils = new MUserDepartmentUtils(companies);

		assertEquals(List.of(group, sales, export, subsidiary, support), utils.getSubDepartments(group));
		assertEquals(List.of(sales, export), utils.getSubDepartments(sales));
		assertEquals(List.of(other), utils.getSubDepartments(other));
	}
}
