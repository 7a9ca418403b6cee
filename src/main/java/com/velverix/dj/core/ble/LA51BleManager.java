/*
 * Manages one BLE link to an LA51 device on top of the Nordic BleManager base class.
 * connectToLA51Device queues a connect request. The library then drives LA51GattCallback, which
 * caches the four characteristics in isRequiredServiceSupported and, in onDeviceReady, registers
 * notification handlers before enabling notifications. Outgoing commands and incoming
 * notifications both pass through a private HandlerThread that formats the bytes as hex, then move
 * to the main looper, where writes are queued and data callbacks are delivered. The cached
 * characteristics and dataHandler are shared state: onServicesInvalidated clears the first and
 * release clears the second.
 */
package com.velverix.dj.core.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.velverix.dj.module.home.HomeEvent;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.ALog;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

/**
 * LA51设备BLE管理器
 * 负责LA51设备的BLE连接和数据通信
 */
public class LA51BleManager extends BleManager {

	// LA51服务UUID
	public static final String SERVICE_UUID = "0000F0F0-0000-1000-8000-00805F9B34FB";
	// 发送指令特征
	private static final String WRITE_COMMAND_UUID = "0000F0F1-0000-1000-8000-00805F9B34FB";
	// 接收指令特征
	private static final String RECEIVE_COMMAND_UUID = "0000F0F2-0000-1000-8000-00805F9B34FB";
	// 接收实时数据特征
	private static final String RECEIVE_REALTIME_UUID = "0000F0F3-0000-1000-8000-00805F9B34FB";
	// 接收离线数据特征
	private static final String RECEIVE_OFFLINE_UUID = "0000F0F4-0000-1000-8000-00805F9B34FB";

	// 回调接口
	private LA51BleCallback callback;
	// 主线程Handler
	private Handler mainHandler;
	// 数据解析线程
	private HandlerThread dataThread;
	/**
	 * Handler on dataThread's looper. release sets it to null, and sendCommand and
	 * handleReceivedData treat null as released and return without posting anything.
	 */
	private Handler dataHandler;

	// 特征引用
	private BluetoothGattCharacteristic writeCommandCharacteristic;
	/**
	 * Like writeCommandCharacteristic, these are set in isRequiredServiceSupported and cleared in
	 * onServicesInvalidated. The receive characteristics are optional, so each may stay null and
	 * every use checks for null first.
	 */
	private BluetoothGattCharacteristic receiveCommandCharacteristic;
	private BluetoothGattCharacteristic receiveRealtimeCharacteristic;
	private BluetoothGattCharacteristic receiveOfflineCharacteristic;

	/**
	 * BLE管理器回调接口
	 */
	public interface LA51BleCallback {
		/**
		 * dataString is the bytes as space-separated uppercase hex in the data callbacks, but
		 * onCommandSent receives the caller's description in that position instead.
		 */
		void onDeviceConnected(BluetoothDevice device);
		void onDeviceDisconnected(BluetoothDevice device);
		void onRealtimeDataReceived(BluetoothDevice device, byte[] data, String dataString);
		void onOfflineDataReceived(BluetoothDevice device, byte[] data, String dataString);
		void onCommandReceived(BluetoothDevice device, byte[] data, String dataString);
		void onCommandSent(BluetoothDevice device, byte[] data, String dataString, boolean success);
		/**
		 * errorCode is either a negative code from this class (-1 missing service or write
		 * characteristic, -2 empty data or missing write characteristic, -3 send exception, -4
		 * receive exception) or the status of a failed request.
		 */
		void onError(BluetoothDevice device, String error, int errorCode);
		void onLog(String message);
		/**
		 * Fired from onDeviceReady once handlers are registered, before the enable-notification
		 * requests have completed, so data may not flow yet.
		 */
		void onNotificationCallbacksReady(BluetoothDevice device);
	}

	/**
	 * 构造函数
	 */
	public LA51BleManager(Context context) {
		super(context);
		mainHandler = new Handler(Looper.getMainLooper());
		// The worker thread starts at construction, so each instance owns a running thread until
		// release is called.
		initDataThread();
	}

	/**
	 * 初始化数据处理线程
	 */
	private void initDataThread() {
		dataThread = new HandlerThread("LA51DataThread");
		dataThread.start();
		// getLooper blocks until the started thread has prepared its looper, so dataHandler is
		// usable as soon as this returns.
		dataHandler = new Handler(dataThread.getLooper());
		ALog.e("LA51BleManager数据处理线程已初始化");
	}

	/**
	 * 设置回调
	 */
	public void setCallback(LA51BleCallback callback) {
		this.callback = callback;
		ALog.e("LA51BleManager回调接口已设置");
	}

	/**
	 * 连接到LA51设备
	 */
	@SuppressLint("MissingPermission")
	public void connectToLA51Device(BluetoothDevice device) {
		ALog.e("LA51BleManager开始连接LA51设备: " + device.getAddress() + ", 名称: " + device.getName());
		if (callback != null) {
			callback.onLog("开始连接设备: " + device.getAddress());
		}
		// A direct connection (autoConnect off) with up to 3 retries 1000 ms apart and a 30000 ms
		// timeout; the result arrives later through the connection observer.
		connect(device)
				.retry(3, 1000) // 重试3次，间隔1秒
				.useAutoConnect(false) // 不使用自动连接
				.timeout(30000) // 30秒超时
				.enqueue();
	}

	/**
	 * 断开设备连接
	 */
	public void disconnectDevice() {
		ALog.e("LA51BleManager主动断开设备连接");
		// Only queues the request; completion is reported through the observer's
		// onDeviceDisconnected.
		disconnect().enqueue();
	}

	/**
	 * 释放资源
	 */
	public void release() {
		ALog.e("LA51BleManager释放BLE管理器资源");
		// 停止数据处理线程
		if (dataThread != null) {
			// quitSafely lets already-due messages finish before the looper stops. Nulling
			// dataHandler makes later sends and received notifications return early.
			dataThread.quitSafely();
			dataThread = null;
			dataHandler = null;
		}
		// The disconnect is queued before close(). Exceptions from close are logged and swallowed,
		// so release always returns normally.
		disconnect().enqueue();
		// 确保BleManager释放
		try {
			close();
			ALog.e("LA51BleManagerBleManager资源已释放");
		} catch (Exception e) {
			ALog.e("LA51BleManager释放BleManager资源时出现异常: " + e.getMessage(), e);
		}
	}

	/**
	 * 发送指令到设备（无回调）
	 */
	public void sendCommand(byte[] data, String description) {
		sendCommand(data, description, null);
	}

	/**
	 * 发送指令到设备（带回调）
	 */
	@SuppressLint("MissingPermission")
	public void sendCommand(byte[] data, String description, OnBooleanListener listener) {
		// A no-op listener lets every path below call listener.callback without null checks.
		if (listener == null) {
			listener = state -> {
				// 空回调
			};
		}
		// The checks run in order: a missing write characteristic (code -1) takes precedence over
		// empty data (code -2). Both report false synchronously on the caller's thread.
		if (writeCommandCharacteristic == null) {
			ALog.e("LA51BleManager写指令特征未找到，无法发送指令");
			if (callback != null) {
				callback.onError(getBluetoothDevice(), "写指令特征未找到", -1);
			}
			listener.callback(false);
			return;
		}
		if (data == null || data.length == 0) {
			ALog.e("LA51BleManager指令数据为空");
			if (callback != null) {
				callback.onError(getBluetoothDevice(), "指令数据为空", -2);
			}
			listener.callback(false);
			return;
		}
		if (dataHandler == null) {
			return;
		}
		final OnBooleanListener resultListener = listener;
		// Hex formatting runs on the worker thread, then the write is posted to the main looper.
		// For data {0x5A, 0x01} the logged string is "5A 01".
		dataHandler.post(() -> {
			try {
				// 格式化发送数据用于调试
				StringBuilder sb = new StringBuilder();
				for (byte b : data) {
					sb.append(String.format("%02X ", b & 0xFF));
				}
				String dataString = sb.toString().trim();
				ALog.e("LA51BleManager发送指令: " + description + ", 数据: " + dataString);
				// 切换到主线程执行BLE操作
				mainHandler.post(() -> {
					// The write joins the BleManager request queue. done or fail fires for this
					// request, and both paths call resultListener with true or false after
					// notifying callback.
					writeCharacteristic(writeCommandCharacteristic, data)
							.done(device -> {
								ALog.e("LA51BleManager指令发送成功: " + description);
								if (callback != null) {
									callback.onCommandSent(device, data, description, true);
									callback.onLog("指令发送成功: " + description + " (" + dataString + ")");
								}
								resultListener.callback(true);
							})
							.fail((device, status) -> {
								ALog.e("LA51BleManager指令发送失败: " + description + ", 状态码: " + status);
								if (callback != null) {
									callback.onCommandSent(device, data, description, false);
									callback.onError(device, "指令发送失败: " + description + ", 状态码: " + status, status);
								}
								resultListener.callback(false);
							})
							.enqueue();
				});
			} catch (Exception e) {
				// Only code run directly on the worker thread is covered by this block; exceptions
				// inside the posted write lambda are not caught here. The error is delivered on
				// the main looper with code -3.
				ALog.e("LA51BleManager发送指令异常: " + e.getMessage(), e);
				mainHandler.post(() -> {
					if (callback != null) {
						callback.onError(getBluetoothDevice(), "发送指令异常: " + e.getMessage(), -3);
					}
					resultListener.callback(false);
				});
			}
		});
	}

	/**
	 * 发送获取设备码指令
	 */
	public void sendBindingCommand() {
		// Five-byte frame: two header bytes, the version byte, the command byte and a zero byte.
		byte[] toBind = new byte[]{BleMsgUtils.head1, BleMsgUtils.head2, BleMsgUtils.H_VERSION, BleMsgUtils.CMD_GET_ID, (byte) 0x00};
		// The CRC covers those five bytes and is appended low byte first. A result of 0x1234 gives
		// bArr[5] = 0x34 and bArr[6] = 0x12, making a 7-byte frame.
		int ret = BleMsgUtils.calculateCRC16(toBind);
		byte[] bArr = new byte[7];
		System.arraycopy(toBind, 0, bArr, 0, 5);
		bArr[5] = (byte) (ret & 0xFF);
		bArr[6] = (byte) ((ret >> 8) & 0xFF);
		sendCommand(bArr, "获取设备码指令");
	}

	/**
	 * 延时发送读取设备码指令
	 */
	private void scheduleBindingCommand() {
		// Posts to the main looper with a 500 ms delay. The frame is built by
		// BleMsgUtils.createMsg with no payload.
		mainHandler.postDelayed(() -> {
			sendCommand(BleMsgUtils.createMsg(BleMsgUtils.CMD_GET_ID, null), "读取设备码指令");
		}, 500); // 0.5秒后发送
		ALog.e("LA51BleManager将在1秒后发送绑定指令");
		if (callback != null) {
			callback.onLog("将在1秒后发送绑定指令...");
		}
	}

	/**
	 * 处理接收到的数据（通用方法）
	 */
	private void handleReceivedData(BluetoothDevice device, Data data, int dataType) {
		// Empty notifications are dropped before any thread hop. A null dataHandler means release
		// already ran.
		if (data.size() == 0) return;
		if (dataHandler == null) return;
		// 在数据处理线程中解析数据
		dataHandler.post(() -> {
			try {
				// 转换为字节数组
				StringBuilder sb = new StringBuilder();
				// Bytes are copied out of Data into a plain array on the worker thread. Each byte
				// also adds two hex digits and a space, and trim removes the final space.
				byte[] bytes = new byte[data.size()];
				for (int i = 0; i < data.size(); i++) {
					Byte b = data.getByte(i);
					bytes[i] = b;
					sb.append(String.format("%02X ", b & 0xFF));
				}
				String dataString = sb.toString().trim();
				// 切换到主线程更新UI和回调
				mainHandler.post(() -> {
					if (callback != null) {
						// dataType comes from the handler registered per characteristic: 1
						// command, 2 realtime, 3 offline. Only type 1 is checked with checkRetMsg.
						// A failing packet returns from the lambda, so neither onCommandReceived
						// nor the onLog below runs.
						switch (dataType) {
							case 1:
								ALog.e("LA51BleManager-指令收到" + dataType + "数据: " + dataString + ", 长度: " + data.size());
								boolean isCheck = BleMsgUtils.checkRetMsg(bytes);
								if (!isCheck) {
									ALog.e("数据包校验不通过");
									return;
								}
								callback.onCommandReceived(device, bytes, dataString);
								break;
							case 2:
								callback.onRealtimeDataReceived(device, bytes, dataString);
								break;
							case 3:
								callback.onOfflineDataReceived(device, bytes, dataString);
								break;
						}
						// Reached for types 2 and 3 and for type 1 packets that pass the check.
						// Any other type matches no case but is still logged.
						callback.onLog("收到" + dataType + "数据: " + dataString);
					}
				});
			} catch (Exception e) {
				// Failures while copying or formatting are reported on the main looper with code
				// -4.
				ALog.e("LA51BleManager处理接收数据异常: " + e.getMessage(), e);
				mainHandler.post(() -> {
					if (callback != null) {
						callback.onError(device, "处理接收数据异常: " + e.getMessage(), -4);
					}
				});
			}
		});
	}

	@Override
	protected BleManagerGattCallback getGattCallback() {
		// Returns a fresh LA51GattCallback. Its hooks read and write the outer class's
		// characteristic fields.
		return new LA51GattCallback();
	}

	/**
	 * LA51特征配置
	 */
	private class LA51GattCallback extends BleManagerGattCallback {
		@Override
		protected void initialize() {
			super.initialize();
			// 连接监听
			LA51BleManager.this.setConnectionObserver(new ConnectionObserver() {
				@Override
				public void onDeviceConnecting(@NonNull BluetoothDevice device) {
					ALog.e("正在连接设备...");
				}

				@Override
				public void onDeviceConnected(@NonNull BluetoothDevice device) {
					ALog.e("设备已连接...");
					if (callback != null) {
						callback.onDeviceConnected(device);
					}
				}

				@Override
				public void onDeviceFailedToConnect(@NonNull BluetoothDevice device, int reason) {
					ALog.e("连接设备失败: {}", reason);
				}

				@Override
				public void onDeviceReady(@NonNull BluetoothDevice device) {
					ALog.e("设备已就绪...");
				}

				@Override
				public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
					ALog.e("正在断开连接...");
				}

				@Override
				public void onDeviceDisconnected(@NonNull BluetoothDevice device, int reason) {
					if (callback != null) {
						callback.onDeviceDisconnected(device);
					}
					ALog.e("设备已断开连接: {}", reason);
					// Runs after callback is told, on every disconnect whatever the reason code.
					HomeEvent.updateHomeRecordList();
				}
			});
		}

		@Override
		protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
			ALog.e("LA51BleManager开始检查设备支持的服务和特征");
			// 获取LA51服务
			BluetoothGattService service = gatt.getService(UUID.fromString(SERVICE_UUID));
			if (service == null) {
				ALog.e("LA51BleManager未找到LA51服务: " + SERVICE_UUID);
				if (callback != null) {
					callback.onError(gatt.getDevice(), "未找到LA51服务: " + SERVICE_UUID, -1);
				}
				return false;
			}
			ALog.e("LA51BleManager找到LA51服务: " + SERVICE_UUID);
			// 获取所有特征
			writeCommandCharacteristic = service.getCharacteristic(UUID.fromString(WRITE_COMMAND_UUID));
			receiveCommandCharacteristic = service.getCharacteristic(UUID.fromString(RECEIVE_COMMAND_UUID));
			receiveRealtimeCharacteristic = service.getCharacteristic(UUID.fromString(RECEIVE_REALTIME_UUID));
			receiveOfflineCharacteristic = service.getCharacteristic(UUID.fromString(RECEIVE_OFFLINE_UUID));
			// 检查写指令特征（必须支持）
			if (writeCommandCharacteristic == null) {
				ALog.e("LA51BleManager未找到写指令特征: " + WRITE_COMMAND_UUID);
				if (callback != null) {
					callback.onError(gatt.getDevice(), "未找到写指令特征", -2);
				}
				return false;
			}
			// 检查写指令特征属性
			int writeProperties = writeCommandCharacteristic.getProperties();
			// A write characteristic without write-without-response is only logged and does not
			// reject the device.
			if ((writeProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
				ALog.e("LA51BleManager写指令特征不支持无响应写入，属性: 0x" + Integer.toHexString(writeProperties));
				// 可以继续，但使用写入方式可能受限
			}
			ALog.e("LA51BleManager写指令特征验证成功: " + WRITE_COMMAND_UUID + ", 属性: 0x" + Integer.toHexString(writeProperties));
			// 检查接收特征（可选，但需要支持通知）
			logCharacteristicStatus("收指令特征", receiveCommandCharacteristic, RECEIVE_COMMAND_UUID);
			logCharacteristicStatus("收实时数据特征", receiveRealtimeCharacteristic, RECEIVE_REALTIME_UUID);
			logCharacteristicStatus("收离线数据特征", receiveOfflineCharacteristic, RECEIVE_OFFLINE_UUID);
			if (callback != null) {
				callback.onLog("LA51服务和特征验证完成");
			}
			return true;
		}

		private void logCharacteristicStatus(String name, BluetoothGattCharacteristic characteristic, String uuid) {
			if (characteristic != null) {
				int properties = characteristic.getProperties();
				// Logs presence and the NOTIFY bit only; no state changes.
				boolean supportsNotify = (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
				ALog.e("LA51BleManager" + name + "找到: " + uuid + ", 属性: 0x" + Integer.toHexString(properties) +
						", 支持通知: " + supportsNotify);
			} else {
				ALog.e("LA51BleManager" + name + "未找到: " + uuid);
			}
		}

		@Override
		protected void onServicesInvalidated() {
			ALog.e("LA51BleManager服务已失效，清理特征引用");
			// 清理特征引用
			writeCommandCharacteristic = null;
			receiveCommandCharacteristic = null;
			receiveRealtimeCharacteristic = null;
			receiveOfflineCharacteristic = null;
		}

		@Override
		protected void onDeviceReady() {
			super.onDeviceReady();
			ALog.e("LA51BleManager设备准备就绪，开始设置通知和发送绑定指令");
			if (callback != null) {
				callback.onLog("设备准备就绪，开始设置通知");
			}
			// Handlers are registered before notifications are enabled, so data sent right after
			// enabling already has a receiver.
			setupNotificationCallbacks();
			enableAllNotifications();
		}

		/**
		 * 设置通知回调（不立即启用）
		 */
		private void setupNotificationCallbacks() {
			// 为收指令特征设置通知回调
			if (receiveCommandCharacteristic != null) {
				LA51BleManager.this.setNotificationCallback(receiveCommandCharacteristic)
						.with((device, data) -> LA51BleManager.this.handleReceivedData(device, data, 1));
				ALog.e("LA51BleManager收指令特征通知回调已设置");
			}
			// 为收实时数据特征设置通知回调
			if (receiveRealtimeCharacteristic != null) {
				LA51BleManager.this.setNotificationCallback(receiveRealtimeCharacteristic)
						.with((device, data) -> LA51BleManager.this.handleReceivedData(device, data, 2));
				ALog.e("LA51BleManager收实时数据特征通知回调已设置");
			}
			// 为收离线数据特征设置通知回调
			if (receiveOfflineCharacteristic != null) {
				LA51BleManager.this.setNotificationCallback(receiveOfflineCharacteristic)
						.with((device, data) -> LA51BleManager.this.handleReceivedData(device, data, 3));
				ALog.e("LA51BleManager收离线数据特征通知回调已设置");
			}
			// 通知回调已准备就绪
			if (callback != null) {
				callback.onNotificationCallbacksReady(getBluetoothDevice());
			}
		}

		/**
		 * 启用所有通知
		 */
		private void enableAllNotifications() {
			// totalCount counts receive characteristics that are present. successCount counts
			// those with the NOTIFY bit whose enable request was queued; the real outcome arrives
			// later in done or fail.
			int successCount = 0;
			int totalCount = 0;
			// 启用收指令特征通知
			if (receiveCommandCharacteristic != null) {
				totalCount++;
				if (enableNotificationForCharacteristic(receiveCommandCharacteristic, "收指令")) {
					successCount++;
				}
			}
			// 启用收实时数据特征通知
			if (receiveRealtimeCharacteristic != null) {
				totalCount++;
				if (enableNotificationForCharacteristic(receiveRealtimeCharacteristic, "收实时数据")) {
					successCount++;
				}
			}
			// 启用收离线数据特征通知
			if (receiveOfflineCharacteristic != null) {
				totalCount++;
				if (enableNotificationForCharacteristic(receiveOfflineCharacteristic, "收离线数据")) {
					successCount++;
				}
			}
			ALog.e("LA51BleManager通知启用完成: " + successCount + "/" + totalCount);
		}

		/**
		 * 为单个特征启用通知
		 */
		private boolean enableNotificationForCharacteristic(BluetoothGattCharacteristic characteristic, String name) {
			int properties = characteristic.getProperties();
			// Characteristics without the NOTIFY bit are skipped and return false. Indicate-only
			// characteristics also take this branch.
			if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
				LA51BleManager.this.enableNotifications(characteristic)
						.done(device -> {
							ALog.e("LA51BleManager" + name + "特征通知已启用");
							if (callback != null) {
								callback.onLog(name + "特征通知已启用");
							}
						})
						.fail((device, status) -> {
							ALog.e("LA51BleManager" + name + "特征通知启用失败，状态码: " + status);
							if (callback != null) {
								callback.onError(device, name + "特征通知启用失败，状态码: " + status, status);
							}
						})
						.enqueue();
				// true means only that the request was queued. A later failure is reported through
				// onError with the status code.
				return true;
			} else {
				ALog.e("LA51BleManager" + name + "特征不支持通知，属性: 0x" + Integer.toHexString(properties));
				return false;
			}
		}
	}
}
