package kd.swc.hsas.common.constants;

/**
 * Constants of the bank account modify bill.
 */
public interface BankAccountModifyConstants {
}
