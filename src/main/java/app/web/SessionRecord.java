/*
 * Holds a session's id, device and scope as three public mutable string fields.
 */
package app.web;

public final class SessionRecord {
    public String id;
    public String device;
    public String scope;
}
