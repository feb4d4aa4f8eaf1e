package app.grn.model;

/**
 * Source data that RequisitionLine.populateFrom copies. That method's costHeadSeries picks the 1
 * or 2 category and cost-head getters.
 */
public interface RequisitionLineInfo extends DimensionInfo {
    public String getCode();
    public String getDescription();
    public String getValidUnits();
    public String getLineType();
    public String getDefaultUnit();// first of the valid units

    public String getCategory1();
    public String getCostHead1();

    public String getCategory2();
    public String getCostHead2();
}
