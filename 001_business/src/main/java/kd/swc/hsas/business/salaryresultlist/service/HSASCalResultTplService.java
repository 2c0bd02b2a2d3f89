package kd.swc.hsas.business.salaryresultlist.service;

/**
 * 薪资核算结果表模板服务
 */
public class HSASCalResultTplService {
}
