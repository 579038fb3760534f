/*
 * Marker type that every screen's View interface extends so it can be used as a presenter's view.
 */
package com.cyberia.common;

public interface BaseView {

}
