/*
 * Handles admin commands for the bld XML definitions kept under the directory named by the
 * BLD_ROOT_DIRECTORY attribute. println picks gen, run, list or query from options[0], and each
 * path writes its text to nextCommand. Generating looks up a source generator bean by type, and
 * running pairs InteractionBean.execute with a Transformer chosen by type name. Listing walks the
 * directory tree and prints HTML rows, optionally keeping only files that an XPath query matches.
 */
package corelogic.servlet.command.cmd;

import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.XmlDataSet;
import fenlevex.util.StringUtil;

import corelogic.servlet.command.cmd.base.FrameworkCommand;
import corelogic.transform.Transformer;
import corelogic.transform.TransformerFactory;
import corelogic.transform.sourcecode.SourceCodeGenerator;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import org.w3c.dom.NodeList;

public class BldCmd extends FrameworkCommand{
	
	private String mode;
	
	/**
	 * Unknown modes print nothing. In list, options[1] is only the prefix shown before names; in
	 * query it is the XPath and the prefix stays empty. Both scan from the configured root.
	 */
	public void println(String msg){
		mode = options[0];
		if("gen".equals(mode)){
			String bld = options[1];
			generate(bld, options[2]);
		}else if("run".equals(mode)){
			String bld = options[1];
			runBld(bld, options[2]);
		}else if("list".equals(mode)){
			String path = CoreApplication.getInstance().getAttributeText("BLD_ROOT_DIRECTORY");
			String dir = "";
			try{dir = options[1];}catch(Exception e){}
			listBld(new File(path), dir, null);
		}else if("query".equals(mode)){
			String path = CoreApplication.getInstance().getAttributeText("BLD_ROOT_DIRECTORY");
			String dir = "";
			String xpath = null;
			try{ xpath = options[1]; }catch(Exception e){}
			listBld(new File(path), dir, xpath);
		}
	}
	
	/**
	 * A directory's own xml files are printed before its subdirectories are walked, and each child
	 * extends the prefix by its name, so prefix "a" and child "b" give "a/b/". With an xpath, a
	 * file is shown only if the query matches at least one node. A file that fails to load or
	 * query is reported with its exception and skipped.
	 */
	private void listBld(File dir, String basePath, String xpath){
		if(StringUtil.hasLength(basePath)) {
			basePath = basePath + "/";
		}else {
			basePath = "";
		}
		for(File f : dir.listFiles()){
			if(!f.isDirectory()){
				String name = f.getName();
				if(name.endsWith(".xml")){
					
					try{
						if(StringUtil.hasLength(xpath)) {
							XmlDataSet xds = new XmlDataSet(f);
							// Supplies the namespace for the bld prefix so that XPath queries
							// written with bld: can match these files.
							xds.setProperty("xmlns:bld", "http://www.vendor.example/xml/bld");
							NodeList nl = xds.getSearchNodeList(xpath);
							if(nl.getLength()==0) {
								continue;
							}
						}
					}catch(Exception e) {
						nextCommand.println(basePath + name + " : " + e);
						continue;
					}
					
					String urlPath = StringUtil.replaceStr(f.getAbsolutePath(), "\\", "/");
					// Drops ".xml" from the displayed name, so order.xml shows as order; the link
					// still uses the absolute path.
					name = StringUtil.replaceStr(name, ".xml", "");
					nextCommand.println("<tr>" + "<td>" + basePath + name + "</td>" + "<td><a href='javascript:$.ajax({url:\"?f=" + urlPath + "\"});'>" + f.getAbsolutePath() + "</a></td>" + "</tr>");
				}
			}
		}
		
		for(File f : dir.listFiles()){
			if(f.isDirectory()){
				String name = f.getName();
				listBld(f, basePath+name, xpath);
			}
		}
	}
	
	/**
	 * Executes the bld with an empty DataSet and renders the result with the Transformer for type.
	 * A failure in either step is written as a stack trace into the same buffer, so something is
	 * printed either way. Only non-html output gets a leading newline.
	 */
	public void runBld(String bldName, String type){
		
		InteractionBean interact = new InteractionBean();
		
		DataSet input = new DataSet();
		
		StringWriter writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		try {
			DataSet output = interact.execute(bldName, input);
			
			TransformerFactory tf = TransformerFactory.getInstance();
			Transformer trans = tf.getTransformer(type);
			trans.transform(output, pw);
		}catch(Exception e) {
			e.printStackTrace(pw);
		}
		
		if("html".equals(type)) {
			nextCommand.println(writer.toString());
		}else {
			nextCommand.println("\n" + writer.toString());
		}
	}
	
	/**
	 * The bean id is "corelogic.sourceGenerator." plus type, so type "java" looks up
	 * "corelogic.sourceGenerator.java". The generator receives empty Properties and the
	 * WEB_CONTEXT_NAME attribute. Unlike runBld, exceptions are not caught here.
	 */
	private void generate(String bldName, String type){
		SourceCodeGenerator codeGen = (SourceCodeGenerator)CoreApplication.getInstance().getBean("corelogic.sourceGenerator." + type);
		
		StringWriter writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		String contextPath = CoreApplication.getInstance().getAttributeText("WEB_CONTEXT_NAME");
		codeGen.generate(bldName, pw, new Properties(), contextPath);
		nextCommand.println("\n" + writer.toString());
	}
}
