/*
 * Converts between XML addressed by XPath and JSON. extractToJson turns each node matched by an
 * XPath into a JSON object holding its attributes and a "text" key. jsonToXml writes a JSON object
 * or array back into a dataset as elements, attributes and text. The setValueIfExist helpers drop
 * empty strings, nulls and empty JSON containers, so blank entries are not written on either side.
 */
package fenlevex.util;

import fenlevex.data.XmlDataSet;
import fenlevex.log.Logger;
import fenlevex.util.json.JSONArray;
import fenlevex.util.json.JSONObject;
import fenlevex.xml.XMLReferer;

import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlJsonUtil {
/**
 * Writes only when the value has length, so null or empty strings leave the dataset unchanged.
 */
public static void setValueIfExist(XmlDataSet xds,String xpath,String value){
	if(StringUtil.hasLength(value)){
		xds.put(xpath, value);
	}
}

public static void setValueIfExist(XmlDataSet xds,String xpath,JSONObject json,String key){
	if(json.has(key)){
		setValueIfExist(xds,xpath,json.optString(key));
	}

}
@SuppressWarnings("unchecked")
public static JSONObject setValueIfExist(JSONObject json,String key,Object value){
	if(value != null){
		if(value instanceof JSONObject && ((JSONObject) value).length() == 0){
			return json;
		}else if(value instanceof JSONArray && ((JSONArray) value).length() == 0){
			return json;
		}else{
			json.put(key, value);
		}
	}
	return json;
}
public static void extractToJson(XMLReferer xmlDoc ,String xpath,JSONObject obj) {
	extractToJson(xmlDoc,xpath,obj,false);

}
public static void extractToJson(XMLReferer xmlDoc ,String xpath,JSONObject obj,boolean alwaysArray) {
	// The mark here is paired with the reset at the end, bracketing the lookup and the iteration
	// over its matches.
	xmlDoc.mark();
	xmlDoc.lookup(xpath);
	// Ends up holding the last matched node's name, which becomes the key in obj; with no matches
	// nothing is added at all.
	String nodeName = "";
	JSONArray array = new JSONArray();
	while(xmlDoc.next()){
		Node node = xmlDoc.getNode();
		nodeName = node.getNodeName();

		JSONObject element = new JSONObject();
		NamedNodeMap nodeMap = node.getAttributes();
		if(nodeMap != null){
			int ic = nodeMap.getLength();
			for(int i=0;i<ic;i++){
				Attr attribute = (Attr) nodeMap.item(i);
				setValueIfExist(element,attribute.getName(),attribute.getValue());
			}
		}
		// Element nodes have a null node value, so the text comes from the first child. If a CDATA
		// section follows a leading text node, such as whitespace before the CDATA, the CDATA
		// content wins. Any exception, for example when there is no child, leaves resultTxt null.
		String resultTxt = node.getNodeValue();
		try{
			if(resultTxt == null){
				Node textNode = node.getChildNodes().item(0);
				if(textNode.getNodeType() == Node.TEXT_NODE){
					Node nextSibling = textNode.getNextSibling();
					if(nextSibling != null && nextSibling.getNodeType() == Node.CDATA_SECTION_NODE){
						resultTxt = nextSibling.getNodeValue();
					}else{
						resultTxt = textNode.getNodeValue();
					}
				}else if(textNode.getNodeType() == Node.CDATA_SECTION_NODE){
					resultTxt = textNode.getNodeValue();
				}
			}
		}catch(Exception e){
		}
		if(StringUtil.hasLength(resultTxt)){
			resultTxt = resultTxt.trim();
			setValueIfExist(element,"text",resultTxt);
		}
		array.put(element);
	}
	// For example, a single match of an item element with attribute id 3 and text x gives obj.item
	// = {"id":"3","text":"x"}, or a one-element array when alwaysArray is set.
	if(alwaysArray){
		setValueIfExist(obj,nodeName,array);
	}else{
		if(array.length() == 1){
			setValueIfExist(obj,nodeName,array.getJSONObject(0));
		}else if(array.length() > 1){
			setValueIfExist(obj,nodeName,array);
		}
	}
	xmlDoc.reset();
}

public static void jsonToXml(XmlDataSet xds, String xpath,Object childObject,int seq) {
	try{
		if(childObject instanceof JSONObject){
			// A new element is appended first; seq, which counts from 1, then addresses it through
			// the [n] predicate so its attributes, text and nested objects land on that copy.
			xds.add(xpath,null);
			String seqXpath = seq > 0 ? xpath+"["+seq+"]":xpath;
			JSONObject childJson = (JSONObject)childObject;
			for(Iterator<String> attrIter = childJson.keys(); attrIter.hasNext();){
				String attrName = attrIter.next();
				Object attrValue = childJson.get(attrName);
				if(attrValue instanceof JSONObject){
					// Nested objects recurse with seq 0, so their path carries no [n] predicate.
					jsonToXml(xds,seqXpath+"/"+attrName,attrValue,0);
				}else{
					// The "text" key becomes element content and other scalars become attributes;
					// for example {"id":5} writes "5" to xpath[n]/@id.
					if("text".equals(attrName)){
						setValueIfExist(xds,seqXpath, String.valueOf(attrValue));
					}else{
						setValueIfExist(xds,seqXpath+"/@"+attrName, String.valueOf(attrValue));
					}
				}
			}
		}else if(childObject instanceof JSONArray){
			JSONArray childArray = ((JSONArray)childObject);
			int ic = childArray.length();
			for(int i=0;i<ic;i++){
				// seq is i+1 to match XPath's 1-based positions; every array entry is read as a
				// JSONObject.
				jsonToXml(xds,xpath,childArray.getJSONObject(i),i+1);
			}
		}
	}catch(Exception ex){
		// Logs the path and position for context before rethrowing unchecked.
		Logger.err.println("[xpath:"+xpath+"] [seq:"+seq+"]");
		throw new RuntimeException(ex);
	}
}
}
