// Stand-in for a sibling module's form utilities: the column-tree picker (form sbs_colstreeselect, its
// tree in the custom param "jsonTree"), opened modal; it returns the picked nodes as a JSON text
// [{id, text}].
package kd.scmc.sbs.common.util;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.scmc.sbs.business.common.colsAssist.SelectParams;

public class FormUtil {
    public static FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sbs_colstreeselect");
        parameter.setCustomParam("jsonTree", params.getJsonTree());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }
}
