/*
 * Collects the outcome of one step; it starts successful, and each addError marks it failed and
 * appends a line.
 */
package kd.scmc.im.business.balanceinv.pojo;

/**
 * 平衡利库执行步骤的结果：是否成功及说明
 */
public class StepResult {
    private boolean stepResult = true;
    private final StringBuilder detailMsg = new StringBuilder();

    public boolean getStepResult() {
        return stepResult;
    }

    public String getDetailMsg() {
        return detailMsg.toString();
    }

    /** 记录一条失败说明 */
    public void addError(String message) {
        stepResult = false;
        // Each message ends with a newline, so getDetailMsg returns one line per error.
        detailMsg.append(message).append('\n');
    }
}
