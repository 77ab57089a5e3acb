/*
 * Stand-in for Zendesk's SDK part zendesk.core.Identity: the user the support calls are made for.
 */
package zendesk.core;

public interface Identity {
}
