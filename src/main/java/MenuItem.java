/**
 * Holds one row of an options menu: its caption, a type code that decides how the row is drawn, an
 * enabled flag, and per-type data in value, on, optionText and labelText. Each setItem variant
 * overwrites the three common fields plus at most one extra, and fields it leaves alone keep their
 * earlier values.
 */
class MenuItem {

	public String text = "";
	public int type = 0;
	public boolean enabled = false;

	public int value = 0;
	public boolean on = false;

	public String optionText = "";
	public String labelText = "";

	MenuItem() {

		text = "";
		type = 0;
		enabled = false;
	}

	/**
	 * type 0: plain line; type 1: On/Off switch; type 2: BGM - SE - Off;
	 * type 3: percent value; type 4: text shown in a dialog window
	 * (optionText); type 5: label (labelText)
	 */
	public void setItem(String text, int type, boolean enabled) {

		this.text = text;
		this.type = type;
		this.enabled = enabled;

	}

	public void setItemWithValue(String text, int type, boolean enabled, int value) {

		this.text = text;
		this.type = type;
		this.enabled = enabled;
		this.value = value;
	}

	public void setItemWithOn(String text, int type, boolean enabled, boolean on) {

		this.text = text;
		this.type = type;
		this.enabled = enabled;
		this.on = on;
	}

	public void setItemWithOption(String text, int type, boolean enabled, String option) {

		this.text = text;
		this.type = type;
		this.enabled = enabled;

		// Any other type drops the option string.
		if (type == 4)
			optionText = option;
		else if (type == 5)
			labelText = option;

	}

	public void setOn(boolean on) {

		this.on = on;

	}

	public void setValue(int value) {

		this.value = value;

	}

	public void setLabel(String label) {
		labelText = label;

	}

}
