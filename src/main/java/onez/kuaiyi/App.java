package onez.kuaiyi;

import onez.activity.OnezApplication;
import onez.app.R;
import onez.common.Onez;
import onez.map.MAP;
import onez.qq.QQ;
import onez.qrcode.QRCODE;
import onez.share.SHARE;
import onez.weixin.WX;

/**
 * The application: settings from res/values go into Onez before the shared start-up, the plug-ins
 * register their events after it.
 */
public class App extends OnezApplication {

    @Override
    public void onCreate() {
        Onez.packageName = getPackageName();
        Onez.appname = getString(R.string.app_name);
        Onez.homepage = getString(R.string.homepage);
        Onez.appid = getString(R.string.appid);
        super.onCreate();

        MAP.Init(this);
        WX.Init(this);
        QQ.Init(this, getString(R.string.qq_appid));
        SHARE.Init(this, getString(R.string.sharesdk_key));
        QRCODE.Init(this);
    }
}
