package corelogic.spi.process.compiler;

import fenlevex.Configuration;
import fenlevex.data.schema.ScriptContext;
import fenlevex.io.StreamUtil;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Compiles a BLD's Java script with the JDK's compiler into a public subclass of the script
 * context's extend class, under the work folder's _work/bld-classes, and loads it. The script is
 * the class body; the class reports the script context's check time from getCheckTime().
 */
public class Compiler {
    private ScriptContext sctx;
    private File classDir;
    private File javaFile;
    private File classFile;

    public Compiler(ScriptContext sctx) {
        this.sctx = sctx;
        this.classDir = new File(Configuration.getInstance().getWorkDirPath() + "/_work/bld-classes");
        // "bld.Bld_order" gives classDir/bld/Bld_order.java and classDir/bld/Bld_order.class.
        String path = sctx.getClassName().replace('.', '/');
        this.javaFile = new File(classDir, path + ".java");
        this.classFile = new File(classDir, path + ".class");
    }

    /** The compiled class, loaded by a new class loader, or null when there is none yet. */
    public Class getCompiledClass() throws Exception {
        // null tells the caller to run generateJava and generateClass first.
        if (!classFile.exists()) {
            return null;
        }
        Class extendClass = Class.forName(sctx.getExtendClass(), false, Thread.currentThread().getContextClassLoader());
        // A new loader on every call, so a recompiled class file is loaded afresh. Its parent is
        // the extend class's loader, so the subclass finds its superclass there.
        URLClassLoader loader = new URLClassLoader(new URL[] { classDir.toURI().toURL() }, extendClass.getClassLoader());
        return loader.loadClass(sctx.getClassName());
    }

    public void generateJava() throws Exception {
        String className = sctx.getClassName();
        int p = className.lastIndexOf('.');
        StringBuilder src = new StringBuilder();
        // A name without a dot (p = -1) gets no package, and substring(p + 1) is then the whole
        // name.
        if (p > 0) {
            src.append("package ").append(className.substring(0, p)).append(";\n");
        }
        src.append("import fenlevex.data.*;\nimport fenlevex.data.schema.*;\nimport java.util.*;\n");
        src.append("public class ").append(className.substring(p + 1)).append(" extends ").append(sctx.getExtendClass()).append(" {\n");
        // The L suffix makes the stamp a long literal; without it, values beyond the int range
        // would not compile.
        src.append("    public long getCheckTime() { return ").append(sctx.getCheckTime()).append("L; }\n");
        // The script is inserted unchanged as the class body, so it must consist of member
        // declarations.
        src.append(sctx.getScript()).append("\n}\n");
        javaFile.getParentFile().mkdirs();
        // Written in UTF-8 to match the "-encoding UTF-8" that generateClass passes to the
        // compiler.
        Writer w = new OutputStreamWriter(new FileOutputStream(javaFile), "UTF-8");
        try {
            w.write(src.toString());
        } finally {
            StreamUtil.closeStream(w);
        }
    }

    /** Compiles the generated source against this program's class path; a failure names the errors. */
    public void generateClass() throws Exception {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        String classPath = System.getProperty("java.class.path");
        Class extendClass = Class.forName(sctx.getExtendClass(), false, Thread.currentThread().getContextClassLoader());
        // java.class.path need not hold the classes a servlet container loads from the web
        // application, so the locations of the extend class and of this class are added.
        for (Class c : new Class[] { extendClass, Compiler.class }) {
            URL location = c.getProtectionDomain().getCodeSource().getLocation();
            classPath += File.pathSeparator + new File(location.toURI()).getPath();
        }
        // The compiler's messages collect here and go into the exception message.
        StringWriter err = new StringWriter();
        boolean ok = javac.getTask(err, null, null,
                Arrays.asList("-encoding", "UTF-8", "-classpath", classPath, "-d", classDir.getPath()), null,
                javac.getStandardFileManager(null, null, null).getJavaFileObjects(javaFile)).call();
        if (!ok) {
            throw new IllegalStateException(sctx.getClassName() + " compile error\n" + err);
        }
    }
}
