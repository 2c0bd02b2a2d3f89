/*
 * Holds the filter array and the field-to-caption header map for a detail export, built through
 * the nested builder. The builder's references are stored as given, not copied, so later changes
 * to the passed array or map show through the getters. A value never set on the builder comes back
 * as null.
 */
package kd.swc.hsas.business.cal.calreport.dto;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 核算记录详细表引出参数：过滤条件与表头
 */
public class CalDetailExportDto {
    private final QFilter[] filters;
    private final Map<String, String> headers;

    private CalDetailExportDto(Builder builder) {
        this.filters = builder.filters;
        this.headers = builder.headers;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public static class Builder {
        private QFilter[] filters;
        private Map<String, String> headers;

        public Builder setFilters(QFilter[] filters) {
            this.filters = filters;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public CalDetailExportDto build() {
            return new CalDetailExportDto(this);
        }
    }
}
