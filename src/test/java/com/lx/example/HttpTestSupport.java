package com.lx.example;

import com.jayway.jsonpath.JsonPath;
import com.lx.utils.constant.DefaultBaseConstant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.HandlerExceptionResolver;

/**
 * Calls the running example over HTTP. OS keeps the Environment of the last context started, so
 * each test class has a context of its own and runs all its tests before the next one starts.
 */
abstract class HttpTestSupport {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private HandlerExceptionResolver handlerExceptionResolver;

    /**
     * The token is sent as the raw Authorization value with no scheme prefix; a null token or
     * clientType leaves out that header.
     */
    String call(HttpMethod method, String path, String token, String clientType, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (token != null) {
            headers.set("Authorization", token);
        }
        if (clientType != null) {
            headers.set(DefaultBaseConstant.CLIENT_TYPE, clientType);
        }
        // Gives the body even for error responses, since the tests read the code field from it.
        return rest.exchange(path, method, new HttpEntity<>(body, headers), String.class).getBody();
    }

    String get(String path, String token) {
        return call(HttpMethod.GET, path, token, null, null);
    }

    String login(String userId, String userType) {
        // Builds the JSON by concatenation, so ids and types must not contain quotes or
        // backslashes.
        return call(HttpMethod.POST, "/login", null, null, "{\"userId\":\"" + userId + "\",\"userType\":\"" + userType + "\"}");
    }

    /**
     * Hands an exception that no endpoint raises to the registered resolver.
     */
    String resolve(Exception e) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // A null handler resolves the exception as if no handler had been chosen.
        handlerExceptionResolver.resolveException(new MockHttpServletRequest(), response, null, e);
        return response.getContentAsString();
    }

    static int code(String json) {
        // Fails when the body has no code field, as with a plain string result.
        return JsonPath.read(json, "$.code");
    }

    static String message(String json) {
        return JsonPath.read(json, "$.message");
    }
}
