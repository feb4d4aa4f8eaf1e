package app.cache;

/**
 * Base class for declaring constants associated with database tables and columns
 */
public abstract class BaseContract {

}
