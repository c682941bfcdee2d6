// Stand-in for the channel-ordering module's service on sale-out bills: as the ordering module's
// (BBCBosExtendService), with its delivery records ocbsoc_delivery_record and its orders
// ocbsoc_saleorder, whose rows are named by the ids of their sub-entry rows.
package kd.occ.ocbsoc.service;

import kd.drp.bbc.service.BBCBosExtendService;

public class OCBSOCBosExtendService extends BBCBosExtendService {
    @Override
    protected String recordEntity() {
        return "ocbsoc_delivery_record";
    }

    @Override
    protected String orderEntity() {
        return "ocbsoc_saleorder";
    }
}
