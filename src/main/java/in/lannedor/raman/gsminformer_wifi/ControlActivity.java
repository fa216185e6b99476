/*
 * Edits the alarm device's settings and sends them over the socket held in SettingActivity.output,
 * keeping the same values in shared preferences so the screen reopens with them. onCreate fills
 * the fields, switches and seek bar from preferences before it attaches listeners, so restoring
 * them sends nothing. Switch toggles and the Reset and Update buttons write text commands framed
 * as "@<code> <value>$\r\n" and flush each one at once. Update sends the three numbers, the
 * message, the delay and SettingActivity.SMSOption in that order and saves the fields last. Exit
 * sends @RESET and ends the process.
 */
package in.lannedor.raman.gsminformer_wifi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class ControlActivity extends Activity implements View.OnClickListener {

    public static final String MyPREFERENCES = "MyPrefs";
    public static final String cell1 = "cell1Key";
    public static final String cell2 = "cell2Key";
    public static final String cell3 = "cell3Key";
    public static final String message = "msgKey";
    public static final String delay = "delayKey";
    public static final String Dev_status = "stsKey";
    public static final String Dev_mode = "modKey";
    public static TextView progressTextView;
    public static SeekBar seekbar;
    /**
     * Entry/exit delay in seconds. It is loaded from preferences in onCreate, set by the seek bar
     * and by Reset, and sent and saved by Update.
     */
    public static int entry_exit_delay=0;
    public static Switch On_Off_switch;
    public static Switch day_night_switch;
    private Button btnupdate;
    private Button btnreset;
    private Button btnexit;
    private EditText etCell1;
    private EditText etCell2;
    private EditText etCell3;
    private EditText etMsg;
    SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;
    String str_cell1, str_cell2, str_cell3, str_msg;
    String switch_msg="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        this.getWindow().getDecorView().setBackgroundColor(Color.LTGRAY);
        // Both activities open the preferences file under this same literal name, so rec_Str and
        // the SMS choice saved by SettingActivity live in this file too.
        sharedpreferences = getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        etCell1 = findViewById(R.id.etCell1);
        // These defaults show only until Update has saved real values.
        etCell1.setText(sharedpreferences.getString(cell1, "5550100001"));
        etCell2 = findViewById(R.id.etCell2);
        etCell2.setText(sharedpreferences.getString(cell2, "5550100002"));
        etCell3 = findViewById(R.id.etCell3);
        etCell3.setText(sharedpreferences.getString(cell3, "5550100003"));
        etMsg = findViewById(R.id.etMsg);
        etMsg.setText(sharedpreferences.getString(message, "Door opened"));

        // Sets the OnClickListeners for the buttons
        btnreset = findViewById(R.id.btnReset);
        btnreset.setOnClickListener(this);
        btnupdate = findViewById(R.id.btnUpdate);
        btnupdate.setOnClickListener(this);
        btnexit = findViewById(R.id.btnExit);
        btnexit.setOnClickListener(this);

        // Sets the ON_OFF_switch
        On_Off_switch = findViewById(R.id.switch_onoff);
        // With the empty default, the switch starts off until "ON" has been saved.
        String device_status = sharedpreferences.getString(Dev_status, "");

        // Sets the day_night_switch
        day_night_switch = findViewById(R.id.switch_daynight);
        String device_mode = sharedpreferences.getString(Dev_mode, "");



        if (device_status.equalsIgnoreCase("ON")) {
                On_Off_switch.setChecked(true);
            }
        else {
                On_Off_switch.setChecked(false);
            }

        // This fires on user toggles and on any later setChecked call that changes the state, such
        // as Reset. It commits at once so the state survives a restart.
        On_Off_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (On_Off_switch.isChecked()) {
                                SettingActivity.output.write("@S1 1$\r\n");
                                SettingActivity.output.flush();
                                editor.putString(Dev_status, "ON");
                                editor.commit();
                                switch_msg="Alarm ON";
                            } else {
                                SettingActivity.output.write("@S1 0$\r\n");
                                SettingActivity.output.flush();
                                editor.putString(Dev_status, "OFF");
                                editor.commit();
                                switch_msg="Alarm OFF";
                            }
                            Toast.makeText(getApplicationContext(), switch_msg, Toast.LENGTH_SHORT).show();
                        }
                    });

            if (device_mode.equalsIgnoreCase("DAY")) {
                day_night_switch.setChecked(true);
            }
            else {
                day_night_switch.setChecked(false);
            }

            day_night_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                           if (day_night_switch.isChecked()) {
                               SettingActivity.output.write("@S2 1$\r\n");
                               SettingActivity.output.flush();
                               editor.putString(Dev_mode, "DAY");
                               editor.commit();
                               switch_msg="Day mode";
                            } else {
                               SettingActivity.output.write("@S2 0$\r\n");
                               SettingActivity.output.flush();
                               editor.putString(Dev_mode, "NIGHT");
                               editor.commit();
                               switch_msg="Night mode";
                            }
                    Toast.makeText(getApplicationContext(), switch_msg, Toast.LENGTH_SHORT).show();
                   }
            });


        // The stored value is always written through String.valueOf or is the default "25", so it
        // parses as a plain integer.
        entry_exit_delay=Integer.parseInt(sharedpreferences.getString(delay,"25"));
        seekbar = findViewById(R.id.seekBar);
        progressTextView = findViewById(R.id.txtdelayView);
        // The delay range is 0 to 180 seconds, and arrow keys move it in steps of 5.
        seekbar.setMax(180);
        seekbar.setProgress(entry_exit_delay);
        seekbar.setKeyProgressIncrement(5);
        progressTextView.setText(entry_exit_delay + " sec");

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // This starts from the loaded delay, so a drag that ends without any change still
                // shows the same label.
                int delayValue = entry_exit_delay;

                public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                    // Integer division rounds down to a multiple of 5; for example, 37 becomes 35
                    // and 180 stays 180. This also runs on Reset's setProgress(25).
                    entry_exit_delay = delayValue = progress/5*5;		//as we set the increment step 5
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    progressTextView.setText(delayValue + " sec");
                }
        });



            // permitAll lifts the main thread's StrictMode limits. The switch and button handlers
            // here write to the socket from the UI thread.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
        }

    @Override
    public void onClick(View v) {
        // Routes the OnClickListener object to the appropriate method
        switch (v.getId()) {
            case R.id.btnReset:
                // Reset restores alarm on, day mode and a 25-second delay. If a switch was in the
                // other state, setChecked fires its listener, which sends the same command again,
                // commits and shows its toast.
                SettingActivity.output.write("@S1 1$\r\n");
                SettingActivity.output.flush();
                editor.putString(Dev_status, "ON");
                On_Off_switch.setChecked(true);

                SettingActivity.output.write("@S2 1$\r\n");
                SettingActivity.output.flush();
                editor.putString(Dev_mode, "DAY");
                day_night_switch.setChecked(true);

                SettingActivity.output.write("@D1 25$\r\n");
                SettingActivity.output.flush();
                editor.putString(delay, "25");
                entry_exit_delay =25;
                seekbar.setProgress(25);
                progressTextView.setText(entry_exit_delay + " sec");

                // One commit stores all three puts made above.
                editor.commit();
                break;

            case R.id.btnUpdate:
                int msg_len=0, less_char=0;
                String cell_str1 = null, cell_str2 = null, cell_str3 = null, msg = null, delay_str = null;
                int SMSOpt;
                str_msg = sharedpreferences.getString("rec_Str","");
                str_cell1 = etCell1.getText().toString().trim();
                // Each number must be exactly 10 characters after trimming. A failed check stops
                // the update with break; numbers already sent stay sent, and nothing is saved to
                // preferences.
                if (str_cell1.length() == 10) {
                    cell_str1 = String.format("@N1 %s$\r\n", str_cell1);
                    SettingActivity.output.write(cell_str1);
                    SettingActivity.output.flush();
                } else {
                    Toast.makeText(this, "CellNO1 not valid", Toast.LENGTH_LONG).show();
                    break;
                }
                str_cell2 = etCell2.getText().toString().trim();
                if (str_cell2.length() == 10) {
                    cell_str2 = String.format("@N2 %s$\r\n", str_cell2);
                    SettingActivity.output.write(cell_str2);
                    SettingActivity.output.flush();
                } else {
                    Toast.makeText(this, "CellNO2 not valid", Toast.LENGTH_LONG).show();
                    break;
                }
                str_cell3 = etCell3.getText().toString().trim();
                if (str_cell3.length() == 10) {
                    cell_str3 = String.format("@N3 %s$\r\n", str_cell3);
                    SettingActivity.output.write(cell_str3);
                    SettingActivity.output.flush();
                } else {
                    Toast.makeText(this, "CellNO3 not valid", Toast.LENGTH_LONG).show();
                    break;
                }

                str_msg = etMsg.getText().toString().trim();
                msg_len = str_msg.length();
                // A message over 32 characters stops the update before the message, delay, SMS
                // option or save.
                if(msg_len>32) {
                    Toast.makeText(this, "Message length is more 32 char", Toast.LENGTH_LONG).show();
                    break;
                }
                else if(msg_len<33){
                    // Messages shorter than 15 characters are padded with spaces to 15; for
                    // example, "Door opened" (11) gets 4 spaces. For lengths 15 to 32, less_char
                    // is zero or negative, so the loop adds nothing.
                    less_char = 15 - msg_len;
                    for (int i = 0; i < less_char; i++) {
                        str_msg += " ";
                    }
                    msg = String.format("@T1 %s$\r\n", str_msg);
                    SettingActivity.output.write(msg);
                    SettingActivity.output.flush();
                }

                // A zero delay is set to 25 without sending @D1 or showing the toast, and
                // update_device_info then saves 25.
                if(entry_exit_delay<=0)
                    entry_exit_delay=25;
                else {
                    // For a delay of 35, this builds "@D1 35$\r\n".
                    delay_str = String.format("@D1 " + String.valueOf(entry_exit_delay) + "$\r\n");
                    Toast.makeText(this, "Information updated", Toast.LENGTH_SHORT).show();
                    SettingActivity.output.write(delay_str);
                    SettingActivity.output.flush();
                }

                // This is 1 when the enable radio button was chosen in SettingActivity and 0
                // otherwise, so the command is "@G1 1$\r\n" or "@G1 0$\r\n".
                SMSOpt = SettingActivity.SMSOption;
                msg = String.format("@G1 " + SMSOpt + "$\r\n");
                SettingActivity.output.write(msg);
                SettingActivity.output.flush();

                // Saving comes only after every command has been written. It stores the untrimmed
                // field text.
                update_device_info();

                break;

            case R.id.btnExit:
                // System.exit ends the whole process, which also drops the socket that
                // SettingActivity opened.
                SettingActivity.output.write("@RESET$\r\n");
                SettingActivity.output.flush();
                finish();
                finishActivity(1001);
                System.exit(0);
                break;

        }
    }

    /**
     * Stores the current field text and delay under the keys that onCreate reads back. It uses the
     * editor made in onCreate.
     */
    public void update_device_info() {
        editor.putString(cell1, etCell1.getText().toString());
        editor.putString(cell2, etCell2.getText().toString());
        editor.putString(cell3, etCell3.getText().toString());
        editor.putString(message, etMsg.getText().toString());
        editor.putString(delay, String.valueOf(entry_exit_delay));
        editor.commit();
    }
}
