/*
 * Looks up the device's default Bluetooth adapter for the connectors and turns its absence into an
 * IOException.
 */
package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;

import java.io.IOException;

/**
 * This class hands out the Android devices that the connectors use.
 */
class AndroidDeviceFactory {

  /**
   * This method returns the device's default Bluetooth adapter.
   * 
   * @exception IOException
   *              if the device has no Bluetooth adapter.
   */
  static BluetoothAdapter getBluetoothAdapter() throws IOException {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // getDefaultAdapter returns null on hardware without Bluetooth, so callers get a checked error
    // instead of a null adapter.
    if (adapter == null) {
      throw new IOException("no bluetooth adapter");
    }
    return adapter;
  }
}
