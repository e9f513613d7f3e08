/*
 * Runs the example app under the dev profile, with simultaneous login switched on and an empty
 * custom database url. It checks that two logins by one user both keep working and that token "0"
 * passes even the admin check. It also checks that errors carry detailed messages naming the
 * failing method, and that asking for the data source without a custom url fails and names that
 * property.
 */
package com.lx.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lx.util.exception.ServiceException;
import com.lx.utils.db.DynamicDataSource;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.dao.DataIntegrityViolationException;

/**
 * The empty db.customUrl is what makes dataSourceWithoutCustomUrlFails throw, and
 * server.atSameTimeLogin=true keeps earlier tokens alive.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.profiles.active=dev", "server.atSameTimeLogin=true", "db.customUrl="})
class DevExampleApplicationTests extends HttpTestSupport {

    @Autowired
    private DynamicDataSource dynamicDataSource;

    @Test
    void simultaneousLoginKeepsBothTokens() {
        String first = login("s1", "user");
        String second = login("s1", "user");
        assertTrue(get("/me", first).contains("s1"));
        assertTrue(get("/me", second).contains("s1"));
    }

    @Test
    void devPassesTokenZeroAndDetailsErrors() throws Exception {
        assertEquals("admin", get("/admin", "0"));
        String other = get("/fail?code=x", "0");
        assertEquals(50000, code(other));
        assertTrue(message(other).contains("ExampleController.fail"));
        // Resolved directly because no endpoint raises it; in dev the 50005 message ends with the
        // SQL cause's own text.
        String violation = resolve(new DataIntegrityViolationException("violation", new SQLException("Duplicate entry")));
        assertEquals(50005, code(violation));
        assertTrue(message(violation).endsWith("违反约束!Duplicate entry"));
    }

    @Test
    void dataSourceWithoutCustomUrlFails() {
        ServiceException e = assertThrows(ServiceException.class, dynamicDataSource::getDataSource);
        assertTrue(e.getMessage().contains("db.customUrl"));
    }
}
