package unnamed;

import android.util.SparseArray;

import com.brarano.finmonitor.R;

/**
 * The category icons: icon id (stored in category.icon) to drawable, with the order they are offered in.
 */
public class CategoryIcons {

    /**
     * Used for any unknown id; it is the cart icon.
     */
    private static final int DEFAULT_ICON_ID = 1005;

    /**
     * Keyed by icon id. The order value is the display position, 0 to 39, not the key.
     */
    public static final SparseArray<SortableIcon> CATEGORY_ICONS = new SparseArray<>();

    static {
        // Ids are stored with saved categories. Changing one makes those rows show the default
        // icon; the order can change freely.
        add(0, 1005, R.drawable.ic_category_cart);
        add(1, 1007, R.drawable.ic_category_restaurant);
        add(2, 1011, R.drawable.ic_category_cup);
        add(3, 1004, R.drawable.ic_category_home);
        add(4, 1025, R.drawable.ic_category_bolt);
        add(5, 1026, R.drawable.ic_category_receipt);
        add(6, 1014, R.drawable.ic_category_drop);
        add(7, 1030, R.drawable.ic_category_wifi);
        add(8, 1027, R.drawable.ic_category_phone);
        add(9, 1031, R.drawable.ic_category_tv);
        add(10, 1032, R.drawable.ic_category_car);
        add(11, 1015, R.drawable.ic_category_fuel);
        add(12, 1016, R.drawable.ic_category_wrench);
        add(13, 1008, R.drawable.ic_category_bus);
        add(14, 1009, R.drawable.ic_category_taxi);
        add(15, 1018, R.drawable.ic_category_train);
        add(16, 1013, R.drawable.ic_category_flight);
        add(17, 1017, R.drawable.ic_category_bike);
        add(18, 1024, R.drawable.ic_category_bag);
        add(19, 1006, R.drawable.ic_category_shirt);
        add(20, 1029, R.drawable.ic_category_gift);
        add(21, 1036, R.drawable.ic_category_hospital);
        add(22, 1035, R.drawable.ic_category_pill);
        add(23, 1037, R.drawable.ic_category_heart);
        add(24, 1038, R.drawable.ic_category_fitness);
        add(25, 1010, R.drawable.ic_category_movie);
        add(26, 1028, R.drawable.ic_category_gamepad);
        add(27, 1023, R.drawable.ic_category_music);
        add(28, 1022, R.drawable.ic_category_book);
        add(29, 1021, R.drawable.ic_category_school);
        add(30, 1033, R.drawable.ic_category_hotel);
        add(31, 1020, R.drawable.ic_category_child);
        add(32, 1019, R.drawable.ic_category_pet);
        add(33, 1039, R.drawable.ic_category_scissors);
        add(34, 1002, R.drawable.ic_category_wallet);
        add(35, 1003, R.drawable.ic_category_card);
        add(36, 1001, R.drawable.ic_category_bank);
        add(37, 1000, R.drawable.ic_category_coins);
        add(38, 1012, R.drawable.ic_category_trending_up);
        add(39, 1034, R.drawable.ic_category_star);
    }

    private static void add(int order, int id, int iconRes) {
        CATEGORY_ICONS.put(id, new SortableIcon(order, id, iconRes));
    }

    public static int getIconRes(int id) {
        SortableIcon icon = CATEGORY_ICONS.get(id);
        // Unknown ids, including the 0 passed for a missing value, fall back to the default.
        if (icon == null) {
            icon = CATEGORY_ICONS.get(DEFAULT_ICON_ID);
        }
        return icon.iconRes;
    }
}
