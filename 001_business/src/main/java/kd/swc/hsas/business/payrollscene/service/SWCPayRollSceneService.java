package kd.swc.hsas.business.payrollscene.service;

import kd.bos.form.ShowType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.CloseCallBack;
import java.util.Map;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * Payroll scene edit page services: listeners, locks and the filters of the scene's references.
 */
public class SWCPayRollSceneService {

    public static SWCPayRollSceneService createInstance() {
        // The service holds no state; each call returns a new one.
        return new SWCPayRollSceneService();
    }

    /** Registers the plug-in as the before-F7 listener of each reference field. */
    public void multiSetBeforeF7SelectListener(BeforeF7SelectListener listener, String... keys) {
        // The listener must be an AbstractFormPlugin, and each key must name a base data edit on
        // its view.
        IFormView view = ((AbstractFormPlugin) listener).getView();
        for (String key : keys) {
            BasedataEdit edit = view.getControl(key);
            edit.addBeforeF7SelectListener(listener);
        }
    }

    /** A saved scene keeps its org and country: its styles, rules and period type were chosen for them. */
    public void lockCommonFields(IFormView view) {
        // A pkId means an existing scene. New scenes keep both fields editable.
        if (view.getFormShowParameter() instanceof BillShowParameter
            && ((BillShowParameter) view.getFormShowParameter()).getPkId() != null) {
            view.setEnable(Boolean.FALSE, "org", "country");
        }
    }

    /**
     * The filter of a reference of the scene: the base data of the scene's org, and of its country
     * when countryKey is given.
     */
    public QFilter getCommonQFilter(DynamicObject dataEntity, String orgKey, String countryKey, String fieldName) {
        // The field resolves to the base entity of its reference property. A field that is not a
        // reference is used as the entity id itself.
        IDataEntityProperty property = dataEntity.getDynamicObjectType() instanceof kd.bos.entity.EntityType
            ? ((kd.bos.entity.EntityType) dataEntity.getDynamicObjectType()).findProperty(fieldName) : null;
        String entity = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
            : property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId() : fieldName;
        // The org is read as the id of the orgKey reference; the filter narrows to that org's base
        // data.
        QFilter filter = SWCPermissionServiceHelper.getBaseDataFilter(entity, dataEntity.getLong(orgKey + ".id"));
        // With no countryKey there is no country condition.
        if (countryKey != null) {
            filter.and("country", "=", dataEntity.getLong(countryKey + ".id"));
        }
        return filter;
    }

    /** Opens the form as a popup whose close comes back to the plug-in under the form id. */
    public void openPopupOfF7Name(String formId, AbstractFormPlugin plugin, Map<String, Object> customParams,
        boolean showTitle) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId(formId);
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setShowTitle(showTitle);
        if (customParams != null) {
            show.setCustomParams(customParams);
        }
        // The close callback's action id is the form id, so the plug-in tells popups apart by form
        // id.
        show.setCloseCallBack(new CloseCallBack(plugin, formId));
        plugin.getView().showForm(show);
    }
}
