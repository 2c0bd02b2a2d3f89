/*
 * Mutable holder for one payroll calculation task in a batch operation. It carries the task's
 * identity and type, tax setting, person ids and count, operation parameters, cancel choice,
 * status, validation error text and country. Getters and setters store and return the references
 * as given.
 */
package kd.swc.hsas.business.cal.vo;

import java.util.List;
import java.util.Map;

/**
 * 核算任务批量操作中的一个核算任务
 */
public class CalPayRollTask {
    private Long calPayRollTaskId;
    private String number;
    private String name;
    private String taskType;
    /**
     * The tax-calculation switch is kept as a string and is not interpreted here.
     */
    private String openTaxCal;
    /**
     * Person ids; countCalPersons is set on its own and is not derived from this list.
     */
    private List<Long> calPersons;
    private int countCalPersons;
    /**
     * Operation parameters as string pairs; null until set.
     */
    private Map<String, String> operationParam;
    /**
     * Starts as OK, so a task needs no cancel or confirm choice unless one is set.
     */
    private CancelEnum cancelEnum = CancelEnum.OK;
    private String payRollTaskStatus;
    /**
     * Validation failure message; null when none has been recorded.
     */
    private String calPayRollTaskValidatorErrorMsg;
    private Long countryId;

    /**
     * The three cancel choices; only OK is assigned by default.
     */
    public enum CancelEnum {
        OK, Cancel, Confirm
    }

    /**
     * Leaves every field null or zero except cancelEnum.
     */
    public CalPayRollTask() {
    }

    /**
     * Sets only id, number, name and type; the rest stay unset.
     */
    public CalPayRollTask(Long calPayRollTaskId, String number, String name, String taskType) {
        this.calPayRollTaskId = calPayRollTaskId;
        this.number = number;
        this.name = name;
        this.taskType = taskType;
    }

    public Long getCalPayRollTaskId() {
        return calPayRollTaskId;
    }

    public void setCalPayRollTaskId(Long calPayRollTaskId) {
        this.calPayRollTaskId = calPayRollTaskId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getOpenTaxCal() {
        return openTaxCal;
    }

    public void setOpenTaxCal(String openTaxCal) {
        this.openTaxCal = openTaxCal;
    }

    public List<Long> getCalPersons() {
        return calPersons;
    }

    public void setCalPersons(List<Long> calPersons) {
        // Stores the given list itself, so later changes to that list show through the getter.
        this.calPersons = calPersons;
    }

    public int getCountCalPersons() {
        return countCalPersons;
    }

    public void setCountCalPersons(int countCalPersons) {
        this.countCalPersons = countCalPersons;
    }

    public Map<String, String> getOperationParam() {
        return operationParam;
    }

    public void setOperationParam(Map<String, String> operationParam) {
        this.operationParam = operationParam;
    }

    public CancelEnum getCancelEnum() {
        return cancelEnum;
    }

    public void setCancelEnum(CancelEnum cancelEnum) {
        this.cancelEnum = cancelEnum;
    }

    public String getPayRollTaskStatus() {
        return payRollTaskStatus;
    }

    public void setPayRollTaskStatus(String payRollTaskStatus) {
        this.payRollTaskStatus = payRollTaskStatus;
    }

    public String getCalPayRollTaskValidatorErrorMsg() {
        return calPayRollTaskValidatorErrorMsg;
    }

    public void setCalPayRollTaskValidatorErrorMsg(String calPayRollTaskValidatorErrorMsg) {
        this.calPayRollTaskValidatorErrorMsg = calPayRollTaskValidatorErrorMsg;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }
}
