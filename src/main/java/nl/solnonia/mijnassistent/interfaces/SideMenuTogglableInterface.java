/*
 * Declares the calls a screen with a draggable side menu must support.
 */
package nl.solnonia.mijnassistent.interfaces;

public interface SideMenuTogglableInterface {
	public void closeSideMenu();
	public void openSideMenu();
	public boolean isMenuShowing();
	public void disableDragging();
	public void enableDragging();
}
