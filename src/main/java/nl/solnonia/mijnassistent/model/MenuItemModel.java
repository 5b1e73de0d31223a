package nl.solnonia.mijnassistent.model;

/**
 * One item of the side menu: its title, what it opens and, for a browser item, the URL.
 */
public class MenuItemModel {

	public enum MenuItemType {
		MENU_ITEM_TYPE_PRA, MENU_ITEM_TYPE_SHOPSLOCATOR, MENU_ITEM_TYPE_CHECKLIST, MENU_ITEM_TYPE_MY_INFO, MENU_ITEM_TYPE_ABOUT_APP, MENU_ITEM_TYPE_BROWSER
	}

	private final String title;
	private final String browserUrl;
	private final MenuItemType type;

	public MenuItemModel(String title, String browserUrl, MenuItemType type) {
		this.title = title;
		this.browserUrl = browserUrl;
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public String getBrowserUrl() {
		return browserUrl;
	}

	public MenuItemType getType() {
		return type;
	}
}
