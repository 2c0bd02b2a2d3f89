/*
 * Shared state for a batch operation over payroll tasks. It holds the tasks that passed and failed
 * validation and the failure causes. It also holds the trace id, start time, operation kind,
 * selection and source type name. The lists and the set start empty, so their getters return empty
 * collections rather than null unless a setter stores null.
 */
package kd.swc.hsas.business.cal.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

/**
 * 核算任务批量操作上下文：有效、无效的核算任务与失败原因
 */
public class CalPayRollTaskContext {
    /**
     * Tasks that passed validation; starts as an empty list.
     */
    private List<CalPayRollTask> validDatas = new ArrayList<>(10);
    /**
     * Tasks that failed validation; kept apart from validDatas.
     */
    private List<CalPayRollTask> invalidDatas = new ArrayList<>(10);
    /**
     * LinkedHashSet drops repeated cause texts and keeps the order in which they were first added.
     */
    private Set<String> validateCauseOfFailure = new LinkedHashSet<>(10);
    /**
     * Combined with a task id to build the progress cache key in DefaultProcessHandler.
     */
    private String traceId;
    private Date startTime;
    private CalPersonOperationEnum calPersonOperationEnum;
    private Long selectDatas;
    private String sourceTypeName;

    public List<CalPayRollTask> getValidDatas() {
        return validDatas;
    }

    public void setValidDatas(List<CalPayRollTask> validDatas) {
        this.validDatas = validDatas;
    }

    public List<CalPayRollTask> getInvalidDatas() {
        return invalidDatas;
    }

    public void setInvalidDatas(List<CalPayRollTask> invalidDatas) {
        this.invalidDatas = invalidDatas;
    }

    public Set<String> getValidateCauseOfFailure() {
        return validateCauseOfFailure;
    }

    public void setValidateCauseOfFailure(Set<String> validateCauseOfFailure) {
        this.validateCauseOfFailure = validateCauseOfFailure;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public CalPersonOperationEnum getCalPersonOperationEnum() {
        return calPersonOperationEnum;
    }

    public void setCalPersonOperationEnum(CalPersonOperationEnum calPersonOperationEnum) {
        this.calPersonOperationEnum = calPersonOperationEnum;
    }

    public Long getSelectDatas() {
        return selectDatas;
    }

    public void setSelectDatas(Long selectDatas) {
        this.selectDatas = selectDatas;
    }

    public String getSourceTypeName() {
        return sourceTypeName;
    }

    public void setSourceTypeName(String sourceTypeName) {
        this.sourceTypeName = sourceTypeName;
    }
}
