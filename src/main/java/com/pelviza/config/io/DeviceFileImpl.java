package com.pelviza.config.io;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RciCommandError;
import com.pelviza.config.util.Base64;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wraps a file_system request node (get_file, put_file, rm) and the files it names:
 * the node's own "name" attribute (a path, e.g. {@code <get_file name="/logs/a.txt"/>}) and any
 * {@code <file name="..."/>} children, nested in {@code <dir name="...">} elements as in ls.
 * A file's content is the base64 text of its {@code <data>} child.
 */
public class DeviceFileImpl implements DeviceFile {

    private KvpNode node;
    private final String path;
    /**
     * Maps a file path to a local file. Source and destination share this map, so each path has
     * one local file at a time.
     */
    private Map<String, String> localFiles = new HashMap<String, String>();

    public DeviceFileImpl(KvpNode node) {
        this(node, null);
    }

    private DeviceFileImpl(KvpNode node, String path) {
        this.node = node;
        // Files found under dir elements get the path built by collect. The top-level node uses
        // its own name attribute.
        this.path = (path != null) ? path : node.getAttribute("name");
    }

    /** A deep copy of the wrapped node, unnamed, so it adds only its content where it is put. */
    public KvpNode toKvpNode() {
        KvpNode copy = (KvpNode) node.copy();
        copy.setName("");
        copy.resetChanged();
        return copy;
    }

    /** Takes over the node (and the local file settings) of other. */
    public void replace(DeviceFileImpl other) {
        node = other.node;
        // The map is shared, not copied, so later setDataSource calls on either object affect
        // both.
        localFiles = other.localFiles;
    }

    /** The paths of the files the node names, in document order. */
    public String[] list() {
        // files() is rebuilt on every call, so the list follows later changes to the node.
        return files().keySet().toArray(new String[0]);
    }

    /** The file with that path, or null. */
    public DeviceFile getFile(String path) {
        KvpNode f = files().get(path);
        // The returned wrapper starts with its own empty local file map.
        return (f == null) ? null : new DeviceFileImpl(f, path);
    }

    public void setDataSource(String path, String localFile) {
        localFiles.put(path, localFile);
    }

    /** Reads the data source of the file into its data element, base64-encoded. */
    public void encodeData(String path) {
        KvpNode f = files().get(path);
        if (f == null) return;
        try {
            // With no data source set, Paths.get gets null. The exception becomes an error on the
            // file node.
            byte[] bytes = Files.readAllBytes(Paths.get(localFiles.get(path)));
            KvpNode data = f.getChild("data");
            if (data == null) {
                data = new KvpNode("data");
                f.addChild(data);
            }
            // Written without line breaks. Base64.decode accepts this and line-broken text alike.
            data.setStringValue(java.util.Base64.getEncoder().encodeToString(bytes));
        } catch (IOException | RuntimeException e) {
            addError(f, e);
        }
    }

    public void setDataDestination(String path, String localFile) {
        localFiles.put(path, localFile);
    }

    /** Writes the decoded data element of the file to its data destination. */
    public void decodeData(String path) {
        KvpNode f = files().get(path);
        if (f == null) return;
        try {
            KvpNode data = f.getChild("data");
            // A file with no data element is written as an empty file.
            byte[] bytes = Base64.decode(data == null ? "" : data.getStringValue());
            Files.write(Paths.get(localFiles.get(path)), bytes);
        } catch (IOException | RuntimeException e) {
            addError(f, e);
        }
    }

    public String getParentPath() {
        String p = normalized();
        int i = p.lastIndexOf('/');
        // E.g. "\logs\a.txt" gives "/logs", and "a.txt" gives "".
        return (i < 0) ? "" : p.substring(0, i);
    }

    public String getName() {
        String p = normalized();
        // E.g. "/logs/a.txt" gives "a.txt". A path ending in '/' gives "".
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** Dos-like form of a path: '/' becomes '\'. Null stays null. */
    public static String toDosLikePath(String path) {
        return (path == null) ? null : path.replace('/', '\\');
    }

    private String normalized() {
        return (path == null) ? "" : path.replace('\\', '/');
    }

    private Map<String, KvpNode> files() {
        Map<String, KvpNode> out = new LinkedHashMap<String, KvpNode>();
        String own = node.getAttribute("name");
        // The node's own path comes first. A child with the same path replaces its node but keeps
        // this first position.
        if (own != null)
            out.put(own, node);
        collect(node, "", out);
        return out;
    }

    private static void collect(KvpNode parent, String dir, Map<String, KvpNode> out) {
        for (Object o : parent.getChildren(new java.util.ArrayList())) {
            KvpNode c = (KvpNode) o;
            String p = dir + "/" + c.getAttribute("name");
            // Children other than file and dir are ignored, together with their subtrees.
            if ("file".equals(c.getName()))
                out.put(p, c);
            else if ("dir".equals(c.getName()))
                collect(c, p, out);
        }
    }

    private static void addError(KvpNode f, Exception e) {
        // The error sits on the file node, so it is written out with that file.
        f.addError(new RciCommandError("", 1, 1, e.toString()));
    }
}
