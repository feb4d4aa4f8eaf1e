package app.model;

/**
 * Item with a key and a value
 */
public interface NamedItem {
  /**
   * Retrieve the key of this item
   * @return the key of this item 
   */
  public abstract String getKey();
  
  /**
   * Retrieve the value of this item
   * @return the value of this item 
   */
  public abstract String getValue();
}
