/*
 * Fills two display-only columns, report name and scheme name, for each page of
 * hsas_approveschememsg list rows by replacing the list data provider. Each message's template
 * scheme entries that share its report scheme are joined into the scheme name. The "viewdetail"
 * operation resolves the focused message to its report display scheme and opens that scheme's
 * source record read-only in a new tab. While rows are packaged, the viewdetail operation column
 * items are hidden for rows whose modifytype is "2".
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.swc.hsas.common.enums.ApproveBillTplEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 审批报表更新信息插件
 */
public class ApproveSchemeMsgListPlugin extends AbstractListPlugin {

    private static final String REPORTSCHEMEID = "reportscheme.id";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 补充报表名称与方案名称
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int startRow, int endRow) {
                // 先查出所有的数据
                // 所有数据到返回到前端列表
                DynamicObjectCollection collection = super.getData(startRow, endRow);

                // 元数据加字段
                DynamicObjectType type = collection.getDynamicObjectType();
                // Both properties are added to the page collection's type with an empty default,
                // so rows with no matching scheme entry show blank values.
                type.addProperty(new DynamicSimpleProperty("reportname", String.class, ""));
                type.addProperty(new DynamicSimpleProperty("schemename", String.class, ""));

                // 按id建立映射，查询到后可直接赋值
                Map<Long, DynamicObject> approveSchemeObjMap = new HashMap<>(16);
                // Maps each row's primary key to its row object, so query results can be written
                // straight back onto the displayed rows.
                collection.forEach(v -> approveSchemeObjMap.put((Long) v.getPkValue(), v));

                if (!approveSchemeObjMap.isEmpty()) {
                    SWCDataServiceHelper helper =
                        new SWCDataServiceHelper("hsas_approveschememsg");
                    // 查询审批报表更新明细，查询出原始报表Id，审批单模板及其方案分录
                    List<QFilter> qFilters = getQFilters();
                    // The list's current filters are narrowed to the ids on this page.
                    QFilter filter = new QFilter("id", "in", approveSchemeObjMap.keySet());
                    qFilters.add(filter);
                    DynamicObject[] msgArr = helper.query("id,reportscheme.id,reportscheme.name,approvebilltpl,"
                        + "approvebilltpl.schemeentryentity", qFilters.toArray(new QFilter[0]));
                    // The separator is a localized string placed between scheme names when several
                    // entries match.
                    String split = ResManager.loadKDString("，", "ApproveSchemeMsgListPlugin_0",
                        "swc-hsas-formplugin", new Object[0]);
                    // 循环单据
                    for (DynamicObject msgDy : msgArr) {
                        Long id = msgDy.getLong("id");
                        DynamicObject dynamicObject = approveSchemeObjMap.get(id);
                        if (dynamicObject != null) {
                            // 审批模板
                            DynamicObject approveBillTplDy = msgDy.getDynamicObject("approvebilltpl");
                            if (approveBillTplDy != null) {
                                Long reportSchemeId = msgDy.getLong("reportscheme.id");
                                // 选的模板中拿出来
                                DynamicObjectCollection schemeEntry =
                                    approveBillTplDy.getDynamicObjectCollection("schemeentryentity");

                                String referReportName = "";
                                // Every template scheme entry with the same report scheme id
                                // contributes; for two matching entries named A and B, schemename
                                // becomes "A，B", and reportname keeps the value from the last
                                // matching entry.
                                for (DynamicObject schemeDy : schemeEntry) {
                                    // 找到id相同，拿到控制报表内容
                                    Long schemeId = schemeDy.getLong("reportscheme.id");
                                    if (reportSchemeId.equals(schemeId)) {
                                        String schemeName = dynamicObject.getString("schemename");
                                        if (StringUtils.isEmpty(schemeName)) {
                                            dynamicObject.set("schemename", schemeDy.getString("schemename"));
                                        } else {
                                            dynamicObject.set("schemename",
                                                schemeName + split + schemeDy.getString("schemename"));
                                        }

                                        // 数据来源
                                        referReportName = ApproveBillTplEnum.getDesc(schemeDy.getString("referreport"));
                                        dynamicObject.set("reportname", referReportName);
                                    }
                                }

                            }
                        }
                    }
                }
                return collection;
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            // 跳转查看优化表详情
            case "viewdetail":
                IListView listView = (IListView) this.getView();
                Long focusRowPkId = (Long) listView.getFocusRowPkId();
                // A null or zero focus key means no row is focused, so nothing opens.
                if (null == focusRowPkId || 0L == focusRowPkId) {
                    return;
                }

                // 按钮查看详情
                // 查询出方案id
                SWCDataServiceHelper approveSchemeMsgHelper =
                    new SWCDataServiceHelper("hsas_approveschememsg");
                QFilter filter = new QFilter("id", "=", focusRowPkId);
                DynamicObject approveSchemeMsgDy =
                    approveSchemeMsgHelper.queryOne("id,reportscheme.id", new QFilter[] {filter});
                // Reads the message's report scheme id, which is then used to look up the display
                // scheme.
                Long reportSchemeId = approveSchemeMsgDy.getLong(REPORTSCHEMEID);

                // 根据方案id查询出sourceId
                SWCDataServiceHelper schemeHelper =
                    new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
                QFilter schemeFilter = new QFilter("id", "=", reportSchemeId);
                // The display scheme's sourceid, not its own id, is the primary key of the record
                // that gets opened.
                DynamicObject schemeDy = schemeHelper.queryOne("id,sourceid", new QFilter[] {schemeFilter});

                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.setFormId("hsas_salaryrptdisplayschm");
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The opened record is shown in view status only, in a new main tab.
                baseShowParameter.setStatus(OperationStatus.VIEW);
                baseShowParameter.setPkId(schemeDy.getLong("sourceid"));
                getView().showForm(baseShowParameter);

                break;
            default:
                break;

        }

    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);

        DynamicObject rowData = e.getRowData();
        if (null == rowData) {
            return;
        }

        // Only column-level packaging is handled; other sources pass through unchanged.
        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) e.getSource();
            String fieldKey = columnDesc.getFieldKey();

            if ("viewdetail".equals(fieldKey)) {
                String modifyType = rowData.getString("modifytype");
                // 修改类型为2时隐藏查看详情操作
                if ("2".equals(modifyType)) {
                    // For the operation column the format value is the list of operation items,
                    // and every item is hidden for such rows.
                    ArrayList<OperationColItem> list = (ArrayList<OperationColItem>) e.getFormatValue();
                    for (OperationColItem item : list) {
                        item.setVisible(false);
                    }
                    e.setFormatValue(list);
                }
            }
        }
    }

}
