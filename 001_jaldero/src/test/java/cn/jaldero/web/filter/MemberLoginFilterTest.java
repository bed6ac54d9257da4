/*
 * Unit tests for MemberLoginFilter driven by Spring mock servlet objects. Setup wires a
 * MemberLoginSupport with an in-memory cache, a base path and a lambda login service that accepts
 * only the session id good, then guards two Ant-style path patterns. The tests check that an
 * unguarded path passes, that a known id in either cookie passes with the member stored on the
 * request, and that an unknown id redirects to login with a cached page key or answers JSON when
 * so configured. A last test checks which Referer URLs MemberLoginUtils stores behind a page key.
 */
package cn.jaldero.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.jaldero.Config;
import cn.jaldero.api.ucenter.vo.member.MemberVo;
import cn.jaldero.support.ResultCode;
import cn.jaldero.support.ResultCodeHelper;
import cn.jaldero.untrans.CacheService;
import cn.jaldero.untrans.impl.MemoryCacheServiceImpl;
import cn.jaldero.web.support.MemberLoginSupport;
import cn.jaldero.web.util.MemberLoginUtils;

import java.net.URLDecoder;

import javax.servlet.http.Cookie;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

public class MemberLoginFilterTest {
    /**
     * A real in-memory cache shared by the support and the assertions, so page keys created during
     * filtering can be looked up afterwards.
     */
    private final CacheService cacheService = new MemoryCacheServiceImpl();
    private final MemberVo member = new MemberVo();
    private MemberLoginFilter filter;

    @Before
    public void setUp() {
        member.setId(7L);
        Config config = new Config();
        config.setBasePath("http://localhost/app");
        MemberLoginSupport support = new MemberLoginSupport("/login.xhtml", "http://localhost/app/callback.xhtml");
        // ReflectionTestUtils sets the private fields directly, bypassing Spring injection.
        ReflectionTestUtils.setField(support, "cacheService", cacheService);
        ReflectionTestUtils.setField(support, "config", config);
        // Any other session id, or none, yields a failure with code 1203, which the JSON test
        // expects to find in the body.
        ReflectionTestUtils.setField(support, "memberLoginApiService",
                (cn.jaldero.api.ucenter.service.MemberLoginApiService) (sessid, ip) -> "good".equals(sessid)
                        ? ResultCode.getSuccessReturn(member) : ResultCodeHelper.getFailure("1203", "unknown"));
        filter = new MemberLoginFilter();
        filter.setMemberLoginSupport(support);
        filter.setFilterPaths("/member/**, /order/*.xhtml");
    }

    private MockHttpServletRequest request(String path, Cookie... cookies) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        // The mock leaves the servlet path empty unless it is set explicitly.
        request.setServletPath(path);
        request.setServerName("localhost");
        if (cookies.length > 0) {
            request.setCookies(cookies);
        }
        return request;
    }

    @Test
    public void unguardedPathGoesDownTheChain() throws Exception {
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request("/public/a.xhtml"), new MockHttpServletResponse(), chain);
        // MockFilterChain records the request only when doFilter is called on it, so non-null
        // means the filter passed it on.
        assertTrue(chain.getRequest() != null);
    }

    @Test
    public void knownSessidPassesWithMember() throws Exception {
        // Each cookie name is tried on its own and must be accepted alone.
        for (Cookie cookie : new Cookie[] { new Cookie("ukey", "good"), new Cookie("wxsessid", "good") }) {
            MockHttpServletRequest request = request("/member/info.xhtml", cookie);
            MockFilterChain chain = new MockFilterChain();
            filter.doFilter(request, new MockHttpServletResponse(), chain);
            assertSame(request, chain.getRequest());
            // The member must be exposed under this exact request attribute name.
            assertSame(member, request.getAttribute("__login__member__"));
        }
    }

    @Test
    public void noMemberRedirectsWithPageKey() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        // A bad ukey on a guarded /order path must not reach the chain.
        filter.doFilter(request("/order/list.xhtml", new Cookie("ukey", "bad")), response, chain);
        assertNull(chain.getRequest());
        String location = URLDecoder.decode(response.getRedirectedUrl(), "utf-8");
        // The decoded Location is the login path on the request host, followed by the support's
        // callback URL carrying a pageKey.
        assertTrue(location, location.startsWith("http://localhost/login.xhtml?callback=http://localhost/app/callback.xhtml?pageKey="));
        // 8 is the length of "pageKey=", so the rest of the URL is the key itself.
        String pageKey = location.substring(location.indexOf("pageKey=") + 8);
        // Through the shared cache the key must resolve to the full URL of the blocked request.
        assertEquals("http://localhost/order/list.xhtml", MemberLoginUtils.getPageUrlByKey(pageKey, cacheService));
    }

    @Test
    public void noMemberGivesJsonWhenReturnJson() throws Exception {
        // With returnJson on, the failure is written as a JSON body instead of a redirect; this
        // request sends no cookie.
        filter.setReturnJson(true);
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request("/member/info.xhtml"), response, new MockFilterChain());
        assertTrue(response.getContentAsString(), response.getContentAsString().contains("\"code\":\"1203\""));
    }

    @Test
    public void pageKeyRemembersSameSiteRefererOnly() {
        String[][] cases = {
                { "http://localhost/app/page.xhtml", "http://localhost/app/page.xhtml" },
                { "http://localhost/app/logout.xhtml", "http://localhost/app/index.xhtml" },
                { "http://evil.example/page", "http://localhost/member/info.xhtml" } };
        for (String[] item : cases) {
            MockHttpServletRequest request = request("/member/info.xhtml");
            request.addHeader("Referer", item[0]);
            String pageKey = MemberLoginUtils.createPageKey(request, "http://localhost/app/", cacheService);
            assertEquals(item[1], MemberLoginUtils.getPageUrlByKey(pageKey, cacheService));
        }
    }
}
