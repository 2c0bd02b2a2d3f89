/*
 * Helpers for the import save phase, all working on one shared ImportLogger. filterImportableData
 * drops rows that already have a logged entry. executeOp runs one entity operation per row. Each
 * processed row ticks the logger once, and each failed row also calls fail. As a result, both
 * filtered-out rows and rows whose operation fails are counted as failures.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.service.operation.OperationServiceImpl;

/**
 * 导入数据的过滤、保存与日志
 */
public class SalaryFileImportDataOperate {

    /**
     * 去掉已有错误日志的行，这些行记为失败
     */
    public static List<ImportRowEntity> filterImportableData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfoList,
            ImportLogger logger) {
        List<ImportRowEntity> importable = new ArrayList<>(rowInfoList.size());
        for (ImportRowEntity rowInfo : rowInfoList) {
            // The log cache is keyed by row index, so any earlier log entry for the row excludes
            // it.
            if (logger.getLogCache().containsKey(rowInfo.getRowIndex())) {
                logger.tick();
                logger.fail();
            } else {
                importable.add(rowInfo);
            }
        }
        return importable;
    }

    /**
     * 以给定状态执行操作，失败时记入日志
     */
    public static void executeOp(String operation, DynamicObject dyobj, ImportRowEntity rowInfo, ImportLogger logger, String status) {
        dyobj.set("status", status);
        // Runs locally on a one-element array with default options; on failure only the result's
        // message is logged against the row.
        OperationResult result = new OperationServiceImpl().localInvokeOperation(operation, new DynamicObject[]{dyobj},
                OperateOption.create());
        logger.tick();
        if (!result.isSuccess()) {
            log(rowInfo.getRowIndex(), result.getMessage(), logger);
            logger.fail();
        }
    }

    public static void log(int rowIndex, String message, ImportLogger logger) {
        logger.log(rowIndex, message);
    }
}
