/*
 * Shows a full-screen card with a user's nickname, signature and avatar, plus a QR code image
 * loaded from a remote service. Tapping anywhere closes it. Intent extras fill the fields, falling
 * back to the current user id and to a view-user page action.
 */
package onez.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import onez.app.R;
import onez.common.Onez;

public class QrcodeActivity extends Activity {

	private ViewGroup main;
	private LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 加载布局
		inflater = getLayoutInflater();
		main = (ViewGroup) inflater.inflate(R.layout.page_qrcode, null);

		// 设置视图
		setContentView(main);

		// The listener sits on the root layout, so a tap anywhere on the card closes the activity.
		main.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 设置数值
		String userid = Onez.uid;
		String txt_nickname = "";
		String txt_sign = "";
		String txt_avatar = "";
		String action = "";

		Intent getIntent = this.getIntent();
		if (getIntent != null) {
			// userid has to be resolved before action, because the default action embeds it. For
			// example, uid "42" gives "contact&type=viewuser&userid=42".
			userid = getIntent.getStringExtra("userid");
			if (userid == null || userid.equals(""))
				userid = Onez.uid;
			
			txt_nickname = getIntent.getStringExtra("nickname");
			if (txt_nickname == null)
				txt_nickname = "";
			
			txt_sign = getIntent.getStringExtra("sign");
			if (txt_sign == null)
				txt_sign = "";
			
			txt_avatar = getIntent.getStringExtra("avatar");
			if (txt_avatar == null)
				txt_avatar = "";
			
			action = getIntent.getStringExtra("action");
			if (action == null || action.equals(""))
				action = "contact&type=viewuser&userid=" + userid;
		}
		
		TextView nickname = (TextView) this.findViewById(R.id.nickname);
		TextView sign = (TextView) this.findViewById(R.id.sign);
		ImageView avatar = (ImageView) this.findViewById(R.id.avatar);

		// Nickname and sign are parsed as HTML, so markup in them is rendered rather than shown as
		// text.
		nickname.setText(Html.fromHtml(txt_nickname));
		sign.setText(Html.fromHtml(txt_sign));
		Onez.SetImageUrl(avatar, txt_avatar);
		
		ImageView qrcode = (ImageView) this.findViewById(R.id.qrcode);
		// The encoded text is the homepage download link, with "01" placed before the userid and
		// the action appended after "page/". The whole link is URL-encoded into the single text
		// parameter of the QR service.
		Onez.SetImageUrl(qrcode,
				getString(R.string.qrcode_service) + "?size=15&tpl=&from="
						+ Onez.packageName + "&size=480&text="
						+ Onez.UrlEncode(Onez.homepage + "/download.php?code=01" + userid
								+ "&onez=page/" + action), 0, 0);
	}
}
