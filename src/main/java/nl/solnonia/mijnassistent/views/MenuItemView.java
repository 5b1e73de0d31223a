/*
 * Shows a MenuItemModel as text: setMenuModel stores the model and at once copies its title into
 * this TextView, so the shown text changes only through that setter.
 */
package nl.solnonia.mijnassistent.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import nl.solnonia.mijnassistent.model.MenuItemModel;

public class MenuItemView extends TextView {

	private MenuItemModel mMenuModel;

	/**
	 * Constructor.
	 */
	public MenuItemView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	private void updateView() {
		setText(mMenuModel.getTitle());
	}
	
	/**
	 * Getters.
	 */
	public MenuItemModel getMenuModel(){
		return mMenuModel;
	}
	
	
	/**
	 * Setters.
	 */
	public void setMenuModel(MenuItemModel mMenuItem) {
		this.mMenuModel = mMenuItem;
		this.updateView();
	}
}
