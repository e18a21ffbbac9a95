package repository;

/**
 * Keeps events that could not be sent.
 */
public interface StoreHandler {
}
