/*
 * Stand-in for the uims user/auth server "kqgis-uims-auth-server": the Spring Boot configuration serving
 * AuthController (its paths carry the /kqgis-uims-auth-server prefix themselves, so no context path).
 * The library reaches it at AUTH_HOST (host:port).
 */
package stubs.auth;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@EnableAutoConfiguration
@Import(AuthController.class)
public class AuthServerStub {
}
