/*
 * Plain holder for one choice's label, value and code, each defaulting to empty.
 */
package club.seltavik.app.adapter;

public class SelectItem {

	public String label = "";

	public String value = "";

	public String code = "";
}
