/*
 * Marks a Request as a select request and adds no members of its own.
 */
package app.cast.request;

public interface SelectRequest extends Request {}
