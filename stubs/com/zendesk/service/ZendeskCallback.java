/*
 * Stand-in for Zendesk's SDK part com.zendesk.service.ZendeskCallback: the answer to an
 * asynchronous call of the stand-in providers.
 */
package com.zendesk.service;

public abstract class ZendeskCallback<T> {

    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse errorResponse);
}
