/*
 * Drives the framework's system-management endpoints through MockMvc: the API catalogue, job
 * statistics, job schedule configs and the member login guard. Each test sends requests with the
 * inherited get, adminGet and body helpers and checks the raw response text. Where a listing needs
 * data, the test first seeds MongoDB through mongoService. The API catalogue tests go through
 * waitForApi because that list is filled in the background after start-up.
 */
package cn.jaldero.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.util.NestedServletException;

public class FrameworkJobsTest extends WebTestSupport {

    /** The API list loads 10 seconds after the start. */
    private String waitForApi(String url, String expected) throws Exception {
        // Polls once a second, at most 40 times. If the text never appears, the test fails with an
        // AssertionError after about 40 seconds plus request time, instead of hanging.
        for (int i = 0; i < 40; i++) {
            String body = body(get(url));
            if (body.contains(expected)) {
                return body;
            }
            Thread.sleep(1000);
        }
        throw new AssertionError("API list not loaded");
    }

    @Test
    public void apiList() throws Exception {
        String json = waitForApi("/sysmgr/getApiList.xhtml?path=/sysmgr/mongo&format=json&debug=Y", "getSlowestQuery");
        // Passing the body as the message puts the whole JSON into the failure report.
        assertTrue(json, json.contains("\"uri\":\"/sysmgr/mongo/getSlowestQuery.xhtml\"") && json.contains("\"method\":\"slowestQuery\""));
        // Without format=json the same endpoint renders an HTML table.
        assertTrue(body(get("/sysmgr/getApiList.xhtml")).contains("<table"));
    }

    @Test
    public void apiDetail() throws Exception {
        String json = waitForApi("/sysmgr/getApiDetail.xhtml?uri=/sysmgr/jobstats.xhtml", "\"success\":true");
        assertTrue(json, json.contains("\"format\":\"String\""));
        // A URI that no API answers gives a plain NOT FOUND text rather than an error status.
        assertTrue(body(get("/sysmgr/getApiDetail.xhtml?uri=/none")).contains("NOT FOUND!!"));
    }

    @Test
    public void jobStats() throws Exception {
        Map<String, Object> row = new HashMap<>();
        row.put("jobname", "statsJob");
        row.put("time", new Date());
        // Seeds one job_stats row so that both renderings below have a statsJob entry to show.
        mongoService.addMap(row, "job_stats");
        assertTrue(body(get("/sysmgr/jobstats.xhtml?format=json")).contains("statsJob"));
        // Empty from and to parameters must still return the seeded row.
        assertTrue(body(get("/sysmgr/jobstats.xhtml?format=table&from=&to=")).contains("<td>statsJob</td>"));
        try {
            mvc.perform(get("/sysmgr/jobstats.xhtml").with(request -> {
                request.setRemoteAddr("10.1.1.1");
                return request;
            }));
            fail("an address outside the office list passed");
        } catch (NestedServletException e) {
            assertTrue(e.getMessage().contains("非法请求：10.1.1.1"));
        }
    }

    @Test
    public void jobConfig() throws Exception {
        assertTrue(body(get("/sysmgr/jobConfig.xhtml")).contains("\"processCreateTableIndex\":\"0 0 3 * * ?\""));
    }

    @Test
    public void jobConfigPageAndList() throws Exception {
        assertTrue(body(get("/sysmgr/getJobConfigs.xhtml")).contains("getJobConfigList.xhtml"));
        assertTrue(body(get("/sysmgr/getJobConfigList.xhtml")).contains("\"jobName\":\"jaldero.processCreateTableIndex\""));
    }

    @Test
    public void pauseJob() throws Exception {
        String url = "/admin/sysmgr/ajax/updateJobConfig.xhtml?jobName=jaldero.processCreateTableIndex&pausetime=2030-01-01 00:00:00";
        // The same URL with no Authorization header is refused with 401.
        assertEquals(401, mvc.perform(get(url + "&status=N")).andReturn().getResponse().getStatus());
        // Authenticated but without status, the call returns error code 1102. With status=N it
        // updates one row, and the public list then shows that status.
        assertTrue(body(adminGet(url)).contains("\"code\":\"1102\""));
        assertTrue(body(adminGet(url + "&status=N")).contains("\"data\":1"));
        assertTrue(body(get("/sysmgr/getJobConfigList.xhtml")).contains("\"status\":\"N\""));
    }

    @Test
    public void memberLoginGuard() throws Exception {
        MockHttpServletResponse known = mvc.perform(get("/member/home.xhtml").cookie(new Cookie("ukey", "member-sessid-1")))
                .andReturn().getResponse();
        // A 404 rather than a redirect shows that the member filter accepted the known ukey sessid
        // and passed the request on.
        assertEquals(404, known.getStatus());
        // Without the cookie, the filter redirects to the login page with a callback parameter and
        // a pageKey.
        String location = mvc.perform(get("/member/home.xhtml")).andReturn().getResponse().getRedirectedUrl();
        assertTrue(location, location.startsWith("http://localhost/login.xhtml?callback=") && location.contains("pageKey"));
    }
}
