/*
 * Exercises the example app under default settings over HTTP. The tests cover token lifetime and
 * the interceptor's login and user-type checks. They also cover how each exception kind maps to a
 * result code, per-request data source switching with one pool per distinct database, and
 * validation that depends on a header. Every test logs in with its own user id, so the
 * single-login rule in one test cannot revoke a token that another test holds.
 */
package com.lx.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jayway.jsonpath.JsonPath;
import com.lx.entity.CustomDbInfo;
import com.lx.util.exception.ServiceException;
import com.lx.utils.constant.DefaultBaseConstant;
import com.lx.utils.db.DynamicDataSource;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.sql.DataSource;
import javax.validation.ConstraintViolationException;

import org.apache.ibatis.reflection.ReflectionException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationTests extends HttpTestSupport {

    @Autowired
    private DynamicDataSource dynamicDataSource;

    @Test
    void loginGivesATokenForThatUser() {
        String token = login("u1", "user");
        assertEquals("{\"userId\":\"u1\",\"userType\":\"user\"}", get("/me", token));
    }

    @Test
    void aNewLoginEndsTheOldToken() {
        String first = login("u2", "user");
        String second = login("u2", "user");
        // Without atSameTimeLogin the second login revokes the first token, which now gets 40001
        // like an expired login.
        assertEquals(40001, code(get("/me", first)));
        assertTrue(get("/me", second).contains("u2"));
    }

    @Test
    void logoutEndsTheToken() {
        String token = login("u3", "user");
        call(HttpMethod.POST, "/logout", token, null, null);
        assertEquals(40001, code(get("/me", token)));
    }

    @Test
    void interceptorChecksLoginAndUserTypes() {
        assertEquals(40001, code(get("/me", null)));
        // Token "0" is refused here; only the dev-profile run lets it through.
        assertEquals(40001, code(get("/me", "0")));
        assertEquals("hello", get("/public/hello", null));
        String admin = login("a1", "admin");
        String guest = login("g1", "guest");
        // allowUserTypes admits only the listed types and dontAllowUserTypes refuses the listed
        // ones, so admin passes both checks and guest fails both with 40003.
        assertEquals("admin", get("/admin", admin));
        assertEquals(40003, code(get("/admin", guest)));
        assertEquals("member", get("/member", admin));
        assertEquals(40003, code(get("/member", guest)));
    }

    @Test
    void exceptionsBecomeResults() throws Exception {
        String token = login("e1", "user");
        String custom = get("/fail?code=7", token);
        assertEquals(7, code(custom));
        assertEquals("自定义错误!", message(custom));
        // The data map of the ResultServiceException comes back under data, so code 7 appears in
        // two places.
        assertEquals(7, (int) JsonPath.read(custom, "$.data.code"));
        String service = get("/fail?code=0", token);
        assertEquals(50001, code(service));
        // A plain ServiceException is reported as 50001 with a generic message plus a 32-hex id,
        // not its own text.
        assertTrue(message(service).matches("网络异常,请稍后重试! [0-9a-f]{32}"));
        assertEquals(50001, code(resolve(new IllegalStateException(new ServiceException("业务出错!")))));
        assertEquals(50002, code(resolve(new ConstraintViolationException(Collections.emptySet()))));
        // A missing required parameter gives 50003, while the unparseable body on the next line
        // gives 50004.
        assertEquals(50003, code(get("/fail", token)));
        assertEquals(50004, code(call(HttpMethod.POST, "/profile", token, null, "{")));
        assertEquals(50005, code(get("/nope", null)));
        assertEquals(50005, code(resolve(new ReflectionException("no field"))));
        String other = get("/fail?code=x", token);
        assertEquals(50000, code(other));
        // Outside dev the catch-all 50000 message leaves out the controller method.
        assertFalse(message(other).contains("ExampleController"));
    }

    @Test
    void dataSourceFollowsTheRequest() throws Exception {
        String token = login("d1", "user");
        // With no custom database the configured default lx_example answers, and the name
        // parameter switches only that one request.
        assertEquals("lx_example", get("/db", token));
        assertEquals("lx_other", get("/db?name=lx_other", token));

        DataSource configured = dynamicDataSource.getDataSource();
        // Asking with the configured database's own address and credentials returns the default
        // pool itself, not a new one.
        assertSame(configured, dataSourceFor(new CustomDbInfo("127.0.0.1:3306/lx_example", "lx", "lx123456")));

        // Requests asking for the same new databases at the same time share one pool each.
        Set<DataSource> dataSources = ConcurrentHashMap.newKeySet();
        // The barrier releases all eight threads together so that their first lookups overlap.
        CyclicBarrier barrier = new CyclicBarrier(8);
        Callable<Object> call = () -> {
            barrier.await();
            for (int i = 0; i < 50; i++) {
                dataSources.add(dataSourceFor(new CustomDbInfo("127.0.0.1:3306/lx_other", "lx", "shared" + i)));
            }
            return null;
        };
        ExecutorService threads = Executors.newFixedThreadPool(8);
        for (Future<Object> future : threads.invokeAll(Collections.nCopies(8, call))) {
            future.get();
        }
        threads.shutdown();
        // 8 threads times 50 lookups make 400 calls over only 50 distinct infos, so exactly 50
        // pools shows that no race built a duplicate.
        assertEquals(50, dataSources.size());
    }

    /**
     * Binds a mock request carrying the given info to this thread, asks for the data source, then
     * unbinds it so later code on the thread sees no request.
     */
    private DataSource dataSourceFor(CustomDbInfo customDbInfo) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setAttribute(DefaultBaseConstant.CUSTOM_DB_INFO, customDbInfo);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            return dynamicDataSource.getDataSource();
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void exEmptyExemptsClientTypes() {
        String token = login("v1", "user");
        assertTrue(call(HttpMethod.POST, "/profile", token, "web", "{\"nickname\":\"n\",\"email\":\"e\"}").contains("\"nickname\":\"n\""));
        // For client type app both fields may be missing, so nothing is rejected and the nulls
        // come back.
        assertEquals("{\"nickname\":null,\"email\":null}", call(HttpMethod.POST, "/profile", token, "app", "{}"));
        String refused = call(HttpMethod.POST, "/profile", token, "web", "{}");
        // For web both fields are required, and every violation is listed in one 50002 message.
        assertEquals(50002, code(refused));
        assertTrue(message(refused).contains("nickname: 参数不能为空!"));
        assertTrue(message(refused).contains("email: 参数不能为空!"));
    }
}
