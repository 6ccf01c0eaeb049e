package com.sollanor.business;

/**
 * Answer holding only the error code and message.
 */
public class AssistanceResponse extends AbstractResponse {
}
