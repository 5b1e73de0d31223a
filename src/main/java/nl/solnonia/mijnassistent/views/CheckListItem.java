/*
 * Builds one checklist row from the item_check_list layout and restyles it on each customCell
 * call. A checked row gets the checked box image, struck-through text and the hint colour. An
 * unchecked row gets the empty box, plain text and the edit-text colour. The two position flags
 * then pick one of four background drawables. The constructor must run first, since it looks up
 * the three child views that customCell writes to.
 */
package nl.solnonia.mijnassistent.views;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nl.solnonia.mijnassistent.R;

public class CheckListItem extends RelativeLayout {

    private ImageView imageviewCheck;
	private TextView textviewItem;
	private RelativeLayout relativelayoutBackground;

    public CheckListItem(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_check_list, this);

        textviewItem = (TextView) findViewById(R.id.textview_item);
        imageviewCheck = (ImageView) findViewById(R.id.imageview_check);
    	relativelayoutBackground = (RelativeLayout) findViewById(R.id.relativelayout_item_background);
    }
    
    /**
     * Both branches set the icon, the paint flags and the colour, so calling this again on the
     * same row fully replaces the earlier look.
     */
    public void customCell(String itemName, boolean isChecked, boolean isFirtsElement, boolean isLastElement) {
    	
    	textviewItem.setText(itemName);
    	
		//Checkbox status item
		if (isChecked) {
			// The strike-through bit is ORed into the existing paint flags, so the TextView's
			// other paint flags are kept.
			imageviewCheck.setImageResource(R.drawable.checkbox_checked);
			
			//Rayado del texto
			textviewItem.setPaintFlags(textviewItem.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			
			//Cambio de color de la fuente
			textviewItem.setTextColor(getResources().getColor(R.color.solnonia_hint_color));
			
		} else {
			// AND with the inverted bit clears only strike-through, so a row that was earlier
			// shown checked does not stay crossed out.
			imageviewCheck.setImageResource(R.drawable.checkbox_empty);
			
			//Eliminar rayado del texto
			textviewItem.setPaintFlags(textviewItem.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
			
			//Volver a establecer color de la fuente
			textviewItem.setTextColor(getResources().getColor(R.color.solnonia_edit_text_color));
		}
		
    	// First and last both true means a one-row list and gives cell_single; for example, first
    	// false and last true gives cell_buttom.
    	if (isFirtsElement) {
    		if (isLastElement) {
    			relativelayoutBackground.setBackgroundResource(R.drawable.cell_single);
    		} else {
    			relativelayoutBackground.setBackgroundResource(R.drawable.cell_top);
    		}
    	} else {
    		if (isLastElement) {
    			relativelayoutBackground.setBackgroundResource(R.drawable.cell_buttom);
    		} else {
    			relativelayoutBackground.setBackgroundResource(R.drawable.cell_middle);
    		}
    	}
		
    }

}
