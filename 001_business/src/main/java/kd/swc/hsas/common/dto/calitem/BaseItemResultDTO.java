/*
 * Result of one item in a calculation result: the item id, its data type, the value already
 * formatted to the item's precision, the segment index, and the start and end dates of that
 * segment's period. Subclasses add what is specific to each kind of item.
 */
package kd.swc.hsas.common.dto.calitem;

import java.util.Date;

/**
 * 核算结果中一个项目的结果：项目、数据类型、结果值（已按精度格式化）、分段序号与期间
 */
public class BaseItemResultDTO {
    private Long itemId;
    private String dataType;
    /**
     * Stored as text already formatted to precision, so it is meant for display; parse it before
     * doing any arithmetic.
     */
    private String itemResult;
    /**
     * Primitive, so an unsegmented or unset result reads as 0.
     */
    private int prorationIndex;
    /**
     * Both dates are null until set and are not checked against each other here.
     */
    private Date startDate;
    private Date endDate;

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getItemResult() {
        return itemResult;
    }

    public void setItemResult(String itemResult) {
        this.itemResult = itemResult;
    }

    public int getProrationIndex() {
        return prorationIndex;
    }

    public void setProrationIndex(int prorationIndex) {
        this.prorationIndex = prorationIndex;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
