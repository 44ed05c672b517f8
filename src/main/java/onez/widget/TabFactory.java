/*
 * Serves as a TabHost content factory that returns no view for any tag.
 */
package onez.widget;

import android.view.View;
import android.widget.TabHost;

public class TabFactory implements TabHost.TabContentFactory {

    @Override
    public View createTabContent(String tag) {
        return null;
    }

}
