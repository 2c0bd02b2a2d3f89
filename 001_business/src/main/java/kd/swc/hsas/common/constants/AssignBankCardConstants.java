package kd.swc.hsas.common.constants;

/**
 * Constants of the bank card assignment of pay details.
 */
public interface AssignBankCardConstants {
}
