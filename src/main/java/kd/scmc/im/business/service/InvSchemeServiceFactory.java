/*
 * Returns an InvSchemeService only for views whose entity type has an "invscheme" property, and
 * null otherwise, so callers must check for null.
 */
package kd.scmc.im.business.service;

import kd.bos.form.IFormView;

/**
 * 库存事务服务工厂：有库存事务（invscheme）的单据才有库存事务服务
 */
public class InvSchemeServiceFactory {
    public static InvSchemeService getService(IFormView view) {
        return view.getModel().getDataEntityType().getProperty("invscheme") == null ? null : new InvSchemeService(view);
    }
}
