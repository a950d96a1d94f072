/*
 * Builds a Processor for a resource adapter and a schema context, then passes it through a
 * subclass hook that returns the final processor. When the context carries a script, JavaScript
 * source is set on a default processor; other scripts are compiled into a class that extends the
 * adapter's processor class or a user-defined one, and a compiled class is reused when its check
 * time equals the context's modify time. Without a script, a user-defined class is loaded through
 * a ReverseClassLoader that is given the application's classpath; with no such name, the adapter's
 * default processor class is instantiated. getProcessor stores the adapter in a field that
 * getDefaultProcessor reads, so the adapter must be set before any default processor is built.
 */
package corelogic.spi.adapter;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.beans.classloader.ReverseClassLoader;
import fenlevex.data.ResourceException;
import fenlevex.data.schema.Processor;
import fenlevex.data.schema.ScriptContext;
import fenlevex.util.StringUtil;

import corelogic.spi.management.IOSchemaContext;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

public abstract class AbstractProcessorFactory implements ProcessorFactory {
    
    /**
     * Cached default processor class, set on the first successful lookup; once set, later calls
     * reuse it without reading resourceAdapter again.
     */
    private Class processorClass = null;
    /**
     * Replaced on each getProcessor call and read by getDefaultProcessor and by subclasses through
     * the getter.
     */
    private ResourceAdapter resourceAdapter;
                  
    protected ResourceAdapter getResourceAdapter() {
        return this.resourceAdapter;
    }    
        
    /**
     * Creates a new instance of the adapter's processor class, loading the class by name only
     * once. It returns null when no adapter is set yet or when loading or instantiation throws, so
     * callers get null rather than an exception.
     */
    protected Processor getDefaultProcessor() {
        try {
            if(this.processorClass != null) {
                return (Processor)this.processorClass.newInstance();
            }    
            else {
                if(resourceAdapter == null) return null;
                
                this.processorClass = Class.forName(resourceAdapter.getProcessorClassName());
                return (Processor)this.processorClass.newInstance();    
            }    
        } catch(Exception e) { return null; }  
    }
    
    /**
     * A ResourceException is rethrown unchanged; any other exception is printed and wrapped in a
     * new ResourceException that carries its toString text.
     */
    public Processor getProcessor(ResourceAdapter adapter, IOSchemaContext ctx) throws Exception {
        // This assignment has to come before the getDefaultProcessor calls below, because they
        // read this field.
        this.resourceAdapter = adapter;
        
        long lastModifiedTime = ctx.getModifyTime();
        Processor process = null;
                 
        try {          
            ScriptContext sctx = ctx.getScriptContext();
            if(sctx != null) {      
                if(sctx.isJavaScriptCode()) {
                    process = getDefaultProcessor();  
                    process.setJavaScriptCode(sctx.getScript());
                } 
                else {
                    // The context's modify time becomes the check time, which is compared below to
                    // decide whether an earlier compiled class is still current.
                    sctx.setCheckTime(lastModifiedTime);
                    // Generated code extends the adapter's processor class unless the context
                    // names a user-defined class, which then takes its place.
                    sctx.setExtendClass(adapter.getProcessorClassName());
                    
                    if(ctx.getUserDefinedProcessClassName() != null) {
                        sctx.setExtendClass( ctx.getUserDefinedProcessClassName() );
                    }    
                    
                    boolean needCompile = true;
                    
                    corelogic.spi.process.compiler.Compiler compiler = new corelogic.spi.process.compiler.Compiler(sctx);
                    // May return a class from an earlier compile; one instance is created here
                    // only to read its check time.
                    Class scriptClass = compiler.getCompiledClass();
                    
                    if(scriptClass != null) {
                        Processor preProcessor    = (Processor)scriptClass.newInstance();  
                        // Example: a compiled class that reports check time 1000 is reused when
                        // the context modify time is also 1000, but a context modified at 1200
                        // forces the source to be regenerated and recompiled.
                        if(preProcessor.getCheckTime() == sctx.getCheckTime()) {
                            process = preProcessor;
                            needCompile = false;
                        }    
                    }
                    
                    if( needCompile ) {
                        // Java source is generated first and then compiled; the class is fetched
                        // again afterwards, and if it is still null, process stays null.
                        compiler.generateJava();    
                        compiler.generateClass();  
                        
                        scriptClass = compiler.getCompiledClass();
                        if(scriptClass != null) {
                            process = (Processor)scriptClass.newInstance();
                        }    
                    }    
                }    
            }    
            else {    
                String processClassName = ctx.getUserDefinedProcessClassName();
                
                if(StringUtil.hasLength(processClassName)) {
                    // Parent is the loader of Configuration. The package prefix is the text before
                    // the last dot, so "a.b.MyProc" gives "a.b"; a name with no dot (index -1) or
                    // a leading dot (index 0) sets none.
                    ReverseClassLoader loader = new ReverseClassLoader(Configuration.class.getClassLoader());
                    
                    int lastP = processClassName.lastIndexOf(".");
                    if(lastP > 0) loader.setPackagePrefix(processClassName.substring(0, lastP));
                    
                    loader.setLocalClassPath();
                    
                    ClassLoader cl = CoreApplication.class.getClassLoader();
                    
                    try {
                        // If the application class loader is a URLClassLoader, its URLs are
                        // copied; otherwise the cast throws and the catch block adds
                        // WEB-INF/classes and each entry of WEB-INF/lib under the
                        // WEB_DOCUMENT_ROOT attribute instead.
                        URL[] urls = ((java.net.URLClassLoader)cl).getURLs();
                        for(URL url : urls) {
                            loader.addClassPath(url);
                        }
                    }
                    catch(ClassCastException cce) {
                        String webDocPath = CoreApplication.getInstance().getAttributeText("WEB_DOCUMENT_ROOT"); 
                        
                        if(StringUtil.hasLength(webDocPath)) {
                            String webClassPath = webDocPath + "/WEB-INF/classes"; 
                            
                            loader.addClassPath(webClassPath);
                            
                            File dir = new File(webDocPath + "/WEB-INF/lib");
                            File[] child = dir.listFiles();
                            
                            // listFiles returns null when the directory is missing or unreadable,
                            // and then no jar entries are added.
                            if(child != null) {
                                for(File f: child) {
                                    loader.addClassPath(f);
                                }
                            }  
                        }    
                    }    
                    
                    Class userDefinedProcessClass = loader.loadCls(processClassName);
                    if(userDefinedProcessClass != null) {
                        process = (Processor)userDefinedProcessClass.newInstance();
                        
                        // Example: "a.b.MyProc" becomes "/a/b/MyProc.class", an absolute resource
                        // path resolved through the loaded class.
                        String classPathName = processClassName.replace('.', '/').trim(); 
                        classPathName = "/" + classPathName + ".class";
                        
                        URL classUrl = userDefinedProcessClass.getResource(classPathName);
                        if(classUrl != null) {
                            String filePath = classUrl.getFile();
                            
                            // strip the entry part of a jar URL ("file.jar!/...")
                            int idxP = filePath.indexOf('!');

                            // For a class inside a jar the file part looks like
                            // "/lib/x.jar!/a/b/MyProc.class" and is cut to "/lib/x.jar"; a class
                            // in a directory keeps its full .class path.
                            if(idxP > 0) {
                                filePath = filePath.substring(0, idxP);
                            }
                            
                            process.setClassFilePath(filePath);
                        }    
                    }    
                }
                else {
                    process = getDefaultProcessor(); 
                }
            }   
            
            // Each branch hands its result, which may be null, to the subclass hook, and callers
            // receive what the hook returns.
            process = getProcessor(ctx, process); 
            
        } catch(ResourceException re) {
            throw re;
        } catch(Exception e) { 
            e.printStackTrace();
            throw new ResourceException(e.toString());
        } 
        
        return process;
    }    
    
    /**
     * Subclass hook that receives the processor built above, possibly null, and returns the one to
     * use.
     */
    protected abstract Processor getProcessor(IOSchemaContext ctx, Processor defaultProcess) throws Exception;
}
