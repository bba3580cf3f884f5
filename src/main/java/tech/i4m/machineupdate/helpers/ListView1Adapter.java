/*
 * Binds position i to one listview1_row view by reading index i from all four lists, so the caller
 * must keep them the same length, with getCount taken from line1Text. Views are recycled, so
 * getView resets the background, the button's visibility and its listener on every bind instead of
 * trusting the old row. setActivePosition only stores the position; the colour changes when the
 * list next asks for views, such as after notifyDataSetChanged.
 */
package tech.i4m.machineupdate.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tech.i4m.machineupdate.R;

/**
 * Rows of an image, a line-1 text and a line-2 button (line-2 text and image 2), over parallel
 * lists that the caller clears and refills in place. A row whose line-2 text is null has no button.
 */
public class ListView1Adapter extends BaseAdapter {

    /**
     * Receives the position of the row whose line-2 button was tapped.
     */
    public interface customBtnListener {
        void onClickListView1Line2Btn(int position);
    }

    private Context context;
    private List<String> line1Text;
    private List<String> line2Text;
    private List<Integer> image1;
    private List<Integer> image2;
    private customBtnListener btnListener;
    /**
     * Positions start at 0, so -1 matches no row.
     */
    private int activePosition = -1;

    public ListView1Adapter(Context context, List<String> line1Text, List<String> line2Text,
                            List<Integer> image1, List<Integer> image2) {
        this.context = context;
        this.line1Text = line1Text;
        this.line2Text = line2Text;
        this.image1 = image1;
        this.image2 = image2;
    }

    /** Highlights the row at this position; -1 highlights none. */
    public void setActivePosition(int position) {
        activePosition = position;
    }

    public void setCustomBtnListener(customBtnListener listener) {
        btnListener = listener;
    }

    @Override
    public int getCount() {
        // If line1Text is longer than another list, getView throws IndexOutOfBoundsException for
        // the extra rows.
        return line1Text.size();
    }

    @Override
    public Object getItem(int position) {
        return line1Text.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id does not follow an item when the lists are refilled in
        // another order.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.listview1_row, parent, false);
        }
        // Colour 0 is transparent; the reset matters because a recycled row may have been drawn as
        // the active one.
        row.setBackgroundColor(position == activePosition
                ? context.getResources().getColor(R.color.rowActive, null) : 0);
        ((ImageView) row.findViewById(R.id.lv1Image1)).setImageResource(image1.get(position));
        ((TextView) row.findViewById(R.id.lv1Line1Text)).setText(line1Text.get(position));

        Button line2Btn = row.findViewById(R.id.lv1Line2Btn);
        String line2 = line2Text.get(position);
        if (line2 == null) {
            line2Btn.setVisibility(View.GONE);
        } else {
            line2Btn.setVisibility(View.VISIBLE);
            line2Btn.setText(line2);
            // The resource id goes to the left of the text; 0 leaves the other three sides empty.
            // image2 is read only for rows that show the button.
            line2Btn.setCompoundDrawablesWithIntrinsicBounds(image2.get(position), 0, 0, 0);
            // A new listener per bind captures this call's position, replacing the one left from
            // the row's earlier position.
            line2Btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, the tap does nothing.
                    if (btnListener != null) btnListener.onClickListView1Line2Btn(position);
                }
            });
        }
        return row;
    }
}
