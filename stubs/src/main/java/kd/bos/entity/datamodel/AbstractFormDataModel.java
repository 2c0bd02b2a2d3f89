// Stand-in for the platform's form data model: one data entity, its entries, and change events.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.runner.Values;

public abstract class AbstractFormDataModel implements IDataModel {
    private MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;
    private final java.util.Set<String> changed = new java.util.LinkedHashSet<>();
    private Consumer<PropertyChangedArgs> changeListener = e -> {
    };

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    /** Another entity type for the model, with a new data entity of it. */
    public void setDataEntityType(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** The entry that holds the field, or null for a header field. */
    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntityType) ((EntryProp) p).getItemType()).getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        if (owner == null) {
            return;
        }
        Object old = owner.get(key);
        IDataEntityProperty p = owner.getDynamicObjectType() == null ? null : owner.getDynamicObjectType().getProperty(key);
        // the model holds a decimal set to null as 0, its default
        owner.set(key, value == null && p instanceof kd.bos.entity.property.DecimalProp ? java.math.BigDecimal.ZERO : value);
        Object now = owner.get(key);
        if (initDepth > 0 || (old == null ? now == null : Values.compare(old, now) == 0 && sameKind(old, now))) {
            return;
        }
        dataChanged = true;
        changed.add(key);
        int r = entryOf(key) == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entryOf(key)) : row;
        changeListener.accept(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(r, owner, old, now)}));
    }

    private static boolean sameKind(Object a, Object b) {
        return a != null && b != null && a.getClass() == b.getClass() || !(a instanceof DynamicObjectCollection);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        // A sub-entry's rows are those of its parent entry's current row.
        DynamicObject owner = owner(key, -1);
        return (owner == null ? dataEntity : owner).getDynamicObjectCollection(key);
    }

    @Override
    public DynamicObject getEntryRowEntity(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(key);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String key) {
        return getEntryEntity(key).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String key) {
        int size = getEntryRowCount(key);
        int r = currentRows.getOrDefault(key, 0);
        return size == 0 ? -1 : Math.min(r, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String key, int row) {
        currentRows.put(key, row);
    }

    @Override
    public int createNewEntryRow(String key) {
        getEntryEntity(key).addNew();
        dataChanged = true;
        return getEntryRowCount(key) - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String key, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(key);
        }
        return rows;
    }

    /** New entry rows with the setter's values (no change events, as in an init block). */
    public void batchCreateNewEntryRow(String key, TableValueSetter setter) {
        initDepth++;
        for (Object[] values : setter.getRows()) {
            DynamicObject row = getEntryEntity(key).addNew();
            for (int i = 0; i < setter.getFields().size() && i < values.length; i++) {
                row.set(setter.getFields().get(i), values[i]);
            }
        }
        initDepth--;
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String key) {
        // The rows go to a new collection, so a collection read before keeps the old rows.
        DynamicObjectCollection rows = getEntryEntity(key);
        DynamicObject owner = owner(key, -1) == null ? dataEntity : owner(key, -1);
        owner.set(key, new DynamicObjectCollection(rows.getDynamicObjectType(), owner));
    }

    @Override
    public void deleteEntryRow(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(key);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            dataChanged = true;
        }
    }

    @Override
    public void deleteEntryRows(String key, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(key, sorted[i]);
        }
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
        if (!changed) {
            this.changed.clear();
        }
    }

    @Override
    public String getChangeDesc() {
        return changed.isEmpty() ? null : "单据头：" + String.join("，", changed);
    }
}
