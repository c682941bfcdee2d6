/*
 * Groups inspection-bill business-type codes into read-only sets, so callers test a code with
 * contains.
 */
package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 检验单常量：按业务类型编码分类
 */
public class InvInspectBillConst {
    /** 物料采购 */
    public static final Set<String> BIZ_TYPE_MAT_PUR_SET = set("110");
    /** 物料销售 */
    public static final Set<String> BIZ_TYPE_MAT_SALE_SET = set("210");
    /** 物料销售退货 */
    public static final Set<String> BIZ_TYPE_MAT_SALE_RETURN_SET = set("2101");

    /**
     * Copies the codes into a HashSet and wraps it as unmodifiable, so duplicates collapse and any
     * add or remove throws UnsupportedOperationException.
     */
    private static Set<String> set(String... numbers) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(numbers)));
    }
}
