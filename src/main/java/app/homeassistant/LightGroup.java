/*
 * Immutable record of a group's id, name, type and light count, built by LightBridge.listGroups.
 */
package app.homeassistant;

public final class LightGroup {
    public final String id, name, type;
    public final int lights;

    public LightGroup(int lights, String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.lights = lights;
    }
}
