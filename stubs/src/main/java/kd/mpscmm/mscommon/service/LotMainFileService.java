// Stand-in for a sibling module's lot master-file service. Lot master files are in use when bills are
// configured for them (msmod_lotmainfilecfg: billtype, entrykey, lotnumfield, lotidfield, masterfiletype):
// a lot number field of a bill entry then also records the id of its lot (bd_lot of that type). The
// uniqueness range of a lot is the supply-chain parameter unqctrl.
package kd.mpscmm.mscommon.service;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class LotMainFileService {
    public Boolean isUseLotMainFile() {
        return !Store.get().select("msmod_lotmainfilecfg").isEmpty();
    }

    public Set<DynamicObject> getLotMainFileBillConfigByBillAndLotNum(String billType, String entryKey, DynamicObject bill, String lotnumKey) {
        QFilter filter = new QFilter("billtype", "=", billType).and("entrykey", "=", entryKey).and("lotnumfield", "=", lotnumKey);
        return new LinkedHashSet<>(Store.get().select("msmod_lotmainfilecfg", filter));
    }

    /** The lot's fields that go back to the bill row: its id into the lot id field. */
    public Map<String, String> getReturnParamMapping(DynamicObject bill, DynamicObject entryRow, String lotIdCol) {
        return Collections.singletonMap("id", lotIdCol);
    }

    public Integer getUnqctrl() {
        DynamicObject param = Store.get().select("sbs_scmcapplevelparam").stream().findFirst().orElse(null);
        return param == null ? 0 : param.getInt("unqctrl");
    }
}
