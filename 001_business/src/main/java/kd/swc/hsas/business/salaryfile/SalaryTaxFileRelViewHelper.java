package kd.swc.hsas.business.salaryfile;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案与个税档案关联的页面帮助类
 */
public class SalaryTaxFileRelViewHelper {

    /**
     * 国家/地区是否启用了个税云计算服务
     */
    public static boolean enableTaxCal(long countryId) {
        return new SWCDataServiceHelper("itc_taxcalcountry").isExists(new QFilter[]{
                new QFilter("country.id", "=", countryId), new QFilter("enable", "=", Boolean.TRUE)});
    }
}
