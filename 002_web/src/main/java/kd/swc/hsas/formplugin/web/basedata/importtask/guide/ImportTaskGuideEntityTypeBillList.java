package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

/**
 * The guide's data list control: it lists rows of the given entity type, which carries the
 * template item properties.
 */
public class ImportTaskGuideEntityTypeBillList extends BillList {

    private final MainEntityType entityType;

    public ImportTaskGuideEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * Returns the type given at construction instead of the list's own, so the list shows the
     * template item properties.
     */
    @Override
    public MainEntityType getEntityType() {
        return entityType;
    }
}
