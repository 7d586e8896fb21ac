package de.dorrevia.mtext.workbench.muser;

import de.dorrevia.mtext.internalapi.activation.MUserCompany;
import de.dorrevia.mtext.internalapi.activation.MUserDepartment;

import java.util.ArrayList;
import java.util.List;

public class MUserDepartmentUtils {

    private final List<MUserCompany> mAllCompanyList;

    /**
     * The list is kept as given, so later changes to it affect sub-company lookups.
     */
    public MUserDepartmentUtils(List<MUserCompany> companyList) {
        mAllCompanyList = companyList;
    }

    /**
     * Pre-order: a department is added before its descendants.
     */
    private void addSubDepartments(MUserDepartment department, List<MUserDepartment> list) {
        list.add(department);
        for (MUserDepartment subDep : department.getDepartmentList()) {
            addSubDepartments(subDep, list);
        }
    }

    /**
     * Get the given department and all of its sub departments
     *
     * @param department the department in question
     * @return the list containing the department and all of its sub departments
     */
    public List<MUserDepartment> getSubDepartments(MUserDepartment department) {
        List<MUserDepartment> depList = new ArrayList<>();
        addSubDepartments(department, depList);

        // if department is company add all subdepartments of subcompanies
        if (department instanceof MUserCompany) {
            for (MUserCompany comp : mAllCompanyList) {
                // Sub-companies are found in the full company list by parent key, and the
                // recursion brings in their own sub-companies too. Parent keys must not form a
                // cycle or the recursion never ends.
                if (comp.getParentKey() == (Integer) department.getKey())
                    depList.addAll(getSubDepartments(comp));
            }
            return depList;
        }

        return depList;
    }
}
