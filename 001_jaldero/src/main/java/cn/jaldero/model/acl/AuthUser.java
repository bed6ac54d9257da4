/*
 * Immutable Spring Security UserDetails for a back-office user, built once from id, username,
 * password and user type. It grants no authorities and reports the account as non-expired,
 * unlocked, with valid credentials and enabled, so none of these status checks can block it.
 */
package cn.jaldero.model.acl;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 登录的后台用户
 */
public class AuthUser implements UserDetails {
    private final Long id;
    private final String username;
    private final String password;
    private final String usertype;

    public AuthUser(Long id, String username, String password, String usertype) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.usertype = usertype;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public String getUsertype() {
        return usertype;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // An empty list means role-based checks find no granted authority on this user.
        return Collections.emptyList();
    }

    @Override
    public boolean isAccountNonExpired() {
        // All four status flags are fixed at true, so account state is not tracked here.
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
