/*
 * Builds the WorkbookInfo for a bank offer export from a template: the sheet name comes from the
 * file name, the streaming window is fixed at 1000 rows, and head rows are added only when the
 * template shows a head. Each title entry becomes one head row. Each cell holds either literal
 * text or a parameter value taken from fieldNameMap, and is placed at the column given by its
 * column letters.
 */
package kd.swc.hsas.business.bankoffer.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.bankoffer.vo.WorkbookInfo;

/**
 * 按报盘模板的Excel表头设置生成工作簿信息
 */
public class WorkbookBankOfferDeclareExport {
    private static final int ROW_ACCESS_WINDOW_SIZE = 1000;

    /**
     * @param param bankOfferTpl 报盘模板，fieldNameMap 参数值，filename 文件名
     */
    public static WorkbookInfo generate(Map<String, Object> param) {
        DynamicObject bankOfferTpl = (DynamicObject) param.get("bankOfferTpl");
        Map<String, String> fieldNameMap = (Map<String, String>) param.get("fieldNameMap");
        WorkbookInfo info = new WorkbookInfo((String) param.get("filename"), ROW_ACCESS_WINDOW_SIZE);
        // With no head rows the writer starts directly with the field-name row.
        if (!bankOfferTpl.getBoolean("isshowhead")) {
            return info;
        }
        Map<String, String> fieldToName = BankOfferHelper.getContentFieldToNameMap();
        for (DynamicObject headRow : bankOfferTpl.getDynamicObjectCollection("exceltitleent")) {
            List<WorkbookInfo.HeadCell> cells = new ArrayList<>(4);
            // Rows flagged as empty still add an empty cell list, which becomes a blank line in
            // the sheet.
            if (!headRow.getBoolean("isempty")) {
                for (DynamicObject content : headRow.getDynamicObjectCollection("headcontententity")) {
                    String text = content.getString("subheadcontent");
                    // 表头类型1：取参数值，显示方式1时带上参数名称
                    if ("1".equals(content.getString("headtype"))) {
                        String field = content.getString("selectfield");
                        String value = fieldNameMap.get(field);
                        value = value == null ? "" : value;
                        // Show type 1 puts the field's display name and a full-width colon in
                        // front of the value; any other type shows the value alone, and a missing
                        // value shows as empty.
                        text = "1".equals(content.getString("fieldshowtype")) ? fieldToName.get(field) + "：" + value : value;
                    }
                    cells.add(new WorkbookInfo.HeadCell(colIndex(content.getString("collocation")), text,
                        content.getString("alignment")));
                }
            }
            info.getHeadRows().add(cells);
        }
        return info;
    }

    /**
     * 列字母转列号：A -> 0，AA -> 26
     */
    private static int colIndex(String letters) {
        int col = 0;
        for (char c : letters.toUpperCase().toCharArray()) {
            // Letters are read as base 26 with A as 1: for AB, col becomes 1 and then 1*26+2 = 28,
            // and the final minus one gives index 27.
            col = col * 26 + c - 'A' + 1;
        }
        return col - 1;
    }
}
