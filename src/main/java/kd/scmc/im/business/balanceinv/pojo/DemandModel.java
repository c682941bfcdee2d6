/*
 * Holds the entity number that results are output to.
 */
package kd.scmc.im.business.balanceinv.pojo;

/**
 * 利库方案的需求模型：结果输出单据
 */
public class DemandModel {
    private final String outPutResultEntity;

    public DemandModel(String outPutResultEntity) {
        this.outPutResultEntity = outPutResultEntity;
    }

    public String getOutPutResultEntity() {
        return outPutResultEntity;
    }
}
