/*
 * Lets the user switch the device to another account number by verifying that number's password
 * and then writing off the current number on the server. ChangeAccount starts a VerifyPassword
 * worker, and its reply arrives on myHandler. On success the handler starts a WriteOffNumber
 * worker. If that reply is positive, the new number is reported through RefreshNumberListener and
 * the dialog closes. The shared field action records which request is pending, so the handler
 * knows how to read each response. All visible UI lives in an inner Dialog.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.soaptool.VerifyPassword;
import com.example.MobilePhotokx.soaptool.WriteOffNumber;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

public class ChangeNumberDialog extends Dialog {
    /**
     * Preference file and keys; only the number key is read here.
     */
    private String SETTING_PREF = "Setting_Pref";
    private String myNumberKey = "my_number";
    private String myNicknameKey = "my_nickname";
    private String androidIdKey = "my_androidId";
    private String passwordDoneKey = "set_password";

    private Context mcontext;
    private Dialog dialog;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private EditText number_box;
    private EditText pwd_box;

    private RefreshNumberListener refreshNumberListener;

    private Button btn_cancel;
    private Button btn_sure;

    private String machine_id;
    /**
     * Number typed by the user, kept between the two requests so the write-off step can send it.
     */
    private String to_number;
    private String number = "";

    /**
     * Number stored in preferences when the dialog was built; the write-off request sends it as
     * the number being replaced.
     */
    private String currentNum;

    /**
     * Pending request: 0 for none, 1 for the password check, 2 for the write-off. It is set before
     * each worker starts so the worker's reply is matched to the right branch.
     */
    private int action = 0;

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * constructs the dialog; worker replies are posted here and handled on that thread.
     */
    private Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            //取出信息
            GetResponse response =(GetResponse) b.get(AppConstants.SOAP_RESPONSE);

            // While action is still 0, no request has been made and the message is ignored.
            switch (action) {
                case 1:
                    // Only the exact verification-success text moves on to the write-off; any
                    // other result string is shown to the user as a toast.
                    if(response.result.equals("验证成功"))
                        WriteOffCurrentNumber();
                    else
                        UIToast.showToast(mcontext, response.result, Gravity.CENTER, Toast.LENGTH_SHORT);
                    break;
                case 2:
                    // The write-off reply must be the literal "True", and setListener must have
                    // been called beforehand, because the listener field starts out null.
                    if(response.result.equals("True")){
                        refreshNumberListener.refreshNumber(to_number);
                        dialog.dismiss();
                    }
                    else
                        UIToast.showToast(mcontext,"切换失败",Gravity.CENTER,Toast.LENGTH_SHORT);
                    break;
            }


        }
    };

    public ChangeNumberDialog(final Context context, final String androidId) {
        super(context);

        mcontext = context;
        machine_id = androidId;
        sharedPreferences = context.getSharedPreferences(SETTING_PREF, context.MODE_PRIVATE);
        currentNum = sharedPreferences.getString(myNumberKey, "");

        dialog = new Dialog(context, R.style.view_dialog);

        LinearLayout popView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.input_new_number_layout, null);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(popView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

        btn_cancel = (Button)popView.findViewById(R.id.btn_back);
        btn_sure = (Button)popView.findViewById(R.id.btn_sure);

        number_box = (EditText)popView.findViewById(R.id.pwd1);
        pwd_box = (EditText)popView.findViewById(R.id.pwd2);

        number_box.requestFocus();

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示或者隐藏输入法
                ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                dialog.dismiss();
            }
        });

        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeAccount();
            }
        });

        sharedPreferences = mcontext.getSharedPreferences(SETTING_PREF, context.MODE_PRIVATE);
        number = sharedPreferences.getString(myNumberKey, "");

        // Enter moves focus from the number box to the password box and is consumed even when the
        // password box already has focus. Back closes the dialog.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if(number_box.isFocused()){
                        number_box.clearFocus();
                        pwd_box.requestFocus();
                    }
                    handled = true;
                }
                else if(keyCode == KeyEvent.KEYCODE_BACK){
                    dialog.dismiss();
                    handled = true;
                }
                return handled;
            }
        });
    }

    public void setListener(RefreshNumberListener listener){
        refreshNumberListener = listener;
    }

    @Override
    public void show(){
        dialog.show();
        number_box.requestFocus();
    }

    /**
     * Reads both boxes as they are, so empty input is sent unchanged and the server reply decides
     * the outcome.
     */
    public void ChangeAccount(){

       to_number = number_box.getText().toString();
       String pwd = pwd_box.getText().toString();

       action = 1;
       VerifyPassword verifyPassword = new VerifyPassword(machine_id,to_number,pwd,myHandler);
       verifyPassword.start();

    }

    /**
     * Second step, reached only from the handler after a successful password check.
     */
    private void WriteOffCurrentNumber() {

        action = 2;
        WriteOffNumber writeOffNumber = new WriteOffNumber(mcontext, machine_id, currentNum, to_number,myHandler);
        writeOffNumber.start();
    }

}
