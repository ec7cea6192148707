package com.minelor.spartanwar.utils.tuple;

/**
 * Immutable triple, built through Tuple.tuple.
 */
public class ThreeTuple<A, B, C> extends TwoTuple<A, B> {
	public final C third;

	/**
	 * The fields are final, but the objects they point to may still change.
	 */
	public ThreeTuple(A a, B b, C c) {
		super(a, b);
		third = c;
	}
}
