/*
 * Holds the default calculation-status items of calculation persons in one static list.
 */
package kd.swc.hsas.common.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/**
 * 核算人员核算状态的默认枚举项（首次打开核算名单时记下）
 */
public class CalPersonStatusDefault {
    /**
     * Static, so a single list is shared by every caller in the JVM. It starts empty, and the
     * setter replaces the reference rather than copying the items.
     */
    private static List<ValueMapItem> calStatusValueMapItems = new ArrayList<>();

    public static List<ValueMapItem> getCalStatusValueMapItems() {
        return calStatusValueMapItems;
    }

    public static void setCalStatusValueMapItems(List<ValueMapItem> items) {
        calStatusValueMapItems = items;
    }
}
