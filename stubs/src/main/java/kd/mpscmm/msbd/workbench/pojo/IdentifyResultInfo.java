// Stand-in for a sibling module's result of recognising a picture of a bill; passed on as it is.
package kd.mpscmm.msbd.workbench.pojo;

public class IdentifyResultInfo {
}
