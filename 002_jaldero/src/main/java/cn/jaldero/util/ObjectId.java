/*
 * Returns a random UUID as 32 hex characters without hyphens.
 */
package cn.jaldero.util;

import java.util.UUID;

public abstract class ObjectId {
    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
