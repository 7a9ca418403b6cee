/*
 * Keeps the app-wide Bluetooth device state. It fetches the user's device list over HTTP, scans
 * for nearby devices when Bluetooth and permissions allow, and tries a connection for each newly
 * seen address not already listed. A connection is added to DEVICE_LIST only after the device
 * reports a serial that is found in MY_DEVICE_LIST. Each connection gets its own LA51BleManager
 * and an anonymous callback that holds that connection's ids and heartbeat; the callback decodes
 * every reply by its command byte, then updates the shared lists and record state and notifies the
 * home and record pages through event calls. getFile points the static nowWriteFilePath at a cache
 * file and raises the shared isWriteFile flag; offline data chunks are then appended to that path
 * until a completion reply hands the file to the upload step. init must run first with a non-null
 * Activity, because connections and popups read the stored Activity; updateDevice repeats the
 * fetch-and-scan cycle.
 */
package com.velverix.dj.module.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velverix.dj.core.ble.BleMsgUtils;
import com.velverix.dj.core.ble.BleScanUtils;
import com.velverix.dj.core.ble.LA51BleManager;
import com.velverix.dj.core.cache.BlePermissionCache;
import com.velverix.dj.core.http.DeviceHttp;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.core.path.MyPathConfig;
import com.velverix.dj.module.device.DeviceEvent;
import com.velverix.dj.module.home.HomeEvent;
import com.velverix.dj.module.popup.PromptPopup;
import com.velverix.dj.module.record.RecordEvent;
import com.syvivel.common.base.ui.BaseActivity;
import com.syvivel.common.observable.XyCallBack;
import com.syvivel.common.observable.XyObservable;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.DateUtil;
import com.syvivel.common.utils.MyFileUtils;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ToastUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 设备连接工具类
 * 管理所有设备的连接和状态
 */
public class DeviceConnUtils {

    /** 跳过的地址列表 **/
    private static final List<String> SKIP_DEVICE_LIST = new ArrayList<>();

    /** 已连接的设备列表 */
    public static final List<DeviceInfo> DEVICE_LIST = new ArrayList<>();
    /** 我的设备列表 **/
    public static final List<DeviceHttp.Records> MY_DEVICE_LIST = new ArrayList<>();

    /** 当前写入的文件路径 */
    public static String nowWriteFilePath = "";

    /** 是否正在写入文件 */
    private static boolean isWriteFile = false;
    /** 是否正在检查权限或搜索蓝牙 */
    private static boolean isSearching =  false;
    /**
     * Scanner for the current search. scanMyDevices creates it, and the timeout and permission
     * callbacks release it and set it back to null.
     */
    private static BleScanUtils bleScanUtils;

    /**
     * 上次接收到文件数据的时间；
     */
    private static long lastReceiveFileTime = 0;

    /**
     * 上下文
     */
    private static Activity activity;
    public static Activity getActivity() {
        // Holds the Activity passed to init and is null until init succeeds. connDevice,
        // searchDevice and the device-list success callback each stop with a log when it is null.
        return activity;
    }

    /**
     * 是否正在写入文件
     */
    public static boolean isWriteFile() {
        // Shared by every connection. getFile, start-of-transfer replies and each offline data
        // chunk set it. Stop, record and completion replies, device removal and the heartbeat's
        // 4-second idle check clear it.
        return isWriteFile;
    }
    /**
     * 是否正在检查权限或搜索蓝牙
     */
    public static boolean isSearching() {
        // True from the moment scanMyDevices starts a scan until its timeout or permission
        // callback resets it. The permission and adapter checks that run before that point do not
        // set it.
        return isSearching;
    }

    /**
     * 初始化
     *
     */
    public static void init(Activity activity){
        // Without an Activity, nothing later can show popups or create connections. In that case
        // init leaves all state untouched and does not fetch the device list.
        if (activity == null) {
            ALog.e("init方法传入的Activity为空，无法初始化");
            return;
        }
        // Clearing the skip list lets the next scan connect again to addresses that were seen in
        // an earlier session.
        SKIP_DEVICE_LIST.clear();

        DeviceConnUtils.activity = activity;

        // Starts the asynchronous fetch of the user's devices. Scanning begins only from that
        // request's success callback, so no new scan starts until the server answers with at least
        // one device.
        initOrUpdateDeviceData();
    }


    /**
     * 连接设备
     *
     * @param device 蓝牙设备
     */
    private static void connDevice(BluetoothDevice device) {
        // Opens one connection per call. A device whose address is already in DEVICE_LIST is not
        // reconnected. A new connection joins that list only later, inside checkBind, once its id
        // and bind replies have arrived.
        if (device == null) {
            ALog.e("连接设备失败：device为空");
            return;
        }

        if (device.getAddress() == null) {
            ALog.e("连接设备失败：设备地址为空");
            return;
        }

        // 检查设备是否已连接
        for (DeviceInfo infoItem : DEVICE_LIST) {
            if (infoItem != null && StrUtils.equals(infoItem.getDeviceAddress(), device.getAddress())) {
                ALog.e("设备已连接：{}", infoItem.getDeviceSn() != null ? infoItem.getDeviceSn() : "未知设备");
                return;
            }
        }

        Activity activity = getActivity();
        if (activity == null) {
            ALog.e("连接设备失败：Activity为空");
            return;
        }

        // 创建LA51蓝牙管理类实例
        LA51BleManager la51BleManager = new LA51BleManager(activity);

        // 设置蓝牙回调监听
        la51BleManager.setCallback(new LA51BleManager.LA51BleCallback() {

            // Serial read from the CMD_GET_ID reply. Together with bindId it gates checkBind, and
            // it is compared against the serial of each MY_DEVICE_LIST record.
            private String deviceId = null;
            // Set from the CMD_GET_BIND reply, and only when at least one payload byte is nonzero.
            // Until both ids are set, checkBind returns without acting.
            private String bindId = null;
            /** 最后一次收到消息时间(毫秒时间戳) * */
            private long lastMessageTime = 0;
            /** 心跳检测Handler * */
            private Handler heartbeatHandler = new Handler(Looper.getMainLooper());
            // Non-null while the heartbeat loop is posted. scheduleHeartbeat checks it to avoid
            // starting a second loop, and stopHeartbeat clears it so a later schedule can start
            // again.
            private Runnable heartbeatRunnable;

            // Counts offline data chunks so that timestamps and progress events are refreshed once
            // every 101 chunks instead of on each chunk.
            private int index = 0;

            /**
             * 连接成功
             */
            @Override
            public void onDeviceConnected(BluetoothDevice device) {
                ALog.e("设备连接成功");
            }

            /**
             * 断开连接
             */
            @Override
            public void onDeviceDisconnected(BluetoothDevice device) {
                ALog.e("设备断开连接");
                // Removal releases the manager of every listed entry with this address and drops
                // that entry. stopHeartbeat then ends this connection's 5-second loop so it no
                // longer posts after the link is gone.
                removeDevice(device);

                stopHeartbeat();

                // 更新所有相关页面状态
                HomeEvent.updateHomeTopDevice();
                HomeEvent.updateHomeRecordList();
            }

            /**
             * 通知回调设置完成
             */
            @Override
            public void onNotificationCallbacksReady(BluetoothDevice device) {
                ALog.e("通知回调设置完成，可以开始发送指令");

                if (la51BleManager != null) {
                    // These commands are sent only once notifications are ready, so their replies
                    // can reach onCommandReceived. The id and bind replies together trigger
                    // checkBind, and the record-state reply restores any recording that is already
                    // running or paused.
                    la51BleManager.sendCommand(BleMsgUtils.createMsg(BleMsgUtils.CMD_GET_ID, null), "获取设备ID");
                    la51BleManager.sendCommand(BleMsgUtils.createMsg(BleMsgUtils.CMD_GET_BIND, null), "获取绑定状态指令");
                    la51BleManager.sendCommand(BleMsgUtils.createMsg(BleMsgUtils.CMD_SET_TIME, BleMsgUtils.getTime()), "设置时间");
                    la51BleManager.sendCommand(BleMsgUtils.createMsg(BleMsgUtils.CMD_GET_RECORD, null), "获取录音状态");
                }

                // 启动心跳检测
                scheduleHeartbeat();

            }

            /**
             * 检查绑定逻辑
             */
            private void checkBind(){
                // Decides whether this connection is kept. It is called after both the id reply
                // and the bind reply, so whichever of the two arrives second does the work.
                if (UserCache.isNotLogin()){
                    return;
                }

                // The first of the two reply calls returns here because the other id is still
                // missing; the second call proceeds.
                if (deviceId == null || bindId == null){
                    return;
                }
                ALog.e("开始检查绑定逻辑:bindId:{}", bindId);
                ALog.e("开始检查绑定逻辑:deviceId:{}", deviceId);
                // If a listed entry already has this serial, the method returns without adding
                // this connection and without releasing it.
                for (DeviceInfo infoItem : DEVICE_LIST) {
                    if (infoItem != null && StrUtils.equals(infoItem.getDeviceSn(), deviceId)) {
                        return;
                    }
                }

                // At most five entries are admitted here. With 0 to 4 listed, a matching device is
                // added, bringing the count to at most 5. At 5 or more, the connection gets a
                // toast, its heartbeat is stopped and it is released.
                if (DEVICE_LIST.size() < 5){
                    // 快速检测当前设备是否是我的设备
                    for (DeviceHttp.Records recordsItem : MY_DEVICE_LIST) {
                        if (recordsItem != null) {
                            // Only a serial found among the user's records is admitted. The new
                            // entry carries this connection's manager, so later sendMsg calls for
                            // this serial reach this device.
                            if (StrUtils.equals(recordsItem.getDeviceSn(), deviceId)) {
                                // 创建设备信息对象
                                DeviceInfo newDeviceInfo = new DeviceInfo();
                                newDeviceInfo.setDeviceSn(deviceId);
                                newDeviceInfo.setDevice(device);
                                newDeviceInfo.setDeviceAddress(device.getAddress());
                                newDeviceInfo.setLa51BleManager(la51BleManager);
                                // 添加到设备列表
                                DEVICE_LIST.add(newDeviceInfo);

                                // 绑定设备到当前用户
                                // 获取用户aliasId
                                if (UserCache.getUser() != null && UserCache.getUser().getUserInfo() != null) {
                                    // The bind command carries the user's aliasId. Its reply is
                                    // handled in the CMD_BIND_UNBIND case, which removes the entry
                                    // again when the status is nonzero.
                                    String aliasId = UserCache.getUser().getUserInfo().getAliasId();
                                    ALog.e("开始绑定设备aliasId:{}", aliasId);
                                    sendMsg(newDeviceInfo, BleMsgUtils.createMsg(BleMsgUtils.CMD_BIND_UNBIND, BleMsgUtils.getAliasIdBytes(aliasId)), "绑定设备");
                                    // This is logged as soon as the command is handed to sendMsg;
                                    // the device's own answer arrives later.
                                    ALog.e("设备绑定成功");
                                    // 更新UI显示
                                    HomeEvent.updateHomeTopDevice();
                                    HomeEvent.updateSearchStatus();
                                } else {
                                    // When the user record or its info is missing, the entry stays
                                    // in DEVICE_LIST even though no bind command was sent.
                                    ALog.e("用户信息为空，无法获取aliasId");
                                }
                                // Returning here skips the release at the end of the method, so
                                // the admitted connection stays open.
                                return;
                            }
                        }
                    }
                } else {
                    Activity activity = getActivity();
                    if (activity != null) {
                        ToastUtils.showToast(activity,"当前已连接设备5个，已到达最大连接数，无法继续添加设备");
                    }
                    // 未加入设备列表的连接不会被保存，在此断开
                    stopHeartbeat();
                    la51BleManager.release();
                    return;
                }

                // Reached when no record in MY_DEVICE_LIST has this serial. The heartbeat is
                // stopped before the release, because this callback's loop would otherwise keep
                // posting.
                ALog.e("当前并非我的设备或当前设备");
                // 未加入设备列表的连接不会被保存，在此断开
                stopHeartbeat();
                la51BleManager.release();
            }

            // Every reply refreshes lastMessageTime for the heartbeat. The byte at index 3 selects
            // the command. In most cases the byte at index 5 is a status code, which the code
            // treats as success when it is 0. Payloads are extracted through
            // BleMsgUtils.getRetMsgData.
            @Override
            public void onCommandReceived(BluetoothDevice device, byte[] data, String commandName) {
                lastMessageTime = DateUtil.getTimeForLong();
                ALog.e("==接收到指令数据==");
                byte command = data[3];
                switch (command) {
                    case BleMsgUtils.CMD_GET_ID:

                        // The whole payload becomes the serial. checkBind returns early here if
                        // the bind reply is still outstanding.
                        deviceId = new String(BleMsgUtils.getRetMsgData(data));
                        checkBind();

                        break;
                    case BleMsgUtils.CMD_GET_BIND:

                        byte[] dataBind = BleMsgUtils.getRetMsgData(data);
                        if (dataBind != null && dataBind.length > 0) {
                            // Scanning for a nonzero byte leaves bindId null when the payload is
                            // empty or every byte is 0. Otherwise bindId is taken from
                            // getRetMsgDataNotNull.
                            for (byte b : dataBind) {
                                if (b != 0) {
                                    bindId = new String(BleMsgUtils.getRetMsgDataNotNull(data));
                                    break;
                                }
                            }
                        }

                        //检查绑定逻辑
                        checkBind();

                        break;
                    case BleMsgUtils.CMD_BIND_UNBIND:
                        // 检查绑定结果
                        if (data[5] == 0) {
                            // Status 0 confirms the bind, so device info and the file list are
                            // requested. The file-list replies then feed addDeviceFile and the
                            // move step.
                            ALog.e("绑定成功,读取设备信息");
                            if (la51BleManager != null) {
                                la51BleManager.sendCommand(BleMsgUtils.createMsg(BleMsgUtils.CMD_DEVICE_INFO, null), "获取设备信息");
                                la51BleManager.sendCommand(BleMsgUtils.createMsg(BleMsgUtils.CMD_FILE_LIST, null), "获取文件列表");
                            }
                        } else {
                            ALog.e("绑定设备绑定失败");
                            // A failed bind removes the entry by address and releases its manager,
                            // undoing the add made in checkBind.
                            removeDevice(device);
                        }
                        break;
                    case BleMsgUtils.CMD_SET_TIME:
                        // 检查设置时间结果
                        if (data[5] == 0) {
                            ALog.e("时间设置成功");
                        } else {
                            ALog.e("时间设置失败");
                        }
                        break;
                    case BleMsgUtils.CMD_DEVICE_INFO:
                        // The first entry with this address stores the parsed info payload. Device
                        // pages are notified whether or not a match was found.
                        for (int i = 0; i < DEVICE_LIST.size(); i++) {
                            if (DEVICE_LIST.get(i).getDevice().getAddress().equals(device.getAddress())) {
                                DEVICE_LIST.get(i).setDeviceMsgByByte(BleMsgUtils.getRetMsgData(data));
                                break;
                            }
                        }
                        // 通知页面更新
                        DeviceEvent.updateDeviceMsg();
                        break;
                    case BleMsgUtils.CMD_RECORD_START:
                        ALog.e("开始录音");

                        // On success, the payload is read as follows: index 0 is skipped, indexes
                        // 1 to 14 hold a 14-byte record name, and index 15 is a type byte. A type
                        // byte of 0 gives the call label; any other value gives the meeting label.
                        if (data[5] == 0) {
                            ALog.e("录音开始");

                            byte[] recordData = BleMsgUtils.getRetMsgData(data);

                            String recordSn = new String(Arrays.copyOfRange(recordData, 1, 1 + 14));
                            boolean isCall = recordData[15] == 0;
                            ALog.e("录音类型:{}/{}", isCall,isCall ? "Genote通话" : "Genote会议");
                            ALog.e("录音文件名:{}", recordSn);

                            HomeEvent.startRecord(recordSn);

                            for (int i = 0; i < DEVICE_LIST.size(); i++) {
                                if (device != null && DEVICE_LIST.get(i).getDevice() != null && StrUtils.equals(DEVICE_LIST.get(i).getDevice().getAddress(), device.getAddress())) {
                                    DEVICE_LIST.get(i).setRecord(new DeviceInfo.Record(recordSn,false,isCall ? "Genote通话" : "Genote会议"));
                                    break;
                                }
                            }

                        } else {
                            ALog.e("录音启动失败");
                        }

                        // These three lines run whatever the status, so every start reply clears
                        // the file write flag and refreshes sync progress and the record page.
                        setIsWriteFile(false);
                        HomeEvent.updateSyncFilePro();
                        RecordEvent.startRecord();
                        break;
                    case BleMsgUtils.CMD_RECORD_STOP:
                        // 检查停止录音结果
                        if (data[5] == 0) {

                            ALog.e("录音停止,这里估计需要触发文件同步逻辑");
                            // The stopped record's name is read from the same payload range, 1 to
                            // 14. Requesting the file list next lets the new recording reach the
                            // file list and the move step.
                            byte[] recordData = BleMsgUtils.getRetMsgData(data);
                            String recordSn = new String(Arrays.copyOfRange(recordData, 1, 1 + 14));

                            HomeEvent.stopRecord(recordSn);

                            //获取文件列表
                            if (la51BleManager != null) {
                                la51BleManager.sendCommand(BleMsgUtils.createMsg(BleMsgUtils.CMD_FILE_LIST, null), "获取文件列表");
                            }

                            //移除录音中状态
                            for (int i = 0; i < DEVICE_LIST.size(); i++) {
                                // Unlike the other record cases, this loop has no break, so every
                                // entry with this address loses its record state.
                                if (device != null && DEVICE_LIST.get(i).getDevice() != null && StrUtils.equals(DEVICE_LIST.get(i).getDevice().getAddress(), device.getAddress())) {
                                    DEVICE_LIST.get(i).setRecord(null);
                                }
                            }

                            RecordEvent.stopRecord();
                        } else {
                            ALog.e("录音停止失败");
                        }
                        break;
                    case BleMsgUtils.CMD_RECORD_PAUSE:
                        ALog.e("录音暂停");

                        if (data[5] == 0) {
                            ALog.e("录音暂停成功");

                            byte[] recordData = BleMsgUtils.getRetMsgData(data);
                            String recordSn = new String(Arrays.copyOfRange(recordData, 1, 1 + 14));

                            // usageScenario is 1 when the type byte is 0, and the label picks call
                            // for 1 and meeting for 0. This gives the same mapping as the start
                            // case: a type byte of 0 means call.
                            int usageScenario = recordData[15] == 0 ? 1 : 0;

                            for (int i = 0; i < DEVICE_LIST.size(); i++) {
                                if (device != null && DEVICE_LIST.get(i).getDevice() != null && StrUtils.equals(DEVICE_LIST.get(i).getDevice().getAddress(), device.getAddress())) {
                                    DEVICE_LIST.get(i).setRecord(new DeviceInfo.Record(recordSn,true,usageScenario == 0 ? "Genote会议" : "Genote通话"));
                                    break;
                                }
                            }

                            RecordEvent.pauseRecord();

                        } else {
                            ALog.e("录音暂停失败");
                        }
                        break;
                    case BleMsgUtils.CMD_RECORD_RESTART:
                        ALog.e("录音恢复");
                        if (data[5] == 0) {
                            byte[] dataStartPause = BleMsgUtils.getRetMsgData(data);
                            String recordSn = new String(Arrays.copyOfRange(dataStartPause, 1, 1 + 14));
                            // Resume reuses the record layout. Here the boolean is true for a type
                            // byte of 0, which maps to the call label, and the record is stored
                            // with the same false flag as in the start case.
                            boolean usageScenario = dataStartPause[15] == 0;

                            for (int i = 0; i < DEVICE_LIST.size(); i++) {
                                if (device != null && DEVICE_LIST.get(i).getDevice() != null && StrUtils.equals(DEVICE_LIST.get(i).getDevice().getAddress(), device.getAddress())) {
                                    DEVICE_LIST.get(i).setRecord(new DeviceInfo.Record(recordSn,false,usageScenario ? "Genote通话" : "Genote会议"));
                                    break;
                                }
                            }
                            RecordEvent.startRecord();
                        } else {
                            ALog.e("录音恢复失败");
                        }
                        break;
                    case BleMsgUtils.CMD_FILE_LIST:
                        // 检查获取文件列表结果
                        if (data[5] == 1) {
                            // The file list arrives as one reply per file, followed by an end
                            // reply. Status 0 carries one entry, status 2 ends the listing and
                            // starts the move step, and status 1 is only logged.
                            ALog.e("获取文件列表失败");
                        }
                        if (data[5] == 2) {
                            ALog.e("获取文件列表结束");
                            needMoveFile();
                        }
                        
                        if (data[5] == 0) {
                            ALog.e("获取文件列表成功");

                            // 解析文件列表
                            byte[] dataGet = BleMsgUtils.getRetMsgData(data);

                            // An entry needs at least 20 payload bytes: index 0 is skipped, 1 to
                            // 14 hold the name, 15 to 18 the size, and 19 the type.
                            if (dataGet.length >= 20) {
                                // 文件名：14字节
                                String fileName = new String(Arrays.copyOfRange(dataGet, 1, 1 + 14));

                                // 文件大小：4字节
                                byte[] fileSizeBytes = Arrays.copyOfRange(dataGet, 15, 15 + 4);
                                int fileSize = -1;
                                if (fileSizeBytes.length == 4) {
                                    // The size is big-endian: bytes 00 00 01 00 give 256, and 00
                                    // 01 11 70 give 70000. A first byte of 0x80 or above makes the
                                    // int negative, and such an entry, like one with size zero, is
                                    // not stored.
                                    fileSize = ((fileSizeBytes[0] & 0xFF) << 24) |
                                            ((fileSizeBytes[1] & 0xFF) << 16) |
                                            ((fileSizeBytes[2] & 0xFF) << 8) |
                                            (fileSizeBytes[3] & 0xFF);
                                } else {
                                    ALog.e("文件大小数据长度不足，期望4字节，实际: {}", fileSizeBytes.length);
                                }

                                // 文件类型：1字节
                                int usageScenario = dataGet[19];

                                // 构建文件类型描述
                                String fileTypeDesc = "Genote会议";
                                // A type byte of 0 selects the call label; every other value keeps
                                // the meeting label.
                                if (usageScenario == 0) {
                                    fileTypeDesc = "Genote通话";
                                }

                                ALog.e("读取文件列表: 成功, 文件名: {}, 文件大小: {} , 文件类型: {}",
                                        fileName, MyFileUtils.getFileSizeName(DeviceConnUtils.getActivity(), fileSize), fileTypeDesc);

                                // 存储到设备文件列表
                                if (fileSize > 0) {
                                    // addDeviceFile skips names already listed for this device. It
                                    // also skips names whose cache status is set, and those files
                                    // are deleted on the device instead.
                                    addDeviceFile(device,new DeviceInfo.DeviceFile(fileName, fileSize,fileTypeDesc,null));
                                }
                                // The move step is started after every entry, whether or not the
                                // entry was stored.
                                needMoveFile();
                            } else {
                                ALog.e("文件数据长度不足，期望至少20字节，实际: {}", dataGet.length);
                            }
                        }
                        break;
                    case BleMsgUtils.CMD_GET_FILE:
                        ALog.e("获取文件：");
                        // 检查获取文件结果
                        if (data[5] == 0) {
                            ALog.e("开始写入文件");
                            // Status 0 acknowledges the request. The chunks that follow arrive
                            // through onOfflineDataReceived and are appended to nowWriteFilePath.
                            setIsWriteFile(true);
                            HomeEvent.updateSyncFilePro();
                        }
                        if (data[5] == 2) {
                            ALog.e("文件写入完成");


                            // Status 2 ends the transfer. The entry whose name equals the name
                            // derived from nowWriteFilePath gets that path as its local file, and
                            // the upload step starts for it.
                            String nowWriteFilePathEnd = MyFileUtils.getRealFileName(nowWriteFilePath);
                            for (int i = 0; i < DEVICE_LIST.size(); i++) {
                                if (StrUtils.equals(DEVICE_LIST.get(i).getDeviceAddress(), device.getAddress())) {
                                    for (int j = 0; j < DEVICE_LIST.get(i).getFileList().size(); j++) {
                                        if (StrUtils.equals(DEVICE_LIST.get(i).getFileList().get(j).getFileName(), nowWriteFilePathEnd)) {
                                            DEVICE_LIST.get(i).getFileList().get(j).setFilePath(nowWriteFilePath);
                                            //继续开始上传文件
                                            DeviceMoveFileUtils.startUploadFile();
                                            break;
                                        }
                                    }
                                }
                            }

                            // The flag is cleared after the matching loop, so chunk writing stops
                            // even when no entry matched.
                            setIsWriteFile(false);
                            HomeEvent.updateSyncFilePro();
                        }

                        break;
                    case BleMsgUtils.CMD_STOP_FILE:
                        // 检查停止获取文件结果
                        if (data[5] == 0) {
                            ALog.e("停止传输文件成功");
                            setIsWriteFile(false);

                            // The flag is cleared at once and then again in the task's finish,
                            // after its run has slept 300 ms. This is needed because each late
                            // chunk reaching onOfflineDataReceived sets the flag back to true.
                            XyObservable.addTask(new XyCallBack() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        throw new RuntimeException(e);
                                    }
                                }

                                @Override
                                public void finish(String s) {
                                    setIsWriteFile(false);
                                }
                            });


                        } else {
                            ALog.e("停止传输文件失败");
                        }
                        break;
                    case BleMsgUtils.CMD_FILE_DELETE:
                        ALog.e("删除文件回调");

                        if (data[5] == 0) {
                            ALog.e("删除文件-成功,重新获取一下文件列表");

                            // A successful delete requests the list from the device again, so the
                            // remaining files come back through the file-list case.
                            if (la51BleManager != null) {
                                la51BleManager.sendCommand(BleMsgUtils.createMsg(BleMsgUtils.CMD_FILE_LIST, null), "获取文件列表");
                            }
                        } else {
                            ALog.e("删除文件-失败");

                        }
                        break;
                    case BleMsgUtils.CMD_DEVICE_INFO_CHANGE:
                        // The device announces a change without sending the data itself, so the
                        // info is requested again and handled by the CMD_DEVICE_INFO case.
                        ALog.e("设备信息改变");

                        if (la51BleManager != null) {
                            la51BleManager.sendCommand(BleMsgUtils.createMsg(BleMsgUtils.CMD_DEVICE_INFO, null), "获取设备信息");
                        }

                        break;
                    case BleMsgUtils.CMD_FORMAT_DEVICE:
                    case BleMsgUtils.CMD_SET_LED_STATE:
                    case BleMsgUtils.CMD_RESET_FACTORY:
                    case BleMsgUtils.CMD_USB_SUPPORT:
                    case BleMsgUtils.CMD_VOICE_CTRL_SWITCH:
                    case BleMsgUtils.CMD_SET_SEGMENT_RECORD_DURATION:
                    case BleMsgUtils.CMD_SET_NOISE:
                    case BleMsgUtils.CMD_SET_PHONE_TYPE:
                    case BleMsgUtils.CMD_SCREEN_ALWAYS_ON:

                        // All these setting commands share one reply handler. Status 0 shows a
                        // success toast and any other status a failure toast. The info is then
                        // requested again so pages show the device's current settings.
                        ALog.e("设置相关指令回调");
                        if (data[5] == 0x00) {
                            ToastUtils.showToast(DeviceConnUtils.getActivity(),"执行成功");
                        }else{
                            ToastUtils.showToast(DeviceConnUtils.getActivity(),"执行失败");
                        }
                        if (la51BleManager != null) {
                            la51BleManager.sendCommand(BleMsgUtils.createMsg(BleMsgUtils.CMD_DEVICE_INFO, null), "获取设备信息");
                        }
                        break;
                    case BleMsgUtils.CMD_GET_RECORD:
                        // 录音状态
                        if (data[5] == 0) {
                            // Status 0 means a recording is running: the write flag is cleared,
                            // the record is stored with a false flag, and the pages are told
                            // recording started. Status 1 clears the record, and status 2 stores a
                            // record with a true flag.
                            setIsWriteFile(false);
                            HomeEvent.updateSyncFilePro();
                            ALog.e("正在录音");

                            byte[] dataRecording = BleMsgUtils.getRetMsgData(data);
                            String recordSn = new String(Arrays.copyOfRange(dataRecording, 1, 1 + 14));
                            // usageScenario is 1 for a type byte of 0, which gives the call label,
                            // matching the other record cases.
                            int usageScenario = dataRecording[15] == 0 ? 1 : 0;
                            ALog.e("当前正在录音:{}", recordSn);

                            HomeEvent.startRecord(recordSn);

                            for (int i = 0; i < DEVICE_LIST.size(); i++) {
                                if (device != null && DEVICE_LIST.get(i).getDevice() != null && StrUtils.equals(DEVICE_LIST.get(i).getDevice().getAddress(), device.getAddress())) {
                                    DEVICE_LIST.get(i).setRecord(new DeviceInfo.Record(recordSn,false,usageScenario != 0 ? "Genote通话" : "Genote会议"));
                                    break;
                                }
                            }
                            RecordEvent.startRecord();
                        }
                        if (data[5] == 1) {
                            ALog.e("没在录音");
                            for (int i = 0; i < DEVICE_LIST.size(); i++) {
                                if (device != null && DEVICE_LIST.get(i).getDevice() != null && StrUtils.equals(DEVICE_LIST.get(i).getDevice().getAddress(), device.getAddress())) {
                                    DEVICE_LIST.get(i).setRecord(null);
                                    break;
                                }
                            }
                        }
                        if (data[5] == 2) {
                            ALog.e("有暂停的录音");

                            byte[] dataPaused = BleMsgUtils.getRetMsgData(data);
                            String recordSn = new String(Arrays.copyOfRange(dataPaused, 1, 1 + 14));
                            ALog.e("当前暂停录音:{}", recordSn);
                            int usageScenario = dataPaused[15] == 0 ? 1 : 0;

                            // A paused recording is announced to the home page with startRecord,
                            // the same call used for a running one, while the record page gets
                            // pauseRecord.
                            HomeEvent.startRecord(recordSn);

                            for (int i = 0; i < DEVICE_LIST.size(); i++) {
                                if (device != null && DEVICE_LIST.get(i).getDevice() != null && StrUtils.equals(DEVICE_LIST.get(i).getDevice().getAddress(), device.getAddress())) {
                                    DEVICE_LIST.get(i).setRecord(new DeviceInfo.Record(recordSn,true,usageScenario == 0 ? "Genote会议" : "Genote通话"));
                                    break;
                                }
                            }
                            RecordEvent.pauseRecord();
                        }
                        break;
                    // Only logged; the state carried by this notification is not read.
                    case BleMsgUtils.CMD_VOICE_CTRL_STATE_CHANGED:

                        ALog.e("声控状态：");
                        break;

                    default:
                        break;
                }
            }


            // Realtime data is ignored; only offline data is written to files.
            @Override
            public void onRealtimeDataReceived(BluetoothDevice device, byte[] data, String dataType) {
            }

            // Receives file data chunks. The shared write flag is set on every chunk, so the write
            // check below passes for any non-empty chunk. Each chunk is appended by opening
            // nowWriteFilePath in append mode and closing it again.
            @Override
            public void onOfflineDataReceived(BluetoothDevice device, byte[] data, String dataType) {
                index ++;

                setIsWriteFile(true);
                // Every 101st chunk refreshes both timestamps. As long as 101 chunks arrive within
                // 4 seconds, the heartbeat's idle check does not clear the flag, and no file-list
                // request is sent while data flows.
                if (index > 100){
                    index = 0;


                    lastMessageTime = DateUtil.getTimeForLong();

                    lastReceiveFileTime = DateUtil.getTimeForLong();

                    HomeEvent.updateMovingStatus();

                    HomeEvent.updateSyncFilePro();
                }

                // 检查是否正在写入文件
                if (isWriteFile && data != null && data.length > 0) {
                    // A write failure is logged and shown as a toast, and that chunk is lost;
                    // later chunks still try to append.
                    try (FileOutputStream fos = new FileOutputStream(nowWriteFilePath, true)) {
                        fos.write(data);
                    } catch (IOException e) {
                        ALog.e("写入文件失败: " + e.getMessage());
                        ToastUtils.showToast(DeviceConnUtils.getActivity(), "写入文件失败");
                    }
                } else {
                    ALog.e("文件写入条件不满足 - isWrithFile: " + isWriteFile + ", data: " + (data == null ? "null" : "有数据"));
                }
            }

            // Send results are only logged, so nothing here retries a command.
            @Override
            public void onCommandSent(BluetoothDevice device, byte[] command, String commandName, boolean success) {
                ALog.e("指令发送结果");
            }

            // An error removes the device only if the listed entry's manager reports it is no
            // longer connected. An error for an unlisted device, such as one still waiting for
            // checkBind, changes nothing.
            @Override
            public void onError(BluetoothDevice device, String error, int errorCode) {
                ALog.e("发生错误: {}, 错误码: {}", error,  errorCode);

                // 检查设备是否真的断开连接
                DeviceInfo infoItem = null;
                for (DeviceInfo item : DEVICE_LIST) {
                    if (StrUtils.equals(item.getDeviceAddress(), device.getAddress())) {
                        infoItem = item;
                        break;
                    }
                }

                if (infoItem != null) {
                    if (!infoItem.getLa51BleManager().isConnected()) {
                        ALog.e("连接已断开，从DEVICE_LIST中移除设备: {}", device.getAddress());
                        removeDevice(device);

                        // 更新相关页面状态
                        HomeEvent.updateHomeTopDevice();
                        // updateDevice clears the skip list and fetches the device list again,
                        // which can start a new scan that reconnects the lost device.
                        DeviceConnUtils.updateDevice();
                    } else {
                        ALog.e("连接仍然存在，可能是临时错误");
                    }
                } else {
                    ALog.e("设备不在DEVICE_LIST中，无需处理");
                }

            }


            // Log messages from the manager are discarded.
            @Override
            public void onLog(String logMessage) {

            }

            // Posts a loop on the main looper that runs every 5 seconds after a first 5-second
            // delay. Each run clears the shared write flag if no chunk batch has been recorded for
            // more than 4 seconds. It also sends a file-list request if this connection has been
            // silent for more than 20 seconds, and the reply then refreshes lastMessageTime.
            private void scheduleHeartbeat() {
                if (heartbeatRunnable != null) return; // 避免重复启动
                heartbeatRunnable = new Runnable() {
                    @Override
                    public void run() {

                        // lastReceiveFileTime is static and shared by all connections, so recent
                        // chunks from any device keep the flag raised for every connection.
                        if (DateUtil.getTimeForLong() - lastReceiveFileTime > (4 * 1000)) {
                            setIsWriteFile(false);


                        }
                        if ((DateUtil.getTimeForLong() - lastMessageTime) > (20 * 1000)) {
                            ALog.e("心跳包检测：超过20秒未收到消息，发送获取设备码指令");

                            if (la51BleManager != null) {
                                la51BleManager.sendCommand(BleMsgUtils.createMsg(BleMsgUtils.CMD_FILE_LIST, null), "心跳包-获取获取文件列表");

                            }
                        }

                        // The home page's record list is refreshed on every tick, whether or not
                        // data is flowing.
                        HomeEvent.updateHomeRecordList();

                        // Reposting this same runnable keeps the loop going until stopHeartbeat
                        // removes it.
                        heartbeatHandler.postDelayed(this, 5000); // 每5秒一次
                    }
                };
                heartbeatHandler.postDelayed(heartbeatRunnable, 5000); // 初始延迟5秒
            }

            // Removing pending posts and nulling the runnable lets scheduleHeartbeat start a fresh
            // loop later. Calling it when no loop is running does nothing.
            private void stopHeartbeat() {
                if (heartbeatRunnable != null) {
                    heartbeatHandler.removeCallbacks(heartbeatRunnable);
                    heartbeatRunnable = null;
                }
            }

        });

        // 连接到LA51设备
        la51BleManager.connectToLA51Device(device);
    }

    /**
     * 获取文件
     * @param deviceInfo 设备信息
     * @param fileName 文件名
     */
    public static void getFile(DeviceInfo deviceInfo, String fileName) {
        // Starts a download of one 14-character file from a listed device into its serial's cache
        // folder. A file whose cache status is set is deleted on the device instead. Otherwise
        // nowWriteFilePath is pointed at the cache file and the write flag is raised before the
        // request is sent, so the first chunk has a target.
        if (deviceInfo == null) {
            ALog.e("获取文件失败：deviceInfo为空");
            return;
        }

        if (fileName == null) {
            ALog.e("获取文件失败：fileName为空");
            return;
        }

        // The file name fills exactly 14 bytes of the request, so any other length is refused
        // before the payload is built.
        if (fileName.length() != 14) {
            ALog.e("获取文件失败：fileName长度不正确，期望14位，实际{}位", fileName.length());
            return;
        }

        if (deviceInfo.getDeviceSn() == null) {
            ALog.e("获取文件失败：设备序列号为空");
            return;
        }

        // The 18-byte request holds the 14 name bytes followed by a 4-byte big-endian length of
        // the local file. The length stays zero when no local file exists.
        byte[] fileNameAndLength = new byte[18];
        byte[] fileNameBytes = fileName.getBytes();
        for (int i = 0; i < 14; i++) {
            fileNameAndLength[i] = fileNameBytes[i];
        }

        //判断文件夹是否存在，不存在就创建
        String folderPath = MyPathConfig.getCachePath() + "/"+ deviceInfo.getDeviceSn() + "/";
        File folder = new File(folderPath);
        // Both checks compare canonical paths. A serial or file name whose '..' or separators lead
        // outside the cache folder, or outside the serial's folder, ends the request before any
        // folder is created.
        if (!isInsideFolder(new File(MyPathConfig.getCachePath()), folder)
                || !isInsideFolder(folder, new File(folderPath + fileName + ".mp3"))) {
            ALog.e("获取文件失败：文件路径不在缓存目录内");
            return;
        }
        // mkdirs runs only after both path checks have passed.
        if (!folder.exists()) {
            folder.mkdirs();
        }

        //判断文件缓存是否存在
        String filePath = getCacheFilePath(deviceInfo.getDeviceSn(), fileName);
        boolean status = BleFileCache.getFileStatus(filePath);
        // When BleFileCache reports a status for this path, the copy on the device is deleted, the
        // move step restarts, and the name is removed from every listed entry with this serial.
        if (status) {
            sendMsg(deviceInfo, BleMsgUtils.createMsg(BleMsgUtils.CMD_FILE_DELETE,fileName.getBytes()), "删除文件");
            setIsWriteFile(false);
            DeviceMoveFileUtils.startMoveFile();
            // 删除所有找到的文件
            for (int i = DEVICE_LIST.size() - 1; i >= 0; i--) {
                // !notEquals keeps entries whose serial equals the given one. Iterating backwards
                // lets entries be removed without skipping the next index.
                if (!StrUtils.notEquals(DEVICE_LIST.get(i).getDeviceSn(), deviceInfo.getDeviceSn())) {
                    for (int j = DEVICE_LIST.get(i).getFileList().size() - 1; j >= 0; j--) {
                        if (!StrUtils.notEquals(DEVICE_LIST.get(i).getFileList().get(j).getFileName(), fileName)) {
                            DEVICE_LIST.get(i).getFileList().remove(j);
                        }
                    }
                }
            }
            return;
        }
        //判断文件是否存在
        boolean isFile = MyFileUtils.isFile(filePath);
        // When a file already exists on disk, its length goes into the request. For example, a
        // 70000-byte file gives bytes 00 01 11 70 at indexes 14 to 17.
        if (isFile) {
            // 获取文件长度并转换为4字节数组
            long fileLength = new File(filePath).length();
            byte[] lengthBytes = new byte[4];
            lengthBytes[0] = (byte) ((fileLength >> 24) & 0xFF);  // 最高字节
            lengthBytes[1] = (byte) ((fileLength >> 16) & 0xFF);  // 次高字节
            lengthBytes[2] = (byte) ((fileLength >> 8) & 0xFF);   // 次低字节
            lengthBytes[3] = (byte) (fileLength & 0xFF);          // 最低字节

            // 合并文件名和长度数据
            for (int i = 0; i < 4; i++) {
                fileNameAndLength[14 + i] = lengthBytes[i];
            }
            ALog.e("文件存在：{}", fileLength);

        }

        // nowWriteFilePath is shared by all devices, so starting a download redirects all chunk
        // writing to this file.
        nowWriteFilePath = filePath;


        // The flag is raised before sending, so chunks that arrive ahead of the start reply are
        // still written.
        setIsWriteFile(true);

        // 发送消息
        sendMsg(deviceInfo,BleMsgUtils.createMsg(BleMsgUtils.CMD_GET_FILE, fileNameAndLength), "开始传送文件");
    }

    /**
     * 添加设备文件
     * @param deviceFile 设备文件
     */
    public static void addDeviceFile(BluetoothDevice device, DeviceInfo.DeviceFile deviceFile) {
        // Records a file reported by a device's file list in the listed entry with the same
        // address. Nothing is added when the device is unlisted, its list is null, or the name is
        // already present. A name whose cache status is set is deleted on the device instead, and
        // a newly added entry starts the move step.
        if (device == null) {
            ALog.e("添加设备文件失败：device为空");
            return;
        }

        if (deviceFile == null) {
            ALog.e("添加设备文件失败：deviceFile为空");
            return;
        }

        if (device.getAddress() == null) {
            ALog.e("添加设备文件失败：设备地址为空");
            return;
        }

        if (deviceFile.getFileName() == null) {
            ALog.e("添加设备文件失败：文件名为空");
            return;
        }

        DeviceInfo deviceInfo = null;
        for (int j = 0; j < DEVICE_LIST.size(); j++) {
            // The lookup matches on the stored device's address, the same key that the
            // address-based removeDevice uses.
            if (DEVICE_LIST.get(j) != null && StrUtils.equals(DEVICE_LIST.get(j).getDevice().getAddress(), device.getAddress())) {
                deviceInfo = DEVICE_LIST.get(j);
                break;
            }
        }

        if (deviceInfo == null) {
            return;
        }

        List<DeviceInfo.DeviceFile> fileList = deviceInfo.getFileList();
        if (fileList == null) {
            return;
        }
        for (DeviceInfo.DeviceFile fileInfo : fileList) {
            if (fileInfo != null && StrUtils.equals(fileInfo.getFileName(), deviceFile.getFileName())) {
                return;
            }
        }

        String fileName = deviceFile.getFileName();

        String filePath = getCacheFilePath(deviceInfo.getDeviceSn(), fileName);
        boolean haveFile = BleFileCache.getFileStatus(filePath);
        if (haveFile) {
            // Returning without adding keeps the deleted file out of the list. The delete reply
            // then requests the list again.
            sendMsg(deviceInfo, BleMsgUtils.createMsg(BleMsgUtils.CMD_FILE_DELETE, fileName.getBytes()), "删除文件");
            return;
        }

        fileList.add(deviceFile);

        needMoveFile();

    }

    /**
     * 一个新的需要移动或者上传的文件
     */
    public static void needMoveFile() {

        // Called by the file-list handling and by addDeviceFile to start the move step.
        DeviceMoveFileUtils.startMoveFile();
    }

    /**
     * 移除设备
     *
     * @param deviceCode 设备序列号
     */
    public static void removeDevice(String deviceCode) {

        // Removes every entry with this serial and releases each one's manager. If any of its
        // files maps to nowWriteFilePath, the write flag is cleared but the path is kept; the
        // address-based overload clears the path too.
        if (StrUtils.isEmpty(deviceCode)) {
            ALog.e("移除设备失败：设备序列号为空");
            return;
        }

        // 移除所有相同的设备
        for (int i = DEVICE_LIST.size() - 1; i >= 0; i--) {
            // Walking from the end keeps indexes valid while entries are removed.
            DeviceInfo deviceItem = DEVICE_LIST.get(i);
            if (deviceItem != null && StrUtils.equals(deviceCode, deviceItem.getDeviceSn())) {
                // 释放LA51BleManager资源
                LA51BleManager la51BleManager = deviceItem.getLa51BleManager();
                if (la51BleManager != null) {
                    la51BleManager.release();
                }
                for (DeviceInfo.DeviceFile fileInfo : deviceItem.getFileList()) {
                    if (StrUtils.equals(getCacheFilePath(deviceItem.getDeviceSn(), fileInfo.getFileName()), nowWriteFilePath)) {
                        setIsWriteFile(false);
                    }
                }
                DEVICE_LIST.remove(i);
            }
        }
    }

    /**
     * 设备录音文件在本地缓存中的路径
     */
    private static String getCacheFilePath(String deviceSn, String fileName) {
        // Builds cache/serial/name.mp3. getFile, addDeviceFile and both removeDevice methods use
        // it, so their string comparisons against nowWriteFilePath line up.
        return MyPathConfig.getCachePath() + "/" + deviceSn + "/" + fileName + ".mp3";
    }

    /**
     * 移除设备
     *
     * @param device 设备
     */
    private static void removeDevice(BluetoothDevice device) {

        // Address-based removal, used by the disconnect, error and failed-bind paths. The file
        // check runs only while the write flag is set, and a match also sets nowWriteFilePath to
        // null.
        if (device == null) {
            ALog.e("移除设备失败：device为空");
            return;
        }

        if (device.getAddress() == null) {
            ALog.e("移除设备失败：设备地址为空");
            return;
        }

        // 移除所有相同的设备
        for (int i = DEVICE_LIST.size() - 1; i >= 0; i--) {
            DeviceInfo deviceItem = DEVICE_LIST.get(i);
            if (deviceItem != null && StrUtils.equals(device.getAddress(), deviceItem.getDeviceAddress())) {
                // 释放LA51BleManager资源
                LA51BleManager la51BleManager = deviceItem.getLa51BleManager();
                if (la51BleManager != null) {
                    la51BleManager.release();
                }
                if (isWriteFile()) {
                    for (DeviceInfo.DeviceFile fileInfo : deviceItem.getFileList()) {
                        if (StrUtils.equals(getCacheFilePath(deviceItem.getDeviceSn(), fileInfo.getFileName()), nowWriteFilePath)) {
                            setIsWriteFile(false);
                            nowWriteFilePath = null;
                            break;
                        }
                    }
                }

                DEVICE_LIST.remove(i);
            }
        }
    }

    /**
     * 搜索设备
     */
    private static void searchDevice() {
        // Checks that the adapter exists and is on before scanning. Otherwise it shows a popup
        // whose button turns the adapter on, waits 2 seconds, and then either scans or shows a
        // popup asking the user to turn Bluetooth on by hand.
        Activity activity = getActivity();

        if (activity == null) {
            ALog.e("无法检查蓝牙状态：Activity为空");
            return;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing manager, a missing adapter and a disabled adapter all lead to the same popup.
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null || !bluetoothManager.getAdapter().isEnabled()) {

            // 提示用户蓝牙未开启
            PromptPopup displayPopup = new PromptPopup(activity);
            displayPopup.setContent("蓝牙未开启", "请开启蓝牙以连接设备");
            displayPopup.setOnClickRightListener("开启蓝牙", view1 -> {
                displayPopup.dismiss();
                if (bluetoothManager != null && bluetoothManager.getAdapter() != null) {
                    bluetoothManager.getAdapter().enable();
                    // enable() only requests the change, so the result is checked after the
                    // 2-second delay instead of right away.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // 检查蓝牙是否成功开启
                        if (bluetoothManager.getAdapter().isEnabled()) {
                            // 蓝牙已开启，继续
                            scanMyDevices();
                        } else {
                            // 蓝牙未成功开启，提示用户手动开启
                            PromptPopup displayPopup1 = new PromptPopup(activity);
                            displayPopup1.setContent("蓝牙开启失败，请手动开启手机蓝牙功能");
                            displayPopup1.show();
                        }
                    }, 2000); // 延迟2秒检查
                } else {
                    ToastUtils.showToast(activity, "无法自动开启蓝牙，请手动开启蓝牙功能");
                }
            });
            displayPopup.show();

            return;
        }

        // 如果蓝牙已开启，继续搜索设备
        scanMyDevices();
    }

    /**
     * 搜索设备-继续执行
     */
    private static void scanMyDevices() {
        // 检查蓝牙权限
        if (!BlePermissionUtils.checkBlePermissions(getActivity())) {
            // Without Bluetooth permission the scan does not start, and isSearching stays false.
            return;
        }

        // No scan runs when the user has no devices, because nothing found could pass checkBind.
        if (MY_DEVICE_LIST.isEmpty()) {
            return;
        }
        // Set before the scanner is created; the timeout and permission callbacks reset it.
        isSearching = true;

        HomeEvent.updateSearchStatus();
        // 创建蓝牙搜索工具实例
        bleScanUtils = new BleScanUtils();

        // 初始化蓝牙搜索工具
        bleScanUtils.init(getActivity(), new BleScanUtils.BleSearchCallback() {
            @Override
            public void onDevice(BluetoothDevice device) {

                if (device == null || device.getAddress() == null) {
                    ALog.e("发现设备为空或地址无效，跳过处理");
                    return;
                }

                // Each address is handed to connDevice once per scan. The skip list is cleared on
                // timeout, by init and by updateDevice, so later scans retry that address.
                for (String item : SKIP_DEVICE_LIST) {
                    if (StrUtils.equals(device.getAddress(), item)) {
                        ALog.e("已跳过设备: {}", device.getAddress());
                        return;
                    }
                }

                // The address is recorded before connecting, so repeat sightings during the
                // connect attempt are ignored.
                SKIP_DEVICE_LIST.add(device.getAddress());
                ALog.e("发现新设备: {}", device.getAddress());
                connDevice(device);
            }

            @Override
            public void onTimeout() {
                ALog.e("蓝牙扫描超时");
                // Clearing the list at the end of a scan lets the next scan try every address
                // again, including ones that were refused.
                SKIP_DEVICE_LIST.clear();
                isSearching = false;

                HomeEvent.updateSearchStatus();
                // 清理资源
                if (bleScanUtils != null) {
                    bleScanUtils.release();
                    bleScanUtils = null;
                }
            }

            @Override
            public void onPermission(boolean granted) {

                // The scanner is released whether or not permission was granted, so a denied scan
                // ends here without retrying.
                if (!granted) {
                    ALog.e("权限不足，无法继续扫描");
                }

                // 清理资源
                if (bleScanUtils != null) {
                    bleScanUtils.release();
                    bleScanUtils = null;
                }
                isSearching = false;

                HomeEvent.updateSearchStatus();
            }


        });
    }

    /**
     * 更新设备列表
     */
    public static void updateDevice() {

        // Called from onError after a lost connection. Clearing the skip list first lets the
        // following scan reconnect addresses it has seen before.
        SKIP_DEVICE_LIST.clear();

        initOrUpdateDeviceData();
    }

    /**
     * 初始化或更新设备数据
     */
    private static void initOrUpdateDeviceData() {
        // 获取我的设备列表
        DeviceHttp deviceHttp = new DeviceHttp();

        // Each success replaces MY_DEVICE_LIST with the server's records and refreshes the top
        // device view. When at least one device exists, it scans directly if permissions are held,
        // or otherwise asks for them.
        deviceHttp.getDeviceList(new OnXyTListener<DeviceHttp.DevicePageResponse>(DeviceHttp.DevicePageResponse.class) {
            @Override
            protected void onSuccess(DeviceHttp.DevicePageResponse data) {
                // A null body is routed to onError, which only logs, so the previous
                // MY_DEVICE_LIST is kept.
                if (data == null) {
                    onError("请求失败", null);
                    return;
                }

                MY_DEVICE_LIST.clear();
                if (data.getRecords() != null) {
                    MY_DEVICE_LIST.addAll(data.getRecords());
                }
                HomeEvent.updateHomeTopDevice();

                if (MY_DEVICE_LIST.size() <= 0){
                    return;
                }

                Activity activity = getActivity();
                if (activity == null) {
                    ALog.e("Activity为空，无法进行蓝牙操作");
                    return;
                }

                if (BlePermissionUtils.checkBlePermissions(activity)) {
                    searchDevice();
                } else {
                    // 检查用户是否选择了"不再提示"
                    if (!BlePermissionCache.getStatus()) {
                        // The left button below stores false, so once the user chooses it, this
                        // popup is not shown again by this method.
                        ALog.e("权限不再提示");
                        return;
                    }

                    // 权限被拒绝，提示用户
                    PromptPopup displayPopup = new PromptPopup(activity);
                    displayPopup.setContent("检测到您当前已绑定了Genote设备，需要您授权蓝牙和定位权限后方可连接您的设备，是否前往授权？");
                    displayPopup.setOnClickRightListener("去授权", view -> {
                        displayPopup.dismiss();
                        // The cast requires the Activity given to init to be a BaseActivity on
                        // this path; otherwise the cast throws.
                        BlePermissionUtils.requestBlePermissions((BaseActivity) activity, granted -> {
                            if (granted) {
                                searchDevice();
                            } else {
                                ToastUtils.showToast(activity, "授权取消或失败，将无法链接蓝牙设备");
                            }
                        });
                    });

                    displayPopup.setOnClickLeftListener("不再提示", view -> {
                        // 用户点击不再提示，更新缓存
                        BlePermissionCache.setStatus(false);
                    });
                    displayPopup.show();
                }
            }

            @Override
            protected void onError(String message, Exception e) {
                ALog.e("获取设备列表失败：{}", message);
            }
        });
    }

    /**
     * 判断目标路径是否位于指定目录之内
     */
    private static boolean isInsideFolder(File base, File target) {
        // Canonical paths resolve '..' and symbolic links. Appending a separator to the base keeps
        // /data/ab from accepting /data/abc/x. The base itself does not count as inside, since its
        // canonical path lacks the trailing separator.
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            ALog.e("解析文件路径失败: " + e.getMessage());
            // A path that cannot be resolved counts as outside, so getFile refuses the request.
            return false;
        }
    }

    /**
     * The only setter for the shared flag. getFile and the callbacks of every connection write it,
     * and the last call wins.
     */
    public static void setIsWriteFile(boolean isWriteFile) {
        DeviceConnUtils.isWriteFile = isWriteFile;

    }

    /**
     * Sends through the manager of the first entry whose serial equals deviceNo. It returns false
     * when none matches, through the overload's null check.
     */
    public static boolean sendMsg(String deviceNo,byte[] msg,String from){
        DeviceInfo deviceInfo = getDeviceInfoByDeviceNo(deviceNo);
        return sendMsg(deviceInfo,msg,from);
    }

    /**
     * Calls equals on each stored serial and returns the first match in list order, or null.
     */
    private static DeviceInfo getDeviceInfoByDeviceNo(String deviceNo){
        for (DeviceInfo deviceInfo : DEVICE_LIST) {
            if (deviceInfo.getDeviceSn().equals(deviceNo)){
                return deviceInfo;
            }
        }
        return null;
    }

    /**
     * 发送指令消息
     */
    private static boolean sendMsg(DeviceInfo deviceInfo,byte[] msg,String from){
        // Returns true once the command is handed to the manager. True does not mean the device
        // received it; send results arrive later in onCommandSent.
        if (deviceInfo == null){
            ALog.e("消息 {} 发送失败：deviceInfo为空",from);
            return false;
        }
        if (deviceInfo.getLa51BleManager() == null){
            ALog.e("消息 {} 发送失败：LA51BleManager为空",from);
            return false;
        }
        if (msg == null){
            ALog.e("消息 {} 发送失败：data为空",from);
            return false;
        }

        deviceInfo.getLa51BleManager().sendCommand(msg, from);

        return true;
    }

}
