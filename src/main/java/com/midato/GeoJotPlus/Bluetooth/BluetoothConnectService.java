/*
 * Manages one RFCOMM serial link to a paired device. connect() starts a ConnectThread that opens
 * the socket; on success it hands the socket through connected() to a ConnectedThread, which
 * splits incoming bytes into lines and posts each one to the handler. The state and both thread
 * references are guarded by the service's monitor. Each worker reports its own end through
 * connectionEnded(), which stays silent for threads that were already cancelled or replaced.
 * start(), stop() and connect() all close the sockets of existing threads before anything new
 * begins.
 */
package com.midato.GeoJotPlus.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Connection to a Bluetooth laser over RFCOMM (serial port profile). A connect thread opens the
 * socket, then a connected thread reads it and hands each received line to the handler.
 *
 * Messages sent to the handler: 1 state change (arg1 = new state), 2 read (obj = the line's
 * bytes, arg1 = length), 3 write (obj = bytes written), 4 device name (data "device_name"),
 * 5 toast (data "toast").
 */
public class BluetoothConnectService {

    private static final String TAG = "BluetoothConnectService";

    // Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Connection states
    public static final int STATE_NONE = 0;
    /**
     * mState is only ever set to STATE_NONE, STATE_CONNECTING or STATE_CONNECTED, and the handler
     * gets the same value in arg1.
     */
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    // Message codes
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    /**
     * Volatile because the worker threads read it without the lock, while setHandler() can swap it
     * from another thread.
     */
    private volatile Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Read and written only under this object's monitor, including the check in write().
     */
    private int mState = STATE_NONE;

    public BluetoothConnectService(Handler handler) {
        mHandler = handler;
    }

    /**
     * Only messages obtained after this call go to the new handler; those already posted stay with
     * the old one.
     */
    public synchronized void setHandler(Handler handler) {
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        // arg2 is unused and set to -1.
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Drops any connection or attempt, leaving the service ready for connect().
     */
    public synchronized void start() {
        // Closing the sockets makes the old threads fail, but their references are null by then,
        // so connectionEnded() ignores them and posts no toast.
        cancelThreads();
        setState(STATE_NONE);
    }

    public synchronized void stop() {
        start();
    }

    /**
     * The whole method holds the lock, so the new thread's connected() or connectionEnded() can't
     * run until STATE_CONNECTING has been posted; the handler therefore always sees CONNECTING
     * before CONNECTED or NONE.
     */
    public synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Sends the bytes to the connected device; does nothing when not connected.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        // The thread is looked up under the lock, but the write runs outside it, so a slow write
        // doesn't block state changes. If the link drops in between, the closed socket makes the
        // write fail, and the failure is only logged.
        synchronized (this) {
            if (mState != STATE_CONNECTED)
                return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * Not synchronized itself; start() and connect() call it while holding the lock.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Runs while ConnectThread holds the lock, right after it checked that it is still the current
     * attempt. The device name message is posted before the CONNECTED state.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // The connect thread has finished its work
        mConnectThread = null;
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
        }
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        sendText(MESSAGE_DEVICE_NAME, "device_name", device.getName());

        setState(STATE_CONNECTED);
    }

    private synchronized void connectionEnded(Thread thread, String text) {
        // A thread cancelled by stop(), start() or a new connect() reports nothing
        if (thread != mConnectThread && thread != mConnectedThread)
            return;
        mConnectThread = null;
        mConnectedThread = null;

        sendText(MESSAGE_TOAST, "toast", text);

        setState(STATE_NONE);
    }

    /**
     * The text travels in the message's Bundle under key, not in obj.
     */
    private void sendText(int what, String key, String text) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        /**
         * Volatile because it is set on this thread but closed by cancel() from whichever thread
         * cancels the attempt.
         */
        private volatile BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            // Discovery is stopped first, because an ongoing scan slows a connection.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null)
                adapter.cancelDiscovery();
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until the link is up or fails; cancel() closing the socket from another
                // thread makes it throw.
                mSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect failed", e);
                cancel();
                connectionEnded(this, "Unable to connect device");
                return;
            }
            // Holding the lock means no cancel can slip in between the check and the handover to
            // connected().
            synchronized (BluetoothConnectService.this) {
                if (mConnectThread != this) {
                    // Cancelled while connecting
                    cancel();
                    return;
                }
                connected(mSocket, mDevice);
            }
        }

        void cancel() {
            try {
                if (mSocket != null)
                    mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private InputStream mInStream;
        private OutputStream mOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
            try {
                mInStream = socket.getInputStream();
                mOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "streams not available", e);
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            // Collects bytes across reads, so a line split over two reads is joined. For example,
            // reads "$GPGGA,12" and then "3\r\n" give one message, "$GPGGA,123". In a CR LF pair
            // the LF finds the line empty, so blank lines are never sent.
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            try {
                while (true) {
                    int bytes = mInStream.read(buffer);
                    // A read of -1 means the remote end closed; the exception routes it through
                    // the same lost-connection path.
                    if (bytes < 0)
                        throw new IOException("end of stream");
                    // The handler parses one NMEA sentence per message, so hand on whole lines
                    for (int i = 0; i < bytes; i++) {
                        byte b = buffer[i];
                        if (b == '\r' || b == '\n') {
                            if (line.size() > 0) {
                                byte[] sentence = line.toByteArray();
                                // reset() reuses the buffer, so each message gets its own array
                                // from toByteArray().
                                line.reset();
                                mHandler.obtainMessage(MESSAGE_READ, sentence.length, -1, sentence).sendToTarget();
                            }
                        } else {
                            line.write(b);
                        }
                    }
                }
            } catch (Exception e) {
                // Also reached when cancel() closes the socket from outside. Any partial line
                // still in the buffer is dropped.
                Log.e(TAG, "disconnected", e);
                cancel();
                connectionEnded(this, "Device connection was lost");
            }
        }

        /**
         * Runs on the caller's thread, not this one. The handler gets the same array that was
         * written.
         */
        void write(byte[] buffer) {
            try {
                mOutStream.write(buffer);
                mOutStream.flush();
                mHandler.obtainMessage(MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }
}
