/*
 * Stand-in for Zendesk's SDK part com.zendesk.service.ErrorResponse: why a call of the stand-in
 * providers failed.
 */
package com.zendesk.service;

public interface ErrorResponse {

    String getReason();
}
