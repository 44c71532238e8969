package com.dalderel.driver;

/**
 * A server transaction that GsGraph sends its id with while it is open.
 */
public interface GraphTransaction {

    boolean isOpen();

    long txId();
}
