/*
 * Hosts a two-page screen (a device page and a user page) and drives the whole BLE session with
 * one bike. The session runs through these steps: scan for the MAC derived from the stored BLE
 * token, connect, pick the characteristic whose UUID contains that token, subscribe to it, and
 * then answer device notifications. Incoming frames are decrypted with the stored secret and
 * sorted into a handshake reply, OTA data or bike data, and results are pushed to fragments
 * through the listener interfaces they register. The connection flags, timing fields and status
 * text are shared mutable state that every callback resets or updates. Stored preferences (token,
 * secret, service and characteristic UUIDs) are the single source of truth for which device is
 * targeted.
 */
package com.velviria.jusgo.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleMtuResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.receiver.listener.BluetoothBondListener;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.inuker.bluetooth.library.utils.ByteUtils;
import com.velviria.jusgo.R;
import com.velviria.jusgo.adapter.MyViewPagerAdapter;
import com.velviria.jusgo.fragment.DeviceFrag;
import com.velviria.jusgo.fragment.UserFrag;
import com.velviria.jusgo.http.okhttp.utils.MyPreference;
import com.velviria.jusgo.manager.ActivityManager;
import com.velviria.jusgo.manager.ClientManager;
import com.velviria.jusgo.model.Bike;
import com.velviria.jusgo.util.AesUtils;
import com.velviria.jusgo.util.Base64Decoder;
import com.velviria.jusgo.util.CrcUtil;
import com.velviria.jusgo.util.LogUtil;
import com.velviria.jusgo.util.ToastUtil;
import com.velviria.jusgo.view.ViewPagerSlide;

import devlight.io.library.ntb.NavigationTabBar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;
import static com.inuker.bluetooth.library.Constants.STATUS_CONNECTED;
import static com.inuker.bluetooth.library.Constants.STATUS_DEVICE_CONNECTED;

public class HomeActivity extends BaseActivity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not branch on it.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;//存储权限请求码
    /**
     * All five permissions are requested together whenever any one of them is missing, so a single
     * denial makes the whole dialog reappear on the next check.
     */
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};
    private NavigationTabBar navigationTabBar;
    private ViewPagerSlide MyPager;
    private List<Fragment> fragmentList;
    private MyViewPagerAdapter mAdapter;
    /**
     * These five callbacks are supplied by the fragments through the set...Listener methods and
     * are invoked directly from BLE callbacks, so they must be registered before any scan, notify
     * or write result arrives.
     */
    private onBleListener bleListener;
    private onStatusListener statusListener;
    private onConnectingListener connectListener;
    private onAlarmListener alarmListener;
    private onOtaListener otaListener;
    /**
     * Guards connectDevice so only one connect request is in flight; it is set before connect and
     * cleared at the start of the connect response.
     */
    private boolean isConnecting;
    /**
     * Becomes true only after the handshake reply has been written in aesEncrypt or the status
     * listener reports STATUS_CONNECTED; connectDeviceIfNeeded skips scanning while it is true.
     */
    private boolean isConnected;
    /**
     * True only between a successful notify subscription and a disconnect, unnotify or
     * Bluetooth-off event; changeBleConnnect uses it to decide whether the current link can be
     * reused.
     */
    private boolean isNotify;
    private TextView mBleTimeTv;
    /**
     * Every device seen during the current scan, deduplicated and cleared on each scan start;
     * onSearchStopped checks it to tell whether the target MAC was ever seen.
     */
    private List<SearchResult> mDevices = new ArrayList<>();
    /**
     * The same 16-byte array is passed as the IV to every AesUtils encrypt and decrypt call in
     * this class, so both directions depend on it staying unchanged.
     */
    public byte[] mIv = {0, 1, 2, 3, 4, 5, 6, 7,
            8, 9, 0xA, 0xB, 0xC, 0xD, 0xE, 0xF};
    private long mExitTime;
    /**
     * Consecutive notify-subscription failures; it resets to 0 on a successful subscription and
     * caps automatic reconnects at 10.
     */
    private int count = 0;
    /**
     * Timestamps for the status text: startTime marks scan start, searchTime marks when the device
     * is found, and notifyStartTime marks the connect response. For example, a scan starting at
     * 1000 ms, device found at 1800, connected at 2500 and subscribed at 2650 gives T1 800, T2 700
     * and T3 150.
     */
    private long startTime = 0, searchTime = 0, notifyStartTime = 0, notifyTime = 0,
            successTime = 0;
    /**
     * Accumulates the T1/T2/T3 lines shown in mBleTimeTv; it is cleared after a final result is
     * shown so the next attempt starts with empty text.
     */
    private String msg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Permissions are requested first, Bluetooth is switched on if needed, and only then are
        // the views built. No connection starts here, because initBle runs only from
        // changeBleConnnect.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //存储权限判断
        verifyStoragePermissions(this);
        checkBle();
        intView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // Tears down the link when state is saved: stops notifications, disconnects, and drops the
        // status listener so no callback reaches this instance afterwards.
        isConnected = false;
        String mac = getMac();
        UUID service = getService();
        UUID character = getCharacter();
        // An empty token yields an empty MAC, which means no device was ever selected, so there is
        // nothing to release.
        if (!mac.equals("")) {
            ClientManager.getClient().unnotify(mac, service, character, mUnnotifyRsp);
            ClientManager.getClient().disconnect(mac);
            isConnected = false;
            ClientManager.getClient().unregisterConnectStatusListener(mac, mConnectStatusListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the adapter-state and bond listeners registered in initBle, then releases the
        // device the same way as onSaveInstanceState.
        ClientManager.getClient().unregisterBluetoothStateListener(mBluetoothStateListener);
        ClientManager.getClient().unregisterBluetoothBondListener(mBluetoothBondListener);
        isConnected = false;
        String mac = getMac();
        UUID service = getService();
        UUID character = getCharacter();
        if (!mac.equals("")) {
            ClientManager.getClient().unnotify(mac, service, character, mUnnotifyRsp);
            ClientManager.getClient().disconnect(mac);
            isConnected = false;
            ClientManager.getClient().unregisterConnectStatusListener(mac, mConnectStatusListener);
        }
    }

    /**
     * 判断存储权限是否开启
     *
     * @param activity
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Each check returns PERMISSION_GRANTED or PERMISSION_DENIED; any denied one triggers a
        // toast and a request for the full set.
        int permission1 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permission2 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int permission3 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission4 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permission5 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);

        if (permission1 != PackageManager.PERMISSION_GRANTED
                || permission2 != PackageManager.PERMISSION_GRANTED
                || permission3 != PackageManager.PERMISSION_GRANTED
                || permission4 != PackageManager.PERMISSION_GRANTED
                || permission5 != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity.getApplicationContext(), "没有权限,请手动开启定位权限", Toast.LENGTH_SHORT).show();
            // 请求权限
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are not inspected; a denied permission is only asked for again the next time
        // verifyStoragePermissions runs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showAlarm() {
        // Expects the launching intent to carry a "type" extra; only the matching type switches to
        // page 1 and forwards the "content" extra to the alarm listener.
        if (getIntent().getStringExtra("type").equals("UMENGALARM")) {
            MyPager.setCurrentItem(1);
            String msgStr = getIntent().getStringExtra("content");
            alarmListener.getAlarm(msgStr);
        }
    }

    private void checkBle() {
        // Calls openBluetooth when the adapter is off; the scan itself starts later from
        // mBluetoothStateListener once the adapter reports it is on.
        if (!ClientManager.getClient().isBluetoothOpened()) {
            dismissProgressDialog();
            Log.w("ble", "手机蓝牙未开启");
            ClientManager.getClient().openBluetooth();
        }
    }

    /**
     * Builds the pager with DeviceFrag at index 0 and UserFrag at index 1, with swiping turned off
     * so pages change only through the tab bar.
     */
    private void intView() {
        mBleTimeTv = findViewById(R.id.ble_time_tv);
        MyPager = findViewById(R.id.main_mypager);
        fragmentList = new ArrayList<>();
        fragmentList.add(DeviceFrag.newInstance());
        fragmentList.add(UserFrag.newInstance());
        MyPager.setScroll(false);
        mAdapter = new MyViewPagerAdapter(getSupportFragmentManager(), fragmentList);
        MyPager.setAdapter(mAdapter);
        MyPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The timing text belongs to the device page, so it is hidden while the user page
                // (index 1) is shown.
                if (position == 1) {
                    mBleTimeTv.setVisibility(View.GONE);
                } else {
                    mBleTimeTv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        getResources().getStringArray(R.array.default_preview);
        navigationTabBar = findViewById(R.id.ntb_horizontal);
        // Binds the tab bar to the pager starting on page 0; the two models added below must
        // follow the fragment order in fragmentList.
        navigationTabBar.setViewPager(MyPager, 0);
        navigationTabBar.setActiveColor(ContextCompat.getColor(this, R.color.bar_bg));
        navigationTabBar.setIsBadged(false);
        navigationTabBar.setIsTitled(false);
        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.ic_device),
                        Color.parseColor("#ffffff")
                ).selectedIcon(getResources().getDrawable(R.drawable.ic_device_on))
                        .title("")
                        .badgeTitle("")
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.ic_user),
                        Color.parseColor("#ffffff")
                ).selectedIcon(getResources().getDrawable(R.drawable.ic_user_on))
                        .title("")
                        .badgeTitle("")
                        .build()
        );
        navigationTabBar.setModels(models);
        navigationTabBar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //取消掉提示
                navigationTabBar.getModels().get(position).hideBadge();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Shows the tab badges one after another: after 500 ms, model i shows its badge after a
        // further i × 100 ms, so the two tabs show theirs at 500 ms and 600 ms.
        navigationTabBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < navigationTabBar.getModels().size(); i++) {
                    final NavigationTabBar.Model model = navigationTabBar.getModels().get(i);
                    navigationTabBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            model.showBadge();
                        }
                    }, i * 100);
                }
            }
        }, 500);

        // An alarm delivered through this inherited hook switches to page 0 and hands its text to
        // alarmListener.
        setUmengListener(new onUmengListener() {
            @Override
            public void getAlarm(String umeng) {
                MyPager.setCurrentItem(0);
                alarmListener.getAlarm(umeng);
            }
        });
    }

    /**
     * Registers the adapter-state and bond listeners and starts a scan, but only when a BLE token
     * is stored; otherwise nothing is registered.
     */
    private void initBle() {
        String mac = getMac();
        Log.w("ble", "mac：：" + mac);
        if (!mac.equals("")) {
            //注册监听蓝牙状态
            ClientManager.getClient().registerBluetoothStateListener(mBluetoothStateListener);
            ClientManager.getClient().registerBluetoothBondListener(mBluetoothBondListener);
            connectDeviceIfNeeded();
        }
    }

    /**
     * Switches the BLE session to the given bike. If its token matches the current one, the device
     * is connected and notifications are on, the existing link is kept. Otherwise the old MAC is
     * disconnected, the bike's id, token and secret are stored, and initBle starts over with the
     * new MAC.
     */
    public void changeBleConnnect(Bike bike) {
        int status = 0;
        String mac = getMac();
        if (!mac.equals("")) {
            // With no stored MAC the status stays 0, which never equals STATUS_DEVICE_CONNECTED,
            // so the method always takes the reconnect branch.
            status = ClientManager.getClient().getConnectStatus(mac);
        } else {
            dismissProgressDialog();
        }
        String token = getToken();
        if (token.equals(bike.getToken()) && status == STATUS_DEVICE_CONNECTED && isNotify) {
            dismissProgressDialog();
        } else {
            ClientManager.getClient().disconnect(mac);
            isConnected = false;
            ClientManager.getClient().unregisterConnectStatusListener(mac, mConnectStatusListener);
            MyPreference.getInstance(HomeActivity.this).putDeviceId(bike.getBike_id());
            MyPreference.getInstance(HomeActivity.this).putBleToken(bike.getToken());
            MyPreference.getInstance(HomeActivity.this).putSecret(bike.getSecret());
            initBle();
        }
    }

    /**
     * Starts a fresh scan only when the adapter is on and no connection is recorded, clearing the
     * per-attempt timings first.
     */
    private void connectDeviceIfNeeded() {
        if (ClientManager.getClient().isBluetoothOpened() && !isConnected) {
            startTime = System.currentTimeMillis();
            searchTime =0;
            notifyStartTime = 0;
            notifyTime = 0;
            successTime = 0;
            searchDevice();
        }
    }

    private void connectDevice() {
        final String mac = getMac();
        // The flag blocks overlapping connects, for example a retry thread firing while an earlier
        // connect is still pending.
        if (!isConnecting) {
            isConnecting = true;
            Log.w("ble", "connect start mac：" + mac);
            if (!mac.equals("")) {
                final String tokenStr = getToken();
                BleConnectOptions options = new BleConnectOptions.Builder()
                        .setConnectRetry(3)   // 连接如果失败重试3次
                        .setConnectTimeout(5 * 1000)   // 连接超时5s
                        .setServiceDiscoverRetry(3)  // 发现服务如果失败重试3次
                        .setServiceDiscoverTimeout(2 * 1000)  // 发现服务超时2s
                        .build();

                ClientManager.getClient().connect(mac, options, new BleConnectResponse() {
                    @Override
                    public void onResponse(int code, BleGattProfile profile) {
                        isConnecting = false;
                        BluetoothLog.v(String.format("profile:\n%s", profile));
                        if (code == REQUEST_SUCCESS) {
                            ClientManager.getClient().registerConnectStatusListener(mac, mConnectStatusListener);
                            Log.w("ble", "connect success  mNotify::" + isNotify);
                            Log.w("ble", "token" + tokenStr);
                            List<BleGattService> services = profile.getServices();
                            for (BleGattService service : services) {
                                List<BleGattCharacter> characters = service.getCharacters();
                                for (BleGattCharacter character : characters) {
                                    String uuid = character.getUuid().toString().toLowerCase();
                                    // The target characteristic is chosen by substring match
                                    // against the BLE token, case-insensitively. Its service and
                                    // characteristic UUIDs are persisted so that getService,
                                    // getCharacter and mNotifyRsp can find them later. If several
                                    // characteristics match, each one overwrites the stored pair
                                    // and gets its own notify request.
                                    if (uuid.contains(tokenStr.toLowerCase())) {
                                        String serviceStr = service.getUUID().toString();
                                        String characterStr = character.getUuid().toString();
                                        MyPreference.getInstance(HomeActivity.this).putService(serviceStr);
                                        MyPreference.getInstance(HomeActivity.this).putCharacter(characterStr);
                                        notifyStartTime = System.currentTimeMillis();
                                        // T2 is the time from device found (searchTime) to this
                                        // connect response.
                                        long t2 = System.currentTimeMillis() - searchTime;
                                        searchTime = 0;
                                        notifyTime = 0;
                                        successTime = 0;
                                        msg += "T2："+t2+"\n";
                                        mBleTimeTv.setText(msg);
                                        ClientManager.getClient().notify(mac, UUID.fromString(serviceStr),
                                                UUID.fromString(characterStr), mNotifyRsp);
                                    }
                                }
                            }
                        } else {
                            // On connect failure the text shows only the failure time, msg is
                            // cleared, and no retry is scheduled here.
                            notifyStartTime = System.currentTimeMillis();
                            long t2 = System.currentTimeMillis() - searchTime;
                            searchTime = 0;
                            notifyTime = 0;
                            successTime = 0;
                            msg += "T2："+t2+"\n";
                            mBleTimeTv.setText("连接失败：时间" + t2);
                            msg = "";
                        }
                    }
                });
            }
        }
    }


    /**
     * Handles a notification that is neither handshake nor OTA. It first writes a fixed two-byte
     * acknowledgement, then strips the "$" and "!" framing and decrypts the rest with the stored
     * secret. The plain text goes to bleListener only when a secret exists.
     */
    private void aesDecrypt(String value) {
        dismissProgressDialog();
        String mac = getMac();
        UUID service_UUID = getService();
        UUID character_UUID = getCharacter();
        if (!mac.equals("") && service_UUID != null && character_UUID != null) {
            byte[] byt = {0x00, 0x37};
            ClientManager.getClient().writeNoRsp(mac, service_UUID, character_UUID, byt, mWriteRsp);
            String str = value.replace("$", "").replace("!", "");
            String secret = getSecret();
            if (!secret.equals("")) {
                String result = AesUtils.
                        decrypt(AesUtils.toBytes(secret), str, mIv);
                bleListener.getBike(result);
                Log.d("车辆数据:", result);
            }
        }
    }

    /**
     * Answers the device's handshake frame. The input is hex text whose last 4 characters are a
     * CRC over the preceding bytes. For "…1234" the data is everything before "1234",
     * CRC-16/CCITT-FALSE is computed over its bytes and formatted with intToBytesLittle, and the
     * reply is sent only if this hex matches "1234" ignoring case.
     */
    private void aesEncrypt(String str) {
        String data = str.substring(0, str.length() - 4);
        String crcStr = str.substring(str.length() - 4, str.length());
        byte[] results = CrcUtil.intToBytesLittle(CrcUtil.crc_16_CCITT_False(AesUtils.toBytes(data), AesUtils.toBytes(data).length));
        String resultstr = AesUtils.bytesToHexString(results);
        if (resultstr.toUpperCase().equals(crcStr.toUpperCase())) {
            String hextime = Long.toHexString(System.currentTimeMillis());
            // Pads the hex millisecond clock to 16 characters with leading zeros; for example
            // "1f4" becomes "00000000000001f4". The same value is written twice into the reply
            // frame.
            String time = String.format("%16s", hextime).replaceAll(" ", "0");
            StringBuilder builder = new StringBuilder("");
            builder.append("a01400a408").append(time)
                    .append("a508").append(time)
                    .append("00000000000000");

            // The frame is passed through CrcUtil.setParamCRC, encrypted with the secret and IV,
            // wrapped as "$…!", and then sent as the bytes of that text via its hex form.
            byte[] crcData = CrcUtil.setParamCRC(AesUtils.toBytes(builder.toString()));
            final String crcResult = AesUtils.bytesToHexString(crcData);
            try {
                String mac = getMac();
                String secret = getSecret();
                UUID service_UUID = getService();
                UUID character_UUID = getCharacter();
                if (!mac.equals("") && !secret.equals("") && service_UUID != null && character_UUID != null) {
                    String result = "$" + AesUtils.
                            encrypt(AesUtils.toBytes(secret), crcResult, mIv) + "!";
                    String hexStr = AesUtils.stringToHexString(result);

                    byte[] resultByte = AesUtils.toBytes(hexStr);
                    ClientManager.getClient().writeNoRsp(mac, service_UUID, character_UUID, resultByte, mWriteRsp);
                    // Reaching this line is what marks the session as connected; if the CRC check
                    // fails, isConnected keeps its previous value.
                    isConnected = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Every notification from the stored characteristic goes through here. Its bytes are turned
     * back into "$…!" text, and two views are derived from it: the hex of the Base64-decoded
     * payload (base64Str) and the AES-decrypted payload (result). Routing follows a fixed order: a
     * "$A0" marker in the decoded hex means handshake (aesEncrypt), "$40" with "3108" in the
     * decrypted text goes to otaListener, and anything else goes to aesDecrypt.
     */
    private final BleNotifyResponse mNotifyRsp = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {

            UUID service_UUID = getService();
            UUID character_UUID = getCharacter();
            String secret = getSecret();

            // Notifications are ignored until a secret and both UUIDs are stored, and also when
            // they come from any other service or characteristic.
            if (!secret.equals("") && service_UUID != null && character_UUID != null) {
                if (service.equals(service_UUID) && character.equals(character_UUID)) {
                        String str = ByteUtils.hexStr2Str(ByteUtils.byteToString(value));
                        String base64Str = "$" + AesUtils.byte2hex(Base64Decoder.decodeToBytes(str.replace("$", "").replace("!", "")));
                        String str1 = str.replace("$", "").replace("!", "");
                        String result = "$" + AesUtils.
                                decrypt(AesUtils.toBytes(secret), str1, mIv);
                        Log.w("ble", "result:" + result + "    onNotify:" + str + "    Base64:" + base64Str);
                        if (base64Str.contains("$A0")) {
                            aesEncrypt(base64Str.replace("$", ""));
                        } else if (result.contains("$40") && result.contains("3108")) {
                            otaListener.getOta(result);
                        } else {
                            aesDecrypt(str);
                        }
                }
            }
        }

        @Override
        public void onResponse(int code) {
            String mac = getMac();
            final UUID service_UUID = getService();
            final UUID character_UUID = getCharacter();
            if (code == REQUEST_SUCCESS) {
                Log.w("ble", "mtu start");
                if (!mac.equals("") && service_UUID != null && character_UUID != null) {
                    // On success the client asks for an MTU of 400, marks notifications active,
                    // resets the retry count and writes a fixed two-byte frame. T3 measures the
                    // time from connect response to subscription.
                    ClientManager.getClient().requestMtu(mac, 400, mMtuResponse);
                    Log.w("ble", "notify REQUEST_SUCCESS");
                    isNotify = true;
                    count = 0;
                    byte[] byt = {0x01, 0x00};
                    notifyTime = System.currentTimeMillis();
                    long t3 = System.currentTimeMillis() - notifyStartTime;
                    notifyStartTime = 0;
                    successTime = 0;
                    msg += "T3："+t3+"\n";
                    mBleTimeTv.setText(msg);
                    msg = "";
                    ClientManager.getClient().writeNoRsp(mac, service_UUID, character_UUID, byt, mWriteRsp);
                }
            } else {
                // On failure all timings are reset, the device is disconnected and unsubscribed,
                // and connectDevice is retried after 300 ms on a new thread. This repeats at most
                // 10 times in a row, because count resets only on a successful subscription.
                long t3 = System.currentTimeMillis() - notifyStartTime;
                startTime = 0;
                searchTime = 0;
                notifyStartTime = 0;
                notifyTime = 0;
                successTime = 0;
                msg += "订阅失败，时间：" + t3 ;
                mBleTimeTv.setText(msg);
                msg = "";
                connectListener.isConnecting(false);
                ClientManager.getClient().disconnect(mac);
                ClientManager.getClient().unnotify(mac, service_UUID, character_UUID, mUnnotifyRsp);
                isNotify = false;
                if (ClientManager.getClient().getConnectStatus(mac) == STATUS_DEVICE_CONNECTED) {
                }
                dismissProgressDialog();
                Log.w("ble", "notify REQUEST_FAILED");
                // 订阅失败时已断开，延迟重新连接并订阅，连续最多10次
                if (count < 10) {
                    count++;
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Thread.sleep(300);
                                connectDevice();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }
        }
    };

    /**
     * Only logs the MTU outcome; the notify flow continues regardless of whether the MTU request
     * succeeds.
     */
    private final BleMtuResponse mMtuResponse = new BleMtuResponse() {
        @Override
        public void onResponse(int code, Integer data) {
            if (code == REQUEST_SUCCESS) {
                Log.w("ble", "request mtu success,mtu = " + data);
                Log.w("ble", "notify start");
            } else {
                Log.w("ble", "request mtu failed");
            }
        }
    };


    //写入
    private final BleWriteResponse mWriteRsp = new BleWriteResponse() {
        @Override
        public void onResponse(int code) {
            // Every write reports success or failure to statusListener, and a failed write also
            // tells the connecting listener that connecting has ended.
            if (code == REQUEST_SUCCESS) {
                Log.w("ble", "写入成功");
                statusListener.getStatus(true);
            } else {
                Log.w("ble", "写入失败");
                statusListener.getStatus(false);
                connectListener.isConnecting(false);
            }
        }
    };
    //关闭notify
    private final BleUnnotifyResponse mUnnotifyRsp = new BleUnnotifyResponse() {
        @Override
        public void onResponse(int code) {
            // Clears isNotify only on a successful unsubscribe; a failed unnotify leaves the flag
            // as it was.
            if (code == REQUEST_SUCCESS) {
                Log.w("ble", "notify断开");
                isNotify = false;
            }
        }
    };

    //蓝牙开关监听
    private final BluetoothStateListener mBluetoothStateListener = new BluetoothStateListener() {
        @Override
        public void onBluetoothStateChanged(boolean openOrClosed) {
            // Any adapter toggle invalidates the running timings and status text.
            startTime = 0;
            searchTime = 0;
            notifyStartTime =0 ;
            notifyTime = 0;
            successTime = 0;
            msg = "";
            mBleTimeTv.setText(msg);
            Log.w("ble", "手机蓝牙开启状态：" + openOrClosed);
            // Turning the adapter on starts a scan immediately, while turning it off marks
            // notifications inactive and reports a disconnected status.
            if (openOrClosed) {
                searchDevice();
            } else {
                isNotify = false;
                statusListener.getStatus(false);
            }
        }
    };

    public void searchDevice() {
        LogUtil.w("ble:开始搜索蓝牙");
        startTime = 0;
        // One BLE scan of 5000 ms; the target device is picked out in onDeviceFounded by MAC.
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(5000, 1).build();
        ClientManager.getClient().search(request, mSearchResponse);
    }


    //搜索监听
    private final SearchResponse mSearchResponse = new SearchResponse() {
        @Override
        public void onSearchStarted() {
            mDevices.clear();
            // T1 is measured from here, not from searchDevice, which sets startTime to 0.
            startTime = System.currentTimeMillis();
            BluetoothLog.w("onSearchStarted");
        }

        @Override
        public void onDeviceFounded(SearchResult device) {
            if (!mDevices.contains(device)) {
                mDevices.add(device);
            }
            String mac = getMac();
            // The MAC comparison ignores case, and the first match stops the scan and starts
            // connectDevice.
            if (device.getAddress().toUpperCase().equals(mac.toUpperCase())) {
                connectListener.isConnecting(true);
                ClientManager.getClient().stopSearch();
                Log.w("ble", "搜索到蓝牙" + device.getAddress());
                searchTime = System.currentTimeMillis();
                long t1 = System.currentTimeMillis() - startTime;
                startTime = 0;
                notifyStartTime = 0;
                notifyTime = 0;
                successTime = 0;
                msg += "T1："+t1+"\n";
                mBleTimeTv.setText(msg);
                connectDevice();
            }
        }

        @Override
        public void onSearchStopped() {
            // Builds an uppercase address list of everything seen and warns by toast when the
            // target MAC is not among it. The elapsed time is then appended and msg is cleared.
            String mac = getMac();
            List<String> address = new ArrayList<>();
            for (SearchResult device : mDevices) {
                address.add(device.getAddress().toUpperCase());
            }
            if (!address.contains(mac.toUpperCase())) {
                ToastUtil.showToast(HomeActivity.this, "未搜索到该蓝牙，请重试");
            }
            long t1 = System.currentTimeMillis() - startTime;
            startTime = 0;
            msg += "未搜索到蓝牙，时间："+t1+"毫秒";
            BluetoothLog.w("onSearchStopped");
            mBleTimeTv.setText(msg);
            msg = "";
        }

        @Override
        public void onSearchCanceled() {
            BluetoothLog.w("onSearchCanceled");
        }
    };


    //蓝牙绑定情况
    private final BluetoothBondListener mBluetoothBondListener = new BluetoothBondListener() {
        // Bond changes are received but not acted on.
        @Override
        public void onBondStateChanged(String mac, int bondState) {
            // bondState = Constants.BOND_NONE, BOND_BONDING, BOND_BONDED
        }
    };

    //连接状态监听
    private final BleConnectStatusListener mConnectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            BluetoothLog.v(String.format("DeviceDetailActivity onConnectStatusChanged %d in %s",
                    status, Thread.currentThread().getName()));
            // Only STATUS_CONNECTED counts as connected; any other status resets timings and marks
            // notifications inactive.
            isConnected = (status == STATUS_CONNECTED);
            if (isConnected) {
                dismissProgressDialog();
                Log.w("ble", "设备连接");
            } else {
                startTime = 0;
                searchTime = 0;
                notifyStartTime = 0;
                notifyTime = 0;
                successTime = 0;
                msg = "";
                Log.w("ble", "设备断开");
                synchronized(this) {
                    isNotify = false;
                    // The disconnected status is reported only when the stored login token
                    // (getToken in MyPreference, distinct from the BLE token) is non-empty.
                    if (!MyPreference.getInstance(HomeActivity.this).getToken().equals("")) {
                        statusListener.getStatus(false);
                    }
                }
            }
        }
    };

    // 每两个字符插入冒号，把蓝牙token转成MAC地址
    public String getMac() {
        String token = MyPreference.getInstance(this).getBleToken();
        StringBuffer s1 = new StringBuffer(token);
        for (int index = 2; index < s1.length(); index += 3) {
            s1.insert(index, ':');
        }
        return s1.toString();
    }

    /**
     * Returns null when nothing is stored; UUID.fromString throws IllegalArgumentException on a
     * stored string that is not a valid UUID.
     */
    public UUID getService() {
        String s = MyPreference.getInstance(this).getService();
        return !s.equals("") ? UUID.fromString(s) : null;
    }

    /**
     * Same rule as getService, applied to the stored characteristic UUID.
     */
    public UUID getCharacter() {
        String c = MyPreference.getInstance(this).getCharacter();
        return !c.equals("") ? UUID.fromString(c) : null;
    }

    public String getSecret() {
        return MyPreference.getInstance(this).getSecret();
    }

    /**
     * The raw BLE token that getMac formats and connectDevice matches against characteristic
     * UUIDs.
     */
    public String getToken() {
        return MyPreference.getInstance(this).getBleToken();
    }

    public boolean isNotify() {
        return isNotify;
    }

    public void setNotify(boolean notify) {
        isNotify = notify;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    /**
     * Receives decrypted bike data from aesDecrypt.
     */
    public interface onBleListener {
        void getBike(String bike);
    }

    /**
     * Receives true after a successful write and false after a failed write, Bluetooth switched
     * off or a disconnect.
     */
    public interface onStatusListener {
        void getStatus(boolean status);
    }

    /**
     * Told true when the target device is found and false when subscription or a write fails.
     */
    public interface onConnectingListener {
        void isConnecting(boolean connecting);
    }

    public interface onAlarmListener {
        void getAlarm(String alarm);
    }

    /**
     * Receives the decrypted frame, "$" prefix included, for frames containing "$40" and "3108".
     */
    public interface onOtaListener {
        void getOta(String ota);
    }

    public void setonBleListener(onBleListener listener) {
        bleListener = listener;
    }

    public void setStatusListener(onStatusListener listener) {
        statusListener = listener;
    }

    public void setConnectingListener(onConnectingListener listener) {
        connectListener = listener;
    }

    public void setAlarmListener(onAlarmListener listener) {
        alarmListener = listener;
    }

    public void setOtaListener(onOtaListener listener) {
        otaListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A second back press within 2000 ms exits. For example, a press at 10000 ms with
        // mExitTime 0 only shows the toast, a press at 11500 ms then exits, but one at 12500 ms
        // would show the toast again and restart the window.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                mExitTime = System.currentTimeMillis();
                ToastUtil.showToast(HomeActivity.this, "再按一次退出程序");
            } else {
                // Closes every tracked activity before ending the process with System.exit(0).
                ActivityManager.getScreenManager().popAllActivity(this);
                System.exit(0);
            }
            return true;
        }
        // All other keys are reported as not handled.
        return false;
    }
}
