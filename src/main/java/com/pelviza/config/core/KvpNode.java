package com.pelviza.config.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The XML-like tree used for every RCI request, reply and cache: a name, a string value,
 * attributes, hidden (never written) attributes and ordered children.
 *
 * An unnamed node (name "") is a structural wrapper: its XML is only that of its children.
 * The RCI index of an element is its "index" attribute (0 when absent).
 * Errors are children named "error": {@code <error id="N"><desc>text</desc>[<hint>h</hint>]</error>}.
 * Children are matched by name and index; repeated siblings with the same name and index are
 * matched in order (the first with the first, and so on).
 */
public class KvpNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ERROR = "error";
    private static final String INDEX = "index";

    private String name;
    /**
     * Never null: the constructors and setStringValue turn null into "", which toXml, escape and
     * intersect rely on.
     */
    private String value = "";
    private final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
    /**
     * Hidden attributes are never written by toXml, but copy and merge carry them and
     * KvpNodeAttributeFilter can test them.
     */
    private final HashMap<String, String> hidden = new HashMap<String, String>();
    private final ArrayList<KvpNode> children = new ArrayList<KvpNode>();
    /**
     * Set only by setName, addChild (and so by merges that append a child) and setChanged; value
     * and attribute changes leave it as it is.
     */
    private boolean changed;

    public KvpNode() {
        this("");
    }

    public KvpNode(String name) {
        this.name = (name == null) ? "" : name;
    }

    public KvpNode(String name, String value, int index) {
        this(name);
        setStringValue(value);
        // An index of 0 or below adds no attribute; getIndex reads a missing one as 0, so both
        // match alike.
        if (index > 0)
            attributes.put(INDEX, String.valueOf(index));
    }

    /**
     * Deep conversion of a DOM element (attributes literally, trimmed own text as the value).
     * Public because the host stand-in (HostData) calls it by reflection.
     */
    public static KvpNode fromDom(org.w3c.dom.Node element) {
        KvpNode node = new KvpNode(element.getNodeName());
        org.w3c.dom.NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++)
            node.attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        // All text and CDATA pieces are joined, then trimmed: " x<b/>y " gives "xy". Comments and
        // other node types are dropped.
        StringBuilder text = new StringBuilder();
        for (org.w3c.dom.Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
            short type = c.getNodeType();
            if (type == org.w3c.dom.Node.ELEMENT_NODE)
                node.children.add(fromDom(c));
            else if (type == org.w3c.dom.Node.TEXT_NODE || type == org.w3c.dom.Node.CDATA_SECTION_NODE)
                text.append(c.getNodeValue());
        }
        node.value = text.toString().trim();
        return node;
    }

    // ---- name, value, index, attributes

    /** The element name, "" for an unnamed node. */
    public String getName() { return name; }

    public void setName(String name) {
        this.name = (name == null) ? "" : name;
        changed = true;
    }

    public String getStringValue() { return value; }

    public void setStringValue(String value) { this.value = (value == null) ? "" : value; }

    public int getIndex() {
        try {
            // A missing attribute (null) and a non-number both throw here and give 0; " 7 " gives
            // 7.
            return Integer.parseInt(attributes.get(INDEX).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public String getAttribute(String key) { return attributes.get(key); }

    /** A null value removes the attribute. */
    public void setAttribute(String key, String value) {
        if (value == null)
            attributes.remove(key);
        else
            attributes.put(key, value);
    }

    public void removeAttribute(String key) { attributes.remove(key); }

    /** The (written) attributes, in order; read-only. */
    Map<String, String> getAttributes() { return Collections.unmodifiableMap(attributes); }

    public String getHiddenAttribute(String key) { return hidden.get(key); }

    public void setHiddenAttribute(String key, String value) {
        if (value == null)
            hidden.remove(key);
        else
            hidden.put(key, value);
    }

    // ---- children

    /** Appends the node itself (no copy); null is ignored. */
    public void addChild(KvpNode child) {
        // Nothing happens on null, not even the changed flag.
        if (child == null) return;
        children.add(child);
        changed = true;
    }

    public KvpNode getChild(String name) {
        // The first child with that name, whatever its index.
        for (KvpNode c : children)
            if (c.name.equals(name)) return c;
        return null;
    }

    public KvpNode getChild(String name, int index) {
        for (KvpNode c : children)
            if (c.name.equals(name) && c.getIndex() == index) return c;
        return null;
    }

    public KvpNode getGroup(String name) { return getChild(name); }

    public Collection getChildren(Collection out) {
        out.addAll(children);
        return out;
    }

    public Collection getChildren(String name, Collection out) {
        for (KvpNode c : children)
            if (c.name.equals(name)) out.add(c);
        return out;
    }

    public int getChildCount() { return children.size(); }

    public int getChildCount(String name) {
        int n = 0;
        for (KvpNode c : children)
            if (c.name.equals(name)) n++;
        return n;
    }

    /** Removes every direct child with that name. */
    public void removeChild(String name) {
        // Removing through the iterator keeps the loop valid; the changed flag is not set.
        for (Iterator<KvpNode> it = children.iterator(); it.hasNext();)
            if (it.next().name.equals(name)) it.remove();
    }

    /** Drops all children from this node; the removed nodes are left as they are. */
    public void clear() { children.clear(); }

    /** Deep copy, unchanged. */
    public Object copy() { return copy(true); }

    /** Deep copy, or with deep false: name, value, attributes and hidden attributes only. Unchanged. */
    public Object copy(boolean deep) {
        // A new node, so the copy's changed flag is false.
        KvpNode n = new KvpNode(name);
        n.value = value;
        n.attributes.putAll(attributes);
        n.hidden.putAll(hidden);
        if (deep)
            for (KvpNode c : children)
                n.children.add((KvpNode) c.copy(true));
        return n;
    }

    // ---- merging

    /** Merges other's attributes, value and (recursively) children into this node; keeps this name. */
    public void merge(KvpNode other) {
        // Keys of other overwrite these; keys only here stay. The value is always replaced, even
        // by "".
        attributes.putAll(other.attributes);
        hidden.putAll(other.hidden);
        value = other.value;
        mergeChildren(other);
    }

    /**
     * deep has no effect; the merge is always recursive.
     */
    public void merge(KvpNode other, boolean deep) { merge(other); }

    /** Merges x into the child with the same name and index, or appends a copy; an unnamed x gives its children. */
    public void mergeChild(KvpNode x) {
        if (x == null) return;
        // The children of an unnamed x are appended as copies, never merged into existing
        // children.
        if (x.name.length() == 0) {
            for (KvpNode c : x.children)
                addChild((KvpNode) c.copy());
            return;
        }
        KvpNode mine = getChild(x.name, x.getIndex());
        if (mine == null)
            addChild((KvpNode) x.copy());
        else
            mine.merge(x);
    }

    public void mergeChildrenFrom(KvpNode src, boolean deep) { mergeChildren(src); }

    private void mergeChildren(KvpNode other) {
        // Counts per name#index, so the second "a" of other meets the second "a" here.
        Map<String, Integer> seen = new HashMap<String, Integer>();
        for (KvpNode c : other.children) {
            // Error children are never matched: each is appended as a copy, so merging the same
            // reply twice gives two errors.
            KvpNode mine = ERROR.equals(c.name) ? null : match(c, seen);
            if (mine == null)
                addChild((KvpNode) c.copy());
            else
                mine.merge(c);
        }
    }

    /** The child of this node matching c (same name and index, same position among those). */
    private KvpNode match(KvpNode c, Map<String, Integer> seen) {
        int index = c.getIndex();
        String key = c.name + '#' + index;
        Integer n = seen.get(key);
        int wanted = (n == null) ? 0 : n.intValue();
        seen.put(key, wanted + 1);
        // wanted counts down only on a name and index match. With two "a" here and three in the
        // caller's list, calls 1 and 2 return the first and second, call 3 returns null.
        for (KvpNode mine : children)
            if (mine.name.equals(c.name) && mine.getIndex() == index && wanted-- == 0) return mine;
        return null;
    }

    /**
     * Keeps only what other has too: matching children (recursively), leaves with the same value,
     * attributes with the same value.
     */
    public void intersect(KvpNode other) {
        // Drops attributes that other lacks or holds with another value; hidden attributes and
        // this node's own value are left alone.
        attributes.entrySet().removeIf(e -> !e.getValue().equals(other.attributes.get(e.getKey())));
        Map<String, Integer> seen = new HashMap<String, Integer>();
        List<KvpNode> kept = new ArrayList<KvpNode>();
        for (KvpNode mine : children) {
            // Called on other, so the position counting runs over other's children.
            KvpNode theirs = other.match(mine, seen);
            if (theirs == null) continue;
            // Two leaves must agree on value; an inner node is kept even when its intersection
            // ends empty.
            if (mine.children.isEmpty() && theirs.children.isEmpty()) {
                if (!mine.value.equals(theirs.value)) continue;
            } else {
                mine.intersect(theirs);
            }
            kept.add(mine);
        }
        children.clear();
        children.addAll(kept);
    }

    /** Adds each child of parent; one with the same name and attribute value as an existing child is merged into it. */
    public void addChildrenOnAttribute(KvpNode parent, String attrName) {
        // Iterates a copy of the list; c itself, not a copy, is added, so parent and this then
        // share those nodes.
        for (KvpNode c : new ArrayList<KvpNode>(parent.children)) {
            String v = c.getAttribute(attrName);
            KvpNode mine = null;
            // A child lacking the attribute matches a same-named child that also lacks it.
            for (KvpNode m : children)
                if (m.name.equals(c.name) && (v == null ? m.getAttribute(attrName) == null : v.equals(m.getAttribute(attrName)))) {
                    mine = m;
                    break;
                }
            if (mine == null)
                addChild(c);
            else
                mine.merge(c);
        }
    }

    /** Adds n, or merges it into the existing child with the same name. */
    public void addChildrenOnName(KvpNode n) {
        // n is appended itself, not a copy, when no child has its name.
        KvpNode mine = getChild(n.name);
        if (mine == null)
            addChild(n);
        else
            mine.merge(n);
    }

    // ---- changed flag

    public boolean hasChanged() { return changed; }

    public void setChanged() { changed = true; }

    public void resetChanged() { changed = false; }

    // ---- errors

    /** True when this node or any node below it holds an error child. */
    public boolean hasErrors() {
        // Searches the whole subtree depth first; the first error found ends the search.
        for (KvpNode c : children)
            if (ERROR.equals(c.name) || c.hasErrors()) return true;
        return false;
    }

    /** True when an error child sits directly on this node. */
    public boolean hasLocalErrors() { return getChild(ERROR) != null; }

    public void addError(RciCommandError error) { addChild(error.toNode()); }

    /** Adds error to a copy of offending (name, index, attributes) under this node, reusing one already there. */
    public void addErrorNode(KvpNode offending, RciCommandError error) {
        KvpNode target = getChild(offending.name, offending.getIndex());
        if (target == null) {
            // The shallow copy keeps name, index and attributes but no children; the value is
            // cleared so the node carries only the error.
            target = (KvpNode) offending.copy(false);
            target.value = "";
            addChild(target);
        }
        target.addError(error);
    }

    // ---- XML

    public String toXml() {
        StringBuilder sb = new StringBuilder();
        toXml(sb, null);
        return sb.toString();
    }

    /** Writes this node, leaving out the nodes (with their subtrees) that filter excludes. */
    void toXml(StringBuilder sb, KvpNodeAttributeFilter filter) {
        // An excluded node drops its whole subtree; with include true, a matching child under a
        // non-matching parent is not written.
        if (filter != null && filter.excludes(this)) return;
        boolean named = name.length() > 0;
        if (named) {
            sb.append('<').append(name);
            for (Map.Entry<String, String> e : attributes.entrySet())
                sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
            // An empty value with no children gives a self-closing tag; attributes are still
            // written.
            if (value.length() == 0 && children.isEmpty()) {
                sb.append("/>");
                return;
            }
            // The value is written before the children.
            sb.append('>').append(escape(value));
        }
        for (KvpNode c : children)
            c.toXml(sb, filter);
        if (named)
            sb.append("</").append(name).append('>');
    }

    /**
     * Escapes only & < > and the double quote that delimits attribute values: a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;.
     */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
