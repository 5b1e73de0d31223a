/*
 * Shared constants for the engine's popups: JSON keys for a notification's title, message and
 * buttons, the popup styles the engine can be set to, resource IDs for the custom dialog layout
 * and its list rows, and toast display settings. The single mutable member is the test flag.
 */
package com.velvira.tools.configengine.definitions;

import android.view.Gravity;
import android.widget.Toast;

import com.velvira.configengine.R;

public class TMCAlertDefine
{
    public final static String kNotificationTitle   = "title";
    public final static String kNotificationMessage = "message";
    public final static String kNotificationButtons = "buttons";
    public static final String kButtonLabel  = "label";
    public static final String kButtonAction = "action";
    public static final String kButtonTarget = "target";

    /**
     * TMCEngine keeps one static value of this type, TMCDefaultDialog until setNotificationType
     * changes it.
     */
    public enum TMCNotificationManagerPopupType
    {
        TMCDefaultDialog,
        TMCCustomDialog,
        TMCNotificationPanel,
        TMCToast
    }

    /**
     * Mutable and static, so it affects the whole process. When true, TMCEngine launches no empty
     * activity: it uses its own context as the activity context, runs the subengines straight
     * away, and does not finish an activity when a subengine pauses.
     */
    public static boolean kTest = false;

    public static final int kCustomDialogLayout = R.layout.tmcengine_dialog_custom;
    public static final int kCustomDialogListItemLayout = R.layout.tmcengine_dialog_custom_list_item;
    public static final int kCustomDialogList = R.id.dialog_custom_list;
    public static final int kCustomDialogListItemTitle = R.id.dialog_custom_list_item_title;
    public static final int kCustomDialogTitle = R.id.dialog_custom_title;
    public static final int kCustomDialogMessage = R.id.dialog_custom_message;


    // if Toast
    public static final int kToastDuration = Toast.LENGTH_SHORT;
    /**
     * Vertical centring plus zero X and Y offsets places a toast at its default horizontal
     * position, halfway down the screen.
     */
    public static final int kToastGravity = Gravity.CENTER_VERTICAL;
    public static final int kToastGravityOffsetX = 0;
    public static final int kToastGravityOffsetY = 0;

}
