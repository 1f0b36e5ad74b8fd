/*
 * Supplies four category rows, each an icon and a label, for an Android list or grid, and maps a
 * selected row position to a server category id. Position i indexes mTextArray, mImageIds and
 * CATEGORIES_IDS together, so the three arrays must keep the same length and order.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ExternObjCategoriesAdapter extends BaseAdapter
{
    public static final int[] CATEGORIES_IDS = {4, 3, 5, 6};

    private int[] mTextArray = new int[]
            {R.string.ChairCategory, R.string.BedCategory, R.string.TableCategory, R.string.OtherCategory};

    private Integer[] mImageIds = new Integer[]
            {R.drawable.chair_icon, R.drawable.bed1_icon, R.drawable.table_cream_icon, R.drawable.camaro_icon};

    /**
     * For example, position 1, the bed row, returns 3. Positions outside 0 to 3 return -1.
     */
    public static int getServerCategoryID(int selectedCategoryId)
    {
        if (selectedCategoryId < 0 || selectedCategoryId >= CATEGORIES_IDS.length)
            return -1;

        return CATEGORIES_IDS[selectedCategoryId];
    }

    Activity m_activity;

    public ExternObjCategoriesAdapter(Activity activity)
    {
        m_activity = activity;
    }

    @Override
    public int getCount()
    {
        return mTextArray.length;
    }

    @Override
    public Object getItem(int i)
    {
        // Both the item and its id are the row position itself.
        return i;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        LayoutInflater inflater = LayoutInflater.from(m_activity);
        // A new row is inflated on every call, and the view argument passed in is not reused.
        View rowView = inflater.inflate(R.layout.extern_obj_categories_item, null);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.categoryImage);
        TextView textView = (TextView) rowView.findViewById(R.id.categoryText);

        imageView.setImageResource(mImageIds[i]);
        textView.setText(mTextArray[i]);

        return rowView;
    }

}
