/*
 * Serializable contract for objects that expose a numeric priority for ordering.
 */
package cn.jaldero.support;

import java.io.Serializable;

public interface PriorityObject extends Serializable {
    /**
     *
     * @return 数字优先级，值越大，优先级越高
     */
    int getPriority();
}
