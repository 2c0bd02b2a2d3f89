/*
 * Immutable pair of query filters and a header map, built through the nested Builder; the filter
 * array and map are stored as passed, not copied.
 */
package kd.swc.hsas.business.accumulator.accresultlist.dto;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 累加结果引出参数：查询条件与表头（字段 -> 列名）
 */
public class AccResultListExportDto {
    private final QFilter[] filters;
    private final Map<String, String> headers;

    private AccResultListExportDto(Builder builder) {
        this.filters = builder.filters;
        this.headers = builder.headers;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Fields left unset are null in the built object, and the same builder can build again after
     * more setter calls.
     */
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

        public AccResultListExportDto build() {
            return new AccResultListExportDto(this);
        }
    }
}
