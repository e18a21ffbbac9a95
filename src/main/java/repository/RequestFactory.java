package repository;

/**
 * Builds the requests of the analytics layer.
 */
public interface RequestFactory {
}
