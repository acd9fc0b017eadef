package com.ixrilia.zc;

/**
 * Receives the messages of an IStreamConnector that supports asynchronous reading.
 */
public interface IAsyncReadListener {
}
