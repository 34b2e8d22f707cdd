package com.pelviza.config.core;

/**
 * Decides which nodes KvpNode.toXml leaves out: a node "matches" when its attribute attrName
 * (its hidden attribute, when testHidden) equals attrValue. With include false the matching nodes
 * are left out; with include true only the matching nodes are kept.
 */
public class KvpNodeAttributeFilter {

    private final String attrName;
    private final String attrValue;
    private final boolean include;
    private final boolean testHidden;

    public KvpNodeAttributeFilter(String attrName, String attrValue, boolean include, boolean testHidden) {
        this.attrName = attrName;
        this.attrValue = attrValue;
        this.include = include;
        this.testHidden = testHidden;
    }

    /** True when node (with its subtree) is to be left out. */
    boolean excludes(KvpNode node) {
        String v = testHidden ? node.getHiddenAttribute(attrName) : node.getAttribute(attrName);
        // attrValue must not be null. A node without the attribute never matches: include true
        // leaves it out, include false keeps it.
        return attrValue.equals(v) != include;
    }
}
