package kd.swc.hsas.business.agencypay;

import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Lists;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Helpers for agency pay bills.
 */
public class AgencyPayHelper {

    /**
     * Opens the agency pay bill list, in a new tab, showing the given bills.
     */
    public static void viewAgencyPayBill(IFormView view, Set<Long> billIds) {
        ListShowParameter bill = new ListShowParameter();
        bill.setBillFormId("hsas_agencypaybill");
        // The list shows only the bills whose id is in billIds.
        bill.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(new QFilter("id", "in", billIds)), null));
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(bill);
    }

    public static Set<Long> stringToLong(Set<String> ids) {
        // A non-numeric id throws NumberFormatException, and duplicate ids collapse into one.
        return ids.stream().map(Long::valueOf).collect(Collectors.toSet());
    }
}
