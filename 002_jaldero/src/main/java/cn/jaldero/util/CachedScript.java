/*
 * Holds either a compiled Groovy script class or a compile error message. run() turns every
 * outcome into a ScriptResult instead of throwing; ScriptEngineUtil builds these objects.
 */
package cn.jaldero.util;

import java.util.Map;

import groovy.lang.Binding;
import groovy.lang.Script;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * 编译好的 Groovy 脚本，每次以新的上下文运行
 */
public class CachedScript {
    private final Class<? extends Script> scriptClass;
    private final String compileError;

    public CachedScript(Class<? extends Script> scriptClass, String compileError) {
        this.scriptClass = scriptClass;
        this.compileError = compileError;
    }

    public <T> ScriptResult<T> run(Map context) {
        if (compileError != null) {
            return new ScriptResult<>(null, compileError);
        }
        try {
            // A new Script instance is made for each run over a Binding on the given map, so runs
            // do not share instance state, and variables the script assigns go into that map.
            Script script = InvokerHelper.createScript(scriptClass, new Binding(context));
            return new ScriptResult<>((T) script.run(), null);
        } catch (Exception e) {
            // Only Exceptions are caught; a thrown Error still propagates.
            return new ScriptResult<>(null, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    public static class ScriptResult<T> {
        private final T retval;
        private final String errorMsg;

        public ScriptResult(T retval, String errorMsg) {
            this.retval = retval;
            this.errorMsg = errorMsg;
        }

        public boolean hasError() {
            return errorMsg != null;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public T getRetval() {
            return retval;
        }
    }
}
