/*
 * Init is an empty static hook; calling it does nothing.
 */
package onez.api;

public class Plugin {
	public static void Init(){
	}
}
