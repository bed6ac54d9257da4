/*
 * Contract for registering an address under an app name, and for unregistering.
 */
package cn.jaldero.untrans;

public interface OpenApiRegService {
    void registerOpenApi(String address, String appName);

    void unregisterOpenApi();
}
