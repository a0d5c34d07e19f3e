/*
 * Declares no members, so implementing it only marks a class by type.
 */
package unnamed;

public interface MonitorMarker {
}
