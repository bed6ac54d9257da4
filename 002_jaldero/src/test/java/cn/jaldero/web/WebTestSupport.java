/*
 * Shared base for the web tests. It points the Spring contexts at an in-memory MongoDB server that
 * is started when this class is first loaded. Before each test it rebuilds MockMvc with the
 * security and member-login filters in front. Subclasses send requests with adminGet or adminPost,
 * which add HTTP Basic admin credentials, and read the response text with body.
 */
package cn.jaldero.web;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.jaldero.mongo.MongoService;
import cn.jaldero.stubs.MongoStandIn;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import de.bwaldvogel.mongo.MongoServer;

/**
 * The program's own contexts (web.xml's root and dispatcher XML) with its security and member-login
 * filters, against the MongoDB stand-in on a free port.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
        @ContextConfiguration("file:src/main/webapp/WEB-INF/applicationContext.xml"),
        @ContextConfiguration("file:src/main/webapp/WEB-INF/dispatcher-servlet.xml") })
public abstract class WebTestSupport {
    // Port 0 lets the operating system pick a free port. The field is static, so every subclass
    // shares this one server.
    private static final MongoServer SERVER = MongoStandIn.start(0);
    // Precomputed Basic Authorization header value for the admin account.
    private static final String ADMIN = "Basic "
            + Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8));

    static {
        // Runs during class initialisation, before the runner builds the contexts, so mongo.uri
        // already names the server's actual port when they load.
        System.setProperty("mongo.uri", "mongodb://127.0.0.1:" + SERVER.getLocalAddress().getPort());
    }

    @Autowired
    protected WebApplicationContext wac;
    @Autowired
    protected MongoService mongoService;
    protected MockMvc mvc;

    @Before
    public void setUpMvc() {
        // MockMvc does not apply filters declared in web.xml, so the security chain and the
        // member-login filter are added by bean name, in that order.
        mvc = MockMvcBuilders.webAppContextSetup(wac)
                .addFilters(wac.getBean("springSecurityFilterChain", Filter.class), wac.getBean("memberLoginFilter", Filter.class))
                .build();
    }

    protected static MockHttpServletRequestBuilder adminGet(String url) {
        return get(url).header("Authorization", ADMIN);
    }

    protected static MockHttpServletRequestBuilder adminPost(String url) {
        return post(url).header("Authorization", ADMIN);
    }

    // Returns the response text whatever the status, so callers assert on content rather than on
    // success.
    protected String body(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn().getResponse().getContentAsString();
    }
}
