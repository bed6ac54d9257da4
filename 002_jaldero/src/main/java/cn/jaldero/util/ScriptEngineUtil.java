/*
 * Compiles Groovy text into CachedScript objects, optionally reusing them from a static map keyed
 * by the full script text.
 */
package cn.jaldero.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import groovy.lang.GroovyShell;

import org.codehaus.groovy.control.CompilationFailedException;

public abstract class ScriptEngineUtil {
    private static final Map<String, CachedScript> CACHE = new ConcurrentHashMap<>();

    /**
     * 编译 Groovy 脚本，cache 为 true 时按脚本文本缓存
     */
    public static CachedScript buildCachedScript(String text, boolean cache) {
        CachedScript script = cache ? CACHE.get(text) : null;
        if (script == null) {
            try {
                script = new CachedScript(new GroovyShell().parse(text).getClass(), null);
            } catch (CompilationFailedException e) {
                script = new CachedScript(null, e.getMessage());
            }
            // Failed compilations are cached too, so the same bad text is not recompiled; two
            // threads missing at once may both compile, and the later put wins.
            if (cache) {
                CACHE.put(text, script);
            }
        }
        return script;
    }
}
