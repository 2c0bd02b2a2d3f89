package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 更新发放设置的结果
 */
public class UpdatePaySettingResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The live list is returned, and the update service adds to it directly.
     */
    private final List<UpdateErrorResult> errorList = new ArrayList<>(10);

    public List<UpdateErrorResult> getErrorList() {
        return errorList;
    }
}
