// Stand-in for the platform's FormOperate.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

public class FormOperate implements IEntityOperate {
    private final String operateKey;
    private final String type;
    private final IFormView view;
    private OperateOption option;
    private String operateName;

    public String getOperateName() {
        return operateName;
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }
    private Boolean cancelRefresh;

    public FormOperate(String operateKey, String type, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.type = type;
        this.view = view;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** The list's focused row. */
    public ListSelectedRow getListFocusRow() {
        return view instanceof IListView ? ((IListView) view).getCurrentSelectedRowInfo() : null;
    }

    @Override
    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }

    /** Whether a plug-in asked for the list to refresh after the operation (stand-in internals). */
    public boolean refreshRequested() {
        return Boolean.FALSE.equals(cancelRefresh);
    }
}
