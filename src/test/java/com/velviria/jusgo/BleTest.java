package com.velviria.jusgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.velviria.jusgo.activity.HomeActivity;
import com.velviria.jusgo.util.AesUtils;
import com.velviria.jusgo.util.CrcUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Bike 1 over Bluetooth: its token gives the MAC and the characteristic, its secret the AES key. */
public class BleTest extends AppTestBase {
    private static final String MAC = "C4:A8:28:0B:1A:01";
    private static final byte[] KEY = AesUtils.toBytes("242f23081fb0d4dcedc94401e6063907");
    private static final byte[] IV = AesUtils.toBytes("000102030405060708090a0b0c0d0e0f");
    private static final double LAT = 30.27415;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic ch;

    /** Logs in and opens home; the app searches, connects and subscribes on its own. */
    private void connect() throws Exception {
        link(true);
        waitUntil(() -> home.getString(R.string.ble_status_link).equals(text(home, R.id.ble_status_tv)));
        assertArrayEquals(new byte[]{1, 0}, shadowOf(gatt).getLatestWrittenBytes());
    }

    /** As connect(), up to the bike's link; notifications are allowed only if asked. */
    private BluetoothDevice link(boolean notifications) throws Exception {
        login("13800138000", "123456");
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        home = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        assertEquals(MAC, home.getMac());
        assertEquals(home.getString(R.string.ble_status_linking), text(home, R.id.ble_status_tv));
        // let the first server poll (1 s) show before the link stops the polling
        waitUntil(() -> text(home, R.id.opera_time).startsWith("响应时间"));
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ch = new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-c4a8280b1a01"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        shadowOf(gatt).addDiscoverableService(service);
        if (notifications) {
            shadowOf(gatt).allowCharacteristicNotification(ch);
        }
        shadowOf(gatt).notifyConnection(MAC);
        return device;
    }

    private static byte[] aes(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(data);
    }

    private static byte[] frame(ByteBuffer body) {
        return CrcUtil.setParamCRC(body.array());
    }

    private static ByteBuffer body(int size, String head) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).put(AesUtils.toBytes(head));
    }

    /** The bike notifies "$" + Base64(frame) + "!". */
    private void notifyBike(byte[] frame) {
        byte[] text = ("$" + Base64.getEncoder().encodeToString(frame) + "!").getBytes();
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Status: position and speed 25.5, voltage 0x1234, then the lock byte. */
    private void status(String lock, double lat) throws Exception {
        ByteBuffer b = body(62, "8033002024").putDouble(120.15515).putDouble(lat).putLong(0).putFloat(25.5f).putLong(0)
                .put(AesUtils.toBytes("2808")).putLong(0x1234L << 48).put(AesUtils.toBytes("0001" + lock));
        notifyBike(aes(Cipher.ENCRYPT_MODE, frame(b)));
    }

    /** The latest frame the app wrote, decrypted, its CRC checked. */
    private String written() throws Exception {
        String text = new String(shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(text, text.startsWith("$") && text.endsWith("!"));
        byte[] plain = aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text.substring(1, text.length() - 1)));
        assertArrayEquals(plain, CrcUtil.setParamCRC(Arrays.copyOf(plain, plain.length - 2)));
        return AesUtils.byte2hex(plain);
    }

    private static int visibility(HomeActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void bluetoothHandshakeStatusAndControls() throws Exception {
        assertEquals("313233343536373839B129", AesUtils.byte2hex(CrcUtil.setParamCRC("123456789".getBytes())));
        connect();
        byte[] hello = frame(body(14, "A00C00"));
        byte[] bad = hello.clone();
        bad[15] ^= 1;
        notifyBike(bad);
        assertArrayEquals(new byte[]{1, 0}, shadowOf(gatt).getLatestWrittenBytes());
        notifyBike(hello);
        assertTrue(written().startsWith("A01400A408"));

        status("5A", LAT);
        assertEquals(View.VISIBLE, visibility(home, R.id.layout_go));
        assertEquals(View.GONE, visibility(home, R.id.layout_main));
        assertEquals("25.50", text(home, R.id.speed_tv));
        assertEquals("46.60V", text(home, R.id.voltage_tv));

        click(home, R.id.lock_img);
        assertTrue(written().startsWith("8003008001A50000000000000000"));
        status("A5", LAT);
        assertEquals(View.VISIBLE, visibility(home, R.id.layout_main));
        assertEquals(View.GONE, visibility(home, R.id.layout_go));

        click(home, R.id.go_img);
        assertTrue(written().startsWith("80030080015A0000000000000000"));
        status("5A", LAT + 0.01);
        assertEquals(View.VISIBLE, visibility(home, R.id.layout_go));
        assertEquals("1.1Km", text(home, R.id.distance_tv));

        click(home, R.id.ring_btn);
        assertTrue(written().startsWith("8003008101030000000000000000"));

        shadowOf(gatt).notifyDisconnection(MAC);
        waitUntil(() -> home.getString(R.string.ble_status_unlink).equals(text(home, R.id.ble_status_tv)));

        // home closed: it no longer listens to the phone's Bluetooth
        controller.destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    @Test
    public void failedSubscriptionConnectsAgain() throws Exception {
        BluetoothDevice device = link(false);
        waitUntil(() -> shadowOf(device).getBluetoothGatts().size() == 2);
    }

    @Test
    public void linkedBannerGoesAfterDeviceTabLeaves() throws Exception {
        connect();
        View banner = home.findViewById(R.id.ble_status_tv);
        FragmentManager fm = home.getSupportFragmentManager();
        fm.beginTransaction().remove(fm.getFragments().get(0)).commitNow();
        waitUntil(() -> banner.getVisibility() == View.GONE);
    }

    @Test
    public void otaBeginChunksAndStop() throws Exception {
        connect();
        byte[] image = Files.readAllBytes(Paths.get("src/main/assets/syx0802_otatest_output.bin"));
        click(home, R.id.ota_begin);
        assertTrue(written().startsWith("800F00C00D" + AesUtils.byte2hex(body(4, "").putInt(image.length).array())
                + "000000000100000000000000000000000000000000"));
        for (int offset : new int[]{49, image.length - 26}) {
            byte[] offsetLe = body(4, "").putInt(offset).array();
            notifyBike(aes(Cipher.ENCRYPT_MODE, frame(body(14, "4006003108").put(offsetLe))));
            assertEquals("803B00C139" + AesUtils.byte2hex(offsetLe) + "00000000"
                    + AesUtils.byte2hex(Arrays.copyOfRange(image, offset, offset + 49)), written().substring(0, 124));
        }
        click(home, R.id.ota_stop);
        assertTrue(written().startsWith("800300C201010000000000000000"));
    }
}
