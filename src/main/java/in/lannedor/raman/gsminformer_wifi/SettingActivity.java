/*
 * Opens the TCP link to the alarm device and lets the user choose whether it should call or send
 * SMS before moving on to the control screen. onCreate clears the last received line, restores the
 * saved radio choice into the static SMSOption, and starts ClientThread. ClientThread connects to
 * server_IP:PORT_NO and publishes the socket's reader and writer in static fields. ControlActivity
 * writes through output after this activity has finished, so these statics carry the connection
 * between the screens. Nonblank lines from the device are saved under rec_Str until the link ends,
 * and then a toast reports it.
 */
package in.lannedor.raman.gsminformer_wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class SettingActivity extends Activity implements View.OnClickListener {
    public static final String DevFun = "DevFunKey";
    public static final String SMSOpt = "SMSOptKey";
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor editor;

    private Button buttonOK;
    private RadioGroup radioGroupSMS;

    /**
     * This is the fixed address and port that ClientThread connects to.
     */
    public static String server_IP = "192.168.4.1";
    public static int PORT_NO = 1234;
    public static String retFromDevice;
    public static int device = 0;
    public static int SMSOption = 0;
    public static BufferedReader input;
    public static PrintWriter output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        buttonOK = findViewById(R.id.btnConnect);
        buttonOK.setOnClickListener(this);

        sharedPreferences = getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);

        editor = sharedPreferences.edit();
        // Putting null removes the key, so a reply stored by an earlier run is not kept.
        editor.putString("rec_Str", null);
        editor.commit();

        radioGroupSMS = findViewById(R.id.btnRdGrpSMS);
        radioGroupSMS.clearCheck();
        // The saved value is the checked button's child index, not its view id. The default 0
        // selects the first child.
        int savedRadioIndex = sharedPreferences.getInt(SMSOpt, 0);
        if (savedRadioIndex != -1 || savedRadioIndex != 0) {
            // The cast needs the child at the saved index to be a RadioButton.
            RadioButton savedCheckedRadioButton = (RadioButton) radioGroupSMS.getChildAt(savedRadioIndex);
            savedCheckedRadioButton.setChecked(true);
            SMSOption = savedCheckedRadioButton.getId() == R.id.btnRdEanble ? 1 : 0;
        }

        radioGroupSMS.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int checkedIndex = -1;
                    RadioButton rb = group.findViewById(checkedId);


                    // A restored selection was made before this listener existed; SMSOption was
                    // set from it above.
                    if (checkedId == R.id.btnRdEanble) {
                        // The child index is stored rather than the id, because the restore code
                        // above looks the button up with getChildAt.
                        checkedIndex = radioGroupSMS.indexOfChild(rb);
                        editor = sharedPreferences.edit();
                        SettingActivity.SMSOption = 1;
                        editor.putInt(SMSOpt, checkedIndex);
                        editor.commit();
                        Toast.makeText(SettingActivity.this, "Call/SMS enabled", Toast.LENGTH_SHORT).show();
                        Log.d("SMS Option:", Integer.toString(SMSOption));
                    } else if (checkedId == R.id.btnRdDisaple) {
                        checkedIndex = radioGroupSMS.indexOfChild(rb);
                        editor = sharedPreferences.edit();
                        SettingActivity.SMSOption = 0;
                        editor.putInt(SMSOpt, checkedIndex);
                        editor.commit();
                        Toast.makeText(SettingActivity.this, "Call/SMS disabled", Toast.LENGTH_SHORT).show();
                        Log.d("SMS Option:", Integer.toString(SMSOption));
                    }
                }
        });

        // Connecting runs off the UI thread, so onCreate returns before the socket exists and
        // output stays null until then.
        Thread cThread = new Thread(new ClientThread());
        cThread.start();
    }

    @Override
    public void onClick(View v) {
        // Routes the OnClickListener object to the appropriate method
        switch (v.getId()) {
            case R.id.btnConnect: {
                // ClientThread has not connected yet, or could not.
                if (output == null) {
                    Toast.makeText(this, "Alarm not connected", Toast.LENGTH_SHORT).show();
                    break;
                }
                sharedPreferences.getString("rec_Str", "");
                Toast.makeText(this, "Alarm Connected", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, ControlActivity.class);
                // Request code 1001 is the one ControlActivity passes to finishActivity on Exit.
                // finish() closes this screen, but the static output keeps the socket usable.
                startActivityForResult(intent, 1001);
                finish();
                break;
            }
        }
    }

    private class ClientThread implements Runnable {
        @Override
        public void run() {
            try {
                InetAddress serverAddr = InetAddress.getByName(server_IP);
                Socket socket = new Socket(serverAddr, PORT_NO);
                // Autoflush applies only to println, printf and format. ControlActivity uses
                // write, so it flushes after every command.
                output = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
                input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (true) {
                    // This blocks until the device sends a line. The loop ends on end of stream or
                    // when the read throws.
                    String line = input.readLine();
                    // The device closed the connection
                    if (line == null) {
                        break;
                    }
                    retFromDevice = line.trim();
                    // Blank lines are skipped, so rec_Str keeps the last nonblank reply. This uses
                    // the static editor that the radio listener may have replaced.
                    if(retFromDevice.length() != 0) {
                        editor.putString("rec_Str", retFromDevice);
                        editor.commit();
                    }
                }
            } catch (IOException e) {
                // A failed connect leaves output null; a failed read ends the loop.
                System.out.println(e);
            }
            // The device could not be reached or has closed the connection.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Alarm not connected", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
