/*
 * Resolves one configured value description into a runtime object. Each constructor fills a
 * different group of fields, and getValue checks them in a fixed order: literal string, map, list,
 * class with properties, and finally a named reference looked up in a supplied map of BeanMeta.
 * Map and list entries are themselves ValueInfo objects and are resolved recursively, so nesting
 * can go to any depth.
 */
package fenlevex.beans.manager;

import fenlevex.util.BeanUtil;
import fenlevex.util.CollectionFactory;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ValueInfo {
	/** reference name */
	private String valueRefName;
	/** literal string value */
	private String value;
	/** local object value */
	private Map<String, BeanMeta> objectMap;
	/** local map value */
	private Map<String, ValueInfo> valueMap;
	/** local List value */
	private List<ValueInfo> valueList;
	/** local object class */
	private Class objectClass;
	/** object properties */
	private Properties properties;
	
	public ValueInfo(String value) {
		this.value = value;
	}
	
	public ValueInfo(Class objectClass, Properties properties) {
		this.objectClass = objectClass;
		this.properties = properties;
	}
	
	public ValueInfo(String name, Map<String, BeanMeta> objectMap) {
		this.valueRefName = name;
		this.objectMap = objectMap;
	}
	
	public ValueInfo(Map<String, ValueInfo> valueMap) {
		this.valueMap = valueMap;
	}
	
	public ValueInfo(List<ValueInfo> valueList) {
		this.valueList = valueList;
	}
	
	public Object getValue() throws Exception {
		if (value != null) {
			return value;
		}
		if (valueMap != null) {
			// Keys are copied to an array before the loop, and each entry value is resolved
			// recursively, so every call builds a new map with freshly resolved contents.
			Map<Object, Object> map = CollectionFactory.getDefaultMap();
			Object[] keys = valueMap.keySet().toArray();
			for (Object key : keys ) {
				map.put(key, valueMap.get(key).getValue());
			}
			return map;
		}
		if (valueList != null) {
			List<Object> list = CollectionFactory.getDefaultList();
			for (ValueInfo info : valueList) {
				list.add(info.getValue());
			}
			return list;
		}
		if (objectClass != null) {
			// Each call creates a new instance through the class's no-argument constructor, and
			// then passes every property name with its string value to BeanUtil.setBeanProperty.
			Object result = objectClass.newInstance();
			if (properties != null) {
				Enumeration<String> en = (Enumeration<String>) properties.propertyNames();
				while(en.hasMoreElements()){
					String key = en.nextElement();
					String val = properties.getProperty(key);
					BeanUtil.setBeanProperty(result, key, val);
				}
			}
			return result;
		}
		
		// get bean by reference name
		BeanMeta beanMeta = objectMap.get(valueRefName);
		if (beanMeta == null) {
			throw new IllegalAccessException(valueRefName + " reference is not exist");
		}
		return beanMeta.getObject();
	}

}
