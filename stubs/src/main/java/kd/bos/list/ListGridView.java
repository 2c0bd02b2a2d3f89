// Stand-in for the platform's list grid: its columns from the form's metadata ("listcolumns": [[key, caption]]).
package kd.bos.list;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.runner.Metadata;

public class ListGridView extends Container {
    @Override
    public void setView(IFormView view) {
        super.setView(view);
        JSONArray columns = Metadata.raw(view.getFormShowParameter().getFormId()).getJSONArray("listcolumns");
        if (columns != null && getItems().isEmpty()) {
            for (Object c : columns) {
                ListColumn column = new ListColumn();
                column.setKey(((JSONArray) c).getString(0));
                column.setCaption(new LocaleString(((JSONArray) c).getString(1)));
                getItems().add(column);
            }
        }
    }

    /**
     * This call does nothing in this stub, while the platform hides the list's pagination bar.
     */
    public void setPaginationHide(boolean hide) {
    }
}
