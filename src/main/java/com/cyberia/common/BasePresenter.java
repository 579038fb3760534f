/*
 * Base presenter contract: attachView gives it its view, and start is called afterwards to load
 * initial data.
 */
package com.cyberia.common;

public interface BasePresenter<T> {
    void attachView(T view);
    void start();
}
