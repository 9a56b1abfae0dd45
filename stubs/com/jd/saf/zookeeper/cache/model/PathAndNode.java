package com.jd.saf.zookeeper.cache.model;

/**
 * Stand-in for the outside class of the same name: a node's full path and its last segment.
 */
public class PathAndNode {

    private final String path;

    public PathAndNode(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getNodeName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
