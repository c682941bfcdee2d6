package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.Collection;

/**
 * 库存查询配置常量
 */
public class InvqueryCfgConst {
    /** 即时库存的数量字段：可用量、库存量（库存单位、辅助单位） */
    public static final Collection<String> ALLQTYFIELDS = Arrays.asList("avbqty", "qty", "avbqty2nd", "qty2nd");
}
