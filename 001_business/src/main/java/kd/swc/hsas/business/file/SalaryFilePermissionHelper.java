/*
 * Finds the organizations where the current user holds a given permission item on the salary file
 * entity. It asks the platform permission service and reduces "all organizations" to a null
 * result.
 */
package kd.swc.hsas.business.file;

import java.util.HashSet;
import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 薪资档案的权限
 */
public class SalaryFilePermissionHelper {

    /**
     * 当前用户在薪资档案该权限项上有权的组织；有全部组织的权限时为 null
     */
    public static Set<Long> getOrgIdsByPermissionId(String permItemId) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_salaryfile", permItemId);
        // Callers must read null as unrestricted. An empty set means the user has no organization
        // for the item.
        return permOrgs.hasAllOrgPerm() ? null : new HashSet<>(permOrgs.getHasPermOrgs());
    }
}
