package com.zenvivik.android.common;

/**
 * The handle of a running background request, which DraftsActivity keeps to cancel it on
 * destroy. No caller reads anything from it yet.
 */
public class RequestTask {
}
