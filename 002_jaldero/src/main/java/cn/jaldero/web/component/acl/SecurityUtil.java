/*
 * Returns the current thread's Spring Security principal when it is an AuthUser; with no
 * authentication, or any other principal type, the result is null.
 */
package cn.jaldero.web.component.acl;

import cn.jaldero.model.acl.AuthUser;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public abstract class SecurityUtil {

    /**
     * 当前登录的后台用户，未登录为 null
     */
    public static AuthUser getLogonUser() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.getPrincipal() instanceof AuthUser) {
            return (AuthUser) auth.getPrincipal();
        }
        return null;
    }
}
