// Stand-in for the platform's close callback given by class name: the host creates it and hands it the closed form's data.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent e);
}
