/*
 * Drives AndroidStreamConnector through Robolectric's shadow Bluetooth adapter, remote devices and
 * sockets. setUp enables the adapter and initialises AndroidLibUtil. Each test then names a remote
 * device at its own address, connects, and reaches the private socket field by reflection to feed
 * bytes in or read bytes out. Messages on the wire are a length byte followed by that many body
 * bytes. The tests pin down what connect does (cancelling discovery, waiting after a recent
 * disconnect, choosing the UUID by device name), the connect-mode preference, read's buffer reuse
 * and its null at end of stream, and the errors for misuse.
 */
package com.ixrilia.zc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Tests of AndroidStreamConnector over Robolectric's Bluetooth stack. Each test
 * uses its own device address, since the disconnect table is shared by all
 * connectors.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidStreamConnectorTest {

  /**
   * The shadowed default adapter, so each test can switch Bluetooth on or off.
   */
  private BluetoothAdapter adapter;

  @Before
  public void setUp() {
    // The connector reads its connect mode through AndroidLibUtil, which needs the context before
    // the first connect.
    AndroidLibUtil.init(RuntimeEnvironment.getApplication());
    adapter = BluetoothAdapter.getDefaultAdapter();
    // Enabled by default so connects succeed, while connectRefusesMistakes turns it off to force a
    // failure.
    shadowOf(adapter).setEnabled(true);
  }

  /** Returns a connector to a device named "Ixrilia 1" at 00:11:22:33:44:<last>. */
  private AndroidStreamConnector connector(String last) throws IOException {
    shadowOf(adapter.getRemoteDevice("00:11:22:33:44:" + last)).setName("Ixrilia 1");
    return new AndroidStreamConnector("Ixrilia 1", "btspp://0011223344" + last + ":1");
  }

  private static ShadowBluetoothSocket socketOf(AndroidStreamConnector connector) throws Exception {
    // socket is private, so reflection is the only way to reach the shadow's feeder and sink
    // streams.
    Field socket = AndroidStreamConnector.class.getDeclaredField("socket");
    socket.setAccessible(true);
    return shadowOf((BluetoothSocket) socket.get(connector));
  }

  private static void setConnectMode(int mode) {
    // commit writes synchronously, so the next connect already sees the new mode.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("connect-mode", mode).commit();
  }

  @Test
  public void connectWriteReadDisconnect() throws Exception {
    AndroidStreamConnector connector = connector("01");
    // Discovery is started so the test can check that connect stops it.
    adapter.startDiscovery();
    connector.connect();
    assertTrue(connector.isConnected());
    assertFalse(adapter.isDiscovering());
    ShadowBluetoothSocket socket = socketOf(connector);

    connector.write(new byte[] {2, 'h', 'i'});
    byte[] sent = new byte[3];
    // The sink holds exactly what write sent: the length 2 and the body 'h', 'i'.
    assertEquals(3, socket.getOutputStreamSink().read(sent));
    assertArrayEquals(new byte[] {2, 'h', 'i'}, sent);

    socket.getInputStreamFeeder().write(new byte[] {3, 'a', 'c', 'k'});
    // With null, read allocates the array and returns all four bytes, the length byte included.
    assertArrayEquals(new byte[] {3, 'a', 'c', 'k'}, connector.read(null));

    connector.disconnect();
    assertFalse(connector.isConnected());
  }

  @Test
  public void readWholeMessagesIntoABufferLongEnoughUntilTheEndOfTheStream() throws Exception {
    AndroidStreamConnector connector = connector("02");
    connector.connect();
    ShadowBluetoothSocket socket = socketOf(connector);

    byte[] exact = new byte[4];
    socket.getInputStreamFeeder().write(new byte[] {3, 'a', 'c', 'k'});
    // Four bytes fit the length byte plus a three-byte body exactly, so read fills and returns the
    // caller's array.
    assertSame(exact, connector.read(exact));
    assertArrayEquals(new byte[] {3, 'a', 'c', 'k'}, exact);

    byte[] shorter = new byte[3];
    socket.getInputStreamFeeder().write(new byte[] {3, 'n', 'a', 'k'});
    // Three bytes cannot hold 1 + 3, so read must return a new array rather than the given one.
    byte[] read = connector.read(shorter);
    assertNotSame(shorter, read);
    assertArrayEquals(new byte[] {3, 'n', 'a', 'k'}, read);

    // a body in two parts, then the end of the stream
    PipedOutputStream feeder = socket.getInputStreamFeeder();
    // Only the length byte and one body byte arrive now, and the rest comes 200 ms later from
    // another thread, so read has to keep waiting until the body is complete.
    feeder.write(new byte[] {3, 'a'});
    new Thread(() -> {
      try {
        Thread.sleep(200);
        feeder.write(new byte[] {'c', 'k'});
        // Closing the feeder ends the stream, which the second read reports as null.
        feeder.close();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }).start();
    assertArrayEquals(new byte[] {3, 'a', 'c', 'k'}, connector.read(null));
    assertNull(connector.read(null));
  }

  @Test
  public void connectModePreference() throws Exception {
    setConnectMode(1);
    AndroidStreamConnector connector = connector("03");
    connector.connect();
    assertTrue(connector.isConnected());

    // Modes 2 and 3 use the hidden BluetoothSocket constructor, which SDK 35 no longer has.
    for (int mode = 2; mode <= 3; mode++) {
      setConnectMode(mode);
      // Mode 2 uses address 04 and mode 3 uses 05, keeping them apart from 03 and from the other
      // tests.
      connector = connector("0" + (mode + 2));
      try {
        connector.connect();
        fail("mode " + mode + " connected");
      } catch (IOException e) {
        // The failure comes back as an IOException whose message starts with failed:sock:, and the
        // connector stays disconnected.
        assertTrue(e.getMessage(), e.getMessage().startsWith("failed:sock:"));
      }
      assertFalse(connector.isConnected());
    }
  }

  @Test
  public void connectChoosesTheSppUuidForJs1D() throws Exception {
    // The chosen UUID is private, so it is read by reflection after connect.
    Field uuid = AndroidStreamConnector.class.getDeclaredField("mParcelUuid");
    uuid.setAccessible(true);
    AndroidStreamConnector connector = connector("0A");
    connector.connect();
    // A device named Ixrilia 1 gets this UUID.
    assertEquals("8e1f0cf7-508f-4875-b62c-fbb67fd34812", uuid.get(connector).toString());

    // The remote device now carries the JS1 D name, and the connector is expected to pick the
    // other UUID for it.
    shadowOf(adapter.getRemoteDevice("00:11:22:33:44:0B")).setName(AndroidStreamConnector.DEVICE_NAME_JS1_D);
    connector = new AndroidStreamConnector("JS1 D", "btspp://00112233440B:1");
    connector.connect();
    assertEquals("00001101-0000-1000-8000-00805f9b34fb", uuid.get(connector).toString());
  }

  @Test
  public void connectWaitsOutTheRestOfFiveSecondsAfterADisconnect() throws Exception {
    AndroidStreamConnector connector = connector("06");
    connector.connect();
    connector.disconnect();
    // The clock moves 3800 ms past the disconnect, so 5000 - 3800 = 1200 ms of the five seconds
    // remain.
    ShadowSystemClock.advanceBy(Duration.ofMillis(3800));
    // Clearing the log leaves only the second connect's messages to search.
    ShadowLog.clear();

    connector.connect();
    assertTrue(connector.isConnected());
    assertTrue(ShadowLog.getLogsForTag("AndroidStreamConnector").stream().anyMatch(log -> log.msg.startsWith("connect() wait for 1200 ")));
  }

  @Test
  public void connectRefusesMistakes() throws Exception {
    AndroidStreamConnector connector = connector("07");
    // Disconnecting a connector that never connected is expected to pass without error.
    connector.disconnect();
    assertFalse(connector.isConnected());

    connector.connect();
    // A second connect while connected fails with illegal state and leaves the first connection
    // up.
    assertConnectFails(connector, "illegal state");
    assertTrue(connector.isConnected());

    assertConnectFails(new AndroidStreamConnector("Ixrilia 1", null), "illegal argument");

    // With the adapter off, connect is expected to fail with an IOException whose message is null.
    shadowOf(adapter).setEnabled(false);
    AndroidStreamConnector off = connector("08");
    assertConnectFails(off, null);
    assertFalse(off.isConnected());
  }

  private static void assertConnectFails(AndroidStreamConnector connector, String message) {
    try {
      connector.connect();
      fail("connected");
    } catch (IOException e) {
      // assertEquals also compares nulls, so a null message demands an exception without one.
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void asyncReadingIsRefused() throws Exception {
    AndroidStreamConnector connector = connector("09");
    // The connector offers no asynchronous reading, and setting any listener, even null, throws a
    // RuntimeException.
    assertFalse(connector.supportsAsyncReading());
    try {
      connector.setAsyncReadListener(null);
      fail("listener set");
    } catch (RuntimeException expected) {
    }
  }
}
