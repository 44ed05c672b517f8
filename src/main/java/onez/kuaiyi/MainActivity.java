package onez.kuaiyi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import onez.activity.OnezMainActivity;
import onez.api.PhotoUpload;
import onez.common.Onez;
import onez.widget.Footer;
import onez.widget.OnezPage;

import org.json.JSONException;

/**
 * The main screen: one page per "nav" entry of the config in a page container, the footer under
 * it. Context menus go to the page whose view asked for them, picture results to PhotoUpload.
 */
public class MainActivity extends OnezMainActivity {

    private FrameLayout pageBox;
    private Footer footer;
    private OnezPage menuPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        main = new RelativeLayout(this);
        pageBox = new FrameLayout(this);
        main.addView(pageBox, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(main);

        // Footer adds its bar to the container's parent without layout rules: put it at the bottom,
        // in the 50 dip it leaves free there.
        footer = new Footer(pageBox, null);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Onez.dip2px(this, 50));
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footer.footerBox.setLayoutParams(p);
        try {
            footer.Init(Onez.config.getJSONArray("nav"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        footer.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PhotoUpload.onActivityResult(this, pageBox, new Handler(), requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (menuPage != null) menuPage.onContextItemSelected(item);
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        View page = v;
        while (!(page instanceof OnezPage)) page = (View) page.getParent();
        menuPage = (OnezPage) page;
        menuPage.onCreateContextMenu(menu, v, menuInfo);
        super.onCreateContextMenu(menu, v, menuInfo);
    }
}
