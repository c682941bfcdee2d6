package kd.scmc.im.business.helper.linetype;

import kd.bos.orm.query.QFilter;

/**
 * 业务类型的行类型参数：过滤条件 id in 可用的行类型id
 */
public class LineTypeParam {
    private final QFilter[] lineTypeQf;

    public LineTypeParam(QFilter[] lineTypeQf) {
        this.lineTypeQf = lineTypeQf;
    }

    public QFilter[] getLineTypeQf() {
        return lineTypeQf;
    }
}
