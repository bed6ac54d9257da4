package cn.jaldero.stubs;

import cn.jaldero.model.acl.AuthUser;

import java.io.IOException;
import java.util.Properties;

import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Stand-in for the admin user store, which is not rebuilt here. Users come from
 * stub-admins.properties (name=password,id) as AuthUser principals of usertype "user".
 */
public class AdminUserDetailsService implements UserDetailsService {
    private final Properties admins;

    public AdminUserDetailsService() throws IOException {
        admins = PropertiesLoaderUtils.loadAllProperties("stub-admins.properties");
    }

    @Override
    public UserDetails loadUserByUsername(String username) {
        String admin = admins.getProperty(username);
        if (admin == null) {
            throw new UsernameNotFoundException(username);
        }
        String[] fields = admin.split(",");
        return new AuthUser(Long.valueOf(fields[1].trim()), username, fields[0].trim(), "user");
    }
}
