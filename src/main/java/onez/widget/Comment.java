/*
 * A RelativeLayout whose init method builds a comment footer inside the footerBox of a given
 * container, shaped by fields of a JSON item: an optional count label, an optional subject field,
 * an optional emoji picker and the prompt text. The footer switches between a prompt (boxA) and a
 * form (boxB), and the form is shown together with an optional page_markbg mask. A local Handler
 * message with code 1 returns the footer to the prompt, clears both fields and hides the keyboard;
 * cancel and a completed send both use it. A send copies the item, appends the URL-encoded subject
 * and content to its action string, and posts the copy to the caller's Handler as message code 2.
 */
package onez.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import onez.api.Talk;
import onez.api.Tip;
import onez.app.R;
import onez.common.Onez;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends RelativeLayout {
    public Comment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public Comment(Context context) {
        super(context);
    }
    public Comment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 底部留言表单
     * @param theView 主控件
     * @param theItem 当前内容
     * @param listHandler 消息传递处理者
     */
    public void init(final ViewGroup theView, final JSONObject theItem, final Handler listHandler) {
        final Context context = this.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout footerBox = (LinearLayout)theView.findViewById(R.id.footerBox);
        // Without a footerBox nothing is built. Clearing it first means a second init call
        // replaces the earlier footer rather than adding another one.
        if (footerBox == null) return;
        footerBox.removeAllViews();

        final View page_markbg = theView.findViewById(R.id.page_markbg);
        // The mask is optional, and every later use of it checks for null.
        if (page_markbg != null) page_markbg.setFocusable(true);

        ViewGroup convertView = (ViewGroup)inflater.inflate(R.layout.widget_comment, null);
        footerBox.addView(convertView);

        //评论数
        if (theItem.has("nums")) {
            try {
                // getJSONObject throws if nums is not an object; the catch below logs it and the
                // label keeps its layout defaults.
                final JSONObject nums = theItem.getJSONObject("nums");
                final TextView nums_text = (TextView)convertView.findViewById(R.id.nums);
                nums_text.setText(Onez.getStr(nums, "text"));
                nums_text.setVisibility(View.VISIBLE);
                nums_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the count hands the whole nums object to OnezPage.Event.
                        OnezPage.Event(context, nums);
                    }
                });
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //标题
        final EditText subject = (EditText)convertView.findViewById(R.id.subject);
        // The subject field appears only when is_subject is the string 1. Its visibility later
        // decides whether an empty subject blocks sending.
        if (Onez.getStr(theItem, "is_subject").equals("1")) subject.setVisibility(View.VISIBLE);

        //内容
        final EditText msg = (EditText)convertView.findViewById(R.id.content);

        //未评论时的文字
        final RelativeLayout boxA = (RelativeLayout)convertView.findViewById(R.id.boxA);

        //评论表单
        final LinearLayout boxB = (LinearLayout)convertView.findViewById(R.id.boxB);

        //取消按钮
        final Button cancelbtn = (Button)convertView.findViewById(R.id.cancelbtn);

        //提示文本
        final TextView showform = (TextView)convertView.findViewById(R.id.showform);
        if (theItem.has("btntext")) showform.setText(Onez.getStr(theItem, "btntext"));

        boxA.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The tap opens the form only while Onez.uid is non-empty; otherwise it does
                // nothing.
                if (Onez.uid.equals("")) return;
                boxA.setVisibility(GONE);
                boxB.setVisibility(VISIBLE);
                if (page_markbg != null) page_markbg.setVisibility(VISIBLE);
            }
        });

        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message message) {
                // Only code 1 is handled. It restores the prompt, hides the mask and keyboard and
                // clears both fields, so after a send the subject is emptied here.
                if (message.what == 1) {
                    boxA.setVisibility(VISIBLE);
                    boxB.setVisibility(GONE);
                    if (page_markbg != null) page_markbg.setVisibility(GONE);

                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(msg.getWindowToken(), 0); //强制隐藏键盘
                    subject.setText("");
                    msg.setText("");
                }
            }
        };

        cancelbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                handler.sendEmptyMessage(1);
            }
        });

        final RelativeLayout morebox = (RelativeLayout)convertView.findViewById(R.id.morebox);
        final PageIcons list_emote = (PageIcons)convertView.findViewById(R.id.list_emote);

        //表情图片
        final ImageButton btn_emote = (ImageButton)convertView.findViewById(R.id.btn_emote);
        // The emoji button stays visible only when emote is the string 1.
        if (!Onez.getStr(theItem, "emote").equals("1")) btn_emote.setVisibility(GONE);
        btn_emote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emoji panel and the keyboard are kept apart: opening the panel (button pr)
                // hides the keyboard, and closing it restores ps.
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
                JSONObject item = (JSONObject)inputMessage.obj;
                String type = Onez.getStr(item, "type");
                String token = Onez.getStr(item, "token");
                if (type.equals("emote")) {
                    String icon = Onez.getStr(item, "icon");
                    Editable editable = msg.getText();
                    int i = msg.getSelectionStart();
                    // Inserts [icon] at the cursor, e.g. [emoji_12], then passes the field to
                    // Talk.HtmlText with 16 and true; back entries instead call Talk.HtmlDel.
                    editable.insert(i, "[" + icon + "]");
                    Talk.HtmlText(msg, 16, true);
                }
                else {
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

                // Adds back after every 27 emojis so each 28-entry block ends with one. del 26, 53
                // and 80 give 28, 56 and 84, placing back after emoji_27, emoji_54 and emoji_81.
                if ((del + 2 + Math.floor(del / 28)) % 28 == 0) {
                    temp = new JSONObject();
                    temp.put("type", "button");
                    temp.put("icon", "btn_back");
                    temp.put("token", "back");
                    list.put(temp);
                }
            }

            // Ends the last block: emoji_82, emoji_83 and this back entry, 87 entries in total.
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
                String theSubject = subject.getText().toString().trim();
                String theMsg = msg.getText().toString().trim();
                // The subject is required only while its field is visible, and the content is
                // always required. Each failure shows a Tip, returns and leaves both fields as
                // typed.
                if (subject.getVisibility() == View.VISIBLE && theSubject.equals("")) {
                    Tip.show(context, "标题不能为空");
                    return;
                }
                else if (theMsg.equals("")) {
                    Tip.show(context, "内容不能为空");
                    return;
                }
                // The content is cleared before the submission is built. If the JSON step below
                // throws, nothing is posted and the form stays open with the content already
                // cleared.
                msg.setText("");

                try {
                    // Copying through the string form yields a new object, so adding the action
                    // key leaves theItem unchanged.
                    JSONObject theSubmit = new JSONObject(theItem.toString());
                    // The trimmed subject is appended even when its field is hidden. For example,
                    // an action of act=post becomes act=post&subject=, then the encoded subject,
                    // &content= and the encoded content.
                    theSubmit.put("action", Onez.getStr(theItem, "action") + "&subject=" + Onez.UrlEncode(theSubject) + "&content=" + Onez.UrlEncode(theMsg));
                    Message outMessage = listHandler.obtainMessage();
                    outMessage.what = 2;
                    outMessage.obj = theSubmit;
                    listHandler.sendMessage(outMessage);
                    // The reset message follows the post, returning the footer to its prompt
                    // state.
                    handler.sendEmptyMessage(1);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //监听文本框
        msg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the untrimmed text, so spaces alone already give the send button its
                // active button2 style.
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
