// Replacement for USBMonitor of the UVC camera library (com.jiangdg), which no registry here serves:
// a small working monitor over android.hardware.usb.UsbManager.
package com.jiangdg.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reports USB devices plugged in and pulled out, asks for permission, and opens permitted devices. */
public class USBMonitor {

    /** The broadcast that the system sends back with the user's answer to a permission request. */
    public static final String ACTION_USB_PERMISSION = "com.jiangdg.usb.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An open device's connection; one a device while it stays open. */
    public class UsbControlBlock {
        private final String deviceName;
        private UsbDeviceConnection connection;

        UsbControlBlock(String deviceName, UsbDeviceConnection connection) {
            this.deviceName = deviceName;
            this.connection = connection;
        }

        /**
         * Closing here does not call onDisconnect, which the library's UsbControlBlock.close does;
         * the detach branch below calls it instead.
         */
        public void close() {
            synchronized (USBMonitor.this) {
                if (connection != null) {
                    connection.close();
                    connection = null;
                    openBlocks.remove(deviceName, this);
                }
            }
        }
    }

    private final Context context;
    private final OnDeviceConnectListener listener;
    private final UsbManager usbManager;
    private final Map<String, UsbControlBlock> openBlocks = new HashMap<>();
    private BroadcastReceiver receiver;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Only broadcasts report devices here; after register, the library's USBMonitor also polls the
     * device list and calls onAttach for the listed devices when their count grows.
     */
    public synchronized void register() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    listener.onAttach(device);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    UsbControlBlock block;
                    synchronized (USBMonitor.this) {
                        block = openBlocks.remove(device.getDeviceName());
                    }
                    if (block != null) {
                        block.close();
                        listener.onDisconnect(device, block);
                    }
                    listener.onDetach(device);
                } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    listener.onCancel(device);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    public synchronized void destroy() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        for (UsbControlBlock block : new ArrayList<>(openBlocks.values())) {
            block.close();
        }
    }

    public List<UsbDevice> getDeviceList() {
        return new ArrayList<>(usbManager.getDeviceList().values());
    }

    public boolean hasPermission(UsbDevice device) {
        return usbManager.hasPermission(device);
    }

    /** Opens the device at once when permission is held; else asks the system, which answers by broadcast. */
    public void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            connect(device);
            return;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
    }

    /** Hands on the device's open control block, or opens one (createNew). */
    private void connect(UsbDevice device) {
        UsbControlBlock block;
        boolean createNew;
        synchronized (this) {
            block = openBlocks.get(device.getDeviceName());
            createNew = block == null;
            if (createNew) {
                block = new UsbControlBlock(device.getDeviceName(), usbManager.openDevice(device));
                openBlocks.put(device.getDeviceName(), block);
            }
        }
        listener.onConnect(device, block, createNew);
    }
}
