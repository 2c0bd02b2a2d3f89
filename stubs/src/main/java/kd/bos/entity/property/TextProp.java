// Stand-in for the platform's text field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private int maxLenth;

    public TextProp() {
        this(null);
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    public TextProp(String name) {
        super(name, String.class, "");
    }
}
