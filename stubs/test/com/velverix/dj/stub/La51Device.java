package com.velverix.dj.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the LA51 voice recorder, a Bluetooth LE device, under Robolectric: a small
 * simulated device for runs and tests, not the real recorder firmware.
 *
 * <p>It advertises as "LA51…" to the scans the app starts with BluetoothLeScanner.startScan, and
 * answers connectGatt through Robolectric's shadow device and shadow gatt: it offers service F0F0
 * (F0F1 write; F0F2 replies, F0F3 realtime, F0F4 file data, each notify with a 0x2902
 * descriptor), reads each frame written to F0F1 as it comes and answers it on F0F2 as the
 * recorder protocol says (frames {@code 80 08 02 CMD LEN payload crc} in,
 * {@code 08 80 02 CMD LEN payload crc} out, CRC-16/ARC low byte first). It keeps its own serial
 * number, bound alias id, settings, recording state and stored files.
 *
 * <p>It hooks in through ShadowBluetoothDevice's gatt connection interceptor: each new
 * BluetoothGatt gets a relay callback that sees every write and passes every callback on to the
 * app's callback through the main looper, as a real gatt does through its handler. No
 * {@code @Config(shadows=…)} is needed. Work passes through the main looper: tests idle it.
 */
public final class La51Device {

    public static final UUID SERVICE = UUID.fromString("0000F0F0-0000-1000-8000-00805F9B34FB");
    public static final UUID WRITE = UUID.fromString("0000F0F1-0000-1000-8000-00805F9B34FB");
    public static final UUID REPLY = UUID.fromString("0000F0F2-0000-1000-8000-00805F9B34FB");
    public static final UUID REALTIME = UUID.fromString("0000F0F3-0000-1000-8000-00805F9B34FB");
    public static final UUID FILE_DATA = UUID.fromString("0000F0F4-0000-1000-8000-00805F9B34FB");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /** Advertising interval while discoverable and not connected. */
    private static final long ADVERTISE_MS = 500;
    /** File bytes per F0F4 notification (the device runs with an MTU of 247). */
    private static final int CHUNK = 244;
    /** Time between two F0F4 notifications of a transfer. */
    private static final long CHUNK_MS = 5;

    // Settings reported by 0x05; tests may read and change them (call notifyInfoChanged after).
    public long totalMb;
    public long freeMb;
    public int charging;
    public int battery;
    public int version;
    public int usbSupport;
    public int mode;
    public int led;
    public String model;
    public int autoOff;
    public int noise;
    public int voiceControl;
    public int segment;
    public int screen;
    public int usbState;
    /** Scenario byte given to new recordings: 0 call, anything else meeting. */
    public int scenario;

    private final Context context;
    private final BluetoothDevice device;
    private final String name;
    private final String serialNumber;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Link> links = new ArrayList<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final List<byte[]> receivedFrames = new ArrayList<>();
    private final Runnable advertiser = this::advertise;

    private boolean discoverable;
    private String boundId = "";
    private long clockOffsetMs;
    /** Name of the running or paused recording, null when idle. */
    private String recordingName;
    private boolean paused;
    private long recordedMs;
    private long runningSince;
    private Transfer transfer;

    private static final class StoredFile {
        final byte[] bytes;
        final int scenario;

        StoredFile(byte[] bytes, int scenario) {
            this.bytes = bytes;
            this.scenario = scenario;
        }
    }

    private La51Device(Context context, String address, String name, String serialNumber) {
        this.context = context.getApplicationContext();
        this.name = name;
        this.serialNumber = serialNumber;
        this.device = adapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(this::onNewGatt);
        defaults();
    }

    /**
     * Puts a recorder in range: the device with this address gets the name, the gatt service and
     * the answers, and starts advertising.
     */
    public static La51Device install(Context context, String address, String name, String serialNumber) {
        La51Device la51 = new La51Device(context, address, name, serialNumber);
        la51.setDiscoverable(true);
        return la51;
    }

    private void defaults() {
        totalMb = 61440;
        freeMb = 60000;
        charging = 0;
        battery = 80;
        version = 0x000102;
        usbSupport = 0;
        mode = 1;
        led = 1;
        model = "LA51";
        autoOff = 0;
        noise = 0;
        voiceControl = 0;
        segment = 0;
        screen = 0;
        usbState = 0;
        scenario = 1;
    }

    // ================== state for runs and tests ==================

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /** The bound alias id, "" when unbound. */
    public String getBoundId() {
        return boundId;
    }

    public void setBoundId(String boundId) {
        this.boundId = boundId == null ? "" : boundId;
    }

    public List<String> getFileNames() {
        return new ArrayList<>(files.keySet());
    }

    /** The stored bytes of a file, null when the device has no such file. */
    public byte[] getFileBytes(String name) {
        StoredFile file = files.get(name);
        return file == null ? null : file.bytes;
    }

    /** Stores a file as if recorded earlier; the name is 14 characters, yyyyMMddHHmmss. */
    public void addFile(String name, byte[] bytes, int scenario) {
        files.put(name, new StoredFile(bytes, scenario));
    }

    public boolean isRecording() {
        return recordingName != null;
    }

    public boolean isPaused() {
        return recordingName != null && paused;
    }

    /** Name of the running or paused recording, null when idle. */
    public String getRecordingName() {
        return recordingName;
    }

    /** Every valid frame the app wrote to F0F1, in order. */
    public List<byte[]> getReceivedFrames() {
        return receivedFrames;
    }

    public boolean isConnected() {
        return hasLink();
    }

    public boolean isDiscoverable() {
        return discoverable;
    }

    /** Starts or stops advertising. A connect attempt while not advertising never completes. */
    public void setDiscoverable(boolean discoverable) {
        this.discoverable = discoverable;
        main.removeCallbacks(advertiser);
        if (discoverable) {
            main.post(advertiser);
        }
    }

    /** The record button pressed on the device itself: starts a recording and tells the app. */
    public void startRecordingOnDevice() {
        if (recordingName == null) {
            startRecording();
            broadcast(0x06, recordFrame(0));
        }
    }

    /** The stop button pressed on the device itself: the recording becomes a file; tells the app. */
    public void stopRecordingOnDevice() {
        if (recordingName != null) {
            broadcast(0x07, withName(0, stopRecording()));
        }
    }

    /** Tells the app that the device information changed (0x0F); the app reads 0x05 again. */
    public void notifyInfoChanged() {
        broadcast(0x0F, new byte[]{0});
    }

    /** The device ends its connections, as when it is switched off or goes out of range. */
    public void dropConnection() {
        for (Link link : new ArrayList<>(links)) {
            link.shadow.notifyDisconnection(device.getAddress());
        }
    }

    /** A silent MP3 (MPEG-1 layer III, 32 kbit/s, 44.1 kHz, mono) of about this many seconds. */
    public static byte[] silentMp3(int seconds) {
        int frames = (int) Math.ceil(seconds * 44100.0 / 1152);
        byte[] bytes = new byte[frames * 104];
        for (int i = 0; i < frames; i++) {
            bytes[i * 104] = (byte) 0xFF;
            bytes[i * 104 + 1] = (byte) 0xFB;
            bytes[i * 104 + 2] = (byte) 0x10;
            bytes[i * 104 + 3] = (byte) 0xC4;
        }
        return bytes;
    }

    // ================== radio ==================

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private boolean hasLink() {
        links.removeIf(link -> link.shadow.isClosed());
        return !links.isEmpty();
    }

    /** One advertisement to every scan running now, then again after ADVERTISE_MS. */
    private void advertise() {
        if (!discoverable) {
            return;
        }
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null && !hasLink()) {
            byte[] name = this.name.getBytes(StandardCharsets.UTF_8);
            byte[] adv = new byte[3 + 2 + name.length + 4];
            System.arraycopy(new byte[]{2, 0x01, 0x06, (byte) (name.length + 1), 0x09}, 0, adv, 0, 5);
            System.arraycopy(name, 0, adv, 5, name.length);
            System.arraycopy(new byte[]{3, 0x03, (byte) 0xF0, (byte) 0xF0}, 0, adv, 5 + name.length, 4);
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -60,
                    SystemClock.elapsedRealtimeNanos());
            ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowScanner.getActiveScans())) {
                if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                        || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        main.postDelayed(advertiser, ADVERTISE_MS);
    }

    /** connectGatt made a new gatt for this device: relay its callbacks and report the connection. */
    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        Link link = new Link(gatt, shadow, shadow.getGattCallback());
        shadow.setGattCallback(link);
        shadow.addDiscoverableService(link.service);
        for (BluetoothGattCharacteristic characteristic : link.service.getCharacteristics()) {
            if (characteristic.getDescriptor(CCCD) != null) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        main.post(() -> {
            if (discoverable && !shadow.isClosed()) {
                links.add(link);
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    private static BluetoothGattService newService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (UUID uuid : new UUID[]{REPLY, REALTIME, FILE_DATA}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /**
     * One app-side gatt: stands between the shadow gatt and the app's callback. The gatt may be
     * called from any thread (Nordic's delayed steps run on a java.util.Timer thread); the device
     * acts and the app is called back on the main looper. Notifications go out only once the app
     * enabled them.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattService service = newService();
        final Set<UUID> subscribed = new HashSet<>();
        boolean connected;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = app;
        }

        void notify(UUID uuid, byte[] value) {
            main.post(() -> {
                if (connected && !shadow.isClosed() && subscribed.contains(uuid)) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                    characteristic.setValue(value);
                    app.onCharacteristicChanged(gatt, characteristic, value);
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                connected = newState == BluetoothProfile.STATE_CONNECTED;
                if (!connected) {
                    links.remove(this);
                    if (transfer != null && transfer.link == this) {
                        stopTransfer();
                    }
                }
                app.onConnectionStateChange(g, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue() == null ? null : characteristic.getValue().clone();
            main.post(() -> {
                app.onCharacteristicWrite(g, characteristic, status);
                if (status == BluetoothGatt.GATT_SUCCESS && WRITE.equals(characteristic.getUuid())) {
                    onFrame(this, value);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            main.post(() -> {
                if (CCCD.equals(descriptor.getUuid())) {
                    if (value != null && value.length == 2 && (value[0] & 0x03) != 0) {
                        subscribed.add(descriptor.getCharacteristic().getUuid());
                    } else {
                        subscribed.remove(descriptor.getCharacteristic().getUuid());
                    }
                }
                app.onDescriptorWrite(g, descriptor, status);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            main.post(() -> app.onCharacteristicRead(g, characteristic, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> app.onDescriptorRead(g, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            main.post(() -> app.onReadRemoteRssi(g, rssi, status));
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            main.post(() -> app.onPhyUpdate(g, txPhy, rxPhy, status));
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            main.post(() -> app.onPhyRead(g, txPhy, rxPhy, status));
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            main.post(() -> app.onReliableWriteCompleted(g, status));
        }
    }

    // ================== protocol ==================

    /** CRC-16/ARC: reflected polynomial 0xA001, initial value 0, no final XOR. */
    private static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** A reply frame as the recorder sends it: 08 80 02 cmd len payload crcLo crcHi. */
    public static byte[] frame(int cmd, byte[] payload) {
        byte[] frame = new byte[7 + payload.length];
        frame[0] = 0x08;
        frame[1] = (byte) 0x80;
        frame[2] = 0x02;
        frame[3] = (byte) cmd;
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        int crc = crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    private void reply(Link link, int cmd, byte[] payload) {
        link.notify(REPLY, frame(cmd, payload));
    }

    private void broadcast(int cmd, byte[] payload) {
        for (Link link : links) {
            reply(link, cmd, payload);
        }
    }

    /** A frame the app wrote to F0F1: checked like the device does, then answered. */
    private void onFrame(Link link, byte[] f) {
        if (f == null || f.length < 7 || f[0] != (byte) 0x80 || f[1] != 0x08 || f[2] != 0x02
                || f.length != 7 + (f[4] & 0xFF)
                || crc16(f, f.length - 2) != ((f[f.length - 2] & 0xFF) | (f[f.length - 1] & 0xFF) << 8)) {
            return;
        }
        receivedFrames.add(f);
        int cmd = f[3];
        byte[] p = Arrays.copyOfRange(f, 5, f.length - 2);
        byte[] ok = {0};
        byte[] failed = {1};
        switch (cmd) {
            case 0x01:
                reply(link, cmd, serialNumber.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x02:
                reply(link, cmd, Arrays.copyOf(boundId.getBytes(StandardCharsets.UTF_8), 17));
                break;
            case 0x03:
                if (p.length < 17) {
                    reply(link, cmd, failed);
                    break;
                }
                if (p[0] == 0) {
                    boundId = "";
                    if (p[16] == 1) {
                        files.clear();
                    }
                } else {
                    int end = 0;
                    while (end < p.length && p[end] != 0) {
                        end++;
                    }
                    boundId = new String(p, 0, end, StandardCharsets.UTF_8);
                }
                reply(link, cmd, ok);
                break;
            case 0x04:
                if (p.length < 6) {
                    reply(link, cmd, failed);
                    break;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.set(2000 + p[0], p[1] - 1, p[2], p[3], p[4], p[5]);
                clockOffsetMs = calendar.getTimeInMillis() - System.currentTimeMillis();
                reply(link, cmd, ok);
                break;
            case 0x05:
                reply(link, cmd, info());
                break;
            case 0x06:
                if (recordingName != null) {
                    reply(link, cmd, failed);
                    break;
                }
                startRecording();
                reply(link, cmd, recordFrame(0));
                break;
            case 0x07:
                reply(link, cmd, recordingName == null ? failed : withName(0, stopRecording()));
                break;
            case 0x08:
                if (recordingName == null || paused) {
                    reply(link, cmd, failed);
                    break;
                }
                recordedMs += System.currentTimeMillis() - runningSince;
                paused = true;
                reply(link, cmd, recordFrame(0));
                break;
            case 0x09:
                if (recordingName == null || !paused) {
                    reply(link, cmd, failed);
                    break;
                }
                runningSince = System.currentTimeMillis();
                paused = false;
                reply(link, cmd, recordFrame(0));
                break;
            case 0x0A:
                for (Map.Entry<String, StoredFile> entry : files.entrySet()) {
                    byte[] item = Arrays.copyOf(withName(0, entry.getKey()), 20);
                    int size = entry.getValue().bytes.length;
                    item[15] = (byte) (size >> 24);
                    item[16] = (byte) (size >> 16);
                    item[17] = (byte) (size >> 8);
                    item[18] = (byte) size;
                    item[19] = (byte) entry.getValue().scenario;
                    reply(link, cmd, item);
                }
                reply(link, cmd, new byte[]{2});
                break;
            case 0x0B:
                startTransfer(link, p);
                break;
            case 0x0C:
                stopTransfer();
                reply(link, cmd, ok);
                break;
            case 0x0D:
                boolean deleted = files.remove(new String(p, 0, Math.min(14, p.length), StandardCharsets.US_ASCII)) != null;
                reply(link, cmd, deleted ? ok : failed);
                break;
            case 0x12:
                stopTransfer();
                recordingName = null;
                boundId = "";
                files.clear();
                defaults();
                reply(link, cmd, ok);
                break;
            case 0x13:
            case 0x17:
            case 0x1A:
                if (p.length < 1) {
                    reply(link, cmd, failed);
                    break;
                }
                if (cmd == 0x13) {
                    usbSupport = p[0];
                } else if (cmd == 0x17) {
                    noise = p[0];
                } else {
                    screen = p[0];
                }
                reply(link, cmd, ok);
                break;
            case 0x15:
                // [0]: 0 recording, 1 idle, 2 paused.
                reply(link, cmd, recordingName == null ? new byte[]{1} : recordFrame(paused ? 2 : 0));
                break;
            default:
                // Commands the app does not send (format, LED, voice control, segment, phone type).
                reply(link, cmd, failed);
                break;
        }
    }

    /** The 44 bytes of 0x05. */
    private byte[] info() {
        byte[] b = new byte[44];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (totalMb >> (24 - 8 * i));
            b[4 + i] = (byte) (freeMb >> (24 - 8 * i));
        }
        b[8] = (byte) charging;
        b[9] = (byte) battery;
        b[10] = (byte) (recordingName == null ? 0 : paused ? 2 : 1);
        b[11] = (byte) version;
        b[12] = (byte) (version >> 8);
        b[13] = (byte) (version >> 16);
        b[14] = (byte) usbSupport;
        b[15] = (byte) mode;
        b[16] = (byte) led;
        byte[] modelBytes = model.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(modelBytes, 0, b, 17, Math.min(21, modelBytes.length));
        b[38] = (byte) autoOff;
        b[39] = (byte) noise;
        b[40] = (byte) voiceControl;
        b[41] = (byte) segment;
        b[42] = (byte) screen;
        b[43] = (byte) usbState;
        return b;
    }

    /** [0] status, [1..14] name; the rest zero. */
    private static byte[] withName(int status, String name) {
        byte[] b = new byte[15];
        b[0] = (byte) status;
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, b, 1, 14);
        return b;
    }

    /** [0] status, [1..14] the recording's name, [15] its scenario. */
    private byte[] recordFrame(int status) {
        byte[] b = Arrays.copyOf(withName(status, recordingName), 16);
        b[15] = (byte) scenario;
        return b;
    }

    private void startRecording() {
        recordingName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                .format(new Date(System.currentTimeMillis() + clockOffsetMs));
        paused = false;
        recordedMs = 0;
        runningSince = System.currentTimeMillis();
    }

    /** Ends the recording; it is stored as a file. Returns its name. */
    private String stopRecording() {
        String name = recordingName;
        long ms = recordedMs + (paused ? 0 : System.currentTimeMillis() - runningSince);
        files.put(name, new StoredFile(silentMp3((int) Math.max(1, ms / 1000)), scenario));
        recordingName = null;
        return name;
    }

    // ================== file transfer ==================

    /** A running 0x0B: the file's bytes from an offset, one F0F4 notification every CHUNK_MS. */
    private final class Transfer implements Runnable {
        final Link link;
        final byte[] bytes;
        int position;

        Transfer(Link link, byte[] bytes, int position) {
            this.link = link;
            this.bytes = bytes;
            this.position = position;
        }

        @Override
        public void run() {
            if (position >= bytes.length) {
                transfer = null;
                reply(link, 0x0B, new byte[]{2});
                return;
            }
            int end = Math.min(bytes.length, position + CHUNK);
            link.notify(FILE_DATA, Arrays.copyOfRange(bytes, position, end));
            position = end;
            main.postDelayed(this, CHUNK_MS);
        }
    }

    private void startTransfer(Link link, byte[] p) {
        stopTransfer();
        StoredFile file = p.length < 18 ? null : files.get(new String(p, 0, 14, StandardCharsets.US_ASCII));
        long offset = p.length < 18 ? 0 : ((p[14] & 0xFFL) << 24) | ((p[15] & 0xFF) << 16) | ((p[16] & 0xFF) << 8) | (p[17] & 0xFF);
        if (file == null || offset > file.bytes.length) {
            reply(link, 0x0B, new byte[]{1});
            return;
        }
        reply(link, 0x0B, new byte[]{0});
        transfer = new Transfer(link, file.bytes, (int) offset);
        main.post(transfer);
    }

    private void stopTransfer() {
        if (transfer != null) {
            main.removeCallbacks(transfer);
            transfer = null;
        }
    }
}
