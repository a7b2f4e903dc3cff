package stubs.chrono;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.lansanex.prochrono.app.AppConfig;
import com.lansanex.prochrono.app.chronograph.ProChronoPacket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Test-scope stand-in for the Bluetooth chronograph (a serial device named
 * AppConfig.CHRONOGRAPH_NAME). Under Robolectric it is found by Bluetooth discovery, takes the
 * RFCOMM socket the app opens and answers the app's ProChronoPacket requests from the strings of
 * shots fired into it.
 * Use with {@code @Config(shadows = {ChronographStandIn.ShadowAdapter.class,
 * ChronographStandIn.ShadowDevice.class})}.
 */
public class ChronographStandIn {
    public static final String NAME = AppConfig.CHRONOGRAPH_NAME;
    public static final String ADDRESS = "00:11:22:33:44:55";

    private static ChronographStandIn device = null;

    private final List<List<Integer>> strings = new ArrayList<>();
    private int string = 1;
    private int shot = 0;
    private final List<Integer> commands = new ArrayList<>();
    private volatile boolean on = true;
    private final List<InputStream> links = new ArrayList<>();

    private ChronographStandIn() {
        strings.add(new ArrayList<>());
    }

    /**
     * Puts a fresh device in range and switches the Bluetooth adapter on, which starts off in
     * Robolectric.
     */
    public static ChronographStandIn install() {
        device = new ChronographStandIn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return device;
    }

    /** A shot through the chronograph: it joins the current string and becomes the current shot. */
    public synchronized void fire(int velocity) {
        List<Integer> shots = strings.get(string - 1);
        shots.add(velocity);
        shot = shots.size();
    }

    /** Switches the device off, which drops its links and refuses new ones, or on again. */
    public synchronized void power(boolean on) {
        this.on = on;
        if (!on) {
            for (InputStream link : links) {
                try {
                    link.close();
                } catch (IOException e) {
                }
            }
            links.clear();
        }
    }

    /** The types of the packets the device has received, in order. */
    public synchronized List<Integer> commands() {
        return new ArrayList<>(commands);
    }

    private synchronized ProChronoPacket answer(ProChronoPacket request) {
        commands.add(request.type);
        List<Integer> shots = strings.get(string - 1);
        switch (request.type) {
            case ProChronoPacket.SEND_CURRENT_VELOCITY:
                return packet(ProChronoPacket.CURRENT_VELOCITY_DATA, string, shot, hex(velocity(string, shot)));
            case ProChronoPacket.SEND_VELOCITY:
                String data = "";
                for (int i = 0; i < 5; i++) {
                    data += hex(velocity(request.string, request.shot + i));
                }
                return packet(10, request.string, request.shot, data);
            case ProChronoPacket.GOTO_NEXT_VELOCITY:
                if (!shots.isEmpty()) {
                    shot = shot % shots.size() + 1;
                }
                break;
            case ProChronoPacket.GOTO_NEXT_STRING:
                strings.add(new ArrayList<>());
                string = strings.size();
                shot = 0;
                break;
            case ProChronoPacket.DELETE_CURRENT_VELOCITY:
                if (shot > 0) {
                    shots.remove(shot - 1);
                    shot = Math.min(shot, shots.size());
                }
                break;
            case ProChronoPacket.DELETE_CURRENT_STRING:
                shots.clear();
                shot = 0;
                break;
        }
        return null;
    }

    /** Shots are numbered from 1 within strings numbered from 1; past either end the velocity is 0. */
    private int velocity(int string, int shot) {
        if (string < 1 || string > strings.size() || shot < 1 || shot > strings.get(string - 1).size()) {
            return 0;
        }
        return strings.get(string - 1).get(shot - 1);
    }

    private static String hex(int velocity) {
        return String.format("%02X%02X", velocity & 0xFF, (velocity >> 8) & 0xFF);
    }

    private static ProChronoPacket packet(int type, int string, int shot, String data) {
        ProChronoPacket packet = new ProChronoPacket();
        packet.type = type;
        packet.string = string;
        packet.shot = shot;
        packet.data = data;
        return packet;
    }

    /**
     * One thread per connection reads the app's packets and writes the answers, so the writing end
     * of the app's input pipe stays alive until the app closes the socket.
     */
    private synchronized void serve(final InputStream requests, final OutputStream answers) {
        links.add(requests);
        Thread thread = new Thread(() -> {
            StringBuilder buffer = new StringBuilder();
            byte[] bytes = new byte[1024];
            try {
                int size;
                while ((size = requests.read(bytes)) > 0) {
                    buffer.append(new String(bytes, 0, size, "US-ASCII"));
                    while (true) {
                        while (buffer.length() > 0 && buffer.charAt(0) != ':') {
                            buffer.deleteCharAt(0);
                        }
                        ProChronoPacket.Range range = ProChronoPacket.rangeOfFirstAvailablePacketInString(buffer.toString());
                        if (range.size == 0) {
                            break;
                        }
                        ProChronoPacket answer = answer(ProChronoPacket.packetFromString(buffer.substring(0, range.size)));
                        buffer.delete(0, range.size);
                        if (answer != null) {
                            answers.write((":" + answer.stringToTransmit()).getBytes("US-ASCII"));
                            answers.flush();
                        }
                    }
                }
            } catch (IOException e) {
                // the app closed the connection
            }
        }, "ChronographStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /** Bluetooth discovery finds the stand-in by its name and address. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            boolean started = super.startDiscovery();
            if (device != null && isEnabled()) {
                BluetoothDevice found = ShadowBluetoothDevice.newInstance(ADDRESS);
                shadowOf(found).setName(NAME);
                Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, found);
                RuntimeEnvironment.getApplication().sendBroadcast(intent);
            }
            return started;
        }
    }

    /** The RFCOMM socket the app opens reaches the stand-in when it is opened to the stand-in's address. */
    @Implements(BluetoothDevice.class)
    public static class ShadowDevice extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice realDevice;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                throw new IOException("Bluetooth is not enabled");
            }
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket shadowSocket = shadowOf(socket);
            if (device != null && device.on && ADDRESS.equals(realDevice.getAddress())) {
                device.serve(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder());
            } else {
                // No device answers there: connect() throws this, as it does on a phone.
                shadowSocket.setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
                socket.close();
            }
            return socket;
        }
    }
}
