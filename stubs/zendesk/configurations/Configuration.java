/*
 * Stand-in for Zendesk's SDK part zendesk.configurations.Configuration: settings handed to a
 * support screen; they travel to it in its intent.
 */
package zendesk.configurations;

import java.io.Serializable;

public interface Configuration extends Serializable {
}
