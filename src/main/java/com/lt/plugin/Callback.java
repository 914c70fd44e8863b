/*
 * A single-method callback that delivers one result, such as a saved Uri or a recorded File.
 */
package com.lt.plugin;

public interface Callback<T> {
    void onResult(T result);
}
