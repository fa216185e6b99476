/*
 * Drives the app under Robolectric against a BoardStub listening on a loopback port, checking what
 * the board receives and what the app saves and toasts. Each test starts the board on a daemon
 * thread and repoints SettingActivity's static address, port, output and SMSOption at it; these
 * fields are static, so without the reset one test's connection or choice would carry into the
 * next. launch builds SettingActivity and waits for the connection, and connect then clicks
 * Connect and builds ControlActivity from the intent that click started. expect reads the lines
 * the board queued, in order.
 */
package in.lannedor.raman.gsminformer_wifi;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import board.BoardStub;
import java.security.Permission;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Runs each job as the app does: SettingActivity connects to the board's stand-in, Connect opens ControlActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private BoardStub board;
    private SettingActivity setting;
    private SharedPreferences prefs;

    @Before
    public void startBoard() throws Exception {
        // Port 0 lets the system pick a free port, read back below so parallel or repeated runs
        // never clash on a fixed number.
        board = new BoardStub(0);
        Thread thread = new Thread(board);
        // Closing the server in stopBoard does not close a connection the board is still reading,
        // so that thread may stay blocked; as a daemon it does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        SettingActivity.server_IP = "127.0.0.1";
        SettingActivity.PORT_NO = board.server.getLocalPort();
        // Cleared so launch can tell a fresh connection from one left by an earlier test.
        SettingActivity.output = null;
        SettingActivity.SMSOption = 0;
        // The tests seed and check the app's saved values through this preferences file.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
    }

    @After
    public void stopBoard() throws Exception {
        // Makes the board's accept throw, and run then leaves its loop because the server is
        // closed.
        board.server.close();
    }

    private SettingActivity launch() throws InterruptedException {
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Waits up to 100 × 50 ms = 5 s for the connection to set output.
        for (int i = 0; SettingActivity.output == null && i < 100; i++) Thread.sleep(50);
        assertNotNull("app connected to the board", SettingActivity.output);
        return setting;
    }

    private ControlActivity connect() throws InterruptedException {
        launch().findViewById(R.id.btnConnect).performClick();
        // The app starts ControlActivity for a result, so it is read here; building from that
        // intent passes along whatever it carries.
        Intent intent = shadowOf(setting).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ControlActivity.class, intent).setup().get();
    }

    /** The board received exactly these lines, in order, and nothing after them. */
    private void expect(String... lines) throws InterruptedException {
        // Each expected line may take up to 5 s to arrive; then 300 ms of silence proves nothing
        // extra was sent, so expect() with no lines checks only that nothing arrives.
        for (String line : lines) assertEquals(line, board.received.poll(5, SECONDS));
        assertNull(board.received.poll(300, MILLISECONDS));
    }

    private static void click(ControlActivity control, int id) {
        control.findViewById(id).performClick();
    }

    private static void type(ControlActivity control, int id, String text) {
        ((EditText) control.findViewById(id)).setText(text);
    }

    @Test
    public void launchClearsOldReplyRestoresChoiceAndConnects() throws Exception {
        // Seeds a leftover reply and the Call/SMS choice 1 to show launch removes the first and
        // restores the second.
        prefs.edit().putString("rec_Str", "old").putInt(SettingActivity.SMSOpt, 1).commit();
        launch();
        assertFalse(prefs.contains("rec_Str"));
        assertTrue(((RadioButton) setting.findViewById(R.id.btnRdEanble)).isChecked());
        assertEquals(1, SettingActivity.SMSOption);
    }

    @Test
    public void boardRepliesAreKeptLatestFirst() throws Exception {
        ControlActivity control = connect();
        // The board echoes each command, so the first click (off to on) brings back "@S1 1$" and
        // the second "@S1 0$"; rec_Str must hold the newer one each time.
        for (String reply : new String[] {"@S1 1$", "@S1 0$"}) {
            click(control, R.id.switch_onoff);
            for (int i = 0; !reply.equals(prefs.getString("rec_Str", null)) && i < 100; i++) Thread.sleep(50);
            assertEquals(reply, prefs.getString("rec_Str", null));
        }
    }

    @Test
    public void callSmsChoiceIsSetAndSaved() throws Exception {
        launch().findViewById(R.id.btnRdEanble).performClick();
        assertEquals(1, SettingActivity.SMSOption);
        assertEquals(1, prefs.getInt(SettingActivity.SMSOpt, -1));
        assertEquals("Call/SMS enabled", ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.btnRdDisaple).performClick();
        assertEquals(0, SettingActivity.SMSOption);
        assertEquals(0, prefs.getInt(SettingActivity.SMSOpt, -1));
        assertEquals("Call/SMS disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectOpensControlActivity() throws Exception {
        launch().findViewById(R.id.btnConnect).performClick();
        assertEquals("Alarm Connected", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult started = shadowOf(setting).getNextStartedActivityForResult();
        // 1001 is the request code the app uses when it starts ControlActivity.
        assertEquals(1001, started.requestCode);
        assertEquals(ControlActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(setting.isFinishing());
    }

    @Test
    public void connectWithoutBoardTellsTheUserAndStays() throws Exception {
        // Closed before launch so the connection fails; launch() is not used because it asserts a
        // connection.
        board.server.close();
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int i = 0; !ShadowToast.showedToast("Alarm not connected") && i < 100; i++) {
            Thread.sleep(50);
            // Runs tasks posted to the main looper so a toast queued while connecting can appear.
            shadowOf(setting.getMainLooper()).idle();
        }
        assertEquals("Alarm not connected", ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.btnConnect).performClick();
        assertNull(shadowOf(setting).getNextStartedActivityForResult());
        assertFalse(setting.isFinishing());
    }

    @Test
    public void controlOpensWithSavedValuesAndSendsNothing() throws Exception {
        prefs.edit().putString(ControlActivity.Dev_status, "ON").putString(ControlActivity.Dev_mode, "DAY").commit();
        ControlActivity control = connect();
        // Only the switches were seeded, so these texts, the switches' checked states from ON and
        // DAY, and the delay of 25 all show what ControlActivity fills in on opening.
        assertEquals("5550100001", ((EditText) control.findViewById(R.id.etCell1)).getText().toString());
        assertEquals("5550100002", ((EditText) control.findViewById(R.id.etCell2)).getText().toString());
        assertEquals("5550100003", ((EditText) control.findViewById(R.id.etCell3)).getText().toString());
        assertEquals("Door opened", ((EditText) control.findViewById(R.id.etMsg)).getText().toString());
        assertTrue(((Switch) control.findViewById(R.id.switch_onoff)).isChecked());
        assertTrue(((Switch) control.findViewById(R.id.switch_daynight)).isChecked());
        assertEquals(25, ((SeekBar) control.findViewById(R.id.seekBar)).getProgress());
        assertEquals("25 sec", ((TextView) control.findViewById(R.id.txtdelayView)).getText().toString());
        // Opening must restore state without sending any command.
        expect();
    }

    @Test
    public void alarmSwitchSendsAndSaves() throws Exception {
        ControlActivity control = connect();
        // Nothing is seeded, so the switch starts off and the first click turns it on.
        click(control, R.id.switch_onoff);
        expect("@S1 1$");
        assertEquals("ON", prefs.getString(ControlActivity.Dev_status, null));
        assertEquals("Alarm ON", ShadowToast.getTextOfLatestToast());
        click(control, R.id.switch_onoff);
        expect("@S1 0$");
        assertEquals("OFF", prefs.getString(ControlActivity.Dev_status, null));
        assertEquals("Alarm OFF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dayNightSwitchSendsAndSaves() throws Exception {
        ControlActivity control = connect();
        click(control, R.id.switch_daynight);
        expect("@S2 1$");
        assertEquals("DAY", prefs.getString(ControlActivity.Dev_mode, null));
        assertEquals("Day mode", ShadowToast.getTextOfLatestToast());
        click(control, R.id.switch_daynight);
        expect("@S2 0$");
        assertEquals("NIGHT", prefs.getString(ControlActivity.Dev_mode, null));
        assertEquals("Night mode", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void delayBarRoundsDownAndLabelsOnRelease() throws Exception {
        ControlActivity control = connect();
        SeekBar bar = control.findViewById(R.id.seekBar);
        // The listener is taken from the shadow so a touch drag can be simulated around
        // setProgress.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // 43 gives a delay of 40, while the label keeps "25 sec" until the touch is released.
        bar.setProgress(43);
        assertEquals(40, ControlActivity.entry_exit_delay);
        TextView label = control.findViewById(R.id.txtdelayView);
        assertEquals("25 sec", label.getText().toString());
        listener.onStopTrackingTouch(bar);
        assertEquals("40 sec", label.getText().toString());
    }

    @Test
    public void updateSendsEverythingAndSaves() throws Exception {
        ControlActivity control = connect();
        // The spaces are saved as typed but trimmed in the sent command.
        type(control, R.id.etCell1, " 5550100009 ");
        type(control, R.id.etMsg, "Door 50% open");
        click(control, R.id.btnUpdate);
        // Order is N1, N2, N3, T1, D1, G1; G1 carries SMSOption, 0 here. The message is padded
        // with spaces to 15 characters: 13 characters gain 2, and "Door opened" (11) gains 4 in
        // another test.
        expect("@N1 5550100009$", "@N2 5550100002$", "@N3 5550100003$", "@T1 Door 50% open  $", "@D1 25$", "@G1 0$");
        assertEquals("Information updated", ShadowToast.getTextOfLatestToast());
        assertEquals(" 5550100009 ", prefs.getString(ControlActivity.cell1, null));
        assertEquals("Door 50% open", prefs.getString(ControlActivity.message, null));
        assertEquals("25", prefs.getString(ControlActivity.delay, null));
    }

    @Test
    public void updateStopsAtTheFirstBadNumber() throws Exception {
        ControlActivity control = connect();
        // Round k breaks field k with a nine-digit number; Arrays.copyOf(sent, k) gives the k
        // earlier numbers, so k = 0 expects nothing and k = 2 expects both, as the numbers go out
        // one by one until the bad one.
        int[] fields = {R.id.etCell1, R.id.etCell2, R.id.etCell3};
        String[] sent = {"@N1 5550100001$", "@N2 5550100002$"};
        for (int k = 0; k < 3; k++) {
            type(control, fields[k], "555010000");
            click(control, R.id.btnUpdate);
            expect(Arrays.copyOf(sent, k));
            assertEquals("CellNO" + (k + 1) + " not valid", ShadowToast.getTextOfLatestToast());
            // Restores field k with a valid ten-digit number so the next round fails only on its
            // own field.
            type(control, fields[k], "555010000" + (k + 1));
        }
        // Numbers are saved only after a full update, and none of the three rounds got that far.
        assertFalse(prefs.contains(ControlActivity.cell1));
    }

    @Test
    public void updateSendsMessagesUpTo32CharactersOnly() throws Exception {
        ControlActivity control = connect();
        String[] numbers = {"@N1 5550100001$", "@N2 5550100002$", "@N3 5550100003$"};
        // Exactly 32 characters is accepted and sent unpadded.
        type(control, R.id.etMsg, "Back door opened at night, call!");
        click(control, R.id.btnUpdate);
        expect(numbers[0], numbers[1], numbers[2], "@T1 Back door opened at night, call!$", "@D1 25$", "@G1 0$");
        // Clears the save from the first update so the check at the end sees only the rejected
        // one.
        prefs.edit().clear().commit();
        type(control, R.id.etMsg, "Back door opened at night, call!!");
        click(control, R.id.btnUpdate);
        // At 33 characters the numbers are already sent, then the update stops before T1.
        expect(numbers);
        assertEquals("Message length is more 32 char", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains(ControlActivity.message));
    }

    @Test
    public void updateWithDelayZeroSavesDefaultWithoutSendingIt() throws Exception {
        ControlActivity control = connect();
        ((SeekBar) control.findViewById(R.id.seekBar)).setProgress(0);
        // With delay 0 no D1 is sent and the success toast never shows, yet "25" is saved as the
        // delay.
        click(control, R.id.btnUpdate);
        expect("@N1 5550100001$", "@N2 5550100002$", "@N3 5550100003$", "@T1 Door opened    $", "@G1 0$");
        assertFalse(ShadowToast.showedToast("Information updated"));
        assertEquals("25", prefs.getString(ControlActivity.delay, null));
    }

    @Test
    public void resetSendsDefaultsAndSaves() throws Exception {
        // Both switches start on, so reset sends each command once; 60 is replaced by 25.
        prefs.edit().putString(ControlActivity.Dev_status, "ON").putString(ControlActivity.Dev_mode, "DAY")
                .putString(ControlActivity.delay, "60").commit();
        ControlActivity control = connect();
        click(control, R.id.btnReset);
        expect("@S1 1$", "@S2 1$", "@D1 25$");
        assertEquals(25, ((SeekBar) control.findViewById(R.id.seekBar)).getProgress());
        assertEquals("25 sec", ((TextView) control.findViewById(R.id.txtdelayView)).getText().toString());
        assertEquals("25", prefs.getString(ControlActivity.delay, null));
    }

    @Test
    public void resetFromSwitchesOffAlsoFiresTheirListeners() throws Exception {
        ControlActivity control = connect();
        click(control, R.id.btnReset);
        // From off, reset turning each switch on also fires its listener, so S1 and S2 each go out
        // twice.
        expect("@S1 1$", "@S1 1$", "@S2 1$", "@S2 1$", "@D1 25$");
        assertTrue(((Switch) control.findViewById(R.id.switch_onoff)).isChecked());
        assertTrue(((Switch) control.findViewById(R.id.switch_daynight)).isChecked());
        assertEquals("ON", prefs.getString(ControlActivity.Dev_status, null));
        assertEquals("DAY", prefs.getString(ControlActivity.Dev_mode, null));
    }

    @Test
    public void exitSendsResetFinishesAndEndsTheProcess() throws Exception {
        ControlActivity control = connect();
        SecurityManager previous = System.getSecurityManager();
        // Turns System.exit into an exception so the JVM survives; every other permission check is
        // allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            click(control, R.id.btnExit);
            // Reached only if the click returned without calling System.exit.
            throw new AssertionError("System.exit was not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so later tests run with the previous manager even if an
            // assertion fails.
            System.setSecurityManager(previous);
        }
        // "@RESET$" must have been sent before the exit call was reached.
        expect("@RESET$");
        assertTrue(control.isFinishing());
    }
}
