// Stand-in for the platform's proxy of the client view: formats the client shows values in.
package kd.bos.form;

public interface IClientViewProxy {
    void setNumFmtInfo(String key, Object fmtInfo);
}
