/*
 * Contract for page cache clearing: decide whether a request may clear, supply a key prefix, send
 * the delete message.
 */
package cn.jaldero.untrans;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface PageCacheProcessor {

    /**
     * 发送删除缓存的消息
     */
    void sendMsgToDst(Map<String, String> params);

    String getKeyPre();

    /**
     * 是否允许清除
     */
    boolean canClear(HttpServletRequest request);
}
