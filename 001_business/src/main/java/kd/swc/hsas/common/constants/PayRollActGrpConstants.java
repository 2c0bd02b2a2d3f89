package kd.swc.hsas.common.constants;

/**
 * 薪资动作组常量
 */
public interface PayRollActGrpConstants {
}
