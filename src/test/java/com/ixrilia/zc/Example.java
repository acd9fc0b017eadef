/*
 * Runs the whole client sequence against Robolectric's shadows. The host part enables Bluetooth
 * and names the remote device. The app part then initialises AndroidLibUtil, builds a connector
 * from a name and a btspp URI, connects and writes. It then reads the reply that the test injects
 * through the socket shadow, a length byte followed by that many body bytes.
 */
package com.ixrilia.zc;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A round trip with a remote Ixrilia: connect, write a message, read the reply,
 * disconnect. Run it with mvn -q test -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void roundTrip() throws Exception {
    // The host's part: Bluetooth on and a named remote device.
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).setName("Ixrilia 1");

    // The app's part.
    AndroidLibUtil.init(RuntimeEnvironment.getApplication());
    // The name matches the device name set above, and the URI encodes its address without colons,
    // on channel 1.
    AndroidStreamConnector connector = new AndroidStreamConnector("Ixrilia 1", "btspp://001122334455:1");
    System.out.println("connect " + connector.getUri());
    connector.connect();
    System.out.println("connected: " + connector.isConnected());
    connector.write(new byte[] {2, 'h', 'i'});
    System.out.println("wrote [2, h, i]");

    // The remote device replies: a length byte, then the body.
    Field socket = AndroidStreamConnector.class.getDeclaredField("socket");
    socket.setAccessible(true);
    // Bytes written to the feeder enter the socket's input, so the next read returns them as the
    // remote device's reply.
    shadowOf((BluetoothSocket) socket.get(connector)).getInputStreamFeeder().write(new byte[] {3, 'a', 'c', 'k'});

    byte[] reply = connector.read(null);
    // reply[0] is the body length, 3, so the string covers bytes 1 to 3 and prints ack.
    System.out.println("read " + Arrays.toString(reply) + " = \"" + new String(reply, 1, reply[0], "US-ASCII") + "\"");
    connector.disconnect();
    System.out.println("disconnected, connected: " + connector.isConnected());
  }
}
