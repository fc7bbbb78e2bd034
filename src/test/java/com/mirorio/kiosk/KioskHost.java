/*
 * Drives MainActivity from outside for the example and the tests. It builds and resumes the
 * activity through Robolectric and subscribes to plug-in events. It sends calls through the bridge
 * and waits for them to settle. It fakes USB hardware with Mockito devices, ShadowUsbManager state
 * and broadcasts. Every action that may post work to the main looper is followed by idle(), so the
 * plug-in has handled it before the method returns. The events list and the printed log are the
 * records that callers read.
 */
package com.mirorio.kiosk;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.jiangdg.usb.USBMonitor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Plays what surrounds the app for the example and the tests: the web layer, the user and the system. */
class KioskHost {

    /** A settled call: its data, or its rejection message. */
    static class Result {
        JSObject data;
        String error;

        @Override
        public String toString() {
            // A rejection is shown in place of data, since a rejected PluginCall hands on null
            // data with its message.
            return error != null ? "rejected: " + error : String.valueOf(data);
        }
    }

    /**
     * setup() runs create, start and resume, so the bridge and the plug-in exist once this field
     * is set; activity and usb below are initialised from it and must stay after it.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    /**
     * Each entry is the event name, a space and the event's JSON, in arrival order; the list is
     * synchronized because a listener call may be resolved on another thread while the test reads
     * the list.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Lets the test decide which devices the system lists and which of them hold permission.
     */
    private final ShadowUsbManager usb = shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE));
    private final PrintStream out;

    KioskHost(PrintStream out, String... eventNames) {
        this.out = out;
        for (String eventName : eventNames) {
            JSObject options = new JSObject().put("eventName", eventName);
            // addListener keeps this call open, so every later notifyListeners for this event name
            // resolves it again and appends one more entry.
            activity.getBridge().callPluginMethod("UsbUvcCamera", "addListener", new PluginCall(options, (data, error) -> {
                events.add(eventName + " " + data);
                print("event " + eventName + ": " + data);
            }));
        }
    }

    /** A USB device of the given class, with interfaces of the given classes. */
    static UsbDevice device(int id, int deviceClass, int... interfaceClasses) {
        UsbDevice device = mock(UsbDevice.class);
        when(device.getDeviceId()).thenReturn(id);
        // USBMonitor keys open devices by this name, so each id must give a distinct name.
        when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/" + id);
        // Every device has vendor 0x1234, which is 4660 in the tests' expected payloads, and uses
        // its id as its product id.
        when(device.getVendorId()).thenReturn(0x1234);
        when(device.getProductId()).thenReturn(id);
        when(device.getDeviceClass()).thenReturn(deviceClass);
        // Interfaces are numbered in argument order; with none given, the count is zero and
        // getInterface is never stubbed.
        when(device.getInterfaceCount()).thenReturn(interfaceClasses.length);
        for (int i = 0; i < interfaceClasses.length; i++) {
            UsbInterface usbInterface = mock(UsbInterface.class);
            when(usbInterface.getInterfaceClass()).thenReturn(interfaceClasses[i]);
            when(device.getInterface(i)).thenReturn(usbInterface);
        }
        return device;
    }

    /**
     * Sends one call to the UsbUvcCamera plug-in and returns once the call settles or five seconds
     * pass; a call that never settles returns a Result whose fields are both null.
     */
    Result call(String method, JSObject options) {
        print("call " + method + "(" + options + ")");
        Result result = new Result();
        CountDownLatch settled = new CountDownLatch(1);
        activity.getBridge().callPluginMethod("UsbUvcCamera", method, new PluginCall(options, (data, error) -> {
            result.data = data;
            result.error = error;
            settled.countDown();
        }));
        // Runs the tasks that the call posted to the main looper before waiting, because a call
        // settled by such a task could not settle while this thread blocks in await.
        idle();
        try {
            // The result of await is ignored, so a timeout does not fail here; it leaves an empty
            // Result.
            settled.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        print("  -> " + result);
        return result;
    }

    void plug(UsbDevice device) {
        // The device is listed without permission before the attach broadcast is handled, which is
        // why the tests' attach payload shows hasPermission false.
        usb.addOrUpdateUsbDevice(device, false);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), device);
    }

    void unplug(UsbDevice device) {
        usb.removeUsbDevice(device);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), device);
    }

    /** The user's answer in the system's permission dialog. */
    void answerPermission(UsbDevice device, boolean granted) {
        print("user " + (granted ? "grants" : "denies") + " permission for device " + device.getDeviceId());
        // Permission is stored before the broadcast, so hasPermission already matches the user's
        // answer when USBMonitor handles it.
        usb.addOrUpdateUsbDevice(device, granted);
        // USBMonitor reads EXTRA_PERMISSION_GRANTED: true opens the device and reports onConnect,
        // and false leads to onCancel.
        broadcast(new Intent(USBMonitor.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted), device);
    }

    /** The TextureView that the plug-in placed beside the WebView, or null. */
    TextureView preview() {
        // The parent is the FrameLayout built by BridgeActivity, and the first TextureView among
        // its children is returned.
        ViewGroup parent = (ViewGroup) activity.getBridge().getWebView().getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof TextureView) {
                return (TextureView) parent.getChildAt(i);
            }
        }
        return null;
    }

    /** The render thread's part: the preview's surface comes into being. */
    void surfaceReady() {
        TextureView view = preview();
        // Calls the view's listener directly with a new SurfaceTexture and the layout's width and
        // height; if there is no preview view or no listener, this throws NullPointerException.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false),
                view.getLayoutParams().width, view.getLayoutParams().height);
        idle();
    }

    private void broadcast(Intent intent, UsbDevice device) {
        // The broadcast is delivered through the main looper, so idle() afterwards runs the
        // receivers before the method returns.
        activity.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    private void idle() {
        // Runs every task that is due on the main looper, on this thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints a line for the example; a long one (a data URL) is cut. */
    private void print(String line) {
        if (out != null) {
            // A 1000-character line prints its first 300 characters and then "... (1000
            // characters)"; with a null stream, as the tests pass, nothing is printed.
            out.println(line.length() > 300 ? line.substring(0, 300) + "... (" + line.length() + " characters)" : line);
        }
    }
}
