/*
 * Holds a business type's line type filter and optional default line type, both fixed at
 * construction.
 */
package kd.scmc.im.business.helper.linetype;

import kd.bos.orm.query.QFilter;

/**
 * 业务类型的行类型参数：过滤条件 id in 可用的行类型id，及默认行类型（没有时不启用默认）
 */
public class LineTypeParam {
    private final QFilter[] lineTypeQf;
    private final Long deafaultLineType;

    public LineTypeParam(QFilter[] lineTypeQf, Long deafaultLineType) {
        this.lineTypeQf = lineTypeQf;
        this.deafaultLineType = deafaultLineType;
    }

    /**
     * The default is enabled exactly when a default line type id was supplied.
     */
    public boolean isDeafaultEnable() {
        return deafaultLineType != null;
    }

    public Long getDeafaultLineType() {
        return deafaultLineType;
    }

    public QFilter[] getLineTypeQf() {
        return lineTypeQf;
    }
}
