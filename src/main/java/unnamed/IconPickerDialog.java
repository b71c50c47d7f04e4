/*
 * Shows every category icon in a four-column grid, sorted by each icon's order field. Tapping an
 * icon reports its id to the target fragment when that fragment implements OnIconSelectedListener,
 * then dismisses the dialog. The adapter returns icon ids as item ids, so onItemClick gets the id
 * directly from the grid callback without looking into the list.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.ui.tint.TintImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IconPickerDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    private static final String         TAG = "wh";

    public interface OnIconSelectedListener {
        void onIconSelected(int iconId);
    }

    public static void show( Fragment target ) {
        IconPickerDialog frag = new IconPickerDialog();
        frag.setTargetFragment( target, 0 );
        frag.showAllowingStateLoss( target.getFragmentManager(), TAG );
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        Dialog dialog = super.onCreateDialog( savedInstanceState );
        dialog.setTitle( R.string.choose_icon );

        // The same 16dp value serves as row spacing, column spacing and the grid's padding on all
        // sides.
        int padding = DimensionUtils.dpToPx(16);

        GridView grid = new GridView(getActivity());
        grid.setNumColumns(4);
        grid.setStretchMode( GridView.STRETCH_COLUMN_WIDTH );
        grid.setAdapter( new IconAdapter(getActivity()) );
        grid.setVerticalSpacing( padding );
        grid.setHorizontalSpacing( padding );
        grid.setPadding( padding, padding, padding, padding );
        grid.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
        grid.setOnItemClickListener( this );

        dialog.setContentView( grid );
        return dialog;
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
        // The id argument is the icon id from getItemId, narrowed back to int. Without a matching
        // target, the tap only closes the dialog.
        if (getTargetFragment() != null && getTargetFragment() instanceof OnIconSelectedListener) {
            ((OnIconSelectedListener) getTargetFragment()).onIconSelected( (int) id );
        }
        dismiss();
    }

    class IconAdapter extends BaseAdapter {

        private final int tintColor;
        private final List<SortableIcon>   icons;


        public IconAdapter(Context context) {
            tintColor =  EntityUtils.resolveThemeColor(context, R.attr.colorIcon);
            icons = new ArrayList<>();
            // Copies every value of CATEGORY_ICONS by index and then sorts them by
            // SortableIcon.order, so the grid order is independent of the source's own ordering.
            for (int i = 0, size = CategoryIcons.CATEGORY_ICONS.size(); i< size; i++) {
                icons.add(CategoryIcons.CATEGORY_ICONS.valueAt(i));
            }
            Collections.sort(icons);
        }

        @Override
        public int getCount() {
            return icons.size();
        }

        public SortableIcon getIconAt(int position) {
            return icons.get(position);
        }

        @Override
        public Object getItem( int pos ) {
            return getIconAt( pos );
        }

        @Override
        public long getItemId( int pos ) {
            return getIconAt(pos).id;
        }

        /**
         * Declaring stable ids is consistent here because each item id is the icon's own id, not
         * its position.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            TintImageView img;
            // Tint, bounds and scale type are set once when a view is created; a recycled view
            // only gets its image replaced.
            if (convertView == null) {
                img = new TintImageView(getActivity());
                img.setImageTintColor( tintColor );
                img.setAdjustViewBounds( true );
                img.setScaleType( ImageView.ScaleType.FIT_CENTER );
            } else {
                img = (TintImageView) convertView;
            }
            img.setImageResource(icons.get(position).iconRes);
            return img;
        }
    }
}
