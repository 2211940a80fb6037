import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * MicroEmulator 2.0.4 booted headless in the test JVM, as org.microemu.app.Headless does it
 * (240x320 resizable device, in-memory record stores), driving one MIDlet like a player would.
 */
public final class Emulator {
    public static final int WIDTH = 240, HEIGHT = 320;
    public static final long FRAME_MS = 60;
    private static final long TIMEOUT_MS = 5000;
    private static Common common;
    private static NoUiDisplayComponent screen;
    private static final Stores stores = new Stores();
    private static volatile Emulator running;
    private static final AtomicLong repaints = new AtomicLong();

    public final MIDlet midlet;
    private final Display display;
    private final DisplayAccess access; // the emulator's key entry, as its keyboard uses it
    private final CountDownLatch destroyed = new CountDownLatch(1);
    private Displayable hidden;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Ends the running MIDlet, wipes every record store, then starts the MIDlet. */
    public static synchronized <T extends MIDlet> Emulator start(Class<T> midletClass) throws Exception {
        boot();
        if (running != null) {
            running.close(); // before the wipe: a MIDlet may save in destroyApp
        }
        stores.deleteStores();
        return relaunch(midletClass);
    }

    /** Starts the MIDlet keeping the record stores of earlier runs (a second launch). */
    public static synchronized <T extends MIDlet> Emulator relaunch(Class<T> midletClass) throws Exception {
        boot();
        if (running != null) {
            running.close();
        }
        stores.closeAll(); // an ended MIDlet holds no open record store
        // What Common.startMidlet does: a fresh context on this thread while the constructor runs.
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        try {
            MIDlet m = midletClass.getDeclaredConstructor().newInstance();
            running = new Emulator(m);
            MIDletBridge.getMIDletAccess(m).startApp(); // also makes m the bridge's current MIDlet
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        running.sync();
        return running;
    }

    private static synchronized void boot() {
        if (common != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Logger.removeAllAppenders(); // its debug lines ("notifyDestroyed" + location) flood the output
        Logger.addAppender(e -> {
            if (e.getLevel() >= LoggingEvent.WARN) {
                System.err.println("microemu: " + e.getMessage());
                if (e.getThrowable() != null) {
                    e.getThrowable().printStackTrace();
                }
            }
        });
        screen = new NoUiDisplayComponent();
        screen.addDisplayRepaintListener(image -> repaints.incrementAndGet());
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context) {
            @Override
            public void notifyDestroyed(MIDletContext c) {
                super.notifyDestroyed(c); // destroys the display (hideNotify), starts the launcher
                Emulator e = running;
                if (e != null && c != null && c.getMIDlet() == e.midlet) {
                    e.destroyed.countDown();
                }
            }
        };
        common.setRecordStoreManager(stores); // in memory: the player's saves are never touched
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        common.initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "" + WIDTH, "" + HEIGHT)),
                device, J2SEDevice.class);
    }

    /** Gives the MIDlet the application properties of a JAD file, as the start command's
     *  --propertiesjad does. */
    public static synchronized void propertiesJad(String file) throws Exception {
        boot();
        org.microemu.util.JadProperties jad = new org.microemu.util.JadProperties();
        try (InputStream in = new java.io.FileInputStream(file)) {
            jad.read(in);
        }
        java.lang.reflect.Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        f.set(common, jad);
    }

    public Display display() {
        return display;
    }

    /** The displayable on screen (the game's canvas); cast it in the test. */
    public Displayable current() {
        return display.getCurrent();
    }

    /** A key as the emulator's keyboard sends it: keyPressed, two frames, keyReleased. */
    public void press(int keyCode) throws InterruptedException {
        keyDown(keyCode);
        frames(2);
        keyUp(keyCode);
    }

    public void keyDown(int keyCode) throws InterruptedException {
        access.keyPressed(keyCode);
        sync();
    }

    public void keyUp(int keyCode) throws InterruptedException {
        access.keyReleased(keyCode);
        sync();
    }

    /** Waits until the game has painted n more frames (or n frames' time x 10 passed). */
    public void frames(int n) throws InterruptedException {
        long target = repaints.get() + n;
        long end = System.currentTimeMillis() + n * FRAME_MS * 10;
        while (repaints.get() < target && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /** Another screen comes over the game (a call, a system dialog): the canvas gets hideNotify. */
    public void hide() throws InterruptedException {
        hidden = current();
        display.setCurrent(new Form("call"));
        sync();
        sync(); // hideNotify is queued by the showNotify event
    }

    /** The hidden screen comes back: showNotify. */
    public void show() throws InterruptedException {
        display.setCurrent(hidden);
        sync();
        sync();
    }

    /** True once the MIDlet called notifyDestroyed ("the MIDlet ends"). */
    public boolean isDestroyed() {
        return destroyed.getCount() == 0;
    }

    public boolean awaitDestroyed(long timeoutMs) throws InterruptedException {
        return destroyed.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public static void waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            Thread.sleep(10);
        }
    }

    /** A copy of the last frame the emulator painted: 0xAARRGGBB, pixel (x, y) at x + y * WIDTH. */
    public int[] screen() throws InterruptedException {
        final int[][] out = new int[1][];
        onEventThread(() -> {
            J2SEMutableImage img = (J2SEMutableImage) screen.getDisplayImage();
            if (img != null) {
                out[0] = new int[img.getWidth() * img.getHeight()];
                img.getRGB(out[0], 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
            }
        });
        return out[0];
    }

    /** Ends the MIDlet as the phone's AMS would (destroyApp(true)) unless it already ended. */
    public void close() {
        if (!isDestroyed()) {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Exception ignored) {
                // already gone
            }
        }
        if (running == this) {
            running = null;
        }
    }

    /** Waits until every event queued so far (keys, show/hide, paints) has been handled; the
     *  queue is dead once the MIDlet is destroyed. */
    private void sync() throws InterruptedException {
        onEventThread(() -> { });
    }

    private void onEventThread(Runnable r) throws InterruptedException {
        if (isDestroyed()) {
            r.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * In-memory record stores with MIDP's open count: openRecordStore on an open store returns the
     * same object, and it closes on the last closeRecordStore. MemoryRecordStoreManager has no
     * count, so there a nested open/close closes the outer handle too.
     */
    static final class Stores extends MemoryRecordStoreManager {
        private final Hashtable<String, Store> all = new Hashtable<>();

        @Override
        public synchronized RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
            Store s = all.get(name);
            if (s == null) {
                if (!create) {
                    throw new RecordStoreNotFoundException(name);
                }
                s = new Store(this, name);
                all.put(name, s);
            }
            s.opens++;
            s.setOpen(true);
            return s;
        }

        @Override
        public synchronized void deleteRecordStore(String name) throws RecordStoreException {
            Store s = all.get(name);
            if (s == null) {
                throw new RecordStoreNotFoundException(name);
            }
            if (s.isOpen()) {
                throw new RecordStoreException(name + " is open");
            }
            all.remove(name);
        }

        @Override
        public synchronized String[] listRecordStores() {
            return all.isEmpty() ? null : all.keySet().toArray(new String[0]);
        }

        @Override
        public synchronized void deleteStores() {
            all.clear();
        }

        synchronized void closeAll() {
            for (Store s : all.values()) {
                s.opens = 0;
                s.setOpen(false);
            }
        }
    }

    static final class Store extends RecordStoreImpl {
        int opens;

        Store(RecordStoreManager manager, String name) {
            super(manager, name);
        }

        @Override
        public void closeRecordStore() throws RecordStoreException {
            synchronized (stores) {
                if (isOpen() && --opens > 0) {
                    return;
                }
                opens = 0;
                super.closeRecordStore();
            }
        }
    }
}
