/*
 * Before the transaction, each selected pay detail goes through checkDetail, and only details
 * without an error stay in the operation. Inside the transaction the remaining details are grouped
 * by org, payroll group and, when isSplitCur is on, pay currency. Each group is cut into chunks of
 * at most BILL_ENTRY_LIMIT, and each chunk gets a newly saved bill that its details then point to.
 * The new bill ids are merged into the set already cached for the page.
 */
package kd.swc.hsas.business.agencypay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsas.common.enums.PaydetailCreateErrorEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * Server side of "donothing_createagency" on pay details: makes one agency pay bill per org, payroll
 * group and (when split) currency, at most 10,000 details a bill, from the eligible details, and
 * adds the bill ids to "billIdSet" in the app cache of the calling page.
 */
public class PayDetailCreateAgencyOp extends AbstractOperationServicePlugIn {
    private static final int BILL_ENTRY_LIMIT = 10000;

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<DynamicObject> validDetails = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject detail : e.getDataEntities()) {
            PaydetailCreateErrorEnum error = checkDetail(detail);
            if (error == null) {
                validDetails.add(detail);
            } else {
                // Each failure is reported against the detail's primary key, so the caller can
                // show which rows were skipped.
                getOperationResult().addErrorInfo(new OperateErrorInfo(error.getMessage(), detail.getPkValue()));
            }
        }
        // Replacing the entities keeps failed details out of the transaction step; if none pass,
        // the array is empty and no bill is made.
        e.setDataEntities(validDetails.toArray(new DynamicObject[0]));
    }

    /**
     * Checks run in a fixed order and the first failure decides the error; e.g. a detail that is
     * both already paid and on hold is reported as not unpaid.
     */
    private PaydetailCreateErrorEnum checkDetail(DynamicObject detail) {
        String onHoldStatus = detail.getString("onholdstatus");
        if (!AgencyPayStateEnum.NOT_GENERATE.getCode().equals(detail.getString("agencypaystate"))) {
            return PaydetailCreateErrorEnum.GENERATE_AGENCYBILL;
        } else if (!PayStateEnum.UNPAY.getCode().equals(detail.getString("paystate"))) {
            return PaydetailCreateErrorEnum.NOT_UNPAY;
        } else if (!"1".equals(detail.getString("paysubjecthis.cashintergration"))) {
            return PaydetailCreateErrorEnum.NO_CASHINTERGRATION;
        } else if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHoldStatus)
                || String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()).equals(onHoldStatus)) {
            return PaydetailCreateErrorEnum.STOPPAY;
        } else if (detail.getBoolean("abandonedstatus")
                || String.valueOf(OnHoldStatusEnum.ABANDON.getCode()).equals(onHoldStatus)) {
            return PaydetailCreateErrorEnum.ABANDON;
        } else if (BankOfferEnum.EXPORTED.getCode().equals(detail.getString("bankofferstatus"))) {
            return PaydetailCreateErrorEnum.BANK_OFFER;
        } else if (detail.getLong("acctmodifybill.id") != 0L && !"E".equals(detail.getString("acctmodifybill.billstatus"))) {
            return PaydetailCreateErrorEnum.ACCT_MODIFY;
        } else if (detail.getBoolean("ismustbankcard") && detail.getLong("perbankcard.id") == 0L) {
            return PaydetailCreateErrorEnum.NO_BANKCARD;
        }
        return null;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // A missing variable defaults to true, and any value other than "true" (ignoring case)
        // turns splitting off.
        boolean isSplitCur = Boolean.parseBoolean(getOption().getVariableValue("isSplitCur", "true"));
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject detail : e.getDataEntities()) {
            // e.g. org 100, payroll group 200 and currency 3 give the key "100_200_3", or
            // "100_200" without splitting; the LinkedHashMap keeps groups in first-seen order.
            String key = detail.getLong("org.id") + "_" + detail.getLong("payrollgroup.id")
                    + (isSplitCur ? "_" + detail.getLong("paycurrency.id") : "");
            groups.computeIfAbsent(key, k -> new ArrayList<>(16)).add(detail);
        }
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_agencypaybill");
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        Set<String> billIdSet = new HashSet<>(16);
        for (List<DynamicObject> group : groups.values()) {
            // A group of 25,000 details becomes bills of 10,000, 10,000 and 5,000 details.
            for (List<DynamicObject> details : Lists.partition(group, BILL_ENTRY_LIMIT)) {
                // All details in a chunk share org and payroll group, and currency when split, so
                // the first one supplies the bill header.
                DynamicObject first = details.get(0);
                DynamicObject bill = billHelper.generateEmptyDynamicObject();
                bill.set("org", first.getLong("org.id"));
                bill.set("payrollgrp", first.getLong("payrollgroup.id"));
                if (isSplitCur) {
                    bill.set("paycurrency", first.getLong("paycurrency.id"));
                }
                bill.set("auditstatus", "A");
                bill.set("detailcount", details.size());
                // The bill is saved first to get its id, which the bill number needs, and is then
                // updated with that number.
                Object billId = billHelper.saveOne(bill);
                bill.set("billno", "DFD" + billId);
                billHelper.updateOne(bill);
                for (DynamicObject detail : details) {
                    detail.set("agencypaybill", billId);
                    detail.set("agencypaystate", AgencyPayStateEnum.GENERATED.getCode());
                }
                // Details now point to the new bill and are marked generated, so a later run
                // rejects them with GENERATE_AGENCYBILL.
                detailHelper.update(details.toArray(new DynamicObject[0]));
                billIdSet.add(String.valueOf(billId));
            }
        }
        IAppCache appCache = AppCache.get(getOption().getVariableValue("pageid"));
        // Merging with the cached set keeps ids from earlier runs on the same page instead of
        // replacing them.
        Set<String> cachedIds = appCache.get("billIdSet", Set.class);
        if (cachedIds != null) {
            billIdSet.addAll(cachedIds);
        }
        appCache.put("billIdSet", billIdSet);
    }
}
