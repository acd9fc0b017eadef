package com.ixrilia.zc;

import java.io.IOException;

/**
 * A named connection to a remote Ixrilia, addressed by a URI, over which bytes
 * are written and messages are read.
 */
public interface IStreamConnector {

  /**
   * This method returns the Ixrilia instance name.
   */
  String getName();

  /**
   * This method returns the uri of the remote Ixrilia.
   */
  String getUri();

  /**
   * This method opens the connection.
   */
  void connect() throws SecurityException, IOException;

  /**
   * This method closes the connection.
   */
  void disconnect() throws IOException;

  /**
   * This method determines whether it is connected or not.
   */
  boolean isConnected();

  /**
   * This method tells whether messages can be delivered to an IAsyncReadListener.
   */
  boolean supportsAsyncReading();

  /**
   * This method sets the listener that receives messages read asynchronously.
   */
  void setAsyncReadListener(IAsyncReadListener listener);

  /**
   * This method reads one message into the given byte array, or a new one, and
   * returns it, or null at the end of the stream.
   */
  byte[] read(byte[] b) throws IOException;

  /**
   * This method writes the given byte array data to the connection.
   */
  void write(byte[] data) throws IOException;
}
