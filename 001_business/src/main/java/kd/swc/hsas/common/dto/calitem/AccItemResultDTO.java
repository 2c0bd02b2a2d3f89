package kd.swc.hsas.common.dto.calitem;

/**
 * 累加器结果
 */
public class AccItemResultDTO extends BaseItemResultDTO {
}
