/*
 * Lets the user edit a profile signature, starting from the "signature" entry of the profile map
 * passed in the "modifyMap" extra. The save label turns blue and the fog overlay hides whenever
 * the trimmed text differs from the starting value. Saving writes the text into that same map and
 * sends the whole map to updateProfile on a worker thread. A Handler on the main thread receives
 * the JSON reply and either shows the server's error text or returns result code 18 with the reply
 * and the new text, then finishes.
 */
package com.zenvivik.android.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.view.CustomDialogToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifySignatureActivity extends BaseActivity {
    private EditText signatureInput;
    private Button commitButton;
    private ImageView underline;
    private Mresult result = new Mresult();
    private final String tag = getClass().getSimpleName();
    private Handler handler;
    private Map<String, Object> modifyData = null;
    private TextView saveButton;
    private View foggyView;
    private String originalSignature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This map is replaced by the intent extra further down; the extra must be present, since
        // a null map fails at the containsKey call.
        modifyData = new HashMap<String, Object>();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_signature);
        setMenuTitle("编辑个人资料");
        initTitleBar();
        foggyView = findViewById(R.id.messages_write_private_foggy);

        commitButton = (Button) findViewById(R.id.bt_modify_signature_commit);
        signatureInput = (EditText) findViewById(R.id.et_modify_signature_content);
        underline = (ImageView) findViewById(R.id.iv_modify_signature_down);
        saveButton = (TextView) findViewById(R.id.tv_messages_write_private);
        // Focuses the input and toggles the soft keyboard so it is shown when the screen opens.
        toggleKeyboard(true);
        signatureInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { // 获得焦点
                    underline.setBackgroundResource(R.drawable.forum_input);
                } else {
                    underline.setBackgroundResource(R.drawable.forum_input2);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        modifyData = (Map<String, Object>) getIntent().getSerializableExtra("modifyMap");
        if (modifyData.containsKey("signature") && modifyData.get("signature") != null) {
            // With no stored signature, the baseline is whatever the field holds, trimmed.
            originalSignature = modifyData.get("signature").toString();
            signatureInput.setText(originalSignature);
            signatureInput.setSelection(originalSignature.length());
        } else {
            originalSignature = signatureInput.getText().toString().trim();
        }
        signatureInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The comparison trims the input, so "hi " against a baseline of "hi" counts as
                // unchanged and keeps the save label grey.
                if (!signatureInput.getText().toString().trim().equals(originalSignature)) {
                    saveButton.setTextColor(getResources().getColor(R.color.newblue));
                    foggyView.setVisibility(View.GONE);
                } else {
                    saveButton.setTextColor(getResources().getColor(
                            R.color.replygary));
                    foggyView.setVisibility(View.VISIBLE);
                }
            }
        });

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The worker sets what to 1 and attaches the reply only after the reply has been
                // parsed; errno is parsed again here on the main thread.
                if (msg.what == 1 && msg.obj != null) {
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    try {
                        result.setError(jsonObject.getInt("errno"), jsonObject.getString("errstr"));

                        if (!result.isRight()) {
                            CustomDialogToast.makeCustomToast(ModifySignatureActivity.this, result.getErrstr(),
                                    0, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(
                                    ModifySignatureActivity.this,
                                    EditDatumActivity.class);
                            intent.putExtra("result", jsonObject.toString());
                            intent.putExtra("introduce", msg.getData().getString("introduce"));
                            // Result code 18 carries the raw reply under "result" and the
                            // submitted text under "introduce" back to the caller.
                            setResult(18, intent);
                            finish();
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        };
        // The title bar's menu button closes the screen without saving.
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void submit() {
        // The untrimmed text is sent, even though change detection uses the trimmed text.
        final String signature = signatureInput.getText().toString();
        if (!result.checkNetState(this)) {
            CustomDialogToast.makeCustomToast(this, "网络不给力",
                    0, Toast.LENGTH_SHORT).show();
        } else {
            // The request runs off the main thread; results reach the UI only through the Handler
            // message.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Message msg = Message.obtain(handler);
                    Bundle data = new Bundle();
                    data.putString("introduce", signature);
                    msg.setData(data);

                    try {
                        JSONObject jsonObject;
                        // Locking the map keeps the put and the request paired when two saves
                        // overlap.
                        synchronized (modifyData) {
                            modifyData.put("signature", signature);
                            jsonObject = new ApiClient(ModifySignatureActivity.this)
                                    .updateProfile(modifyData);
                        }

                        result.setError(jsonObject.getInt("errno"), jsonObject.getString("errstr"));
                        msg.obj = jsonObject;
                        msg.what = 1;
                        // Only a parsed reply produces a message; on either exception below, an
                        // error line is printed and no message reaches the handler, so the screen
                        // stays open.
                        msg.sendToTarget();
                    } catch (ApiException e) {
                        result.printError(tag + "  APIException: " + e.getMessage());
                    } catch (JSONException e) {
                        result.printError(tag + "  JSONException: " + e.getMessage());
                    }
                }
            }).start();
        }
    }

    /**
     * Both branches make the same toggleSoftInput call, which flips the keyboard's current state;
     * showing differs only in first requesting focus on the input.
     */
    public void toggleKeyboard(boolean isShow) {
        if (isShow) { // 输入框获取焦点，是显示还是隐藏
            signatureInput.requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .toggleSoftInput(0,
                            InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .toggleSoftInput(0,
                            InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
