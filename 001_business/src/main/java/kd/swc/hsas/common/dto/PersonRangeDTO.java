/*
 * Mutable bean for one entry of a payment setting's person range: the paid person, their salary
 * file and an empGroupId. All three ids are boxed and stay null until their setters run.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * 发放设置的人员范围：计薪人员与其薪资档案
 */
public class PersonRangeDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long personId;

    private Long salaryFileId;

    private Long empGroupId;

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getSalaryFileId() {
        return salaryFileId;
    }

    public void setSalaryFileId(Long salaryFileId) {
        this.salaryFileId = salaryFileId;
    }

    public Long getEmpGroupId() {
        return empGroupId;
    }

    public void setEmpGroupId(Long empGroupId) {
        this.empGroupId = empGroupId;
    }
}
