/*
 * Carries one edge of a batch in one of two forms, chosen by the constructor: vertex ids, or
 * vertex primary keys with a create flag for each end. The fields of the form not used stay null
 * or false. All fields are set once and are only read through getters.
 */
package com.dalderel.driver.v1.graph;

import java.util.Map;

/**
 * One edge of a batch, given by its vertex ids or by their primary keys.
 */
public class AddEdgeInfo {

    private Long fromId;
    private Long toId;
    private String fromPk;
    private boolean createFrom;
    private String toPk;
    private boolean createTo;
    private String type;
    private Map<String, Object> property;

    public AddEdgeInfo(Long fromId, Long toId, String type, Map<String, Object> property) {
        this.fromId = fromId;
        this.toId = toId;
        this.type = type;
        this.property = property;
    }

    /**
     * In this form getFromId and getToId return null, which is how a reader tells the two forms
     * apart.
     */
    public AddEdgeInfo(String fromPk, boolean createFrom, String toPk, boolean createTo,
                       String type, Map<String, Object> property) {
        this.fromPk = fromPk;
        this.createFrom = createFrom;
        this.toPk = toPk;
        this.createTo = createTo;
        this.type = type;
        this.property = property;
    }

    public Long getFromId() {
        return fromId;
    }

    public Long getToId() {
        return toId;
    }

    public String getFromPk() {
        return fromPk;
    }

    public boolean isCreateFrom() {
        return createFrom;
    }

    public String getToPk() {
        return toPk;
    }

    public boolean isCreateTo() {
        return createTo;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getProperty() {
        return property;
    }
}
