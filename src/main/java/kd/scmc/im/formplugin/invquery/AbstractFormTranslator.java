/*
 * Fills display columns of a form's data model with readable text derived from stored source
 * values, resolving the bill entity type through the metadata cache. The public methods walk entry
 * rows, or the sub-entry rows under each entry row. The bill entity comes either from a bill
 * number passed in or from each row's source bill object. The private bind methods read the source
 * cell, call the subclass translate hook, cut the result to translateSize and write it into the
 * display field. The model and language are fixed at construction and shared by every call.
 */
package kd.scmc.im.formplugin.invquery;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public abstract class AbstractFormTranslator {

	protected final IDataModel model;
	protected final String langName;
	
	protected AbstractFormTranslator(IDataModel model, String langName){
		this.model = model;
		this.langName = langName;
	}
			
	/**
	 * Reads the number of the bill object referenced by a row; subclasses may override this to
	 * take the bill from elsewhere.
	 */
	protected String getBillEntity(DynamicObject srcObj){
		return srcObj.getString("srcbillobj.number");
	}
	
	/**
	 * Only rows whose billEntityKey cell holds an object are translated, each against its own
	 * bill's entity type; rows with an empty bill cell keep their current display value.
	 */
	public void entryToEntryTranslate(String entryKey, String billEntityKey, String fieldkey, String displayKey) {
		int count = model.getEntryRowCount(entryKey);
		for (int i = 0; i < count; i++) {
			DynamicObject srcObj =  (DynamicObject) model.getValue(billEntityKey, i);
			if (srcObj != null) {
				String billEntity = getBillEntity(srcObj);
		        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billEntity);
		        bindEntryColNames(i,billEntityType, fieldkey,displayKey);
	        }
		}
	}
	
	/**
	 * 单据头翻译到属性
	 */
	public void headToSubEntryTranslate(String billEntity,String entryKey, String subEntryKey, String fieldkey, String displayKey) {
		// An empty bill number returns before any row is touched.
		if(StringUtils.isEmpty(billEntity)){
			return;
		}
		int count = model.getEntryRowCount(entryKey);
		for (int i = 0; i < count; i++) {
			// Every sub-entry row of every entry row is translated against the same bill entity.
			subEntryFieldTranslate(entryKey, subEntryKey, i, billEntity, fieldkey, displayKey);
		}
	}
	
	/**
	 * 单据行翻译到行属性
	 */
	public void entryToSubEntryTranslate(String entryKey, String billEntityKey,String subEntryKey, String fieldkey, String displayKey) {
		int count = model.getEntryRowCount(entryKey);
		for (int i = 0; i < count; i++) {
			DynamicObject srcObj =  (DynamicObject) model.getValue(billEntityKey, i);
			if (srcObj != null) {
				// Unlike headToSubEntryTranslate, each entry row uses the bill from its own
				// billEntityKey cell.
				subEntryFieldTranslate(entryKey, subEntryKey, i, getBillEntity(srcObj), fieldkey, displayKey);
	        }
		}
	}
	
	/**
	 * 将单据头字段翻译到单据行上
	 */
	public void entryFieldTranslate(String entryKey, String billEntity ,String key, String displayKey) {
	    // The type is looked up once for all rows; if it is null, bindEntryColNames skips every
	    // row.
	    MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billEntity);
		int count = model.getEntryRowCount(entryKey);
		for (int i = 0; i < count; i++) {
			bindEntryColNames(i, billEntityType, key, displayKey);
		}
	}
	
	/**
	 * 将单据的字段翻译到单据的属性列上
	 */
	public void subEntryFieldTranslate(String entryKey, String subEntryKey, int entryIndex, String billEntity ,String key, String displayKey) {
	    MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billEntity);
	    // The parent row is taken straight from the entry collection, so entryIndex must be a
	    // valid row index of entryKey.
	    DynamicObjectCollection entyrys = model.getEntryEntity(entryKey);
	    DynamicObject row = (DynamicObject) entyrys.get(entryIndex);
	    DynamicObjectCollection subEntrys = row.getDynamicObjectCollection(subEntryKey);
		int count = subEntrys.size();
		for (int i = 0; i < count; i++) {
			// The row count comes from the loaded sub-entry collection, while reading and writing
			// go through the model with the pair (sub-entry index, entry index).
			bindSubColNames(i, entryIndex, billEntityType, key, displayKey);
		}
	}
	
	private void bindEntryColNames(int index, MainEntityType billEntityType, String key, String displayKey) {
		// A null cell stays null, which fails the blank check and is not handed to translate.
		String sourceValue = Objects.toString(model.getValue(key, index), null);
		if (null != billEntityType &&  StringUtils.isNotBlank(sourceValue)) {
			String sourceColName = doTranslate(langName, billEntityType, sourceValue);
			if (StringUtils.isNotBlank(sourceColName)) {
				model.setValue(displayKey, sourceColName, index);
			}
		}
	}
	
	/**
	 * Unlike bindEntryColNames, this writes the result even when it is blank, so a null or empty
	 * translation overwrites the sub-entry display cell.
	 */
	private void bindSubColNames(int index, int entryIndex, MainEntityType billEntityType, String key, String displayKey) {
		String sourceValue = Objects.toString(model.getValue(key, index, entryIndex), null);
		if (null != billEntityType &&  StringUtils.isNotBlank(sourceValue)) {
			String sourceColName = doTranslate(langName, billEntityType, sourceValue);
			model.setValue(displayKey, sourceColName, index, entryIndex);
		}
	}
	
	/**
	 * A result at or over the limit is cut to limit minus 4 characters plus "...". With the
	 * default 1024, a 1500-character text becomes 1020 + 3 = 1023 characters, so the output always
	 * stays under the limit.
	 */
	private String doTranslate(String langName, MainEntityType dt, String sourceValue) {
		String translate = translate(langName, dt, sourceValue);
		int translateSize = translateSize();
		if(translate != null && translate.length() >= translateSize) {
			translate = translate.substring(0, translateSize - 4) + "...";
		}
		return translate;
	}
	
	protected int translateSize(){
		return 1024;
	}

	/**
	 * Turns one non-blank source value into display text for the given language and entity type;
	 * the result may be null.
	 */
	protected abstract String translate(String langName, MainEntityType dt, String sourceValue);
}
