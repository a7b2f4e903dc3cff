/*
 * Drives a chronograph over a Bluetooth RFCOMM link and reports its readings as local broadcasts.
 * BT2Chrono turns each IProChrono request into one or two fixed command strings and hands them to
 * BluetoothConnectionHandler, which appends them to a shared write buffer. The handler's
 * BluetoothThread runs a state machine: it switches Bluetooth on, opens the socket, and then, on
 * each pass in the Connected state, sends the buffered text and reads incoming bytes, cutting them
 * into packets. The state field is shared by that thread and a receiver for adapter state changes,
 * so either side can move the machine; start must run before stop.
 */
package com.lansanex.prochrono.app.chronograph.chronographs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lansanex.prochrono.app.chronograph.CurrentVelocity;
import com.lansanex.prochrono.app.chronograph.ProChronoPacket;
import com.lansanex.prochrono.app.chronograph.interfaces.IProChrono;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class BT2Chrono implements IProChrono {

    private BluetoothConnectionHandler connectionHandler = null;

    private LocalBroadcastManager broadcastManager = null;
    private Context context = null;

    public BT2Chrono(Context context, LocalBroadcastManager lbm) {
        this.context = context;
        this.broadcastManager = lbm;

        // The handler is only built here; its thread and receiver begin on start.
        this.connectionHandler = new BluetoothConnectionHandler(lbm);
    }
    @Override
    public void start() {
        connectionHandler.start(this.context);
    }

    @Override
    public void stop() {
        connectionHandler.stop(this.context);
    }

    @Override
    public void requestCurrentVelocity() {
        // Each request only queues text and returns at once. Nothing is sent until the thread is
        // Connected, and any reply arrives later as a velocity broadcast rather than as a return
        // value.
        connectionHandler.write(":000000037D");
    }

    @Override
    public void requestDeleteCurrentVelocity() {
        connectionHandler.write(":000000067A");
    }

    @Override
    public void requestDeleteCurrentString() {
        connectionHandler.write(":0000000779");
    }

    @Override
    public void requestGoToNextString() {
        // Both commands go into the same buffer, so they usually leave together in one write, this
        // one first.
        connectionHandler.write(":000000057B");
        connectionHandler.write(":0000000878");
    }

    @Override
    public void requestGoToNextVelocity() {
        connectionHandler.write(":000000047C");
    }

    @Override
    public boolean isConnected() {
        // True only while the handler's state is Connected; waiting or reconnecting states count
        // as not connected.
        return connectionHandler.isConnected();
    }

    @Override
    public void importString(int stringNumber, ImportShotsCallback callback) {
        // not supported
        callback.completed(new ArrayList<>());
    }

    @Override
    public boolean isConfigured() {
        // always true, nothing to configure
        return true;
    }

    @Override
    public void startDiscovery() {

    }

    @Override
    public void finishDiscovery() {

    }

    @Override
    public void resetConfiguration() {
        // no-op
    }

    public static class BluetoothConnectionHandler {

        /**
         * States the BluetoothThread loop switches on. WaitForBluetooth has no case there, so the
         * loop idles through it until the receiver moves the state on.
         */
        enum BluetoothConnectionState {
            Discovering,
            Connecting,
            TurningBluetoothOn,
            TurningBluetoothOff,
            WaitForBluetooth,
            BluetoothEnabled,
            BluetoothDisabled,
            Connected,
            Disconnected,
        }

        private BluetoothAdapter mAdapter;
        private BluetoothDevice mDevice;
        private BluetoothSocket mSocket;

        private BluetoothThread mThread;
        private LocalBroadcastManager mBroadcastManager;

        private BluetoothConnectionState mState;

        /**
         * Pending command text, guarded by the handler's monitor. Text written while no link
         * exists stays here and is sent once the state reaches Connected.
         */
        private String writeBuffer = "";

        /**
         * Registered by start on the caller's context, so it runs on that context's main thread at
         * the same time as BluetoothThread.
         */
        BroadcastReceiver bluetoothEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This method is called when the BroadcastReceiver is receiving
                // an Intent broadcast.
                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra reads as STATE_OFF, and transitional states such as turning
                    // on or off match neither branch and are ignored.
                    int statuscode = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

                    if (statuscode == BluetoothAdapter.STATE_ON) {
                        // This ends a WaitForBluetooth pause, and the thread then moves on to
                        // Discovering.
                        transitionToState(BluetoothConnectionState.BluetoothEnabled);
                    } else if (statuscode == BluetoothAdapter.STATE_OFF) {
                        // A live link goes through Disconnected, which closes it and says so.
                        transitionToState(isConnected() ? BluetoothConnectionState.Disconnected : BluetoothConnectionState.BluetoothDisabled);
                    }
                }
            }
        };

        public BluetoothConnectionHandler(LocalBroadcastManager lbm) {
            mAdapter = BluetoothAdapter.getDefaultAdapter();
            mBroadcastManager = lbm;

            mState = BluetoothConnectionState.Discovering;

        }


        public void start(Context context) {

            // Resetting the state here makes a restarted handler check the adapter again before
            // connecting.
            transitionToState(BluetoothConnectionState.Discovering);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            context.registerReceiver(this.bluetoothEventReceiver, intentFilter);

            // A new thread is made on each start because a Java Thread can be started only once;
            // stop drops the reference.
            mThread = new BluetoothThread();
            mThread.start();
        }

        public void stop(Context context) {

            // finish only sets a flag, so stop returns without waiting. The thread ends after its
            // current pass and closes the socket itself. Without an earlier start, mThread is null
            // here.
            mThread.finish();
            mThread = null;

            context.unregisterReceiver(this.bluetoothEventReceiver);

        }

        /**
         * Sent through the local broadcast manager, so only receivers inside this app hear it.
         */
        private void handleConnected() {
            Intent i = new Intent();
            i.setAction(PROCHRONO_CONNECTED);
            mBroadcastManager.sendBroadcast(i);
        }

        private void handleDisconnected() {
            Intent i = new Intent();
            i.setAction(PROCHRONO_DISCONNECTED);
            mBroadcastManager.sendBroadcast(i);
        }

        /**
         * Only a four-character data field is used; a field of any other length is dropped with no
         * broadcast. Non-hex characters make parseInt throw, and the Connected case turns that
         * into a disconnect.
         */
        private void processCurrentVelocity(ProChronoPacket currentVelocityPacket) {

            CurrentVelocity currentVelocity = new CurrentVelocity();

            if (currentVelocityPacket.data.length() == 4) {

                // Two hex bytes, low byte first: data "F401" gives 0xF4 | (0x01 << 8) = 244 + 256
                // = 500. The shift binds tighter than the OR.
                int velocity = Integer.parseInt(currentVelocityPacket.data.substring(0, 2), 16) |
                               Integer.parseInt(currentVelocityPacket.data.substring(2, 4), 16) << 8;

                currentVelocity.stringNumber = currentVelocityPacket.string;
                currentVelocity.shotNumber = currentVelocityPacket.shot;
                currentVelocity.velocity = velocity;
            } else {
                return;
            }

            Intent i = new Intent();
            i.setAction(PROCHRONO_VELOCITY_RECEIVED);
            i.putExtra("velocity", currentVelocity);
            mBroadcastManager.sendBroadcast(i);
        }

        private void transitionToState(BluetoothConnectionState newState) {
            synchronized (mState) {
                mState = newState;
            }
            // Every transition is logged, which gives a trace of the machine's path.
            Log.i("CHRONO", "BlueoothConnectionHandler transitioned to " + newState.name());
        }

        public void write(String writeString) {
            synchronized (this) {
                // Uses the same monitor as the thread's swap in the Connected case, so text
                // appended between the read and the reset is not lost.
                writeBuffer += writeString;
            }
        }

        public boolean isConnected() {
            synchronized (mState) {
                return mState == BluetoothConnectionState.Connected;
            }
        }

        public class BluetoothThread extends Thread {

            /**
             * Received text that has not yet formed a whole packet. Only this thread touches it,
             * and it is kept across reconnects.
             */
            StringBuilder readBuffer = new StringBuilder();

            /**
             * Volatile so the loop sees the flag that stop sets from another thread.
             */
            volatile Boolean isFinished = false;

            public void run()
            {
                // Set in Connecting from the current socket, and usable only until that socket is
                // closed.
                InputStream inStream = null;
                OutputStream outStream = null;

                // Each pass handles the current state once and loops straight away, with no pause
                // between passes.
                while (!isFinished){

                    switch (mState) {

                        case Discovering:

                            // An adapter that is off is switched on first; Discovering is entered
                            // again once the receiver reports it on.
                            if (!mAdapter.isEnabled()) {
                                transitionToState(BluetoothConnectionState.TurningBluetoothOn);
                                break;
                            }
                            // Use the fixed device address
                            mDevice = mAdapter.getRemoteDevice("00:04:3E:6A:56:50");

                            // getRemoteDevice only builds a device handle; nothing is contacted
                            // until Connecting.
                            transitionToState(BluetoothConnectionState.Connecting);
                            break;

                        case Connecting:
                            try
                            {
                                // The API to create an RFComm socket on a channel is hidden, so we use reflection.
                                Method m = mDevice.getClass().getMethod("createRfcommSocket", int.class);
                                // The RFCOMM channel is fixed at 1, so no service lookup by UUID
                                // takes place.
                                mSocket = (BluetoothSocket) m.invoke(mDevice, 1);

                                // connect blocks this thread until the link is up or the attempt
                                // fails.
                                mSocket.connect();

                                inStream = mSocket.getInputStream();
                                outStream = mSocket.getOutputStream();

                                transitionToState(BluetoothConnectionState.Connected);
                                // The state is set before the broadcast, so listeners that call
                                // isConnected already see true.
                                handleConnected();
                            }
                            catch (Exception e)
                            {
                                Log.e("CHRONO", e.toString());
                                // The failed socket is closed, since the next attempt makes a new one.
                                try {
                                    mSocket.close();
                                    mSocket = null;
                                }
                                catch (Exception e1) {}
                                // A failed attempt goes straight back to Discovering, so
                                // connecting is retried on the next pass.
                                transitionToState(BluetoothConnectionState.Discovering);
                                break;
                            }
                            break;

                        case TurningBluetoothOn:
                            if (!mAdapter.isEnabled()) {
                                // enable returns before the adapter is on; the receiver's STATE_ON
                                // ends the wait.
                                mAdapter.enable();
                                transitionToState(BluetoothConnectionState.WaitForBluetooth);
                            } else {
                                transitionToState(BluetoothConnectionState.BluetoothEnabled);
                            }

                            break;

                        case BluetoothEnabled:
                            transitionToState(BluetoothConnectionState.Discovering);
                            break;

                        case TurningBluetoothOff:

                            if (mAdapter.isEnabled()) {
                                mAdapter.disable();
                                transitionToState(BluetoothConnectionState.WaitForBluetooth);
                            } else {
                                transitionToState(BluetoothConnectionState.BluetoothDisabled);
                            }

                            break;

                        case BluetoothDisabled:
                            // When the adapter is switched off from outside, the thread turns it
                            // back on and waits again.
                            mAdapter.enable();
                            transitionToState(BluetoothConnectionState.WaitForBluetooth);
                            break;

                        case Connected:
                            // Handle data transmission, loop until disconnect finished

                            try {

                                String localWriteBuffer = "";
                                // The buffer is taken and emptied in one locked step, and the send
                                // then happens outside the lock, so write never waits on socket
                                // I/O.
                                synchronized (BluetoothConnectionHandler.this) {
                                    localWriteBuffer = writeBuffer;
                                    writeBuffer = "";
                                }

                                // Transmit data to BT2. Transmit buffer is provided by the interface write method.
                                if (localWriteBuffer.length() > 0 &&
                                    outStream != null) {
                                    pushBytes(localWriteBuffer, outStream);
                                }

                                // Read data from BT2. Read buffer is parsed for complete ProChrono commands.
                                if (inStream != null &&
                                    inStream.available() > 0) {
                                    String readString = fetchBytes(inStream);
                                    if (readString != null &&
                                        readString.length() > 0) {

                                        readBuffer.append(readString);

                                        // Text before the first ':' is discarded, which keeps a
                                        // packet start at index 0; a buffer with no colon is
                                        // cleared entirely.
                                        while (readBuffer.length() > 0 && readBuffer.charAt(0) != ':') {
                                            readBuffer.deleteCharAt(0);
                                        }

                                        // At most one packet is taken per pass that received
                                        // bytes; any further complete packets stay in readBuffer.
                                        ProChronoPacket.Range range = ProChronoPacket.rangeOfFirstAvailablePacketInString(readBuffer.toString());

                                        // A size of zero means no complete packet yet, and the
                                        // partial text waits for more bytes.
                                        if (range.size > 0) {
                                            String newProChronoCommand = readBuffer.substring(range.index, range.index + range.size);
                                            readBuffer.delete(range.index, range.index + range.size);

                                            ProChronoPacket response = ProChronoPacket.packetFromString(newProChronoCommand);
                                            // Other packet types are only logged.
                                            if (response.type == ProChronoPacket.CURRENT_VELOCITY_DATA) {
                                                // Packet is a current velocity response
                                                processCurrentVelocity(response);
                                            }

                                            Log.i("CHRONO", response.toString());
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any I/O or parsing error ends the link through Disconnected,
                                // which closes the socket and announces it.
                                transitionToState(BluetoothConnectionState.Disconnected);
                                break;
                            }
                            break;

                        case Disconnected:
                            try {
                                // A null socket throws here, and that is swallowed along with
                                // close errors.
                                mSocket.close();
                                mSocket = null;
                            }
                            catch (Exception e) {}

                            // Listeners hear of the loss, then the machine starts over from
                            // Discovering and reconnects on its own.
                            handleDisconnected();
                            transitionToState(BluetoothConnectionState.Discovering);
                            break;
                    }
                }

                // A link still open when the thread is finished is closed, and its streams with it.
                try {
                    // Runs once the loop ends, so a link that is still open when finish is called
                    // is closed.
                    mSocket.close();
                    mSocket = null;
                }
                catch (Exception e) {}

                try {
                    Thread.sleep(100);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }

            }

            public void finish() {
                isFinished = true;
            }

            private String fetchBytes(InputStream instream) throws IOException
            {

                byte[] buffer = new byte[1024];
                // Reads up to 1024 bytes. A result of -1 at end of stream gives an empty string,
                // which the caller skips.
                int numBytes = instream.read(buffer);
                String readMessage = "";
                if (numBytes > 0) {

                    readMessage = new String(buffer, 0, numBytes, "US-ASCII");

                }

                return readMessage;
            }

            private void pushBytes(String bytes, OutputStream outstream) throws IOException
            {
                // getBytes uses the platform charset, which gives one byte per character for ASCII
                // command text.
                outstream.write(bytes.getBytes());
            }
        }

    }
}
