/*
 * Builds a spinner adapter over a copy of the given list, with an extra first entry whose id is
 * empty and whose name is the hint, so position 0 shows the hint and the caller's list stays
 * unchanged.
 */
package pt.drabevik.android.paginasamarelas.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.ArrayAdapter;

import pt.drabevik.android.paginasamarelas.domain.GenericBOItem;

/**
 * Class to populate the spinner.
 * 
 * @see GenericBOItem
 * 
 */
public class SpinnerGenericBOItemAdapter extends ArrayAdapter<GenericBOItem>
{

    public SpinnerGenericBOItemAdapter(Context context, int textViewResourceId,
            List<GenericBOItem> objects, String hint)
    {
        super(context, textViewResourceId, new ArrayList<GenericBOItem>(
                objects));
        GenericBOItem c = new GenericBOItem();
        c.setId("");
        c.setName(hint);
        this.insert(c, 0);
    }

}
