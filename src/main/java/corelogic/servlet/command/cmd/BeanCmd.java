/*
 * Runs an admin command against the application's live beans, with options[0] choosing the action.
 * The actions are reading or writing a bean property, listing bean definitions as delimited text
 * or HTML table rows, finding where a class file loads from, or calling a public bean method by
 * reflection. Each handler reads further positional arguments from the inherited options array and
 * writes its result lines to nextCommand. Beans come from the CoreApplication singleton, so set
 * and call change running state.
 */
package corelogic.servlet.command.cmd;

import fenlevex.CoreApplication;
import fenlevex.beans.BeanFactory;
import fenlevex.util.BeanUtil;
import fenlevex.util.StringUtil;

import corelogic.servlet.command.cmd.base.FrameworkCommand;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeanCmd extends FrameworkCommand{
	
	/**
	 * msg is ignored; the result depends only on the options set beforehand. An unknown subcommand
	 * falls through to "command error", and so does an exception escaping a handler, such as an
	 * index error when options is empty or findClass has no options[1].
	 */
	public void println(String msg){
		
		try{
			if("get".equals(options[0])) {
				getProperty();
				return;
			} else if("set".equals(options[0])) {
				setProperty();
				return;
			} else if("listOld".equals(options[0])) {
				listBeans();
				return;
			} else if("list".equals(options[0])) {
				listBeanRows();
				return;
			} else if("findClass".equals(options[0])) {
				findClass(options[1]);
				return;
			} else if("call".equals(options[0])) {
				callBeanMethod();
				return;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		nextCommand.println("command error");
	}
	
	/**
	 * Turns a dotted class name into an absolute resource path, so " a.b.C " becomes
	 * "/a/b/C.class". The leading slash makes getResource resolve it from the classpath root
	 * rather than relative to this class's package.
	 */
	private void findClass(String reqName){
		reqName = reqName.replace('.', '/').trim();
		reqName = "/" + reqName + ".class";
		
		URL classUrl = this.getClass().getResource(reqName);
		if(classUrl == null){
			nextCommand.println(reqName + " not found");
		}else{
			nextCommand.println(reqName + " " + classUrl.getFile());
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void callBeanMethod(){
		String beanId = options[1];
		String methodName = options[2];
		
		List paramArray = new ArrayList();
		for(int j=3 ; j<options.length ; j++){
			String val = options[j];
			try{
				paramArray.add(Integer.valueOf(Integer.parseInt(val)));
			}catch(Exception e){
				paramArray.add(val);
			}
		}
		
		try{
			Method reflectMethod = null;
			// If getBean yields null, obj.getClass() throws and the catch block reports the
			// message.
			Object obj = CoreApplication.getInstance().getBean(beanId);
			Class cls = obj.getClass();
			// Matches on name and parameter count only, taking the first public method, inherited
			// ones included, in the order getMethods returns them; parameter types are not
			// compared.
			for(Method m : cls.getMethods()){
				if(methodName.equals(m.getName()) && m.getParameterTypes().length == paramArray.size()){
					reflectMethod = m;
					break;
				}
			}
			if(reflectMethod != null){
				// invoke unboxes an Integer argument for an int parameter; any other type mismatch
				// throws and is reported by the catch block.
				Object result = reflectMethod.invoke(obj, paramArray.toArray());
				nextCommand.println("get (#" + beanId + " method:" + methodName + ") value=" + result);
			}else{
				nextCommand.println("get (#" + beanId + " method:" + methodName + ") not found");
			}
		}catch(Exception e){
			nextCommand.println(beanId + " " + methodName + " error " + e.getMessage());
		}
	}
	
	/**
	 * Prints one line per bean definition, sorted case-insensitively by name, with fields joined
	 * by COL_DELIMITER. An optional "detail" argument adds the class file URL from the bean
	 * class's own loader; a missing options[1] leaves detail false.
	 */
	private void listBeans(){
		boolean detail = false;
		try{
			detail = "detail".equals(options[1]);
		}catch(ArrayIndexOutOfBoundsException e){}
		
		BeanFactory bf = CoreApplication.getInstance().getBeanFactory();
		String[] beanNames = CoreApplication.getInstance().getBeanDefinitionNames();
		Arrays.sort(beanNames, String.CASE_INSENSITIVE_ORDER);
		
		for (String b : beanNames) {
			@SuppressWarnings("rawtypes")
			Class c = bf.getType(b);
			String cn = c.getName();
			String rsrcNm = StringUtil.replaceStr(cn, ".", "/") + ".class";
			String filepath = bf.getBeanDefinitionFilePath(b);
			if(detail){
				nextCommand.println(b + COL_DELIMITER + "[" + c.getName() + "]" + COL_DELIMITER + c.getClassLoader().getResource(rsrcNm) + COL_DELIMITER + filepath);
			}else{
				nextCommand.println(b + COL_DELIMITER +  c.getName() + COL_DELIMITER + filepath);
			}
		}
	}
	
	/**
	 * Walks the beans the same way as listBeans but emits HTML rows. Without detail, the
	 * definition path becomes a link whose backslashes are turned into slashes for the URL, so
	 * C:\cfg\a.xml gives ?f=C:/cfg/a.xml, while the link text keeps the raw path.
	 */
	private void listBeanRows(){
		boolean detail = false;
		try{
			detail = "detail".equals(options[1]);
		}catch(ArrayIndexOutOfBoundsException e){}
		
		BeanFactory bf = CoreApplication.getInstance().getBeanFactory();
		String[] beanNames = CoreApplication.getInstance().getBeanDefinitionNames();
		Arrays.sort(beanNames, String.CASE_INSENSITIVE_ORDER);
		
		for (String b : beanNames) {
			@SuppressWarnings("rawtypes")
			Class c = bf.getType(b);
			String cn = c.getName();
			String rsrcNm = StringUtil.replaceStr(cn, ".", "/") + ".class";
			String filepath = bf.getBeanDefinitionFilePath(b);
			String urlPath = StringUtil.replaceStr(filepath, "\\", "/");
			if(detail){
				nextCommand.println("<tr>" + "<td>" + b + "</td>" + "<td>[" + c.getName() + "]</td>" + "<td>" + c.getClassLoader().getResource(rsrcNm) + "</td>" + "<td>" + filepath + "</td>" + "</tr>");
			}else{
				nextCommand.println("<tr>" + "<td>" + b + "</td>" + "<td>" +  c.getName() + "</td>" + "<td><a href='javascript:$.ajax({url:\"?f=" + urlPath + "\"});'>" + filepath + "</a></td>" + "</tr>");
			}
		}
	}
	
	/**
	 * options[1] and options[2] are read outside the try, so missing arguments escape to println's
	 * "command error" rather than this per-bean message.
	 */
	private void getProperty(){
		String beanId = options[1];
		String propertyName = options[2];
		
		try{
			Object obj = CoreApplication.getInstance().getBean(beanId);
			Object result = BeanUtil.getProperty(obj, propertyName);
			nextCommand.println("get (#" + beanId + " property:" + propertyName + ") value=" + result);
		}catch(Exception e){
			nextCommand.println(beanId + " " + propertyName + " error " + e.getMessage());
		}
	}
	
	/**
	 * The value is passed as the raw string from options[3]; any conversion to the property's type
	 * is left to BeanUtil.setBeanProperty.
	 */
	private void setProperty(){
		String beanId = options[1];
		String propertyName = options[2];
		String value = options[3];
		
		try{
			Object obj = CoreApplication.getInstance().getBean(beanId);
			BeanUtil.setBeanProperty(obj, propertyName, value);
			nextCommand.println("set (#" + beanId + " property:" + propertyName + ") value=" + value + " OK");
		}catch(Exception e){
			nextCommand.println(beanId + " " + propertyName + " error " + e.getMessage());
		}
	}
}
