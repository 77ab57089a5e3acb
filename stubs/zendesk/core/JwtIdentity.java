/*
 * Stand-in for Zendesk's SDK part zendesk.core.JwtIdentity: a user known by the identifier that the
 * app's JWT endpoint vouches for. Two identities with the same identifier are the same user.
 */
package zendesk.core;

public class JwtIdentity implements Identity {

    private final String jwtUserIdentifier;

    public JwtIdentity(String jwtUserIdentifier) {
        this.jwtUserIdentifier = jwtUserIdentifier;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JwtIdentity
                && jwtUserIdentifier.equals(((JwtIdentity) other).jwtUserIdentifier);
    }

    @Override
    public int hashCode() {
        return jwtUserIdentifier.hashCode();
    }
}
