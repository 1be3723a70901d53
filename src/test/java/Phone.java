import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: the MIDlet started by MicroEmulator in this JVM, driven through its keys. */
class Phone {

    static void start() {
        Headless.main(new String[] { "Jeckers" });
        // The first screen is shown on the MIDlet's own thread, so it is waited for.
        waitFor("the first screen", () -> current() != null);
    }

    /** Starts the MIDlet on an in-process emulated radio; its threads share this thread's device. */
    static void startWithRadio() throws Exception {
        // Each thread gets its own emulated stack. The default stack ID makes threads the MIDlet
        // starts use this thread's stack.
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        start();
    }

    interface Steps { void run() throws Throwable; }

    /** Runs the steps as a second Bluetooth device, on the radio the MIDlet uses. */
    static void asSecondDevice(Steps steps) throws Throwable {
        // A one-element array carries the failure out of the lambda.
        Throwable[] failure = new Throwable[1];
        Thread device = EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                steps.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        // 90 s covers several of waitFor's 20 s waits. A thread still alive after that is
        // reported, not left blocking.
        device.join(90000);
        if (device.isAlive()) throw new AssertionError("the second device is still waiting");
        // Rethrown on the test thread so JUnit sees the steps' own assertion.
        if (failure[0] != null) throw failure[0];
    }

    /** Ends the second device's link: BlueCove holds it open while either stream is open. */
    static void hangUp(StreamConnection connection, Closeable in, Closeable out) throws IOException {
        in.close();
        out.close();
        connection.close();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Whether the phone shows a displayable of the MIDlet's class of that name. */
    static boolean showing(String className) {
        Displayable current = current();
        return current != null && current.getClass().getName().equals(className);
    }

    /** Presses and releases the soft key that holds the named command (a field of the MIDlet's displayable). */
    static void command(Object displayable, String name) throws Exception {
        Command command = (Command) get(displayable, name);
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            // Identity check: the soft key must hold the very Command the displayable stored.
            if (((SoftButton) button).getCommand() == command) {
                J2SEInputMethod keypad = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
                // '\0': the soft key carries no character.
                keypad.buttonPressed((J2SEButton) button, '\0');
                keypad.buttonReleased((J2SEButton) button, '\0');
                settle();
                return;
            }
        }
        throw new AssertionError("no soft key holds " + name);
    }

    /** OK on the alert that is showing. */
    static void dismiss() {
        // No settle here; callers wait for the screen that follows.
        display().commandAction(Alert.DISMISS_COMMAND, current());
    }

    /** Presses the key of a game action (Canvas.UP, Canvas.FIRE, ...) and lets the event run. */
    static void press(int gameAction) {
        key(gameAction);
        settle();
    }

    static void key(int gameAction) {
        display().keyPressed(DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction));
    }

    /** Waits until the phone's event thread has run every event queued so far. */
    static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the latch opens once they are
        // done.
        display().getDisplay().callSerially(done::countDown);
        try {
            if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("the phone stopped answering keys");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Check { boolean holds() throws Exception; }

    static void waitFor(String what, Check check) {
        // 20 s deadline, checked every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        try {
            // A timeout's AssertionError is not an Exception, so it escapes unwrapped. Only the
            // check's exceptions and interrupts are wrapped.
            while (!check.holds()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The MIDlet's classes live in MicroEmulator's class loader: fields are read by name. */
    static Object get(Object target, String name) throws Exception {
        // A Class target means a static field, read with a null instance.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // getDeclaredField sees only the class's own fields, so superclasses are searched in turn.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) { /* superclass */ }
        }
        throw new NoSuchFieldException(name);
    }

    /** The value on a square of the MIDlet's board. */
    static int at(int row, int col) throws Exception {
        // Values as in GameTest.grid: -2 to 2 for pieces, 3 on light squares.
        return ((int[][]) get(midletClass("Position"), "board"))[row][col];
    }

    /** Moves the board's cursor to a square with the arrow keys, then presses FIRE there. */
    static void fireAt(Object board, int row, int col) throws Exception {
        Object from = get(board, "selected");
        if (from == null) from = get(board, "hover");
        // With neither a selection nor a hover square, the cursor is taken to be on (4,4).
        int r = from == null ? 4 : (Integer) get(from, "row"), c = from == null ? 4 : (Integer) get(from, "col");
        int direction = (Integer) get(board, "direction");
        // direction's sign sets which arrow moves toward higher rows and columns. With -1, a
        // larger target row takes UP. One press per row, then per column.
        for (; r != row; r += Integer.signum(row - r)) press((row - r) * direction > 0 ? Canvas.DOWN : Canvas.UP);
        for (; c != col; c += Integer.signum(col - c)) press((col - c) * direction > 0 ? Canvas.RIGHT : Canvas.LEFT);
        press(Canvas.FIRE);
    }

    static void move(Object board, int fromRow, int fromCol, int toRow, int toCol) throws Exception {
        fireAt(board, fromRow, fromCol);
        fireAt(board, toRow, toCol);
    }

    static Class<?> midletClass(String name) throws ClassNotFoundException {
        // The MIDlet's classes come from MicroEmulator's loader, not the test class path.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }
}
