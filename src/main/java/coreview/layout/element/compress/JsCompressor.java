/*
 * Wraps the Closure Compiler to minify JavaScript files into one source string, at a
 * whitespace-only, simple or advanced level fixed when the object is built. The constructor
 * prepares a single CompilerOptions object that every compress call reuses. Each call compiles
 * with a fresh Compiler and no externs, and turns any compile errors into a RuntimeException.
 */
package coreview.layout.element.compress;

import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.Compiler;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.SourceFile;
import com.google.javascript.jscomp.WarningLevel;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;

/**
 * JS 압축기 제네릭 코드
 * 
 * @compatibility Google
 */
public class JsCompressor implements WebElementCompressor {

    private Compiler compiler;
    private CompilerOptions options;
    public static final int LEVEL_WHITESPACE = 0;
    public static final int LEVEL_SIMPLE = 1;
    public static final int LEVEL_ADVANCED = 2;

    public JsCompressor() {
        this(LEVEL_WHITESPACE);
    }
    
    public JsCompressor(int mode) {
        // The logging level is set through a static method of Compiler, so it is not limited to
        // this instance.
        Compiler.setLoggingLevel(Level.WARNING);
        
        options = new CompilerOptions();
        // Any mode other than 2 or 1, including the default 0, falls back to whitespace-only.
        if( mode == LEVEL_ADVANCED )
            CompilationLevel.ADVANCED_OPTIMIZATIONS.setOptionsForCompilationLevel(options);
        else if( mode == LEVEL_SIMPLE )
            CompilationLevel.SIMPLE_OPTIMIZATIONS.setOptionsForCompilationLevel(options);
        else
            CompilationLevel.WHITESPACE_ONLY.setOptionsForCompilationLevel(options);
        // Quiet warnings keep non-fatal diagnostics from being reported; only errors make compress
        // throw.
        WarningLevel.QUIET.setOptionsForWarningLevel(options);
        // No 'use strict' is added, so compressed code behaves like its (non-strict) source.
        options.setEmitUseStrict(false);
    }
    
    /**
     * 파일 하나를 압축해서 결과 문자열을 리턴 
     * 
     * @param f
     * @return
     */
    public String compress(File f) {
        SourceFile input = SourceFile.fromFile(f.getAbsolutePath());
        Compiler compiler = new Compiler();
        compiler.compile(Collections.<SourceFile> emptyList(), Collections.<SourceFile> singletonList(input), options);
        // Error descriptions are joined with no separator to form the exception message.
        if (compiler.hasErrors()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, end = compiler.getErrors().size(); i < end; i++) {
                sb.append(compiler.getErrors().get(i).getDescription());
            }
            throw new RuntimeException(sb.toString());
        }
        return compiler.toSource();
    }

    /**
     * 배열로 받은 파일들을 함께 압축해서 결과 문자열을 리턴 
     * 
     * @param files
     * @return
     * @throws IOException
     */
    public String compress(File[] files) throws IOException {
        SourceFile[] src = new SourceFile[files.length];

        for (int i = 0, end = src.length; i < end; i++) {
            src[i] = SourceFile.fromFile(files[i].getAbsolutePath());
        }
        Compiler compiler = new Compiler();

        // All files are compiled together in one run, so the output is a single combined source in
        // array order.
        compiler.compile(Collections.<SourceFile> emptyList(), Arrays.asList(src), options);
        if (compiler.hasErrors()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, end = compiler.getErrors().size(); i < end; i++) {
                sb.append(compiler.getErrors().get(i).getDescription());
            }
            throw new RuntimeException(sb.toString());
        }
        return compiler.toSource();
    }
    
    public String compress(File[] files, String[] pathInfo) throws IOException {
        // pathInfo is ignored; the call is the same as compress(files).
        return compress(files);
    }
}
