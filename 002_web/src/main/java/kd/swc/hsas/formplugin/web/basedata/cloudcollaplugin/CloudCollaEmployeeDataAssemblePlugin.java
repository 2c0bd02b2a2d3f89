package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

/**
 * 计薪人员的云协同数据：按通用方式删除后保存
 */
public class CloudCollaEmployeeDataAssemblePlugin extends CloudCollaCommonUpdateDataAssemblePlugin {
}
