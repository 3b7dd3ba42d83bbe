/*
 * Marks a Request as a register request and adds no members of its own.
 */
package app.cast.request;

public interface RegisterRequest extends Request {}
