// Stand-in for ShareSDK's ShareSDK (served by no registry): nothing to set up here, the stand-in
// OnekeyShare hands its text to Android's share chooser.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context, String appkey) {
	}
}
