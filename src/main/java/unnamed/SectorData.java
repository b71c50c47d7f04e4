package unnamed;

/**
 * One sector of a circle diagram: label, share of the circle, value text and colour.
 */
public class SectorData {
    /**
     * Immutable: every field is final and set once in the constructor.
     */
    public final String label;
    public final float fraction;
    public final String valueText;
    public final int color;

    public SectorData(String label, float fraction, String valueText, int color) {
        this.label = label;
        this.fraction = fraction;
        this.valueText = valueText;
        this.color = color;
    }
}
