/*
 * Keeps a Bluetooth serial link to a chronograph and exchanges ProChronoPacket frames over it.
 * start() launches a StateManager thread that moves from initialState to lastConnected, which
 * retries an RFCOMM connection to the saved device address roughly every two seconds, and on
 * success to ready. The ready state hands incoming packets to registered callbacks and broadcasts
 * live velocities. Request methods only queue text in the thread's write buffer; the thread writes
 * it, reads and parses one frame per 100 ms pass, and a failure while ready sends it back through
 * initialState. Discovery runs separately through a broadcast receiver that saves the address of a
 * device whose name matches deviceName.
 */
package com.lansanex.prochrono.app.chronograph.chronographs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lansanex.prochrono.app.AppConfig;
import com.lansanex.prochrono.app.SharedApplication;
import com.lansanex.prochrono.app.chronograph.CurrentVelocity;
import com.lansanex.prochrono.app.chronograph.ProChronoPacket;
import com.lansanex.prochrono.app.chronograph.interfaces.IProChrono;
import com.lansanex.prochrono.app.utils.ToastUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class AutoConnectingBT2Chrono implements IProChrono {
  private Context context;
  private Timer bluetoothStatusTimer;
  private BluetoothAdapter bluetoothAdapter;
  private LocalBroadcastManager localBroadcastManager;
  private ToastUtils toastUtils;
  private InputStream inputStream;
  private OutputStream outputStream;
  private BluetoothDevice currentDevice;
  private BluetoothSocket currentDeviceSocket;
  /**
   * Replaced in start(); the instance made in the constructor is never started, so stop() before
   * start() returns at once and writes before start() are dropped.
   */
  private StateManager stateManager;
  private String deviceName;

  /**
   * Milliseconds lastConnected waits after entering, and between attempts, before trying to
   * connect.
   */
  public static final long CONNECTION_TIMER = 2000;


  public AutoConnectingBT2Chrono(Context context, LocalBroadcastManager localBroadcastManager, String deviceName) {
    this.context = context;
    this.localBroadcastManager = localBroadcastManager;
    this.deviceName = deviceName;
    this.toastUtils = new ToastUtils(context);

    this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    this.stateManager = new StateManager();
  }

  @Override
  public boolean isConnected() {
    // True only after a socket connected and before any stream or packet failure or stop.
    return stateManager.getCurrentState() == ready;
  }

  @Override
  public void start() {
    // Without an adapter no connection thread starts; the user is told after five seconds.
    if (bluetoothAdapter == null) {
      // Device does not support Bluetooth
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          toastUtils.longToast("This device does not support bluetooth.  You need a device that supports Bluetooth in order to use the Digital Link.");
        }
      };
      Timer timer = new Timer();
      timer.schedule(task, 5000);
    } else {
      bluetoothStatusTimer = new Timer();

      final BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          if (!bluetoothAdapter.isEnabled() && bluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON) {
            toastUtils.longToast("Bluetooth is not enabled.  Please enable Bluetooth and try again.");
          }
        }
      };
      // The warning fires once after the configured timeout unless a successful connect cancels
      // this timer first.
      bluetoothStatusTimer.schedule(task, AppConfig.BT_DISABLED_WARNING_TIMEOUT);

      // A new thread each call, because a Thread can be started only once; stop() must have ended
      // any earlier one.
      stateManager = new StateManager();
      stateManager.start();
    }
  }

  @Override
  public void stop() {
    // The loop checks this flag each pass; the busy-wait below lasts until the current pass ends,
    // including any blocking connect in progress.
    stateManager.finished = true;

    while (stateManager.isAlive()) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
      }
    }
  }

  @Override
  public boolean isConfigured() {
    return SharedApplication.getApplication().getDeviceAddress() != null;
  }

  @Override
  public void requestCurrentVelocity() {
    // Type SEND_CURRENT_VELOCITY with no data, checksum precomputed.
    stateManager.write(":000000037D");
  }

  @Override
  public void requestDeleteCurrentVelocity() {
    stateManager.write(":000000067A");
  }

  @Override
  public void requestDeleteCurrentString() {
    stateManager.write(":0000000779");
  }

  @Override
  public void requestGoToNextString() {
    // GOTO_NEXT_STRING followed by a type 8 frame, which has no named constant in ProChronoPacket;
    // if queued within one pass both go out in the same write.
    stateManager.write(":000000057B");
    stateManager.write(":0000000878");
  }

  public void requestVelocitiesFor(int string, int shot) {
    ProChronoPacket requestVelocityPacket = new ProChronoPacket();
    requestVelocityPacket.type = ProChronoPacket.SEND_VELOCITY;
    requestVelocityPacket.shot = shot;
    requestVelocityPacket.string = string;
    requestVelocityPacket.data = "";

    // For string 2, shot 1 this queues ":000201017C"; importString registers its type 10 callback
    // before calling this.
    String s = ":" + requestVelocityPacket.stringToTransmit();

    stateManager.write(s);
  }

  @Override
  public void requestGoToNextVelocity() {
    stateManager.write(":000000047C");
  }



  /************************
   * This is the state machine for the app's conversations
   * with the chronograph.
   ************************/
  private interface State {
    /**
     * entering and leaving run on the StateManager thread around each switch; process runs once
     * per loop pass and returns the next state, or null to stay; getErrorState names the state
     * taken after a read, write or parse failure, or null to stay.
     */
    void entering();

    void leaving();

    void packetReceived(ProChronoPacket packet);

    State process();

    State getErrorState();
  }

  private State initialState = new State() {
    @Override
    public void entering() {

    }

    @Override
    public void leaving() {

    }

    @Override
    public void packetReceived(ProChronoPacket packet) {

    }

    @Override
    public State process() {
      // Moves on at once, so after an error the link is retried through lastConnected's delay.
      return lastConnected;
    }

    @Override
    public State getErrorState() {
      return null;
    }
  };

  private State lastConnected = new State() {
    private Date threadStart;

    @Override
    public void entering() {
      // Resetting the clock on each entry makes the first attempt wait CONNECTION_TIMER after
      // entering.
      threadStart = new Date();
    }

    @Override
    public void leaving() {

    }

    @Override
    public void packetReceived(ProChronoPacket packet) {

    }

    @Override
    public State process() {
      // Checked every pass, about every 100 ms, so attempts start roughly two seconds apart; with
      // no saved address the clock just restarts.
      if ((new Date().getTime() - threadStart.getTime()) > CONNECTION_TIMER) {
        String deviceAddress = SharedApplication.getApplication().getDeviceAddress();

        if (deviceAddress != null) {
          BluetoothDevice device = null;

          if (bluetoothAdapter != null) {
            device = bluetoothAdapter.getRemoteDevice(deviceAddress);
          }

          if (device != null) {
            BluetoothSocket socket = null;
            try {
              UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard SerialPortService ID
              // The standard Serial Port Profile UUID.
              socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
            } catch (Exception e) {
              try {
                // If the profile socket can't be created, RFCOMM channel 1 is tried through
                // createRfcommSocket by reflection; if that also fails socket stays null and the
                // attempt below fails.
                Method method = device.getClass().getMethod("createRfcommSocket", int.class);
                socket = (BluetoothSocket) method.invoke(device, 1);
              } catch (Exception e1) {

              }
            }

            try {
              if (socket != null) {
                // Blocks this thread until connected or failed, so queued writes and stop() wait
                // on it.
                socket.connect();

                // Keeps the 'Bluetooth is not enabled' warning from showing once a link exists.
                bluetoothStatusTimer.cancel();

                // Stored before returning so the loop's read and write step uses them from the
                // next pass.
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                currentDevice = device;
                currentDeviceSocket = socket;
                return ready;
              } else {
                throw new Exception("Unable to connect to socket");
              }
            } catch (Exception e) {
              e.printStackTrace();
              // Failures whose message contains "socket might closed", or the null-socket case
              // thrown above, are not reported; a null message is reported.
              if (e.getMessage() == null || (!e.getMessage().contains("socket might closed") && !e.getMessage().equals("Unable to connect to socket"))) {
                FirebaseCrashlytics.getInstance().recordException(e);
              }
              // The failed socket is closed, since the next attempt makes a new one.
              if (socket != null) {
                try {
                  socket.close();
                } catch (Exception e1) {
                }
              }
            }
          }
        }
        // Reached after a failed attempt or a missing address or device, so the next try waits
        // another CONNECTION_TIMER.
        threadStart = new Date();
      }

      return null;
    }

    @Override
    public State getErrorState() {
      return null;
    }
  };

  private State ready = new State() {
    @Override
    public void entering() {
      // Listeners learn of the link through PROCHRONO_CONNECTED; leaving sends
      // PROCHRONO_DISCONNECTED, on error or on stop alike.
      Log.i("BT", "Entering ready state");
      Intent intent = new Intent();
      intent.setAction(PROCHRONO_CONNECTED);
      localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void leaving() {
      Log.i("BT", "Leaving ready state");
      Intent intent = new Intent();
      intent.setAction(PROCHRONO_DISCONNECTED);
      localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void packetReceived(ProChronoPacket packet) {
      Log.i("BT", "Ready state packet received: " + packet.toString());
      // Matched callbacks are removed after the loop, because removing from an ArrayList inside a
      // for-each over it would throw; the loop runs over a copy, since a completed callback may add
      // the next one.
      ArrayList<ChronographCallback> removeThese = new ArrayList<>();
      synchronized (callbacks) {
        for (ChronographCallback callback : new ArrayList<>(callbacks)) {
          if (callback.applies(packet)) {
            callback.completed(packet);
            removeThese.add(callback);
          }
        }
        callbacks.removeAll(removeThese);
      }

      /*
       * auto report of current velocity
       */
      if (packet.type == ProChronoPacket.CURRENT_VELOCITY_DATA && packet.data.length() == 4) {
        // Data is two bytes, low byte first: "2C01" gives 0x2C | 0x01 << 8 = 44 + 256 = 300.
        int lowByte = Integer.parseInt(packet.data.substring(0, 2), 16);
        int highByte = Integer.parseInt(packet.data.substring(2, 4), 16);
        highByte = highByte << 8;
        int velocityInFPS = lowByte | highByte;

        CurrentVelocity currentVelocity = new CurrentVelocity();
        currentVelocity.stringNumber = packet.string;
        currentVelocity.shotNumber = packet.shot;
        currentVelocity.velocity = velocityInFPS;
        Intent intent = new Intent();
        intent.setAction(PROCHRONO_VELOCITY_RECEIVED);
        intent.putExtra("velocity", currentVelocity);
        localBroadcastManager.sendBroadcast(intent);
      }
    }

    @Override
    public State process() {
      return null;
    }

    @Override
    public State getErrorState() {
      // A failure while ready returns to initialState, which leads back to reconnect attempts.
      return initialState;
    }
  };

  // for conversations with live chronograph
  private List<ChronographCallback> callbacks = Collections.synchronizedList(new ArrayList<>());

  /**
   * The worker thread owns readBuffer and all state switches; other threads only append to
   * writeBuffer through write().
   */
  private class StateManager extends Thread {
    /**
     * volatile so the flag set by stop() on another thread is seen by this loop.
     */
    public volatile boolean finished = false;
    StringBuilder readBuffer = null;
    StringBuilder writeBuffer = null;
    AutoConnectingBT2Chrono.State currentState = null;
    long lastAutoVelocityTime;

    public AutoConnectingBT2Chrono.State getCurrentState() {
      return currentState;
    }

    public void run() {
      finished = false;
      currentState = initialState;
      currentState.entering();

      readBuffer = new StringBuilder();
      writeBuffer = new StringBuilder();

      try {
        while (!finished) {
          AutoConnectingBT2Chrono.State nextState = currentState.process();
          // A stop requested during a slow process(), such as a blocking connect, skips the state
          // switch.
          if (finished) break;

          if (nextState != null) {
            currentState.leaving();
            nextState.entering();
            currentState = nextState;
          }

          try {
            /******** Handle bluetooth read/writes *********/
            String nextWrite;
            // Taking and clearing under the lock that write() uses means text appended on another
            // thread is either taken now or left whole for the next pass.
            synchronized (writeBuffer) {
              nextWrite = writeBuffer.toString();
              writeBuffer.delete(0, nextWrite.length());
            }
            // Text taken while no stream is open is discarded, so requests made while disconnected
            // are lost.
            if (nextWrite.length() > 0 && outputStream != null) {
              outputStream.write(nextWrite.getBytes());
              Log.i("BT", "Wrote " + nextWrite);
            }
            // available() keeps read() from blocking, so writes and state checks still run when
            // the device is silent; one read takes at most 1024 bytes.
            if (inputStream != null && inputStream.available() > 0) {
              byte[] dataBuffer = new byte[1024];
              int size = inputStream.read(dataBuffer);
              if (size > 0) {
                String read = new String(dataBuffer, 0, size, "US-ASCII");
                readBuffer.append(read);
              }
            } else {
              isConnected();
            }
            /*******************************************/

            //Wait for 100ms
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              FirebaseCrashlytics.getInstance().recordException(e);
              e.printStackTrace();
            }

            //consume garbage characters
            while (readBuffer.length() > 0 && readBuffer.charAt(0) != ':') {
              readBuffer.deleteCharAt(0);
            }

            // Only one packet is taken per pass, so a backlog drains roughly one every 100 ms. Errors
            // in parsing or handling a packet drop the connection below, as stream failures do.
            ProChronoPacket.Range range = ProChronoPacket.rangeOfFirstAvailablePacketInString(readBuffer.toString());
            if (range.size > 0) {
              String packetString = readBuffer.substring(range.index, range.index + range.size);
              readBuffer.delete(range.index, range.index + range.size);
              ProChronoPacket packet = ProChronoPacket.packetFromString(packetString);
              Log.i("BT", "Received: " + packet.toString());
              // RESEND_LAST_PACKET frames are parsed and removed from the buffer but not passed to
              // the state.
              if (packet.type != ProChronoPacket.RESEND_LAST_PACKET) {
                currentState.packetReceived(packet);
              }
            }
          } catch (Exception e) {
            // Any stream or packet failure drops the connection and what was read from it. When
            // connected, ready's leaving() then broadcasts the disconnect.
            FirebaseCrashlytics.getInstance().recordException(e);
            disconnect();
            readBuffer.setLength(0);
            e.printStackTrace();
            // initialState and lastConnected return null here and stay put; only ready switches.
            AutoConnectingBT2Chrono.State errorState = currentState.getErrorState();
            if (errorState != null) {
              currentState.leaving();
              errorState.entering();
              currentState = errorState;
            }
          }
        }

        // On stop, leaving() still runs, so a connected ready state broadcasts
        // PROCHRONO_DISCONNECTED before the streams close.
        currentState.leaving();

        currentState = null;
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
      // Runs on every exit, including after an unexpected exception, so the socket is released.
      disconnect();
    }

    private void disconnect() {
      // Close failures are ignored and each field is still cleared, so later passes see no stream
      // and skip reads and writes.
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (Exception e) {
        }
        outputStream = null;
      }
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception e) {
        }
        inputStream = null;
      }
      if (currentDeviceSocket != null) {
        try {
          currentDeviceSocket.close();
        } catch (Exception e) {
        }
        currentDeviceSocket = null;
      }
    }

    public void write(String data) {
      // Reads the field once; before run() creates the buffer it is null and data is silently
      // dropped.
      StringBuilder buffer = writeBuffer;
      if (buffer == null) {
        return;
      }
      synchronized (buffer) {
        buffer.append(data);
      }
    }
  }

  private void logDiscoveryEvent(String message) {
    discoveryLogs.add(message);
  }

  /**
   * Filled by logDiscoveryEvent; startDiscovery clears it, so it holds one discovery session.
   */
  public ArrayList<String> discoveryLogs = new ArrayList<>();

  /**
   * DISCOVERY ROUTINES
   */
  private BroadcastReceiver discoveryBroadcastReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
        Log.i("BT", "Started Bluetooth discovery...");
        logDiscoveryEvent("ACTION_DISCOVERY_STARTED");
      } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
        Log.i("BT", "Finish Bluetooth discovery...");
        logDiscoveryEvent("ACTION_DISCOVERY_FINISHED");

        if(bluetoothAdapter != null) {
          logDiscoveryEvent("ACTION_DISCOVERY_FINISHED - Restarting discovery");
          // Restarting on each finish keeps discovery running until finishDiscovery unregisters
          // this receiver.
          bluetoothAdapter.startDiscovery();
        } else {
          logDiscoveryEvent("ACTION_DISCOVERY_FINISHED - Not restarting discovery because bluetooth adapter is null");
        }
      } else if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
        logDiscoveryEvent("ACTION_FOUND");
        try {
          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          String message = String.format("ACTION_FOUND - Found BT device name=%s, address=%s", device.getName(), device.getAddress());
          Log.i("BT", message);
          logDiscoveryEvent(message);
          // Names are compared ignoring case; a device with no name is skipped.
          if (device.getName() != null && device.getName().equalsIgnoreCase(deviceName)) {
            logDiscoveryEvent("ACTION_FOUND - Found chronograph at address " + device.getAddress());
            Log.i("BT", "Found chronograph at address " + device.getAddress());
            // lastConnected reads this address on its next attempt, so a match leads to a
            // connection without further calls.
            SharedApplication.getApplication().setDeviceAddress(device.getAddress());
            Intent foundIntent = new Intent();
            foundIntent.setAction(PROCHRONO_DISCOVERED);
            localBroadcastManager.sendBroadcast(foundIntent);
          }
        } catch (Exception e) {
          logDiscoveryEvent("ACTION_FOUND - Error: " + e.getMessage());
          e.printStackTrace();
          FirebaseCrashlytics.getInstance().recordException(e);
        }
      }
    }
  };

  @Override
  public void startDiscovery() {
    discoveryLogs.clear();

    logDiscoveryEvent("Discovery Started");

    // Register for broadcasts when a device is discovered
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    filter.addAction(BluetoothDevice.ACTION_FOUND);
    // Stays registered until finishDiscovery unregisters it.
    context.registerReceiver(discoveryBroadcastReceiver, filter);

    // Classic Bluetooth discovery; found devices are matched by name in the receiver.
    if (bluetoothAdapter != null) {
      bluetoothAdapter.startDiscovery();
    }
    else {
      FirebaseCrashlytics.getInstance().recordException(new Exception("Unable to start discovery because no bluetooth adapter exists"));
    }
  }

  @Override
  public void finishDiscovery() {
    logDiscoveryEvent("Discovery Ended");

    context.unregisterReceiver(discoveryBroadcastReceiver);
  }

  @Override
  public void resetConfiguration() {
    if (isConnected()) {
      // new Handler() binds to the calling thread's looper, so this must run on a thread with one,
      // such as the main thread; the broadcast goes out 100 ms later.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          Intent intent = new Intent();
          intent.setAction(PROCHRONO_DISCONNECTED);
          localBroadcastManager.sendBroadcast(intent);
        }
      }, 100);
    }

    // stop() waits for the thread to end; with the address cleared the new thread keeps retrying
    // until discovery stores one.
    stop();
    SharedApplication.getApplication().setDeviceAddress(null);
    start();
  }

  /**********************************
   * Import from Chrono
   **********************************/
  private ChronographCallback createImportStringCallback(int string, int startingShot, List<CurrentVelocity> velocities, ImportShotsCallback callback) {
    return new ChronographCallback() {
      @Override
      public boolean applies(ProChronoPacket packet) {
        // Type 10 has no named constant; completed reads 20 hex characters from it as five
        // two-byte velocities, low byte first.
        return packet.type == 10;
      }

      @Override
      public void completed(ProChronoPacket packet) {
        // For startingShot 6, entries go to shots 6 to 10.
        for (int i = 0; i < 5; ++i) {
          String velocityData = packet.data.substring(i * 4, (i * 4) + 4);
          int lowByte = Integer.parseInt(velocityData.substring(0, 2), 16);
          int highByte = Integer.parseInt(velocityData.substring(2, 4), 16);
          highByte = highByte << 8;
          int velocityInFPS = lowByte | highByte;

          // A zero velocity ends the string: the collected list is reported and no further request
          // is made.
          if (velocityInFPS == 0) {
            callback.completed(velocities);
            return;
          }

          CurrentVelocity currentVelocity = new CurrentVelocity();
          currentVelocity.shotNumber = startingShot + i;
          currentVelocity.stringNumber = string;
          currentVelocity.velocity = velocityInFPS;
          velocities.add(currentVelocity);
        }

        // If the link dropped, the import fails and the shots gathered so far are not passed on.
        if (!isConnected()) {
          callback.failed();
        } else {
          //request more velocities
          final ChronographCallback timerCallback = createImportStringCallback(string, startingShot + 5, velocities, callback);
          // Registered before the request is queued, so a reply can't arrive with no matching
          // callback.
          callbacks.add(timerCallback);

          requestVelocitiesFor(string, startingShot + 5);

          TimerTask task = new TimerTask() {
            @Override
            public void run() {
              synchronized (callbacks) {
                // Check and removal run under the list's lock, the same one packetReceived holds
                // while calling completed, so a timed-out callback is never also completed.
                if (callbacks.contains(timerCallback)) {
                  callbacks.remove(timerCallback);
                  callback.failed();
                }
              }
            }
          };
          Timer timer = new Timer();

          // Later batches get five seconds each; the first batch gets two in importString.
          timer.schedule(task, 5000);  //TODO: time should not be hardcoded
        }
      }

      @Override
      public void failed() {
        callback.failed();
      }
    };
  }


  @Override
  public void importString(int stringNumber, ImportShotsCallback callback) {
    List<CurrentVelocity> velocities = new ArrayList<>();
    // Shots are numbered from 1, and each completed batch requests the next five.
    final ChronographCallback timerCallback = createImportStringCallback(stringNumber, 1, velocities, callback);
    callbacks.add(timerCallback);
    requestVelocitiesFor(stringNumber, 1);
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        synchronized (callbacks) {
          if (callbacks.contains(timerCallback)) {
            callbacks.remove(timerCallback);
            callback.failed();
          }
        }
      }
    };
    Timer timer = new Timer();

    timer.schedule(task, 2000);  //TODO: time should not be hardcoded
  }


  interface ChronographCallback {
    boolean applies(ProChronoPacket packet);

    void completed(ProChronoPacket packet);

    void failed();
  }
}
