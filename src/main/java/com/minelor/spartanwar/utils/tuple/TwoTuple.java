package com.minelor.spartanwar.utils.tuple;

/**
 * Immutable pair, built through Tuple.tuple.
 */
public class TwoTuple<A, B> {
	public final A first;
	public final B second;

	/**
	 * a becomes first and b becomes second.
	 */
	public TwoTuple(A a, B b) {
		first = a;
		second = b;
	}
}
