/*
 * Caches a URL's first-page response as a file named by the MD5 of the url plus "&page=N". Only
 * page ≤ 1 is written or read, and get returns "" for later pages.
 */
package onez.api;

import java.io.File;

import onez.common.Onez;

public class Cache {
	public static void put(String weburl,String data,int page){
		if(page<=1){
			byte[] buffer = data.getBytes();
			// The page is part of the key, so pages 0 and 1 of one url use different files.
			String token = Onez.getMD5Str(weburl + "&page=" + page);
			Onez.Log("Cache.put: " + weburl);
			Onez.WriteOver(token+".data.cache",buffer);
		}
	}
	public static String get(String weburl,int page){
		String data = "";
		if(page<=1){
			String token = Onez.getMD5Str(weburl + "&page=" + page);
			data = Onez.ReadOver(token+".data.cache");
			Onez.Log("Cache.get: " + weburl);
		}
		return data;
	}
	public static void del(String weburl,int page){
		String token = Onez.getMD5Str(weburl + "&page=" + page);
		// del accepts any page and deletes the file directly under Onez.DataPath.
		String path = Onez.DataPath+token+".data.cache";
		File file = new File(path);
		if(file.exists()) file.delete();
	}
}
