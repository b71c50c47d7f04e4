/*
 * Small helpers for equals, hashCode and toString implementations, plus a builder that collects
 * name=value pairs and renders them as ClassName{a=1, b=2}.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ObjectUtil {
    public static int hash(Object... objects) {
        // Order matters: hash(a, b) and hash(b, a) usually differ, because Arrays.hashCode folds
        // the elements in sequence.
        return Arrays.hashCode(objects);
    }

    public static ToStringBuilder toStringHelper(Object object) {
        return new ToStringBuilder(object);
    }

    public static boolean equal(Object a, Object b) {
        // Two nulls are equal through the identity check. A null a with a non-null b gives false
        // without calling equals.
        return a == b || (a != null && a.equals(b));
    }

    public static final class ToStringBuilder {
        private final List<String> values;
        private final Object instance;

        private ToStringBuilder(Object obj) {
            this.instance = Preconditions.checkNotNull(obj);
            this.values = new ArrayList<>();
        }

        @Override
        public final String toString() {
            StringBuilder stringBuilder = new StringBuilder(100);
            stringBuilder.append(this.instance.getClass().getSimpleName());
            stringBuilder.append('{');
            int size = this.values.size();
            // Separators go only between entries, so one entry gives Name{x=1} and no entries give
            // Name{}.
            for (int i = 0; i < size; i++) {
                stringBuilder.append(this.values.get(i));
                if (i < size - 1) {
                    stringBuilder.append(", ");
                }
            }
            stringBuilder.append('}');
            return stringBuilder.toString();
        }

        public final ToStringBuilder add(String str, Object obj) {
            // String.valueOf turns a null value into the text null, so add("id", null) yields
            // id=null.
            this.values.add(((String) Preconditions.checkNotNull(str)) + "=" + String.valueOf(obj));
            return this;
        }
    }
}
