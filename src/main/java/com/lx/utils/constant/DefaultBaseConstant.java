/*
 * Defines the shared string keys for the web and data layers. These are property names read
 * through OS.getProperty, names for values such as user info and firm id, and default URL patterns
 * for paths that skip authentication. The two nested interfaces hold the "1"/"0" and
 * "true"/"false" flag strings that the other classes compare against.
 */
package com.lx.utils.constant;

public class DefaultBaseConstant {

    public static final String REQAUTHSTRING = "REQAUTHSTRING";

    public static final String USER_INFO = "USER_INFO";
    public static final String USER_ID = "USER_ID";
    public static final String AUTH_INFO = "AuthInfo";
    public static final String FIRM_ID = "firmId";
    public static final String VERSION = "version";
    public static final String CLIENT_TYPE = "clientType";
    public static final String CUSTOM_DB_INFO = "CUSTOM_DB_INFO";

    public static final String SERVEANR_ENCRYPTION_AUTHENTICATION = "serveanr.encryptionAuthentication";

    /**
     * DefaultSecurityInterceptor reads this property and matches its value as a Java regex against
     * the servlet path, which lets a request through without a login.
     */
    public static final String SERVER_NOTAUTH = "server.notAuth.url.pattern";
    public static final String SERVER_NOTAUTHANDENCRYPTION = "server.notAuthAndEncryption.url.pattern";
    public static final String DEFAULT_SERVER_NOTAUTHANDENCRYPTION_URL = "^((.*/swagger-resources.*)|(.*/webjars/.*)|(.*/v2/.*)|(.*/doc.html.*)|(/error)|(.*/favicon.ico)|(.*/serverlog/.*))$";
    /**
     * LXWebConfigurer excludes these Ant-style patterns from the security interceptor, so requests
     * to these paths never reach preHandle at all.
     */
    public static final String[] DEFAULT_SERVER_NOTAUTHANDENCRYPTION_URLS = {"/swagger-resources/**", "/webjars/**", "/v2/**", "/swagger-ui.html/**", "/doc.html/**","/serverlog/**","/error","/favicon.ico"};
    /**
     * AuthUtil treats only the value "false" as single login, and "false" is also the default when
     * the property is unset. Any other value, such as "no", keeps earlier tokens valid.
     */
    public static final String SERVER_AT_SAME_TIME_LOGIN = "server.atSameTimeLogin";
    /**
     * Read in minutes by AuthUtil, which falls back to "600" when the property is missing.
     */
    public static final String SERVER_TOKEN_TIMEOUT_MINUTES = "server.token.timeout.minutes";

    public static final String SERVER_LOG_USER_KEY = "server.log.user.key";
    public static final String DEFAULT_SERVER_LOG_USER_KEY = "CHANGE_ME_LOG_USER_KEY";


    public interface Enabled {
        public static final String YES = "1";
        public static final String NO = "0";
    }

    /**
     * Inside this class, the simple name Boolean refers to this interface, not to
     * java.lang.Boolean.
     */
    public interface Boolean{
        public static final String YES = "true";
        public static final String NO = "false";
    }
}
