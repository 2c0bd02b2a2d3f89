// Stand-in for the platform's query entity type (metadata "type": "query"): counts over the store's records.
package kd.bos.entity;

import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;

public class QueryEntityType extends MainEntityType {
    public QueryEntityType(String name) {
        super(name);
    }

    public int getQueryDataCount(String selectFields, QFilter[] filters) {
        return DataStore.get().find(getName(), filters).size();
    }
}
