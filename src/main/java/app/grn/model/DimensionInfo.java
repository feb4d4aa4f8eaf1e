package app.grn.model;

/**
 * Dimension data for an item: count, two labels and the feet flag.
 */
public interface DimensionInfo
{
    double getRate();

    boolean isFlagged();

    double getDoubleValue();

    boolean isInFeet();

    int getDimensionCount();

    String getDimensionLabel1();

    String getDimensionLabel2();
}
