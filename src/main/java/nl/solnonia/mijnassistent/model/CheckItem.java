package nl.solnonia.mijnassistent.model;

import java.io.Serializable;

/**
 * One line of the checklist: its text and whether it is ticked.
 */
public class CheckItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String itemName;
	private boolean selected;

	public CheckItem(String itemName) {
		this.itemName = itemName;
	}

	public String getItemName() {
		return itemName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void toggleSelected() {
		selected = !selected;
	}
}
