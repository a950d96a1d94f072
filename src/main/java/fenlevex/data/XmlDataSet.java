/*
 * Wraps a DOM Document as a DataSet whose keys are XPath expressions, each wrapped in the default
 * prefix and postfix before use. add creates missing ancestor elements recursively and attaches
 * the new node, getValue and getText read text, put overwrites it, and remove detaches matches.
 * Every lookup goes through the shared xpathHelper, which learns namespace prefixes from "xmlns:"
 * properties, so those properties must be set before prefixed keys are used. Two more pieces of
 * state tie calls together: preElement, the element made by the last add, is the target of
 * relative "@attr" keys, and getValue reuses its last search until setPreXpathExpression(null)
 * clears it, which every mutating method does.
 */
package fenlevex.data;

import fenlevex.log.Logger;
import fenlevex.util.StringUtil;
import fenlevex.xml.DOMWriter;
import fenlevex.xml.DocBuilder;
import fenlevex.xml.XPathHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class XmlDataSet extends DataSet{
   /**
    * Prepended by the Node constructor so the UTF-8 bytes it parses carry a matching encoding
    * declaration.
    */
   private static final String XML_PI="<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
   private static final long serialVersionUID = -9193637698168444765L;
   /**
    * Transient, so default Java serialization skips the document.
    */
   private transient Document doc;
   /**
    * Holds the prefix-to-URI map used by every search and by add when it creates prefixed
    * elements; initialize replaces it with the result of a fresh getInstance() call.
    */
   private XPathHelper xpathHelper=XPathHelper.getInstance();
   /**
    * The xpath of the last getSearchNodeList call; mutating methods reset it to null.
    */
   private String preXpathExpression;
   private String defaultPrefix="";
   private String defaultPostfix="";
   /**
    * The element created by the most recent add; a later add with a key that starts with "@" sets
    * its attribute here.
    */
   private Element preElement;

   /**
    * Starts with an empty document that has no root; the first add whose parent path is empty or
    * "/" supplies it.
    */
   public XmlDataSet() {
      DocumentBuilder builder=DocBuilder.getDocumentBuilder();
      doc=builder.newDocument();
   }
   
   /**
    * A Document is used as is, so changes show in the caller's tree. Any other node is serialized
    * and parsed again into a new document.
    */
   public XmlDataSet(Node node) throws SAXException, IOException {
      if(node.getNodeType()==Node.DOCUMENT_NODE) {
         doc=(Document)node;         
      }else {      
         //if it doesn't have xml PI, its defaults to utf-8 encoding
         //there is a conflict when java default encoding is different from utf-8
         //and there is Chinese character in the node, so force putting xmlpi in the string
         //and will read exactly the same encoding.
         StringWriter sw=new StringWriter();
         DOMWriter dw=new DOMWriter(sw);
         dw.print(node);
         ByteArrayInputStream bs = new ByteArrayInputStream((XML_PI+sw.toString()).getBytes("utf-8"));
         doc=DocBuilder.getDocument(bs);      
      }
   }
   
   public XmlDataSet(StringBuffer buf) throws SAXException, IOException {
      // getBytes() uses the platform default charset here, unlike the explicit UTF-8 of the Node
      // constructor.
      ByteArrayInputStream bs = new ByteArrayInputStream(buf.toString().getBytes());
      doc=DocBuilder.getDocument(bs);
   }
   
   public XmlDataSet(Document doc) {
      this.doc=doc;
   }
   
   public XmlDataSet(String url) throws SAXException, IOException {
      doc=DocBuilder.getDocument(url);
   }
   
   public XmlDataSet(File xmlFile) throws SAXException, IOException {
      doc=DocBuilder.getDocument(xmlFile);
   }
   
   public XmlDataSet(File xmlFile, boolean setNamespaceAware) throws SAXException, IOException {
      doc=DocBuilder.getDocument(xmlFile, setNamespaceAware);
   }

   public XmlDataSet(InputStream is) throws SAXException, IOException {
      doc=DocBuilder.getDocument(is);
   }
   
   public XmlDataSet(InputStream is, boolean setNamespaceAware) throws SAXException, IOException {
      doc=DocBuilder.getDocument(is, setNamespaceAware);
   }
   
   public XmlDataSet(InputStream is, boolean setNamespaceAware, String encoding) throws SAXException, IOException {
      doc=DocBuilder.getDocument(is, setNamespaceAware, encoding);
   }
   /**
    * Clearing the previous expression also drops getValue's cached matches, which belonged to the
    * old document.
    */
   public void setDocument(Document doc) {
   	  this.doc=doc;
   	  setPreXpathExpression(null);
   }

	  
   /**
    * initialize runs after the superclass stores the properties because it reads them back through
    * getProperties().
    */
   public void setProperties(Properties props) {
	   super.setProperties(props);
	   initialize(props);
   }

   
   public void setProperty(String key, String val) {
      super.setProperty(key, val);
      // "xmlns:" is six characters, so the key "xmlns:tt" registers prefix "tt" with the value as
      // its URI.
      if(key.indexOf("xmlns:")==0) {
         String ns = key.substring(6);
         xpathHelper.addNamespace(ns, val);
      }
   }
   
   /**
    * The argument is ignored; namespaces come from getProperties().
    */
   private void initialize(Properties properties) {
   	   if(getProperties()!=null) {
		   xpathHelper=XPathHelper.getInstance();
	   	   //and put namespace into xthelper:
		   //	"xmlns:xxx" will be add as namespace prefix
		   Enumeration e = getProperties().keys();
		   while(e.hasMoreElements()) {
			  String key = (String)e.nextElement();
			  if(key.indexOf("xmlns:")==0) {
			  	String ns = key.substring(6);
			  	xpathHelper.addNamespace(ns, getProperties().getProperty(key));
			  }
		   }
   	   }
   }
   
   private List findNodeList(Node node, String xpath){
      return xpathHelper.findNodeList(node, xpath);
   }
   
   private Node findNode(Node node, String xpath){
      return xpathHelper.selectSingleNode(node, xpath);
   }
   
   //the prxpath will be added as prefix of the key in get/put/add.
   public void setDefaultPrefixKeyName(String prefix) {
   	  // An empty or null prefix leaves the current one in place, so clearDefaultPrefixKeyName is
   	  // the only way to reset it; the postfix has no reset.
   	  if(StringUtil.hasLength(prefix)) {
   	     this.defaultPrefix=prefix;
   	  }
   }
   
   public void setDefaultPostKeyName(String postfix) {
      if(StringUtil.hasLength(postfix)) {
         this.defaultPostfix=postfix;
      }
   }

   public void clearDefaultPrefixKeyName() {
   	  this.defaultPrefix="";
   }

   // key is xpath
   // if val is NULL, only create the node for the xpath expression.
   // add the node set by the key expression
   /*
   // key string should be 
   // xxxx/yy/@mm --add a attribute
   // aaa/bbb or
   // xxx:ss/yy/h --add a element
   // according to 
   // <?xml version="1.0" encoding="utf-8"?>
   // <tt:xxx xmlns:tt="www.tt.example">
   // <raw_xml>
   // <xx tt:ttt ="12">
   // <aa/>
   // </xx>
   // </raw_xml>
   // for example key can be:
   // tt:xxx/raw_xml/xx --NEW ELEMENT
   // raw_xml/xx/@tt:ttt --NEW ATTR
   */
   public synchronized void add(Object key) {
     add(key, null);
   }
   
   /**
    * Example with no prefix or postfix on an empty document: add("/r/a/b") finds no "/r/a" and
    * calls add("/r/a"), which finds no "/r" and calls add("/r"); there lp is 0, so no parent is
    * looked up and "r" becomes the root, then "a" and finally "b" are appended under the first
    * match of their parent paths.
    */
   public synchronized Object add(Object key, Object val) {
      Object returnResult=null;
      // Any add changes the tree, so the last xpath and getValue's cache are dropped first.
      setPreXpathExpression(null);
      String itemXpath = key.toString();
      boolean isRelativeMode=false;            

      // A relative "@name" key skips the parent search and sets the attribute on preElement, so it
      // only works right after an add that created an element.
      if(itemXpath.indexOf("@")==0){
       	 isRelativeMode=true;
      }

      String expression = defaultPrefix+itemXpath+defaultPostfix;

      //find pattern: //XXX/aaa/bbb/cc   node select: //XXX/aaa/bbb
      //find pattern: //XXX/aaa/nnn:dd   append child on: //XXX/aaa 
      //find pattern: //XXX/aaa/@dd   append attr on: //XXX/aaa 
      String parentPath=null;
      String childInfo=null;
      int lp = expression.lastIndexOf('/');     
      Element parentElement=null;
      
      if(isRelativeMode) {
      	 childInfo=itemXpath;
      	 parentElement=preElement;
      }else{
      	 // A key without '/' cannot be split into parent and child; this IllegalArgumentException
      	 // is not among the exceptions caught below, so it reaches the caller.
      	 if(lp < 0)
            throw new IllegalArgumentException(" xpath is not valid "+expression);          	
         parentPath=expression.substring(0, lp);
         childInfo=expression.substring(lp+1);
      }
      
      // IndexOutOfBounds, NullPointer and ClassCast failures inside this block are swallowed; the
      // method then returns whatever parentElement holds, possibly null.
      try{
         boolean isCDATA=false;
         // For "/r/item/text()" the child becomes "item" and the parent "/r", so a new item
         // element is created with the value in a CDATA section; an existing item is not reused.
         if("text()".equals(childInfo)) {
            isCDATA=true;
            lp = parentPath.lastIndexOf('/');
            childInfo=parentPath.substring(lp+1);
         	parentPath=parentPath.substring(0, lp);
         }
         
         // lp of 0 means a path such as "/r", whose element goes straight onto the document.
         if(!isRelativeMode && lp>0) {
            List nodes = findNodeList(doc, parentPath);
            //if node is not exists, create it.
            if(nodes.size()==0) {
            	//when docment is not exists yet.
            	add(parentPath, null);
            }
            // Searched again after the recursive creation; when several elements match, the new
            // child always goes under the first.
            nodes= findNodeList(doc, parentPath);
            parentElement = (Element)nodes.get(0);
         }         
         
         String type = childInfo.substring(0, 1);
         if("@".equals(type)){
   		   //add attri
   		   String attrName = childInfo.substring(1);
         // A null value sets no attribute, and the method then returns the parent element instead
         // of a new node.
         if(val!=null)
            parentElement.setAttribute(attrName, val.toString());
         }else{
         //set new element
            int nsIdx=childInfo.indexOf(':');
            String nsPrefix=null;
            String elementNm=null;
            Element element=null;
            // A prefixed name is created in the namespace URI registered for that prefix and keeps
            // its prefix.
            if(nsIdx>0) {
               nsPrefix=childInfo.substring(0, nsIdx);
               elementNm=childInfo.substring(nsIdx+1);
               // The URI comes from the namespaces registered through "xmlns:" properties; the
               // qualified name keeps its prefix.
               String namespaceURI = xpathHelper.translateNamespacePrefixToUri(nsPrefix);            
               element = doc.createElementNS(namespaceURI, childInfo);               
            }else {
               elementNm=childInfo;
               element = doc.createElement(elementNm);
            }
            // Recorded before attaching so that a following "@attr" add targets this element.
            preElement=element;
   
            if(val!=null){
               if(!isCDATA) {
                  Text txt=doc.createTextNode(val.toString());
                  element.appendChild(txt);
               }else{
                  element.appendChild(doc.createCDATASection(val.toString()));
               }
            }

            if(parentElement!=null){   
               parentElement.appendChild(element);
            }else {
               // A new root receives every "xmlns:" property as an attribute, so prefixes used
               // below it are declared when the document is written out.
               if(getProperties()!=null) {
                  Enumeration enumer = getProperties().keys();
                  while(enumer.hasMoreElements()){
                     String nsKey = enumer.nextElement().toString();
                     if(nsKey.indexOf("xmlns:")==0){
                   	    element.setAttribute(nsKey, getProperties().getProperty(nsKey));
                     }
                  }
               }
               doc.appendChild(element);
            }
            returnResult = element;
         }
      }catch (IndexOutOfBoundsException | NullPointerException |ClassCastException e) {}
      //return the new element, otherwise the parent element;
      if(returnResult!=null)
         return returnResult;
      else
      return parentElement;
   }
   
   public NodeList getSearchNodeList(String xpath) {
      List result = findNodeList(doc, xpath);
      NodeList nodes = new DummyNodeList(result);
      // Recorded even when nothing matches.
      setPreXpathExpression(xpath);
      return nodes;
   }

   /**
    * An IllegalArgumentException from the lookup, such as for an invalid xpath, is logged as a
    * warning and null is returned.
    */
   public Node getSearchNode(Node node, String xpath) {
   	  try{
         return findNode(node, xpath);
   	  }catch(IllegalArgumentException je) {
         //return null, if the xpath is invalid;
         Logger.warn.println(je.toString());
         return null;
      }
   }

   public Node getSearchNode(String xpath) {
      try{
         return findNode(doc, xpath);
   	  }catch(IllegalArgumentException je) {
         //return null, if the xpath is invalid;
         Logger.warn.println(je.toString());
         return null;
      }
   }

   //find child nodes starting with selNode.
   public NodeList getSearchNodeList(Node aSelNode, String xpath) {
      // A null start node searches from the document itself.
      Node selNode=aSelNode;
      if(selNode==null)
   	  selNode=doc;
   	  List result = findNodeList(selNode,xpath);
      NodeList nodes  = new DummyNodeList(result);
      setPreXpathExpression(xpath);
      return nodes; 
   }
   
   /**
    * Uses only the first match. Attributes and text nodes return their own value; for an element,
    * its first child's text is returned if that child is a text node, otherwise null. No match
    * also gives null.
    */
   public String getNodeValue(Node node, String xpath) {
   	  List result = findNodeList(node,xpath);
      NodeList nodes  = new DummyNodeList(result);     
      if(nodes.getLength()==0) {
      	  return null;
      }
      
      Node selNode = nodes.item(0);
      String resultTxt=selNode.getNodeValue();
      if(resultTxt==null) {
	       Node textNode =selNode.getChildNodes().item(0);
	       if(textNode==null) {
	    	  return null;
	       }
	       if(textNode.getNodeType()==Node.TEXT_NODE) {
	    	   return textNode.getNodeValue();
	       }
      }
      return resultTxt;
   }
   
   /**
    * The last expression getValue searched and its matches, so a loop over seq 0..n runs one XPath
    * search; setPreXpathExpression(null) invalidates the pair.
    */
   private String preSearchExpression=null;
   private NodeList preSeqrchNodes=null;
   
   /**
    * For <a>x<![CDATA[y]]></a> the element has no node value, its first child is text "x" and the
    * next sibling is CDATA, so "y" is returned. An element with no children gives "", one whose
    * first child is an element gives getNullStr(), and a seq past the end gives getNullStr()
    * through the caught NullPointerException.
    */
   public Object getValue(Object key, int seq) {
  	  String expression = defaultPrefix+key.toString()+defaultPostfix;
  	  try{
         NodeList nodes=this.preSeqrchNodes;	  	  
         // Only a different expression triggers a search; getSearchNodeList also updates
         // preXpathExpression.
         if(!expression.equals(preSearchExpression)) {
         	preSearchExpression=expression;
         	nodes = getSearchNodeList(expression);
         	this.preSeqrchNodes=nodes;
         }
         Node selNode = nodes.item(seq);
         String resultTxt=selNode.getNodeValue();
         if(resultTxt==null) {

            Node textNode =selNode.getChildNodes().item(0);
            if(textNode==null) {
               return "";
            }else if(textNode.getNodeType()==Node.TEXT_NODE) {
               Node nextSb = textNode.getNextSibling();

               if(nextSb!=null && nextSb.getNodeType()==Node.CDATA_SECTION_NODE){
                  return nextSb.getNodeValue();
               }else{
                  return textNode.getNodeValue();
               }
               
            }else if(textNode.getNodeType()==Node.CDATA_SECTION_NODE) {
		         return textNode.getNodeValue();
	         }else{
			   return getNullStr();
			}
         }else{
            // Attribute and text values are returned directly unless the key ends in text() and
            // the value is blank; blank text then defers to a following CDATA sibling if there is
            // one.
            if(!expression.endsWith("text()")) 
	           return resultTxt; 
        	else if(StringUtil.hasLength(resultTxt.trim()))
        	   return resultTxt;
		}
        Node nextSb = selNode.getNextSibling();
        if(nextSb!=null && nextSb.getNodeType()==Node.CDATA_SECTION_NODE){
      	  return nextSb.getNodeValue();
        }else{
      	  return resultTxt;
        }

  	  }catch(IndexOutOfBoundsException | NullPointerException e) {}
	  return getNullStr();
   }

   /**
    * Searches afresh on every call and leaves getValue's cache untouched; a null key counts as 0.
    */
   public int getCount(Object key) {
      if(key==null)
         return 0;
      String expression = defaultPrefix+key.toString()+defaultPostfix;
      try{
      NodeList nodes = getSearchNodeList(expression);
      return nodes.getLength();
      }catch(IndexOutOfBoundsException | NullPointerException e) {}
      return 0;
   }
   
   public String getText(Object key, int seq) {
      Object result =getValue(key, seq);
      try{
         // getValue's results are strings or getNullStr(), so the catch only matters if that
         // returns null.
         return result.toString();
      }catch (NullPointerException e) {
      }
      return getNullStr();
   }
   
   //put val to text() node selected by key that based on the index 0-n;
   public Object put(Object key, Object val, int seq) {
      setPreXpathExpression(null);
      try{
         String expression = defaultPrefix+key.toString()+defaultPostfix;
         int len = expression.length();
         if(expression.endsWith("text()"))
            expression = expression.substring(0, len-7);
         List result = findNodeList(doc, expression);
         NodeList nodes = new DummyNodeList(result);
     
         // A seq equal to the match count appends a new match through add, so with two matches seq
         // 2 adds a third; seq 5 finds no node and returns val unchanged.
         if(nodes.getLength()==seq){
            add(key, val);
            return val;
         }else{
         	Node node = nodes.item(seq);
         	if(node==null)
         		return val;
            int nodeTyp = node.getNodeType();
         	switch(nodeTyp){
         		// An empty element gets a new text child; otherwise the first text child is
         		// overwritten. An element with only child elements or CDATA is left as is, yet val
         		// is still returned.
         		case Node.ELEMENT_NODE :
         		NodeList children = node.getChildNodes();
         		if(children.getLength()==0){
         			Text txt = doc.createTextNode(val.toString());
         			node.appendChild(txt);
                    return val;
         		}
         		for(int i=0;i<children.getLength();i++){
         			Node child =children.item(i);
         			if(child.getNodeType()==Node.TEXT_NODE){
         				child.setNodeValue(val.toString());
                        return val;
         			}
         		}
         		return val;
        		// Attribute, text and CDATA nodes take the value directly.
        		case Node.ATTRIBUTE_NODE:
       		    case Node.TEXT_NODE:
       		    case Node.CDATA_SECTION_NODE:
         			node.setNodeValue(val.toString());
                    return val;		 
         		default:
         			return val;
         	}
         }	
      
      }catch(IndexOutOfBoundsException iobe){
      }catch(NullPointerException e){
      }
      // Reached when a swallowed exception occurs, for instance a null val reaching toString().
      return null;
   }   

   /**
    * With no '/' in the key, substring(0, -1) throws before the try, so the exception reaches the
    * caller. Always returns null.
    */
   public Object remove(Object key) {
      setPreXpathExpression(null);
      String expression = defaultPrefix+key.toString()+defaultPostfix;
   	  int lp = expression.lastIndexOf('/');     
      String parentPath=expression.substring(0, lp);
      String childInfo=expression.substring(lp+1);
      
      try{
         String type = childInfo.substring(0, 1);
         if("@".equals(type)){
    	 //remove attribute(s)
    	   List result = findNodeList(doc, parentPath);
           NodeList nodes = new DummyNodeList(result);
           int count = nodes.getLength();
   		   String attrName = childInfo.substring(1);
    	   for(int i=0;i<count;i++) {
    		  Element parentElement = (Element)nodes.item(i);
    		  parentElement.removeAttribute(attrName);
           }
         }else{
         //remove element(s)            
            List result = findNodeList(doc, expression);
            NodeList nodes = new DummyNodeList(result);
            int count = nodes.getLength();
        	for(int i=0;i<count;i++) {
        		Node selNode = nodes.item(i);
        		if(selNode!=null)
        		   selNode.getParentNode().removeChild(selNode);
        	}
         }
      }catch (IndexOutOfBoundsException | NullPointerException e) {}
      return null;
   }
   
   //remove the node (or attribute) matched at index seq.
   public Object remove(Object key, int seq) {
      setPreXpathExpression(null);
      String expression = defaultPrefix+key.toString()+defaultPostfix;
      int lp = expression.lastIndexOf('/');     
      String parentPath=expression.substring(0, lp);
      String childInfo=expression.substring(lp+1);
      
      try{
         String type = childInfo.substring(0, 1);
         if("@".equals(type)){
        	//remove attribute
           List result = findNodeList(doc, parentPath);
           NodeList nodes = new DummyNodeList(result);
           Element parentElement = (Element)nodes.item(seq);
           String attrName = childInfo.substring(1);
           parentElement.removeAttribute(attrName);
         }else{
        	//remove element
            List result = findNodeList(doc, expression);
            NodeList nodes = new DummyNodeList(result);
            Node selNode = nodes.item(seq);
        	if(selNode!=null)
         	   selNode.getParentNode().removeChild(selNode);
           }
       }catch (IndexOutOfBoundsException | NullPointerException e) {}
       return null;
   }
   
   
   /**
    * The key is used as a raw xpath, without the default prefix or postfix applied by the other
    * methods; a null key gives false.
    */
   public boolean containsKey(Object key) {
 	  try {
		String expression = key.toString();
		List result = findNodeList(doc, expression);
        NodeList nodes = new DummyNodeList(result);
		if(nodes.item(0)==null)
		   return false;
		else
		   return true;
	  }
	  catch (NullPointerException e) {
		return false;
	  }
   }
   
   /**
    * Value lookup is not supported; the answer is always false.
    */
   public boolean containsValue(Object value) {
 	  return false;
   }
   
   public Document getDocument() {
      return this.doc;
   }
   
   /**
    * Writes the whole document with newlines, using DOMWriter's default indent and trim.
    */
   public String toString() {
      StringWriter w = new StringWriter();
      DOMWriter writer = new DOMWriter(w);
      writer.setNewlines(true);
      writer.print(doc);
      return w.toString();
   }
      
   public String toString(boolean newLine, String indent, boolean trim){
      StringWriter w = new StringWriter();
      DOMWriter writer = new DOMWriter(w);
      writer.setNewlines(newLine);
      writer.setIndent(indent);
      writer.setTrim(trim);
      writer.print(doc);
      return w.toString();
   } 

   //if normalize, will combine all CDATA and txt node into one node.
   public String toString(boolean isNormalize) {
      StringWriter w = new StringWriter();
      DOMWriter writer = new DOMWriter(w);
      writer.setNormalize(isNormalize);
      writer.setNewlines(false);
      writer.setIndent("");
      writer.setTrim(false);
      writer.print(doc);
      return w.toString();
   }
   
   public String getPreXpathExpression() {
      return preXpathExpression;
   }

   public void setPreXpathExpression(String preXpathExpression) {
      this.preXpathExpression = preXpathExpression;
      // a change to the tree (null) also drops the match list getValue reuses
      if(preXpathExpression==null) preSearchExpression=null;
   }
   
   /**
    * Adapts the helper's List results to the DOM NodeList interface over the list it is given;
    * item returns null for any index out of range, negative ones included, as NodeList requires.
    */
   public static class DummyNodeList implements NodeList {
 	  private List nodes;
 	  public DummyNodeList (List nodes) {
		this.nodes = nodes;
	  }
	  public int getLength() {
		return nodes.size();
	  }
	  public Node item(int index) {
		try {
			return (Node) nodes.get(index);
		}catch (IndexOutOfBoundsException ie) {
			//return null, if not found;				
			return null;
		} 
      }	
   }
   
   public static void main2(String[] args) throws Exception {
   	   File f = new File("d:/tmp/test.xml");
      XmlDataSet xds = new XmlDataSet(f);
      System.out.println(xds);
	  xds.setProperty("xmlns:ds", "corelogic/process/service/ga_product_List");
      Object x = xds.get("//ds:calcdate");
      System.out.println(x);
    }
   
   public static void main(String[] args) throws Exception {
      XmlDataSet xds = new XmlDataSet("file:///d:/tmp/soap.xml");
	  xds.setProperty("xmlns:ds", "corelogic/process/service/calculate4ex");
      System.out.println(">> "+xds.getText("//ds:substandard_grade"));
      System.out.println(xds.getLong("//ds:substandard_grade"));
   }
   
   public List getKeyObjectList() {
	   List keyList = new ArrayList();
	   if (defaultPrefix != null && defaultPrefix.length() > 0) {
		   int lastSlashIdx = defaultPrefix.lastIndexOf('/');
		   if(lastSlashIdx > 0) {
			   String xpath = defaultPrefix.substring(0, lastSlashIdx)+"/*";
			   NodeList list = getSearchNodeList(xpath);
			   
			   // Names repeat when several children share a tag, as in rows of the same element.
			   Set keySet = new HashSet(); //filter out duplicates.
			   int size = list.getLength();
			   for(int i=0; i<size; i++) {
				   Node node = list.item(i);
				   // Elements created without a namespace have no local name; their node name is used.
				   String keyName = node.getLocalName();
				   if(keyName==null) keyName=node.getNodeName();
				   if(!keySet.contains(keyName)) {
					   keyList.add(keyName);
					   keySet.add(keyName);
				   }
			   }
		   }
	   }
	   return keyList;
   }
}
