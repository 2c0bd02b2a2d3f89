// Stand-in for the platform's decimal field property.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    private int scale = 10;

    public DecimalProp() {
        this(null);
    }

    public DecimalProp(String name) {
        super(name, BigDecimal.class, BigDecimal.ZERO);
    }

    private int precision;

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    private kd.bos.entity.SummaryToField summaryToField;

    public void setSummaryToField(kd.bos.entity.SummaryToField summaryToField) {
        this.summaryToField = summaryToField;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
