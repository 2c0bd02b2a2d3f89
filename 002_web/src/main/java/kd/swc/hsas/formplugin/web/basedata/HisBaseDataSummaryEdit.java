package kd.swc.hsas.formplugin.web.basedata;

import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 历史基础资料的汇总编辑页插件基类
 */
public class HisBaseDataSummaryEdit extends SWCDataBaseEdit {
}
