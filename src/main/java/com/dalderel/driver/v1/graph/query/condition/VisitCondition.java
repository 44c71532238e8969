package com.dalderel.driver.v1.graph.query.condition;

/**
 * A condition on one property: property operator value, with the operator one of
 * = != > >= < <=. Sent as Gson JSON.
 */
public class VisitCondition {

    private String property;
    private String operator;
    private Object value;

    public VisitCondition(String property, String operator, Object value) {
        this.property = property;
        this.operator = operator;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }
}
