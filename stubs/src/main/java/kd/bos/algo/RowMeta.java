// Stand-in for the platform's row set field list.
package kd.bos.algo;

import java.util.List;

public class RowMeta {
    private final List<String> names;

    public RowMeta(List<String> names) {
        this.names = names;
    }

    public Field[] getFields() {
        return names.stream().map(Field::new).toArray(Field[]::new);
    }

    public String[] getFieldNames() {
        return names.toArray(new String[0]);
    }

    public int getFieldIndex(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    public Field getField(String name) {
        return new Field(names.get(getFieldIndex(name)));
    }

    @Override
    public String toString() {
        return "RowMeta" + names;
    }

    public boolean hasField(String name) {
        return names.stream().anyMatch(n -> n.equalsIgnoreCase(name));
    }
}
