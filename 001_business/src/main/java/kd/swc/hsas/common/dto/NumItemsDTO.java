/*
 * Describes one salary-item column of the data overview by its select field and value type, with
 * value equality over both fields.
 */
package kd.swc.hsas.common.dto;

import java.util.Objects;

/**
 * 数据总览的薪资项目列及其值类型
 */
public class NumItemsDTO {
    private String selectField;

    private String valueType;

    public NumItemsDTO(String selectField, String valueType) {
        this.selectField = selectField;
        this.valueType = valueType;
    }

    public String getSelectField() {
        return selectField;
    }

    public String getValueType() {
        return valueType;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null and for other types, so both cases return false without a
        // cast.
        if (!(o instanceof NumItemsDTO)) {
            return false;
        }
        NumItemsDTO other = (NumItemsDTO) o;
        // Objects.equals treats two null fields as equal, so two instances with both fields null
        // are equal.
        return Objects.equals(selectField, other.selectField) && Objects.equals(valueType, other.valueType);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal instances land in the same bucket
        // and duplicates collapse in sets and map keys.
        return Objects.hash(selectField, valueType);
    }
}
