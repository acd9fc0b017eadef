package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of IStreamConnector over an Android Bluetooth RFCOMM socket. This
 * class provide connection/disconnection services to the remote Ixrilia and
 * read/write service after the connecting.
 */
class AndroidStreamConnector implements IStreamConnector {

  private static final String TAG = AndroidStreamConnector.class.getSimpleName();
  static final String BTSPP_PREFIX = "btspp:";
  static final String LINKMATIK_NAMEPREFIX = "IxriliaLink";
  /**
   * The maximum number of connection attempts.
   */
  private static final int MAX_CONNECTION_ATTEMPTS = 1;
  /**
   * The amount of time to wait between connection retries, in milliseconds.
   */
  private static final int RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS = 1000;
  /**
   * Minimum time, in milliseconds, that must pass after a disconnect before
   * connecting to the same device again. Disconnect times are recorded per
   * device address.
   */
  private static final int MAX_DERAY_TIME_DISCON_TO_CON = 5000;
  /**
   * Maps a device address to the SystemClock.elapsedRealtime() of its last disconnect. It is
   * static so the table is shared by all connector instances, and connect() prunes entries older
   * than MAX_DERAY_TIME_DISCON_TO_CON.
   */
  private static final ConcurrentHashMap<String, Long> disconnectedTimeTable_ = new ConcurrentHashMap<String, Long>(1);
  private String name;
  private String uri;
  private BluetoothDevice mDevice;
  private ParcelUuid mParcelUuid;
  private volatile BluetoothSocket socket;
  private OutputStream os;
  private InputStream is;
  private BluetoothAdapter adapter;
  static final String DEVICE_PREFIX = "Ixrilia";
  static final String DEVICE_NAME_JS1_D = DEVICE_PREFIX + " JS1 D";
  private static final String METHOD_FOR_CREATE_SOCKET = "createInsecureRfcommSocketToServiceRecord";
  /**
   * These static flags are shared by all instances. They are rewritten by updateConfiguration() on
   * every connect() before they are read.
   */
  private static boolean mIsAPILevelMoreThan10 = false;
  private static boolean mUuidIsNULL = false;

  /**
   * The constructor is used to save the given name and uri and to obtain the
   * Bluetooth adapter.
   */
  public AndroidStreamConnector(String name, String uri) throws IOException {
    super();
    this.name = name;
    this.uri = uri;
    adapter = AndroidDeviceFactory.getBluetoothAdapter();

  }

  private BluetoothDevice initBluetoothDevice() throws IOException {
    BluetoothDevice ret = null;
    if (uri != null) {
      String btAddress = null;

      if (isBtSppUrl(uri)) {
        btAddress = uri.substring(BTSPP_PREFIX.length() + "//".length(), BTSPP_PREFIX.length() + "//".length() + "001122334455".length()); 
      } 

      StringBuffer mac = new StringBuffer();
      // Splits the 12 digits into six pairs joined by colons, so "001122334455" becomes
      // "00:11:22:33:44:55".
      for (int pairIndex = 0; pairIndex < 6; pairIndex++) {
        mac.append(btAddress.substring(pairIndex * 2, pairIndex * 2 + 2));
        if (pairIndex < 5) {
          mac.append(":");
        }
      }

      if (!adapter.isEnabled()) {
        throw new IOException();
      }
      // Upper-casing is needed because BluetoothAdapter.getRemoteDevice rejects addresses with
      // lower-case hex digits.
      ret = adapter.getRemoteDevice(mac.toString().toUpperCase());
    }
    if (ret == null) {
      throw new IOException();
    }
    return ret;
  }

  /**
   * This method returns the uri.
   * 
   * @see com.ixrilia.zc.IStreamConnector#getUri()
   */
  public String getUri() {
    return uri;
  }

  /**
   * This method checks if the given string starts with BTSPP_PREFIX, ignoring case.
   */
  private boolean isBtSppUrl(String s) {
    return s != null && s.length() >= BTSPP_PREFIX.length() && s.substring(0, BTSPP_PREFIX.length()).equalsIgnoreCase(BTSPP_PREFIX);
  }

  /**
   * This method opens a connection to Ixrilia SPP.
   * 
   * @exception SecurityException
   *              if the caller does not have permission to open the connection.
   */
  public void connect() throws SecurityException, IOException {

    // A non-null socket means a connection is already open, so a second connect() is refused.
    if (socket != null) {
      throw new IOException("illegal state");
    }

    if (getUri() == null) {
      throw new IOException("illegal argument");
    }

    if (mDevice == null) {
      mDevice = initBluetoothDevice();
      if (mDevice == null) {
        throw new IOException();
      }
    }

    // Drops entries of any device whose disconnect is at least 5000 ms old, so the table holds
    // only recent disconnects.
    Iterator<Map.Entry<String, Long>> iter = disconnectedTimeTable_.entrySet().iterator();
    long curElapsedTime = SystemClock.elapsedRealtime();

    while (iter.hasNext()) {
      if ((curElapsedTime - iter.next().getValue()) >= MAX_DERAY_TIME_DISCON_TO_CON) {
        iter.remove();
      }
    }

    Long lastDisconnectTime = disconnectedTimeTable_.get(mDevice.getAddress());

    if (lastDisconnectTime != null) {
      // If this device disconnected 1200 ms ago, the thread sleeps the remaining 3800 ms.
      long elapsed = SystemClock.elapsedRealtime() - lastDisconnectTime;
      if (elapsed < MAX_DERAY_TIME_DISCON_TO_CON) {
        try {
          Log.i(TAG, "connect() wait for " + (MAX_DERAY_TIME_DISCON_TO_CON - elapsed) + " sec to make sure bluetooth is stabled");
          Thread.sleep(MAX_DERAY_TIME_DISCON_TO_CON - elapsed);
        } catch (InterruptedException e) {
          // This lies outside the try below, so the exception reaches the caller unchanged and
          // without cleanup.
          throw new RuntimeException("interrupt:" + e.getMessage());
        }
      }
      disconnectedTimeTable_.remove(mDevice.getAddress());
    }

    try {
      // This must run before the UUID choice because it sets mIsAPILevelMoreThan10 and
      // mUuidIsNULL. An "illegal mode" RuntimeException thrown here surfaces as an IOException.
      updateConfiguration();

      if (mDevice.getName().compareTo(DEVICE_NAME_JS1_D) != 0) {

        // A null UUID is only chosen when mIsAPILevelMoreThan10 is false, so the getUuid() call on
        // the reflective-method path never sees null.
        if (!mIsAPILevelMoreThan10 && mUuidIsNULL) {
          mParcelUuid = null;
        } else {
          mParcelUuid = new ParcelUuid(UUID.fromString("8E1F0CF7-508F-4875-B62C-FBB67FD34812"));    
        }
      } else {
        if (!mIsAPILevelMoreThan10) {
          mParcelUuid = null;
        } else {
          mParcelUuid = new ParcelUuid(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        }
      }

      Log.i(TAG, "**** Connecting... ******");

      IOException connectException = null;

      // The loop stops as soon as a socket is set. With MAX_CONNECTION_ATTEMPTS at 1 it runs once
      // and the retry sleep is not reached.
      for (int retryCount = 0; socket == null && retryCount < MAX_CONNECTION_ATTEMPTS; retryCount++) {

        // Wait longer before each further attempt
        if (retryCount > 0) {
          try {
            Thread.sleep(RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS * retryCount);
          } catch (InterruptedException e) {
            // if we do get interrupted, we'll just attempt a quick
            // retry, oh well, nothing we can do here.
          }
        }
        try {
          try {
            if (mIsAPILevelMoreThan10) {
              Method m = mDevice.getClass().getMethod(METHOD_FOR_CREATE_SOCKET, UUID.class);
              socket = (BluetoothSocket) m.invoke(mDevice, mParcelUuid.getUuid());
            } else {
              Constructor<BluetoothSocket> c = BluetoothSocket.class.getDeclaredConstructor(Integer.TYPE, Integer.TYPE, Boolean.TYPE, Boolean.TYPE, BluetoothDevice.class, Integer.TYPE, ParcelUuid.class);
              c.setAccessible(true);
              socket = c.newInstance(BluetoothSocket.TYPE_RFCOMM, -1, false, true, mDevice, 1, mParcelUuid);
            }
          } catch (InvocationTargetException e) {
            Throwable c = e.getCause();
            // An IOException from socket creation is rethrown as IOException so the retry catch
            // below handles it. Every other failure becomes a RuntimeException that leaves the
            // loop for the outer handlers.
            if (c != null && c instanceof IOException) {
              throw new IOException("sock: " + c.getMessage());
            }
            throw new RuntimeException("sock: " + e.getMessage());
          } catch (Exception e) {
            throw new RuntimeException("sock: " + e.getMessage());
          }

          // A discovery scan in progress slows an RFCOMM connect, so it is cancelled first.
          if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
          }
          socket.connect();
          os = socket.getOutputStream();
          is = socket.getInputStream();

          Log.i(TAG, "**** Connected. ******");

        } catch (IOException ioe) {
          // remember the failure and release the socket
          connectException = ioe;
          // cleanupFinally() resets socket to null, which keeps the loop condition open for
          // another attempt.
          cleanupFinally();
        }
      }

      // A null socket here means every attempt failed. The last failure's message is kept when it
      // is non-empty.
      if (socket == null) {
        Log.i(TAG, "**** Connect failed. ******");
        if (connectException != null) {

          String connectExceptionMsg = connectException.getMessage();

          if (connectExceptionMsg != null && connectExceptionMsg.length() > 0) {
            throw new IOException(connectExceptionMsg);
          }
        }
        throw new IOException("connect failed");
      }

    } catch (IllegalArgumentException e) {
      cleanupFinally();
      throw new IOException("failed:" + e.getMessage());
    } catch (SecurityException e) {
      cleanupFinally();
      throw e;
    } catch (RuntimeException e) {
      cleanupFinally();
      throw new IOException("failed:" + e.getMessage());
    }
  }

  /**
   * This method close Bluetooth connection.
   */
  public void disconnect() throws IOException {
    // A disconnect is recorded only for a connector that is open. If cleanup() throws, no time is
    // recorded.
    if (socket == null) {
      return;
    }
    cleanup();
    disconnectedTimeTable_.put(mDevice.getAddress(), SystemClock.elapsedRealtime());
  }

  /**
   * This method determines whether it is connected or not.
   */
  public boolean isConnected() {
    return (socket != null);
  }

  /**
   * This method returns the Ixrilia instance name.
   */
  public String getName() {
    return name;
  }

  /**
   * This method will always return false.
   */
  public boolean supportsAsyncReading() {
    return false;
  }

  /**
   * This method will always throw RuntimeException.
   */
  public void setAsyncReadListener(IAsyncReadListener listener) {
    throw new RuntimeException();
  }

  /**
   * This method read the stream data from the input stream and return the byte
   * array stream.
   */
  public byte[] read(byte[] b) throws IOException {
    return streamRead(b);
  }

  /**
   * This method writes the given byte array data to the bluetooth interface.
   */
  public void write(byte[] data) throws IOException {
    streamWrite(data);
  }

  /**
   * This method reads one length-prefixed message from the input stream into
   * the given byte array, allocating a new one if it is too small. It returns
   * null at the end of the stream.
   */
  public byte[] streamRead(byte[] m) throws IOException {
    byte[] lengthByte = new byte[1];
    int temp = is.read(lengthByte);
    // the first byte is the length of the message body
    int len = lengthByte[0] & 0xFF;
    if (temp < 0) {
      return null;
    }

    // Slot 0 holds the length and slots 1..len hold the body. For len 5 at least 6 bytes are
    // needed.
    if (m == null || m.length < len + 1) {
      m = new byte[len + 1];

    }
    if (socket != null) {
      for (int off = 1; off <= len; off += temp) {
        temp = is.read(m, off, len + 1 - off);
        if (temp < 0) {
          return null;
        }
      }
    }

    m[0] = (byte) len;
    return m;
  }

  /**
   * This function closes the streams and the socket held by this connector.
   */
  private void cleanup() throws IOException {

    // Closes input, output, then socket, and keeps going after a failure. Every field is set to
    // null, so isConnected() is false afterwards, and only the last error is thrown.
    IOException err = null;
    if (is != null) {
      try {
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
        err = e; // remember it and keep closing the rest
      }
      is = null;
    }
    if (os != null) {
      try {
        os.close();
      } catch (IOException e) {
        e.printStackTrace();
        err = e; // remember it and keep closing the rest
      }
      os = null;
    }
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ioexc) {
        ioexc.printStackTrace();
        err = ioexc;
      }
      socket = null;
    }
    if (err != null) {
      throw err;
    }
  }

  /**
   * This function closes the streams and the socket held by this connector, ignoring any error that might occur.
   */
  private void cleanupFinally() {
    try {
      cleanup();
    } catch (IOException ioexc) {
      // eat it; we're just cleaning up.
      Log.i(TAG, "cleanup failed", ioexc);
    }
  }

  private void streamWrite(byte[] application_message) throws IOException {
    os.write(application_message);
  }

  /**
   * This function updates the BluetoothSocket configuration parameters from the
   * "connect-mode" preference and the Build version.
   */
  static final void updateConfiguration() {

    mUuidIsNULL = false;
    boolean useSdp = false;

    // When the preference is absent the value is -1, no case matches, and both flags stay false.
    int connectMode = AndroidLibUtil.getIntSharedPreference("connect-mode", -1);
    Log.i(TAG, "CONNECT-METHOD: " + connectMode);
    switch (connectMode) {
      case 1:
        useSdp = false;
        mUuidIsNULL = false;
        break;
      case 2:
        useSdp = true;
        mUuidIsNULL = false;
        break;
      case 3:
        useSdp = true;
        mUuidIsNULL = true;
        break;
    }

    if (mUuidIsNULL && !useSdp) {
      //illegal mode
      Log.e(TAG, "Failed configuration.");
      throw new RuntimeException("illegal mode");
    }

    // At API level 10 or above without SDP, the public insecure socket method is used. Otherwise
    // connect() uses the hidden BluetoothSocket constructor.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && !useSdp) {
      mIsAPILevelMoreThan10 = true;
    } else {
      mIsAPILevelMoreThan10 = false;
    }
  }
}
