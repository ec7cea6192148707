package com.helpshift.support;

import java.util.Map;

/**
 * Stand-in for the Helpshift support SDK's user metadata and tags; it keeps what it is handed.
 */
public class Metadata {
    public final Map<String, Object> data;
    public final String[] tags;

    public Metadata(Map<String, Object> data, String[] tags) {
        this.data = data;
        this.tags = tags;
    }
}
