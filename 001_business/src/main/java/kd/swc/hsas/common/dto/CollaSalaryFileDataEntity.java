/*
 * Carries a salary file assembled by cloud collaboration with the way it must be saved. The save
 * type and file are fixed at construction, while the end date and the employment record are filled
 * later by setters only for the cases that need them, namely a changed pay date or a new
 * organization team.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.enums.CloudSalaryFileTypeEnum;

/**
 * 云协同组装的薪资档案：保存方式、档案，及修改发薪日期、新增组织团队所需的数据
 */
public class CollaSalaryFileDataEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CloudSalaryFileTypeEnum saveType;

    private final DynamicObject salaryFile;

    /**
     * Null unless setPayEndDate is called; needed only when the pay dates change.
     */
    private Date payEndDate;

    /**
     * Null unless setDepEmp is called; needed only when an organization team is added.
     */
    private DynamicObject depEmp;

    public CollaSalaryFileDataEntity(CloudSalaryFileTypeEnum saveType, DynamicObject salaryFile) {
        this.saveType = saveType;
        this.salaryFile = salaryFile;
    }

    public CloudSalaryFileTypeEnum getSaveType() {
        return saveType;
    }

    public DynamicObject getSalaryFile() {
        return salaryFile;
    }

    public Date getPayEndDate() {
        return payEndDate;
    }

    public void setPayEndDate(Date payEndDate) {
        this.payEndDate = payEndDate;
    }

    public DynamicObject getDepEmp() {
        return depEmp;
    }

    public void setDepEmp(DynamicObject depEmp) {
        this.depEmp = depEmp;
    }
}
