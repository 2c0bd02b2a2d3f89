// Stand-in for the platform's CurrencyProp reference field property.
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
    public CurrencyProp() {
        this(null, "bd_currency");
    }

    public void setComplexType(kd.bos.entity.MainEntityType type) {
        setBaseEntityId(type.getName());
    }

    public void setRefIdProp(LongProp refIdProp) {
    }

    public CurrencyProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
