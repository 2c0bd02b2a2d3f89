/*
 * Immutable pair linking an approval bill id to one calculation person it contains; both ids are
 * boxed and may be null.
 */
package kd.swc.hsas.common.dto;

/**
 * 核算人员与其所在审批单
 */
public class CalPersonDTO {
    /**
     * 审批单id
     */
    private Long id;

    private Long calPersonId;

    public CalPersonDTO(Long id, Long calPersonId) {
        this.id = id;
        this.calPersonId = calPersonId;
    }

    public Long getId() {
        return id;
    }

    public Long getCalPersonId() {
        return calPersonId;
    }
}
