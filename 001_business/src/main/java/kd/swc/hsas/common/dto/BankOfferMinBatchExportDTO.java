/*
 * Carries the outcome of one export shard in one of two shapes. A check shard carries the pay
 * details that failed with their reasons, the ids involved and the formatted rows; a text shard
 * carries only the rendered text. Each constructor fills its own shape and leaves the other
 * shape's fields null.
 */
package kd.swc.hsas.common.dto;

import java.util.List;
import java.util.Map;

/**
 * 一个分片的结果：校验分片的错误与格式化后的数据，或文本分片的内容
 */
public class BankOfferMinBatchExportDTO {
    private List<BankOfferExportErrorDTO> errorDTOS;
    private Boolean success;
    private List<Long> payDetailIds;
    private List<Long> errorIds;
    private List<Map<String, Object>> dataList;
    private String txtContent;

    /**
     * Check-shard result; txtContent stays null, so readers of this shape must not expect text.
     */
    public BankOfferMinBatchExportDTO(List<BankOfferExportErrorDTO> errorDTOS, Boolean success, List<Long> payDetailIds,
        List<Long> errorIds, List<Map<String, Object>> dataList) {
        this.errorDTOS = errorDTOS;
        this.success = success;
        this.payDetailIds = payDetailIds;
        this.errorIds = errorIds;
        this.dataList = dataList;
    }

    /**
     * Text-shard result: only txtContent and success are set, and the error, id and data lists
     * stay null, so callers must not iterate them.
     */
    public BankOfferMinBatchExportDTO(String txtContent, Boolean success) {
        this.txtContent = txtContent;
        this.success = success;
    }

    public List<BankOfferExportErrorDTO> getErrorDTOS() {
        return errorDTOS;
    }

    public Boolean getSuccess() {
        return success;
    }

    public List<Long> getErrorIds() {
        return errorIds;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public String getTxtContent() {
        return txtContent;
    }
}
