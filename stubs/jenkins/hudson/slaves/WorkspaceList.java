/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.slaves.WorkspaceList, of which the plugin uses
 * tempDir: the "<workspace>@tmp" sibling where steps keep temporary files.
 */
package hudson.slaves;

import hudson.FilePath;

import java.io.File;

/** Workspace helpers. */
public final class WorkspaceList {

    private WorkspaceList() {
    }

    /** @return the temporary directory beside the workspace, or null for null */
    public static FilePath tempDir(FilePath workspace) {
        return workspace == null ? null : new FilePath(new File(workspace.getRemote() + "@tmp"));
    }
}
