// Stand-in for the inuker Bluetooth LE library's BluetoothClient, on Android's Bluetooth LE API.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleMtuResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.receiver.listener.BluetoothBondListener;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.inuker.bluetooth.library.Constants.REQUEST_FAILED;
import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;

public class BluetoothClient {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int OP_TIMEOUT = 5000;
    private static final int EV_STATE = 1, EV_SERVICES = 2, EV_NOTIFY = 3, EV_WRITE = 4, EV_DESCRIPTOR = 5, EV_MTU = 6;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> mConnections = new HashMap<>();
    private final Map<String, List<BleConnectStatusListener>> mStatusListeners = new HashMap<>();
    private final Map<Object, BroadcastReceiver> mReceivers = new HashMap<>();
    private ScanCallback mScanCallback;
    private SearchResponse mSearchResponse;
    private final Runnable mSearchEnd = new Runnable() {
        @Override
        public void run() {
            SearchResponse response = endSearch();
            if (response != null) {
                response.onSearchStopped();
            }
        }
    };

    public BluetoothClient(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    public boolean isBluetoothOpened() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void openBluetooth() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    private BluetoothLeScanner getScanner() {
        return isBluetoothOpened() ? getAdapter().getBluetoothLeScanner() : null;
    }

    /**
     * Only one low-latency LE scan runs here, for the request's duration, while the library's
     * SearchRequest can also list classic Bluetooth searches and several scan tasks run in turn.
     */
    public void search(SearchRequest request, final SearchResponse response) {
        stopSearch();
        BluetoothLeScanner scanner = getScanner();
        mSearchResponse = response;
        if (scanner == null) {
            stopSearch();
            return;
        }
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                found(this, result);
            }
        };
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onSearchStarted();
            }
        });
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
        mHandler.postDelayed(mSearchEnd, request.getDuration());
    }

    private void found(final ScanCallback callback, final ScanResult result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mScanCallback == callback) {
                    // Only the device reaches the response in this stub; the ScanResult's RSSI and
                    // scan record are dropped, while the library's SearchResult carries both.
                    mSearchResponse.onDeviceFounded(new SearchResult(result.getDevice()));
                }
            }
        });
    }

    private SearchResponse endSearch() {
        SearchResponse response = mSearchResponse;
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null && mScanCallback != null) {
            scanner.stopScan(mScanCallback);
        }
        mHandler.removeCallbacks(mSearchEnd);
        mScanCallback = null;
        mSearchResponse = null;
        return response;
    }

    public void stopSearch() {
        final SearchResponse response = endSearch();
        if (response != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    response.onSearchCanceled();
                }
            });
        }
    }

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        String key = mac.toUpperCase();
        Connection connection = mConnections.get(key);
        if (connection != null && connection.profile != null) {
            post(response, REQUEST_SUCCESS, connection.profile);
            return;
        }
        if (connection != null) {
            connection.close();
        }
        BluetoothAdapter adapter = getAdapter();
        if (!isBluetoothOpened() || !BluetoothAdapter.checkBluetoothAddress(key)) {
            post(response, REQUEST_FAILED, null);
            return;
        }
        connection = new Connection(adapter.getRemoteDevice(key),
                options != null ? options : new BleConnectOptions.Builder().build(), response);
        mConnections.put(key, connection);
        connection.attempt();
    }

    public void disconnect(String mac) {
        Connection connection = mConnections.get(mac.toUpperCase());
        if (connection != null) {
            connection.close();
        }
    }

    public int getConnectStatus(String mac) {
        Connection connection = mConnections.get(mac.toUpperCase());
        // Only connected or disconnected is reported here, never the library's connecting or
        // disconnecting states; connected turns true as soon as the link is up, before service
        // discovery has finished.
        return connection != null && connection.connected
                ? Constants.STATUS_DEVICE_CONNECTED : Constants.STATUS_DEVICE_DISCONNECTED;
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> listeners = mStatusListeners.get(mac.toUpperCase());
        if (listeners == null) {
            listeners = new ArrayList<>();
            mStatusListeners.put(mac.toUpperCase(), listeners);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> listeners = mStatusListeners.get(mac.toUpperCase());
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    private void statusChanged(final String mac, final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<BleConnectStatusListener> listeners = mStatusListeners.get(mac);
                if (listeners != null) {
                    for (BleConnectStatusListener listener : new ArrayList<>(listeners)) {
                        listener.onConnectStatusChanged(mac, status);
                    }
                }
            }
        });
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        enqueue(mac, new Operation(EV_DESCRIPTOR, service, character, null, 1, response));
    }

    public void unnotify(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        enqueue(mac, new Operation(EV_DESCRIPTOR, service, character, null, 0, response));
    }

    /**
     * Writes here always use the no-response write type, and no acknowledged write, read or
     * readRssi exists in this stub, while the library offers all of them.
     */
    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        enqueue(mac, new Operation(EV_WRITE, service, character, value, 0, response));
    }

    public void requestMtu(String mac, int mtu, BleMtuResponse response) {
        enqueue(mac, new Operation(EV_MTU, null, null, null, mtu, response));
    }

    private void enqueue(final String mac, final Operation operation) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Connection connection = mConnections.get(mac.toUpperCase());
                if (connection == null) {
                    respond(operation.response, REQUEST_FAILED, null);
                } else {
                    connection.operations.add(operation);
                    connection.next();
                }
            }
        });
    }

    private void post(final Object response, final int code, final Object data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                respond(response, code, data);
            }
        });
    }

    private static void respond(Object response, int code, Object data) {
        if (response instanceof BleConnectResponse) {
            ((BleConnectResponse) response).onResponse(code, (BleGattProfile) data);
        } else if (response instanceof BleNotifyResponse) {
            ((BleNotifyResponse) response).onResponse(code);
        } else if (response instanceof BleUnnotifyResponse) {
            ((BleUnnotifyResponse) response).onResponse(code);
        } else if (response instanceof BleWriteResponse) {
            ((BleWriteResponse) response).onResponse(code);
        } else if (response instanceof BleMtuResponse) {
            ((BleMtuResponse) response).onResponse(code, (Integer) data);
        }
    }

    public void registerBluetoothStateListener(final BluetoothStateListener listener) {
        register(listener, BluetoothAdapter.ACTION_STATE_CHANGED, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    listener.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                }
            }
        });
    }

    public void registerBluetoothBondListener(final BluetoothBondListener listener) {
        register(listener, BluetoothDevice.ACTION_BOND_STATE_CHANGED, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    listener.onBondStateChanged(device.getAddress(),
                            intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
                }
            }
        });
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        unregister(listener);
    }

    public void unregisterBluetoothBondListener(BluetoothBondListener listener) {
        unregister(listener);
    }

    private void unregister(Object listener) {
        BroadcastReceiver receiver = mReceivers.remove(listener);
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
        }
    }

    private void register(Object listener, String action, BroadcastReceiver receiver) {
        if (!mReceivers.containsKey(listener)) {
            mReceivers.put(listener, receiver);
            mContext.registerReceiver(receiver, new IntentFilter(action));
        }
    }

    private static String key(UUID service, UUID character) {
        return service + "/" + character;
    }

    private class Connection extends BluetoothGattCallback {
        final String mac;
        final BluetoothDevice device;
        final BleConnectOptions options;
        final LinkedList<Operation> operations = new LinkedList<>();
        final Map<String, BleNotifyResponse> notifies = new HashMap<>();
        BleConnectResponse response;
        BluetoothGatt gatt;
        boolean connected;
        BleGattProfile profile;
        Operation current;
        int connectLeft;
        int discoverLeft;
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    discoverFailed();
                } else {
                    failed();
                }
            }
        };
        final Runnable operationTimeout = new Runnable() {
            @Override
            public void run() {
                finish(REQUEST_FAILED, null);
            }
        };

        Connection(BluetoothDevice device, BleConnectOptions options, BleConnectResponse response) {
            this.device = device;
            this.mac = device.getAddress();
            this.options = options;
            this.response = response;
            connectLeft = options.getConnectRetry();
        }

        void attempt() {
            discoverLeft = options.getServiceDiscoverRetry();
            gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? device.connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE)
                    : device.connectGatt(mContext, false, this);
            if (gatt == null) {
                failed();
            } else {
                mHandler.postDelayed(timeout, options.getConnectTimeout());
            }
        }

        void discover() {
            mHandler.removeCallbacks(timeout);
            if (gatt.discoverServices()) {
                mHandler.postDelayed(timeout, options.getServiceDiscoverTimeout());
            } else {
                discoverFailed();
            }
        }

        void discoverFailed() {
            if (discoverLeft-- > 0) {
                discover();
            } else {
                failed();
            }
        }

        void failed() {
            closeGatt();
            if (connectLeft-- > 0) {
                attempt();
            } else {
                close();
            }
        }

        void closeGatt() {
            mHandler.removeCallbacks(timeout);
            if (profile != null) {
                statusChanged(mac, Constants.STATUS_DISCONNECTED);
            }
            profile = null;
            connected = false;
            notifies.clear();
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }

        void close() {
            closeGatt();
            if (mConnections.get(mac) == this) {
                mConnections.remove(mac);
            }
            if (response != null) {
                post(response, REQUEST_FAILED, null);
                response = null;
            }
            mHandler.removeCallbacks(operationTimeout);
            if (current != null) {
                operations.addFirst(current);
                current = null;
            }
            while (!operations.isEmpty()) {
                post(operations.poll().response, REQUEST_FAILED, null);
            }
        }

        void next() {
            if (current != null || operations.isEmpty()) {
                return;
            }
            current = operations.poll();
            mHandler.postDelayed(operationTimeout, OP_TIMEOUT);
            BluetoothGattCharacteristic c = find(current.service, current.character);
            boolean started;
            if (profile == null) {
                started = false;
            } else if (current.kind == EV_MTU) {
                started = gatt.requestMtu(current.arg);
            } else if (c == null) {
                started = false;
            } else if (current.kind == EV_WRITE) {
                started = write(c, current.value);
            } else {
                started = subscribe(c, current.arg == 1);
            }
            if (!started) {
                finish(REQUEST_FAILED, null);
            }
        }

        BluetoothGattCharacteristic find(UUID service, UUID character) {
            BluetoothGattService s = gatt != null && service != null ? gatt.getService(service) : null;
            return s != null && character != null ? s.getCharacteristic(character) : null;
        }

        boolean write(BluetoothGattCharacteristic c, byte[] value) {
            int type = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return gatt.writeCharacteristic(c, value, type) == BluetoothStatusCodes.SUCCESS;
            }
            c.setWriteType(type);
            c.setValue(value);
            return gatt.writeCharacteristic(c);
        }

        boolean subscribe(BluetoothGattCharacteristic c, boolean enable) {
            if (!enable) {
                notifies.remove(key(current.service, current.character));
            }
            if (!gatt.setCharacteristicNotification(c, enable)) {
                return false;
            }
            BluetoothGattDescriptor d = c.getDescriptor(CCC);
            if (d == null) {
                event(gatt, EV_DESCRIPTOR, BluetoothGatt.GATT_SUCCESS, 0, null, null);
                return true;
            }
            byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return gatt.writeDescriptor(d, value) == BluetoothStatusCodes.SUCCESS;
            }
            d.setValue(value);
            return gatt.writeDescriptor(d);
        }

        void finish(int code, Object data) {
            Operation operation = current;
            if (operation == null) {
                return;
            }
            current = null;
            mHandler.removeCallbacks(operationTimeout);
            if (code == REQUEST_SUCCESS && operation.kind == EV_DESCRIPTOR && operation.arg == 1) {
                notifies.put(key(operation.service, operation.character), (BleNotifyResponse) operation.response);
            }
            respond(operation.response, code, data);
            next();
        }

        void event(final BluetoothGatt g, final int type, final int status, final int value,
                   final BluetoothGattCharacteristic c, final byte[] data) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt && mConnections.get(mac) == Connection.this) {
                        handle(type, status == BluetoothGatt.GATT_SUCCESS, value, c, data);
                    }
                }
            });
        }

        void handle(int type, boolean ok, int value, BluetoothGattCharacteristic c, byte[] data) {
            if (type == EV_STATE) {
                if (ok && value == BluetoothProfile.STATE_CONNECTED) {
                    if (!connected) {
                        connected = true;
                        discover();
                    }
                } else if (!ok || value == BluetoothProfile.STATE_DISCONNECTED) {
                    if (response != null) {
                        failed();
                    } else {
                        close();
                    }
                }
            } else if (type == EV_SERVICES) {
                if (response == null) {
                    return;
                }
                if (!ok) {
                    discoverFailed();
                    return;
                }
                mHandler.removeCallbacks(timeout);
                profile = new BleGattProfile(gatt.getServices());
                statusChanged(mac, Constants.STATUS_CONNECTED);
                BleConnectResponse r = response;
                response = null;
                r.onResponse(REQUEST_SUCCESS, profile);
            } else if (type == EV_NOTIFY) {
                UUID service = c.getService().getUuid();
                BleNotifyResponse r = notifies.get(key(service, c.getUuid()));
                if (r != null) {
                    r.onNotify(service, c.getUuid(), data);
                }
            } else if (current != null && current.kind == type) {
                finish(ok ? REQUEST_SUCCESS : REQUEST_FAILED, type == EV_MTU ? Integer.valueOf(value) : null);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            event(g, EV_STATE, status, newState, null, null);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            event(g, EV_SERVICES, status, 0, null, null);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            event(g, EV_WRITE, status, 0, null, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            event(g, EV_DESCRIPTOR, status, 0, null, null);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            event(g, EV_MTU, status, mtu, null, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            event(g, EV_NOTIFY, BluetoothGatt.GATT_SUCCESS, 0, c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            event(g, EV_NOTIFY, BluetoothGatt.GATT_SUCCESS, 0, c, value);
        }
    }

    private static class Operation {
        final int kind;
        final UUID service;
        final UUID character;
        final byte[] value;
        final int arg;
        final Object response;

        Operation(int kind, UUID service, UUID character, byte[] value, int arg, Object response) {
            this.kind = kind;
            this.service = service;
            this.character = character;
            this.value = value;
            this.arg = arg;
            this.response = response;
        }
    }
}
