/*
 * Salary-item result that adds an entry id, a data source and a proportion to the base result.
 * When the item is calculated in segments, the segment results are held as child results of the
 * same type.
 */
package kd.swc.hsas.common.dto.calitem;

import java.util.ArrayList;
import java.util.List;

/**
 * 薪资项目结果；分段计算时子结果为各分段
 */
public class StItemResultDTO extends BaseItemResultDTO {
    private Long entryId;
    private String dataSource;
    private String proportion;
    /**
     * Final and created empty, so it is never null; callers add segments through the list returned
     * by the getter. The initial capacity of 4 only sizes the backing array and does not limit how
     * many segments can be added.
     */
    private final List<StItemResultDTO> childItemResultList = new ArrayList<>(4);

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getProportion() {
        return proportion;
    }

    public void setProportion(String proportion) {
        this.proportion = proportion;
    }

    public List<StItemResultDTO> getChildItemResultList() {
        return childItemResultList;
    }
}
