/*
 * Mutable holder for one string, possibly null, with value-based equality: two wrappers of the
 * same class are equal when their strings are equal or both null, and hash codes follow that rule.
 */
package unnamed;

public class StringWrapper {
    private String value;

    public StringWrapper(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StringWrapper that = (StringWrapper) o;

        return !(value != null ? !value.equals(that.value) : that.value != null);

    }

    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : 0;
    }
}
