// Stand-in for the platform's save operation.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey, IFormView view, OperateOption option) {
        super(operateKey, "save", view, option);
    }
}
