/*
 * Parameters of a salary detail result export, gathered into one object. Instances are filled
 * through the nested Builder: each setter writes straight into the single dto that build returns.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult.dto;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryresultlist.service.HSASCalResultTplService;

/**
 * 薪资明细结果表引出参数
 */
public class SalaryResultTplExportDto {
    private QFilter[] filters;
    /**
     * Boxed Long, so it stays null until setCalTaskId is called.
     */
    private Long calTaskId;
    /**
     * Nested map: each outer key leads to its own map of attribute values.
     */
    private Map<String, Map<String, Object>> gridItemInfo;
    private DynamicObject taskInfo;
    private Map<String, String> headers;
    private HSASCalResultTplService service;
    private String pageId;
    /**
     * Boxed Boolean, so a builder that never sets it leaves null, not false.
     */
    private Boolean showCurrency;

    public QFilter[] getFilters() {
        return filters;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public Map<String, Map<String, Object>> getGridItemInfo() {
        return gridItemInfo;
    }

    public DynamicObject getTaskInfo() {
        return taskInfo;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Boolean getShowCurrency() {
        return showCurrency;
    }

    public static class Builder {
        /**
         * The builder holds one dto from construction, and build returns that same instance, so a
         * setter called after build still changes the returned object.
         */
        private final SalaryResultTplExportDto dto = new SalaryResultTplExportDto();

        public Builder setFilters(QFilter[] filters) {
            // Arrays and maps are stored by reference, so later changes the caller makes to them
            // show through the dto.
            dto.filters = filters;
            return this;
        }

        public Builder setCalTaskId(Long calTaskId) {
            dto.calTaskId = calTaskId;
            return this;
        }

        public Builder setGridItemInfo(Map<String, Map<String, Object>> gridItemInfo) {
            dto.gridItemInfo = gridItemInfo;
            return this;
        }

        public Builder setTaskInfo(DynamicObject taskInfo) {
            dto.taskInfo = taskInfo;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            dto.headers = headers;
            return this;
        }

        public Builder setService(HSASCalResultTplService service) {
            dto.service = service;
            return this;
        }

        public Builder setPageId(String pageId) {
            dto.pageId = pageId;
            return this;
        }

        public Builder setShowCurrency(Boolean showCurrency) {
            dto.showCurrency = showCurrency;
            return this;
        }

        public SalaryResultTplExportDto build() {
            return dto;
        }
    }
}
