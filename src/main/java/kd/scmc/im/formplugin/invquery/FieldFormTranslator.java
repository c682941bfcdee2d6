/*
 * Converts a dotted field path into the display names of its segments in the given language, using
 * the bill entity's metadata. A segment that the bill does not know is looked up in the base
 * entity referenced by the segment before it. Results are limited by a 100 limit, giving at most
 * 99 characters.
 */
package kd.scmc.im.formplugin.invquery;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;

public class FieldFormTranslator extends AbstractFormTranslator {
	
	public static FieldFormTranslator create(IDataModel model) {
		return new FieldFormTranslator(model,RequestContext.get().getLang().name());
	}

	protected FieldFormTranslator(IDataModel model, String langName) {
		super(model, langName);
	}
	
	@Override
	protected String translate(String langName, MainEntityType dt, String sourceValue) {
		// For example, "material.name", where material is a BasedataProp on the bill and name is
		// not a bill property, becomes the material display name, a dot, and then the display name
		// of name in material's base entity.
		String[] splitKey = sourceValue.split("\\.");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < splitKey.length; i++) {
			String curSplitKey = splitKey[i];
			String name = curSplitKey;
			if (builder.length() != 0) {
				builder.append(".");
			}
			IDataEntityProperty property = dt.findProperty(curSplitKey);
			// Only the directly preceding segment is checked as a base-data reference. An unknown
			// first segment, or one after a non-base-data property, keeps its raw key unless it is
			// seq.
			if (property == null && i > 0) {
				IDataEntityProperty preProperty = dt.findProperty(splitKey[i - 1]);
				if (preProperty instanceof BasedataProp) {
					BasedataProp prop = (BasedataProp) preProperty;
					MainEntityType baseDt = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
					IDataEntityProperty baseProperty = baseDt.findProperty(curSplitKey);
					name = baseProperty.getDisplayName().get(langName);
				} else if("seq".equals(name)){
					name = ResManager.loadKDString(".序号", "EntityParseHelper_1",  "mpscmm-mscommon-writeoff", new Object[0]);
					// The separator dot has already been appended, so the leading dot of the
					// resource text is removed.
					name = name.replace(".", "");
				}
			} else if(property != null){
				// An id segment that comes first produces the header label followed by the id text
				// with its dot kept; in a later position, the id text's dot is dropped.
				if("id".equals(property.getName())){
					name = ResManager.loadKDString(".内码", "EntityParseHelper_2",  "mpscmm-mscommon-writeoff", new Object[0]);
					if (builder.length() == 0) {
						builder.append(
								ResManager.loadKDString("单据头","EntityParseHelper_0","mpscmm-mscommon-writeoff",	new Object[0]));
					} else {
						name = name.replace(".", "");
					}
				} else {
					name = property.getDisplayName().get(langName);
					if (StringUtils.isEmpty(name)) {
						// If there is no display name, zh_CN returns the whole untranslated path,
						// while other languages fall back to the property key.
						if ("zh_CN".equals(langName)) {
							return sourceValue;
						}
						name = property.getName();
					}
				}
			}
			builder.append(name);
		}
		return builder.toString();
	}
	
	@Override
	protected int translateSize(){
		return 100;
	}

}
