/*
 * Shows the stored checklist in a ListView and lets the user tick items, add new ones, remove one
 * by long press and reset the whole list, saving each change through CheckListManager. Every
 * change except a toggle replaces listOfCheckElements with the list the manager returns, then
 * tells the adapter and redraws the rows. Focusing the add field puts the screen into an edit
 * mode: cancel is shown, menu and reset are hidden and side-menu dragging is disabled. Adding an
 * item, cancelling or the host's back handling undoes that same set of changes. Typing a line
 * break at the end of the field adds the item, just like the add button does.
 */
package nl.solnonia.mijnassistent.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import nl.solnonia.mijnassistent.R;
import nl.solnonia.mijnassistent.manager.CheckListManager;
import nl.solnonia.mijnassistent.model.CheckItem;
import nl.solnonia.mijnassistent.views.CheckListItem;

public class ChecklistFragment extends SolnoNiaFragment {

    public static final String TAG = ChecklistFragment.class.getSimpleName();

    /**
     * Only data source for the adapter and the click handlers. Adding, removing and resetting
     * replace it with the manager's returned list. A toggle changes the item inside it and then
     * saves the whole list.
     */
    private List <CheckItem> listOfCheckElements;

    private ListView listviewToCheck;
    private ImageView imageviewMenuOpen;
    private TextView textviewReset;
    private View textviewAddItem;
    private TextView textviewCancel;
    /**
     * Only used as a target for requestFocus(), so focus leaves editTextToAddWords when the edit
     * mode ends.
     */
    private EditText editTextEmpty1;
    private EditText editTextToAddWords;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frament_checklist, container, false);
        // Must be loaded before the adapter is set, because getCount() reads this list right away
        // and would fail on null.
        listOfCheckElements = CheckListManager.getStoredListOfCheckitems(getActivity());


        // Get the needed views
        this.imageviewMenuOpen = (ImageView)v.findViewById(R.id.imageview_menu_open);
        // Inherited listener: it only logs a warning when the host never called setMenuToToggle().
        this.imageviewMenuOpen.setOnClickListener(new OpenMenuOnClickListener());

        this.textviewReset = (TextView)v.findViewById(R.id.textview_reset);
        this.textviewAddItem = v.findViewById(R.id.textview_add_item);
        this.textviewCancel = (TextView)v.findViewById(R.id.checklist_cancel_textview);
        this.listviewToCheck = (ListView)v.findViewById(R.id.listview_elemtents);
        this.editTextEmpty1 = (EditText)v.findViewById(R.id.edittext_hidden1);
        this.editTextToAddWords = (EditText)v.findViewById(R.id.edittext_add);

        this.textviewReset.setOnClickListener(new ResetOnClickListener());

        this.textviewAddItem.setOnClickListener(new AddItemOnClickListener());

        // Every data change below calls notifyDataSetChanged(), so the ListView learns the new
        // count, and invalidateViews() to redraw the rows.
        this.listviewToCheck.setAdapter(new CheckListAdapter());
        this.listviewToCheck.setOnItemClickListener(new CheckOnItemClickListener());
        this.listviewToCheck.setOnItemLongClickListener(new RemoveItemOnItemLongClickListener());

        // The watcher handles the Enter key and shows the add button; the focus listener starts
        // the edit mode.
        this.editTextToAddWords.addTextChangedListener(new EnterTextWachter());
        this.editTextToAddWords.setOnFocusChangeListener(new DisableDraggingOnFocusChangeListener());

        this.textviewCancel.setOnClickListener(new CancelOnClickListener());

        return v;

    }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Called by the host on back and by the cancel button. It restores the normal mode but keeps
     * any typed text, so focusing the field again shows the add button at once.
     */
    public void backWasPressedAtActivity() {
        textviewCancel.setVisibility(View.INVISIBLE);
        imageviewMenuOpen.setVisibility(View.VISIBLE);
        textviewAddItem.setVisibility(View.INVISIBLE);
        textviewAddItem.setClickable(false);
        textviewReset.setVisibility(View.VISIBLE);
        enableDragging(true);
        imageviewMenuOpen.setEnabled(true);
        // The focus listener reacts only to gaining focus, so every exit path must reset the views
        // itself, as done above.
        editTextEmpty1.requestFocus();
    }

    private void addItemToCheckList(String itemToAdd) {
        // An empty string stores nothing, but the field is still cleared and the normal mode
        // restored. Text from the add button is not trimmed, so "  " is stored as is, while the
        // Enter path trims it to "" and skips it.
        if (itemToAdd.length() != 0) {
            CheckItem newCheckItem = new CheckItem(itemToAdd);
            // The list is replaced with the manager's result before the adapter is notified, so
            // getCount() sees the new size.
            this.listOfCheckElements = CheckListManager.addCheckItem(newCheckItem, getActivity());
            ((CheckListAdapter)listviewToCheck.getAdapter()).notifyDataSetChanged();
            listviewToCheck.invalidateViews();

            // Posted so the scroll runs after the ListView has laid out the new row count.
            listviewToCheck.post(new Runnable() {
                @Override
                public void run() {
                    listviewToCheck.smoothScrollToPosition(0);
                }
            });
        }
        // Clear the textfield
        this.editTextToAddWords.setText("");
        // The setText above fires EnterTextWachter again with empty text, which hides the add
        // button; no line break remains, so it cannot add twice.
        this.textviewCancel.setVisibility(View.INVISIBLE);
        this.textviewAddItem.setVisibility(View.INVISIBLE);
        this.textviewAddItem.setClickable(false);
        this.imageviewMenuOpen.setVisibility(View.VISIBLE);
        this.textviewReset.setVisibility(View.VISIBLE);
        enableDragging(true);
        imageviewMenuOpen.setEnabled(true);
        // Focus leaves the field, so tapping it again for the next item fires the focus listener.
        editTextEmpty1.requestFocus();

        // The Enter path leaves the keyboard open, so it is hidden here for both ways of adding.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.editTextToAddWords.getWindowToken(), 0);
    }

    /**
     When the person taps into the text field we have to disable all other things..
     */
    private class DisableDraggingOnFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Losing focus does nothing here. The add button appears on focus only if text is
            // already present, for example text kept after a cancel.
            if (hasFocus) {
                textviewCancel.setVisibility(View.VISIBLE);
                imageviewMenuOpen.setVisibility(View.INVISIBLE);
                textviewReset.setVisibility(View.INVISIBLE);
                enableDragging(false);
                imageviewMenuOpen.setEnabled(false);
                if (editTextToAddWords.getText().length() > 0) {
                    textviewAddItem.setVisibility(View.VISIBLE);
                    textviewAddItem.setClickable(true);
                }

            }
        }
    }

    private class AddItemOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Passes the raw text; addItemToCheckList decides what happens with an empty value.
            addItemToCheckList(editTextToAddWords.getText().toString());
        }
    }

    private class CancelOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Closes the keyboard before the views are reset. The typed text stays in the field.
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextToAddWords.getWindowToken(), 0);
            backWasPressedAtActivity();
        }
    }

    /**
     * To reset the whole list with one tap, after confirmation
     */
    private class ResetOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AlertDialog.Builder alertDialogBuilderToReset = new AlertDialog.Builder(getActivity());
            alertDialogBuilderToReset.setTitle(getString(R.string.checklist_reset_list_title));
            alertDialogBuilderToReset.setMessage(getString(R.string.checklist_reset_list_text));
            alertDialogBuilderToReset.setPositiveButton(R.string.checklist_reset_list_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(ResetOnClickListener.class.getSimpleName(), "Reset list");
                    // Runs only on the positive button; the negative button has a null listener
                    // and just closes the dialog.
                    listOfCheckElements = CheckListManager.resetListOfCheckitems(getActivity());
                    ((CheckListAdapter)listviewToCheck.getAdapter()).notifyDataSetChanged();
                    listviewToCheck.invalidateViews();

                    listviewToCheck.post(new Runnable() {
                        @Override
                        public void run() {
                            listviewToCheck.smoothScrollToPosition(0);
                        }
                    });
                }
            });
            alertDialogBuilderToReset.setNegativeButton(R.string.checklist_reset_list_negative, null);

            AlertDialog alertDialogToReset = alertDialogBuilderToReset.create();
            alertDialogToReset.show();
        }

    }

    private class RemoveItemOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, View clickedView, int position, long id) {

            // Copied into a final local so the dialog listener can use it. It is the row position
            // at long-press time, used when the button is pressed.
            final int index = position;
            AlertDialog.Builder alertDialogBuilderToRemoveItem = new AlertDialog.Builder(getActivity());
            alertDialogBuilderToRemoveItem.setTitle(getString(R.string.checklist_remove_item_title));
            alertDialogBuilderToRemoveItem.setMessage(getString(R.string.checklist_remove_item_text));
            alertDialogBuilderToRemoveItem.setPositiveButton(R.string.checklist_remove_item_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(RemoveItemOnItemLongClickListener.class.getSimpleName(), "Remove item from list");
                    listOfCheckElements = CheckListManager.removeCheckItemAtIndex(index, getActivity());
                    ((CheckListAdapter)listviewToCheck.getAdapter()).notifyDataSetChanged();
                    listviewToCheck.invalidateViews();
                }
            });
            alertDialogBuilderToRemoveItem.setNegativeButton(R.string.checklist_remove_item_negative, null);

            AlertDialog alertDialogToRemoveItem = alertDialogBuilderToRemoveItem.create();
            alertDialogToRemoveItem.show();


            // Returning true consumes the long press, so the item click that toggles the item does
            // not also fire.
            return true;
        }

    }

    /**
     * To give live feedback to the user, clear the text field and add the item to the array
     */
    private class EnterTextWachter implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence seq, int start, int before, int count) {
            // Any non-empty text shows the add button. Only a line break as the very last
            // character adds the item; one in the middle of pasted text is kept.
            if (seq.length() > 0) {
                textviewAddItem.setVisibility(View.VISIBLE);
                textviewAddItem.setClickable(true);
                // Check last character is return
                if ((seq.subSequence(seq.length() - 1, seq.length()).toString().equalsIgnoreCase("\n"))) {
                    Log.d(EnterTextWachter.class.getSimpleName(), "onTextChanged");

                    // Drops the line break and trims, e.g. " bread \n" becomes "bread"; "   \n"
                    // becomes "" and addItemToCheckList stores nothing.
                    String itemToAdd = seq.subSequence(0, seq.length() - 1).toString().trim();

                    // This clears the field from within this callback, which runs onTextChanged
                    // again with empty text.
                    addItemToCheckList(itemToAdd);
                }
            }
            else {
                textviewAddItem.setVisibility(View.INVISIBLE);
                textviewAddItem.setClickable(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * When a CheckListItem is pressed, the checkbox should toggle and the list has to be saved
     */
    private class CheckOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // Position is used as the index into listOfCheckElements, the same mapping getItem()
            // uses.
            final CheckItem itemAtPosition = listOfCheckElements.get(position);
            itemAtPosition.toggleSelected();

            // Refresh only the visible row that shows the toggled item by calling getView()
            // with its current child view
            int start = listviewToCheck.getFirstVisiblePosition();
            int lastVisible = listviewToCheck.getLastVisiblePosition();
            // Compares by reference, since getItemAtPosition() returns the same object from the
            // list. If the row is scrolled out of view, nothing is redrawn and getView() shows the
            // new state later.
            for( int i=start; i<=lastVisible;i++ ){
                if(itemAtPosition == listviewToCheck.getItemAtPosition(i)){
                    View v=listviewToCheck.getChildAt(i-start);
                    // The returned view is ignored because getView() updates the passed child view
                    // in place.
                    listviewToCheck.getAdapter().getView(i, v, listviewToCheck);
                    break;
                }
            }

            // The whole list is saved after every toggle, so the checked state survives a restart.
            CheckListManager.saveCheckListObject(listOfCheckElements, getActivity());
        }
    }

    private class CheckListAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View recycleView, ViewGroup parent) {

            // The cast holds because there is only one view type, so a recycled view is always a
            // CheckListItem.
            CheckListItem listItem = (CheckListItem)recycleView;
            if (listItem == null) {
                listItem = new CheckListItem(getActivity());
            }

            CheckItem itemAtPosition = listOfCheckElements.get(position);

            // The last two flags mark the first and last rows: with 3 items, row 0 gets first=true
            // and row 2 gets last=true; a single item gets both.
            listItem.customCell(itemAtPosition.getItemName(), itemAtPosition.isSelected(), (position == 0), (position == listOfCheckElements.size() - 1));

            return listItem;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getCount() {
            return listOfCheckElements.size();
        }

        @Override
        public Object getItem(int position) {
            return listOfCheckElements.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, which shift after a removal; that is why hasStableIds() returns
            // false.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return listOfCheckElements.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }


}
