/*
 * Generic callback mapping one parameter of type P to a result of type R; its single abstract
 * method lets a lambda implement it.
 */
package com.yy.callback;

public interface CallbackInterface<R, P> {
	R todo(P param);
}
