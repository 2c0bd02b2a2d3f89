// Stand-in for the platform's list column.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn extends kd.bos.form.control.Control implements IListColumn {
    private String listFieldKey;
    private String fieldName;
    private LocaleString caption;
    private boolean visible = true;
    private int seq;
    private boolean fixed;

    @Override
    public String getListFieldKey() {
        return listFieldKey == null ? key : listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isFixed() {
        return fixed;
    }

    private kd.bos.entity.Tips ctlTips;

    /** Visibility flags: 0 hides the column. */
    @Override
    public void setVisible(int visible) {
        this.visible = visible != 0;
    }

    public void setCtlTips(kd.bos.entity.Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
