/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.model.Action, something attached to a build that
 * Jenkins shows as a link (icon, name, URL) on the build's page.
 */
package hudson.model;

/** An item attached to a build and shown as a link on its page. */
public interface Action {

    /** @return the icon of the link, or null to show none */
    String getIconFileName();

    /** @return the text of the link */
    String getDisplayName();

    /** @return the URL segment of the action's page */
    String getUrlName();
}
