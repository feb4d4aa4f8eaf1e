package app.geocode;

/**
 * Helper class containing the names of fields to be processed 
 *
 */
public class ColumnNames {
	
  /** Name of the longitude column */
  public final String longitudeColumn;
  /** Name of the latitude column */
  public final String latitudeColumn;

  /**
   * Single constructor
   *
   */
  public ColumnNames(String longitudeColumn, String latitudeColumn) {
    // The constructor takes longitude first. Swapping the arguments at a call site swaps the
    // columns that get written.
    this.longitudeColumn = longitudeColumn;
    this.latitudeColumn = latitudeColumn;
  }
  
  
}
