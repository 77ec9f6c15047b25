// A small stand-in for the media library's codec security config (SecurityConfig), which is not served here.
package app.config;

public class SecurityConfig {
}
