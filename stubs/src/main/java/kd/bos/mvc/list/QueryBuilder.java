// Stand-in for the platform's list query builder: the fields the list sums.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListField;

public class QueryBuilder {
    private List<ListField> sumFields = new ArrayList<>();

    public List<ListField> getSumFields() {
        return sumFields;
    }

    public void setSumFields(List<ListField> sumFields) {
        this.sumFields = sumFields;
    }
}
