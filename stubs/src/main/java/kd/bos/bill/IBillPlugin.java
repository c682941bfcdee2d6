// Stand-in for the platform's marker of a bill form's plug-in.
package kd.bos.bill;

public interface IBillPlugin {
}
