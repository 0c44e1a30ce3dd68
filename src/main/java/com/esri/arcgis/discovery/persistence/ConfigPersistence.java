/*
 * Declares the store operations: connect and disconnect with a connection's settings, and put,
 * get, get-all, remove and exists requests, each answered by its matching response type.
 */
package com.esri.arcgis.discovery.persistence;

/**
 * Keeps containers and config items in a store.
 */
public interface ConfigPersistence {

    void connect(ConfigPersistenceConnection connection) throws Exception;

    void disconnect();

    PutResponse put(PutRequest putRequest) throws Exception;

    GetResponse get(GetRequest getRequest) throws Exception;

    GetAllResponse getAll(GetAllRequest getAllRequest) throws Exception;

    void remove(RemoveRequest removeRequest) throws Exception;

    ExistsResponse exists(ExistsRequest existsRequest) throws Exception;
}
