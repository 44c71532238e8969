package com.dalderel.driver.v1.graph;

/**
 * A vertex given by its id, or by its primary key and type.
 */
public class GetVertexInfo {

    private Long id;
    private String pk;
    private String type;

    public GetVertexInfo(Long id) {
        this.id = id;
    }

    public GetVertexInfo(String pk, String type) {
        this.pk = pk;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public String getPk() {
        return pk;
    }

    public String getType() {
        return type;
    }
}
