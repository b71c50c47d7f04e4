/*
 * Key used to bucket report data: Pair equality compares only the id and display name, while code,
 * owner fields and color just travel along to build the row.
 */
package unnamed;

import android.util.Pair;

public class GroupKey extends Pair<String, String> {
    public final String code;
    public final String ownerId;
    public final String ownerSymbol;
    public final String ownerName;
    public final int color;

    public GroupKey(String field1, String field2, String field3, String field4, String field5, String field6, int field7) {
        super(field1, field3);
        code = field2;
        ownerId = field4;
        ownerSymbol = field5;
        ownerName = field6;
        color = field7;
    }
}
