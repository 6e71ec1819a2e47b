package net.obvavik.ai.anthropic.model;

/**
 * A marker interface for classes containing responses.
 *
 */
public interface SuccessfulResponse {
}
