/*
 * Stand-in for Jenkins (stubs/jenkins): hudson.FilePath, a path on the machine that runs the
 * build. The stand-in has no agents, so every path is local and act() runs the callable here on
 * the File.
 */
package hudson;

import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** A file or directory of a workspace. */
public final class FilePath implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String remote;

    /** @param file a local file */
    public FilePath(File file) {
        this.remote = file.getPath();
    }

    /** Work run against the File that a FilePath names. */
    public interface FileCallable<T> extends Serializable {
        /** Runs on the machine that holds the file. */
        T invoke(File f, VirtualChannel channel) throws IOException, InterruptedException;
    }

    /** @return the path below this one, with "." and ".." folded in */
    public FilePath child(String relative) {
        return new FilePath(Paths.get(remote).resolve(relative).normalize().toFile());
    }

    /** @return the parent directory, or null at the root */
    public FilePath getParent() {
        File parent = new File(remote).getParentFile();
        return parent == null ? null : new FilePath(parent);
    }

    /** @return the path as text */
    public String getRemote() {
        return remote;
    }

    /** Creates this directory and its parents. */
    public void mkdirs() throws IOException {
        Files.createDirectories(Paths.get(remote));
    }

    /** @return whether the file exists */
    public boolean exists() {
        return new File(remote).exists();
    }

    /** @return whether it was deleted */
    public boolean delete() throws IOException {
        return Files.deleteIfExists(Paths.get(remote));
    }

    /** @return whether this is a directory */
    public boolean isDirectory() {
        return new File(remote).isDirectory();
    }

    /** Copies this file over the target. */
    public void copyTo(FilePath target) throws IOException {
        Files.copy(Paths.get(remote), Paths.get(target.remote), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Runs the callable on this file. */
    public <T> T act(FileCallable<T> callable) throws IOException, InterruptedException {
        return callable.invoke(new File(remote), null);
    }

    @Override
    public String toString() {
        return remote;
    }
}
