/*
 * Declares read-only accessors for a line's two dimension values, count, labels and feet flag.
 */
package app.grn.model;

public interface DimensionInfo
{
    double getDimension2();

    boolean hasDimensionValues();

    double getDimension1();

    boolean isInFeet();

    int getDimensionCount();

    String getDimensionLabel1();

    String getDimensionLabel2();
}
