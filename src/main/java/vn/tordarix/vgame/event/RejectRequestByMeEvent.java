/*
 * Bare event class with no fields or constructor arguments.
 */
package vn.tordarix.vgame.event;

public class RejectRequestByMeEvent {
}
