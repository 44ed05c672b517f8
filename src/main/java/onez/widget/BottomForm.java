/*
 * Shows a comment entry bar as a popup pinned to the bottom of the given view, with a multi-line
 * text field, an emoji picker panel and a send button. Picker taps reach a local Handler that
 * edits the text field. The send button trims the text and, if it is non-empty, posts it to the
 * caller's Handler as message code 1 and then dismisses the popup. Opening the emoji panel hides
 * the keyboard, and touching the text field closes the panel. The Handlers use the no-argument
 * constructor, so show must run on a thread with a Looper, normally the UI thread.
 */
package onez.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import onez.api.Talk;
import onez.app.R;
import onez.common.Onez;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomForm {
    /**
     * 底部留言表单
     * @param context 上下文
     * @param theView 主控件
     * @param handler 消息传递处理者
     */
    public static void show(final Context context, View theView, final Handler handler) {
        LinearLayout aLinearLayout = new LinearLayout(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.widget_popmenu_comment, null);

        // Full width, height wrapped to content; the final true makes the popup focusable so the
        // text field can take keyboard input. setContentView below replaces the LinearLayout
        // passed here.
        final PopupWindow popupWindow = new PopupWindow(aLinearLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        // Resize mode lets the popup ride above the soft keyboard instead of being covered by it.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setContentView(convertView);
        // A transparent background (colour 0), set together with outside touch above, so a touch
        // outside the popup dismisses it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));

        popupWindow.showAtLocation(theView, Gravity.BOTTOM, 0, 0);

        final EditText msg = (EditText)convertView.findViewById(R.id.msg);

        final RelativeLayout morebox = (RelativeLayout)convertView.findViewById(R.id.morebox);
        final PageIcons list_emote = (PageIcons)convertView.findViewById(R.id.list_emote);

        //表情图片
        final ImageButton btn_emote = (ImageButton)convertView.findViewById(R.id.btn_emote);
        btn_emote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the emoji panel: the button shows pr while the panel is open and ps
                // while it is closed, and opening the panel hides the keyboard.
                if (morebox.getVisibility() == View.GONE) {
                    morebox.setVisibility(View.VISIBLE);
                    btn_emote.setBackgroundResource(R.drawable.pr);
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(msg.getWindowToken(), 0); //强制隐藏键盘
                }
                else {
                    morebox.setVisibility(View.GONE);
                    btn_emote.setBackgroundResource(R.drawable.ps);
                }
            }
        });

        msg.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        msg.setFocusable(true);
        msg.setFocusableInTouchMode(true);
        msg.setSingleLine(false);
        msg.setHorizontallyScrolling(false);
        msg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                btn_emote.setBackgroundResource(R.drawable.ps);
                morebox.setVisibility(View.GONE);
                // Returning false lets the EditText still handle the touch, so it keeps taking
                // focus and the cursor while the panel closes.
                return false;
            }
        });

        Handler moreHandler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                // Each message carries one of the JSONObjects built below, with type, icon and
                // token keys.
                JSONObject item = (JSONObject)inputMessage.obj;
                String type = Onez.getStr(item, "type");
                String token = Onez.getStr(item, "token");
                if (type.equals("emote")) {
                    String icon = Onez.getStr(item, "icon");
                    Editable editable = msg.getText();
                    int i = msg.getSelectionStart();
                    // Inserts the tag at the cursor, e.g. tapping the fifth emoji adds [emoji_5],
                    // then passes the field to Talk.HtmlText with 18.
                    editable.insert(i, "[" + icon + "]");
                    Talk.HtmlText(msg, 18);
                }
                else {
                    // Entries that are not emotes act only when their token is back, which calls
                    // Talk.HtmlDel on the field.
                    if (token.equals("back")) Talk.HtmlDel(msg);
                }
            }
        };

        try {
            //表情列表 4行7列1页
            JSONArray list = new JSONArray();
            for (int key = 1, del = 0; key <= 83; key++, del++) {
                JSONObject temp = new JSONObject();
                temp.put("type", "emote");
                temp.put("icon", "emoji_" + key);
                temp.put("token", "emoji_" + key);
                list.put(temp);

                // Adds a back entry after every 27 emojis, so each block of 28 (4 x 7) ends with
                // one. del 26 gives 26+2+0=28, del 53 gives 53+2+1=56 and del 80 gives 80+2+2=84,
                // which places back after emoji_27, emoji_54 and emoji_81.
                if ((del + 2 + Math.floor(del / 28)) % 28 == 0) {
                    temp = new JSONObject();
                    temp.put("type", "button");
                    temp.put("icon", "btn_back");
                    temp.put("token", "back");
                    list.put(temp);
                }
            }

            // Closes the last block, which holds only emoji_82, emoji_83 and this back entry,
            // making 87 entries in all.
            JSONObject temp = new JSONObject();
            temp.put("type", "button");
            temp.put("icon", "btn_back");
            temp.put("token", "back");
            list.put(temp);
            list_emote.SetData(list, 4, 7, 1, moreHandler);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        //确定按钮
        final Button sendbtn = (Button)convertView.findViewById(R.id.sendbtn);
        sendbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String theMsg = msg.getText().toString().trim();
                // The field is cleared before the empty check, so whitespace-only input is wiped,
                // nothing is sent and the popup stays open.
                msg.setText("");
                if (theMsg.equals("")) return;
                Message outMessage = handler.obtainMessage();
                outMessage.what = 1;
                outMessage.obj = theMsg;
                handler.sendMessage(outMessage);
                popupWindow.dismiss();
            }
        });

        //监听文本框
        msg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the untrimmed text, so spaces alone already switch the button to the
                // button2 style with white text.
                if (msg.getText().toString().equals("")) {
                    sendbtn.setBackgroundResource(R.drawable.btn_white);
                    sendbtn.setTextColor(Color.BLACK);
                }
                else {
                    sendbtn.setBackgroundResource(R.drawable.button2);
                    sendbtn.setTextColor(Color.WHITE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }
}
