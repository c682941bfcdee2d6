/*
 * Turns a filter condition stored as JSON into a readable filter text for the bill entity. Display
 * results are limited by a 255 limit, so long texts end up as 251 characters plus "...".
 */
package kd.scmc.im.formplugin.invquery;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;

public class CRConditionFormTranslator extends AbstractFormTranslator {

	/**
	 * The language is taken from the current request context.
	 */
	public static CRConditionFormTranslator create(IDataModel model) {
		return new CRConditionFormTranslator(model,RequestContext.get().getLang().name());
	}

	protected CRConditionFormTranslator(IDataModel model, String langName) {
		super(model, langName);
	}

	@Override
	protected String translate(String langName, MainEntityType dt, String sourceValue) {
		if (StringUtils.isNotBlank(sourceValue)) {
			// The JSON is parsed into a FilterCondition bound to the bill entity type; buildFilter
			// runs before buildFilterScript, and element 1 of the returned array is used as the
			// display text.
			FilterCondition filterCondition = SerializationUtils.fromJsonString(sourceValue, FilterCondition.class);
			FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition);
			filterBuilder.buildFilter();
			return filterBuilder.buildFilterScript()[1];
		}
		// A blank value is returned unchanged, although the base class only passes non-blank
		// values.
		return sourceValue;
	}

	@Override
	protected int translateSize() {
		return 255;
	}
}
