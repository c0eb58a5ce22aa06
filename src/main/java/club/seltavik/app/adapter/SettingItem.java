/*
 * Plain holder for one setting's title and value, both defaulting to empty.
 */
package club.seltavik.app.adapter;

public class SettingItem {

	public String title = "";

	public String value = "";
}
