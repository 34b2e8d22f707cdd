// Stand-in for the host server, not the real host.
package net.embr.protocol.common;

/** How the host reaches a device for an application-initiated connection (the stand-in has one way). */
public class ConnectionMechanism {
}
